package com.teltator.mobisoins.libs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.sync.DatabaseHelper;

import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * @param <T> the base entity type
 */
public abstract class BaseDao<T extends SoapObjectFactory<T>> {
	
	protected DatabaseHelper dbHelper;
	protected SQLiteDatabase database;
	protected Context context;

	/**
	 * Read once when the class loads and used for every database open.
	 */
	private final static String KEY = TeltatorApplication.getAppKey();

	/**
	 * Constructor
	 * 
	 * @param context The app context
	 */
	public BaseDao(Context context) {
		this.context = context;
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Constructor
	 * 
	 * @param database The active database
	 */
	public BaseDao(SQLiteDatabase database) {
		// This constructor leaves dbHelper and context unset, and open() needs dbHelper.
		this.database = database;
	}

	/**
	 * Method to initialize data transfer objects
	 */
	public abstract void initializeDTOs();

	public void open() {
		// Keeps the current handle when this thread already holds its lock.
		if (database != null && database.isOpen() && database.isDbLockedByCurrentThread()) return;
		try {
			database = dbHelper.getWritableDatabase(KEY);
		} catch (SQLiteException ex) {
			// Recreate the database when it cannot be opened
			context.deleteDatabase("mobisoins.db");
			// The retry is not caught, so a second failure propagates. Deleting the file drops all
			// local data.
			database = dbHelper.getWritableDatabase(KEY);
		}
	}
	
	public void close() {}

	public SQLiteDatabase getDatabase() {
		// Reuses an open handle, otherwise opens a new one with KEY.
		if (database != null && database.isOpen())
			return database;
		if (dbHelper == null)
			dbHelper = DatabaseHelper.getInstance(context);
		database = dbHelper.getWritableDatabase(KEY);
		return database;
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * @param length The lenght of the string 
	 * @return The string '?,?,?,?'
	 */
	protected String makeInPlaceHolders(int length) {
	    // A length of 3 gives "?,?,?". The length must match the number of bound arguments.
	    return TextUtils.join(",", Collections.nCopies(length, "?"));
	}

	public abstract void insert(T object);
	public abstract void insertList(List<T> objects);

	public abstract boolean exists(T object);

	public abstract T get(Object id);
	public abstract SoapEntityList<T> getList();
	public abstract void delete(T object);
	public abstract void update(T object);

	/**
	 * Parses the cursor's current row to an entity
	 * 
	 * @param cursor The cursor
	 * @return the single entity
	 */
	public abstract T cursorToEntity(Cursor cursor);
	public abstract void clear();
}
