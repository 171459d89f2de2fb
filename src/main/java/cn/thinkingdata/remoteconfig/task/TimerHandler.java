/*
 * Dispatches timer messages on the ConfigTimer worker thread. Codes 1 and 2 start self-repeating
 * expiry checks of the local and remote keys. Code 3 carries a ConfigKey to refresh at once. Each
 * case only builds a task and hands it to TaskExecutor, so fetching never blocks the handler
 * thread.
 */
package cn.thinkingdata.remoteconfig.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * timer handler
 */
public final class TimerHandler extends Handler {
    public final ConfigTimer timer;

    public TimerHandler(ConfigTimer timer, Looper looper) {
        super(looper);
        this.timer = timer;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);

        switch (message.what) {
            case 1: {
                //本地配置定时检查
                ConfigExpiryChecker task = new ConfigExpiryChecker(timer.registry.timer, 1);
                TaskExecutor.getInstance().execute(task);

                //等待后续
                if (!timer.handler.hasMessages(1)) {
                    //30s
                    timer.handler.sendEmptyMessageDelayed(1, 30000L);
                }
                break;
            }
            case 2: {
                //远端数据定时失效
                ConfigExpiryChecker task = new ConfigExpiryChecker(timer.registry.timer, 2);
                TaskExecutor.getInstance().execute(task);

                //等待后续
                if (!timer.handler.hasMessages(2)) {
                    // Remote data is checked again every 5000 ms, with the same guard against
                    // duplicate loops.
                    timer.handler.sendEmptyMessageDelayed(2, 5000L);
                }
                break;
            }
            case 3: {
                // A code 3 message must carry a ConfigKey in obj, or the cast throws. A null obj
                // gives a task that does nothing.
                ConfigKey key = (ConfigKey) message.obj;
                ForceRefreshTask task = new ForceRefreshTask(key);
                TaskExecutor.getInstance().execute(task);
                break;
            }

            // Unknown codes are ignored.
            default: {
                break;
            }
        }
    }
}
