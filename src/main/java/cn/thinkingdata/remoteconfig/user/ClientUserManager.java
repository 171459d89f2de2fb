/*
 * Maps an app id plus an account id and/or a distinct id to a stable client user id stored in the
 * t_users table. getClientUserIdSync does the lookups and the inserts or updates that link the
 * ids; the callback and Future variants only run it on a private pool. An existing client id is
 * reused when either id already has one, and a random UUID is created otherwise.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.utils.Logger2;
import cn.thinkingdata.remoteconfig.utils.TimeUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientUserManager {

    /**
     * Built once from the first context passed to getInstance; later contexts are ignored.
     */
    private volatile static ClientUserManager instance;
    private final Context mContext;

    private final ExecutorService mPool;

    private ClientUserManager(Context context) {
        mContext = context;
        // With no core threads and an unbounded queue, the pool never grows past one worker, so
        // lookups run one after another. An idle worker exits after 10 seconds.
        mPool = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new UserPoolRejectionHandler());
    }

    public static ClientUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientUserManager.class) {
                if (instance == null) {
                    instance = new ClientUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The id is random UUID text, so it does not depend on the account or distinct id.
     */
    private String generateClientUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Inserts one row. Empty account, distinct or client ids are not put, so those columns stay
     * NULL. Failures are only logged, so callers still return their id even if nothing was stored.
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientUserId) {
        UserDatabaseHelper helper = UserDatabaseHelper.getInstance(mContext);
        try {
            //保存用户
            final ContentValues contVal = new ContentValues();
            contVal.put("app_id", appId);
            if (!TextUtils.isEmpty(accountId)) {
                contVal.put("account_id", accountId);
            }
            if (!TextUtils.isEmpty(distinctId)) {
                contVal.put("distinct_id", distinctId);
            }
            if (!TextUtils.isEmpty(clientUserId)) {
                contVal.put("client_uid", clientUserId);
            }
            // update_time records the insert time in milliseconds.
            contVal.put("update_time", TimeUtils.nowMillis());

            final String table = "t_users";
            SQLiteDatabase tplDb = helper.getWritableDatabase();
            tplDb.insert(
                    table,
                    null,
                    contVal
            );
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        }
    }

    /**
     * getClientUserId
     *
     * @param appId      项目ID
     * @param accountId  账户ID
     * @param distinctId 访客ID
     * @param listener   listener
     */
    public void getClientUserId(String appId, String accountId, String distinctId, final ClientUserCallback listener) {
        // Returns at once; the result reaches the listener later through ClientUserIdTask.
        mPool.execute(new ClientUserIdTask(this, appId, accountId, distinctId, listener));
    }

    /**
     * getClientUserIdSync
     *
     * @param appId      项目ID
     * @param accountId  账户ID
     * @param distinctId 访客ID
     * @return client_uid
     */
    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        //如果accountId为空
        if (TextUtils.isEmpty(accountId)) {

            // With no account id, only the distinct id is matched. An existing row gives its
            // client id; otherwise a row without an account id is stored with a fresh UUID.
            ClientUserRecord calendar = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);

            if (calendar == null) {
                String clientUserId = generateClientUserId();
                createNewUser(appId, "", distinctId, clientUserId);
                return clientUserId;
            } else {
                return calendar.clientUserId;
            }
        }

        //根据accountId查询，有可能查询不到
        ClientUserRecord accountUser = null;
        UserDatabaseHelper helper = UserDatabaseHelper.getInstance(mContext);
        Cursor cursor = null;
        try {
            // Looks up this app's row for the account. Any failure leaves accountUser null and is
            // treated as no match.
            cursor = helper.getReadableDatabase().query(
                    "t_users",
                    null,  // leaving "columns" null just returns all the columns.
                    "app_id=? AND account_id=?",
                    new String[]{appId, accountId},
                    null,
                    null,
                    null
            );
            accountUser = ClientUserRecord.fromCursor(cursor);
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //根据distinctId查询，有可能查询不到，其中的accountId可能为null
        ClientUserRecord distinctUser = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);


        // The branches below depend on which of the two lookups matched. Example: account "a1" is
        // unknown and distinct "d1" is stored with no account, so the d1 row gets account_id a1
        // and its client id is returned.
        if (accountUser == null) {
            //accountId 查询不到
            if (distinctUser == null) {
                //accountId 查询不到，distinctId 查询不到 - 根据 accountId 创建新的用户
                String clientUserId = generateClientUserId();
                // Neither id is known, so one new row links both ids to a fresh UUID.
                createNewUser(appId, accountId, distinctId, clientUserId);
                return clientUserId;
            } else {
                // A distinct-id row with no account is claimed by this account through an update
                // keyed on app id and distinct id.
                if (TextUtils.isEmpty(distinctUser.accountId)) {
                    //accountId 查询不到，distinctId 查询能查询到，但是accountId为null - 更新accountId
                    UserDatabaseHelper updateHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase tplDb = updateHelper.getWritableDatabase();
                        final ContentValues contVal = new ContentValues();
                        //需要更新的值
                        contVal.put("account_id", accountId);
                        tplDb.update(
                                "t_users",
                                contVal,
                                "app_id=? AND distinct_id=?",
                                new String[]{appId, distinctId}
                        );
                    } catch (Exception e) {
                        Logger2.error(e.getMessage());
                    }
                } else {
                    //accountId 查询不到，distinctId 查询能查询到，但是accountId不为null，创建新的用户，但是distinctId不设置
                    String clientUserId = generateClientUserId();
                    // The distinct-id row already belongs to another account. A new row holding
                    // only this account and a fresh UUID is stored, and the distinct id stays with
                    // its old row.
                    createNewUser(appId, accountId, "", clientUserId);
                    return clientUserId;
                }
                // Reached after the update branch. Update failures are only logged, and the
                // existing client id is still returned.
                return distinctUser.clientUserId;
            }
        } else {
            //accountId 查询能查到
            if (distinctUser == null) {
                //accountId 查询能查到，distinctId 查询不到
                if (TextUtils.isEmpty(accountUser.distinctId)) {
                    //accountId 查询能查到，distinctId 查询不到，accountId查询出来的属性distinctId为null - 更新distinctId
                    UserDatabaseHelper updateHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase tplDb = updateHelper.getWritableDatabase();
                        final ContentValues contVal = new ContentValues();
                        //需要更新的值
                        contVal.put("distinct_id", distinctId);
                        // Fills distinct_id on every row of this app and account; this is how an
                        // account row without a distinct id gains one.
                        tplDb.update(
                                "t_users",
                                contVal,
                                "app_id=? AND account_id=?",
                                new String[]{appId, accountId}
                        );
                    } catch (Exception e) {
                        Logger2.error(e.getMessage());
                    }
                } else {
                    //accountId 查询能查到，distinctId 查询不到，accountId查询出来的属性distinctId不为null - distinctId对应的数据库为null
                    createNewUser(appId, accountUser.accountId, distinctId, accountUser.clientUserId);
                }
            }

            // Once the account row matched, its client id is returned in every case. A new
            // distinct id, when the account row already has a different distinct id, is stored as
            // an extra row sharing the same client id. If both lookups matched, nothing is
            // written, even when they found different rows.
            return accountUser.clientUserId;
        }
    }

    /**
     * getClientUserId
     *
     * @param appId      项目ID
     * @param accountId  账户ID
     * @param distinctId 访客ID
     * @return client_uid
     */
    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        // The Future yields the same id getClientUserIdSync would. Calling get blocks until the
        // single worker reaches this lookup.
        return mPool.submit(new ClientUserIdCallable(this, appId, accountId, distinctId));
    }
}
