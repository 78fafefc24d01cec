/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project: a handle that hands every call on
 * to android.database.sqlite.SQLiteDatabase, turning its errors into net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

/** Stand-in: the database handle the app's DAOs use. */
public class SQLiteDatabase {

    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;

    /** The cursor factory type of the open-helper constructor; the app passes null. */
    public interface CursorFactory {
    }

    interface Call<T> {
        T run();
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Only android.database.sqlite.SQLiteException is turned into this package's SQLiteException,
     * with the same message and the original as cause; any other exception passes through as
     * thrown.
     */
    static <T> T call(Call<T> call) {
        try {
            return call.run();
        } catch (android.database.sqlite.SQLiteException ex) {
            throw new SQLiteException(ex.getMessage(), ex);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return call(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return call(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return call(() -> db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> db.rawQuery(sql, selectionArgs));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insert(table, nullColumnHack, values));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insertOrThrow(table, nullColumnHack, values));
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.replaceOrThrow(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> db.delete(table, whereClause, whereArgs));
    }

    public void execSQL(String sql) {
        call(() -> {
            db.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        call(() -> {
            db.execSQL(sql, bindArgs);
            return null;
        });
    }

    /**
     * The transaction, state, version and close calls bypass call, so their failures surface as
     * android.database.sqlite exceptions in this stub, unlike SQLCipher, whose own engine raises
     * its net.sqlcipher exception types.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public boolean isDbLockedByCurrentThread() {
        return db.isDbLockedByCurrentThread();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void close() {
        db.close();
    }
}
