/*
 * Runs the synchronous client user id lookup on ClientUserManager's pool. It then passes the id to
 * the listener through a SetClientUserIdTask queued on TaskExecutor. The lookup runs even without
 * a listener, so its inserts and updates still happen.
 */
package cn.thinkingdata.remoteconfig.user;

import cn.thinkingdata.remoteconfig.core.ClientUserIdListener;
import cn.thinkingdata.remoteconfig.core.SetClientUserIdTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

/**
 * getClientUserId
 */
public final class ClientUserIdTask implements Runnable {

    public final ClientUserManager manager;
    public final String appId;
    public final String accountId;
    public final String distinctId;
    public final ClientUserCallback listener;

    public ClientUserIdTask(ClientUserManager manager, String appId, String accountId, String distinctId, ClientUserCallback listener) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        String clientUserId = manager.getClientUserIdSync(appId, accountId, distinctId);

        if (listener != null) {
            // The listener must also implement ClientUserIdListener. Otherwise this cast throws on
            // the pool thread and the id is never delivered.
            ClientUserIdListener setClientUserIdListener = (ClientUserIdListener) listener;
            //设置clientUserId到里面去
            TaskExecutor.getInstance().execute(new SetClientUserIdTask(setClientUserIdListener, clientUserId));
        }
    }
}
