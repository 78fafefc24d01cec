/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project: an open helper that hands on to
 * android.database.sqlite.SQLiteOpenHelper. The password is accepted and not used for encryption.
 */
package net.sqlcipher.database;

import android.content.Context;

/** Stand-in: creates, upgrades and opens the app's database through android.database.sqlite. */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapper == null || wrapper.db != db) {
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        return wrap(SQLiteDatabase.call(helper::getWritableDatabase));
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return wrap(SQLiteDatabase.call(helper::getReadableDatabase));
    }

    public synchronized void close() {
        helper.close();
    }
}
