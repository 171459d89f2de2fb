/*
 * Shared single-worker executor: each task passed to execute runs one at a time, in submission
 * order, on one background thread. Exceptions thrown while submitting are printed instead of
 * reaching the caller.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度
 */
public final class TaskExecutor {

    public volatile static TaskExecutor instance;
    public final ThreadPoolExecutor executor;

    public TaskExecutor() {
        //单线程线程池
        executor = new ThreadPoolExecutor(
                1,
                1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new TaskRejectionHandler());
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
