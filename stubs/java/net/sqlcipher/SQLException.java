/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), written for this project: the real library needs a native
 * library that cannot load on a desktop JVM (Robolectric). Every call is handed on to android.database.sqlite; the
 * key is accepted and not used for encryption.
 */
package net.sqlcipher;

/** Stand-in: the SQLCipher SQL error; it is an android.database.SQLException so that either catch sees it. */
public class SQLException extends android.database.SQLException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
