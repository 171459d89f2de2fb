/*
 * Singleton that owns the local and remote key lists the checkers scan, plus a TimerHandler bound
 * to its own HandlerThread where periodic checks and forced refreshes are scheduled. register adds
 * the activity lifecycle listener only once per timer. It needs a context whose application
 * context is an Application.
 */
package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.HandlerThread;

import cn.thinkingdata.remoteconfig.receiver.ActivityLifecycleListener;

import java.util.ArrayList;

/**
 * 本地配置过期定时检查
 */
public final class ConfigTimer {
    public static ConfigTimer instance;

    /**
     * Messages posted here run on the worker thread started in the constructor.
     */
    public final TimerHandler handler;
    public boolean started = false;
    public final ConfigTaskRegistry registry = new ConfigTaskRegistry(this);

    /**
     * The checkers and the stale refresher iterate over copies of these lists rather than the
     * lists themselves.
     */
    public final ArrayList<ConfigKey> localConfigs = new ArrayList<>();
    public final ArrayList<ConfigKey> remoteConfigs = new ArrayList<>();

    public ConfigTimer() {
        HandlerThread worker = new HandlerThread("remote.sdk.timerWorker",
                1);
        worker.start();
        handler = new TimerHandler(this, worker.getLooper());
    }

    public static ConfigTimer getInstance() {
        if (instance == null) {
            instance = new ConfigTimer();
        }
        return instance;
    }

    public final void register(Context context) {
        if (!started) {
            // The cast requires the application context to be an Application.
            Application application = (Application) context.getApplicationContext();
            Application.ActivityLifecycleCallbacks callbacks = new ActivityLifecycleListener();
            application.registerActivityLifecycleCallbacks(callbacks);
            started = true;
        }
    }
}
