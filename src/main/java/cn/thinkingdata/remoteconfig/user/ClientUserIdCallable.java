/*
 * Wraps the synchronous client user id lookup as a Callable, so ClientUserManager can return the
 * result through a Future from its pool.
 */
package cn.thinkingdata.remoteconfig.user;

import java.util.concurrent.Callable;

/**
 * 同步获取client_uid
 */
public final class ClientUserIdCallable implements Callable {

    public final ClientUserManager manager;
    public final String appId;
    public final String accountId;
    public final String distinctId;

    public ClientUserIdCallable(ClientUserManager manager, String appId, String accountId, String distinctId) {
        this.manager = manager;
        this.appId = appId;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }

    @Override
    public final Object call() {
        // Runs on a pool thread and may insert or update rows. The returned id is newly generated
        // when no row matched.
        String clientUserId = manager.getClientUserIdSync(appId, accountId, distinctId);

        return clientUserId;
    }
}
