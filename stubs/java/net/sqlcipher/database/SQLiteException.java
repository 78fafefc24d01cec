/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project; see net.sqlcipher.SQLException.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** Stand-in: raised for every failure that android.database.sqlite reports under this API. */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
