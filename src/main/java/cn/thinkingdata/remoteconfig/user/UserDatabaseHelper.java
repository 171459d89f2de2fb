/*
 * Opens the td_remote_config.db SQLite database holding t_users, which links an app id with an
 * account id, a distinct id and a client user id for ClientUserManager. getInstance reuses one
 * helper, but builds a new one when the recorded database file no longer exists. queryUser runs
 * the distinct-id lookup the manager uses.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.Logger2;

import java.io.File;

/**
 * 用户表,用来映射accountId、distinctId与client_user_id的关系
 */
public final class UserDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "td_remote_config.db";
    private static final int DATABASE_VERSION = 1;
    public static UserDatabaseHelper instance;
    /**
     * Each constructor sets this to the database file path, and getInstance checks that the file
     * still exists.
     */
    public static File databaseFile;

    public UserDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        databaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    public static UserDatabaseHelper getInstance(final Context context) {
        // A deleted database file forces a fresh helper, so the next open runs onCreate and
        // rebuilds an empty table.
        if (instance == null || (databaseFile != null && !databaseFile.exists())) {
            instance = new UserDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Only app_id is required. Account, distinct and client ids may be NULL, which
        // ClientUserManager relies on when a row lacks one of them.
        sqLiteDatabase.execSQL("CREATE TABLE t_users (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_id TEXT NOT NULL," +
                "account_id TEXT NULL," +
                "distinct_id TEXT NULL, " +
                "client_uid TEXT NULL, " +
                "update_time INTEGER NULL" +
                ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //预留，数据库升级
    }

    /**
     * 根据distinctId查询用户
     *
     * @param appId      项目ID
     * @param distinctId 访客ID
     * @return ClientUserRecord
     */
    public final ClientUserRecord queryUser(String appId, String distinctId) {
        ClientUserRecord user = null;
        final String selection = "app_id=? AND distinct_id=?";
        // A null distinctId cannot be bound as a selection argument. The resulting error is caught
        // and logged, and the method returns null.
        final String[] selectionArgs = new String[]{appId, distinctId};
        final String table = "t_users";
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        Cursor cursor = null;
        try {
            final SQLiteDatabase tplDb = this.getReadableDatabase();
            cursor = tplDb.query(
                    table,
                    null,  // leaving "columns" null just returns all the columns.
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy
            );
            // ClientUserRecord.fromCursor converts the result. No match and any exception both
            // leave user null, and finally closes the cursor.
            user = ClientUserRecord.fromCursor(cursor);
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }
}
