/*
 * Keeps a single row in the Markers table, always addressed by id 1 (MARKER_ID), and maps it to
 * and from a DbMarker. replace clears the table and then inserts, which creates that row fresh.
 * update and the single-column updateX methods then rewrite columns of the same row, and
 * getMarkers reads it back. Every update, read and existence check filters on id 1 whatever entity
 * is passed, so the entity only supplies column values. Each method fetches its database handle
 * from BaseDao.getDatabase at call time.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltator.mobisoins.entities.DbMarker;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DbMarkerDto extends BaseDao<DbMarker> {
	/**
	 * Key of the only row this class reads or writes; insert stores it as the id, and every WHERE
	 * clause binds it as the string "1".
	 */
	private static int MARKER_ID = 1;
	
	/**
	 * Projection used by getMarkers; cursorToEntity reads each of these columns by name except id,
	 * which is never copied into the entity.
	 */
	private String[] allColumns = 
		{
			"id",
			"last_synchro",
			"nacate",
			"natuso",
			"typeve",
			"csttyp",
			"cibl",
			"dstd",
			"acti",
			"resu",
			"pema",
			"typerso",
			"tfev"
		};

	public DbMarkerDto(Context context) {
		super(context);
		
	}

	@Override
	public void initializeDTOs() {
		
	}
	
	@Override
	public void insert(DbMarker entity) {
		
		// The id comes from MARKER_ID, not from the entity. insertOrThrow throws instead of
		// returning -1 when the row cannot be inserted; replace clears the table first so that a
		// fresh row with id 1 is written.
		ContentValues values = new ContentValues();
		values.put("id", MARKER_ID);
		values.put("last_synchro", entity.getLastSynchro());
		values.put("nacate", entity.getNacate());
		values.put("natuso", entity.getNatuso());
		values.put("typeve", entity.getTypeve());
		values.put("csttyp", entity.getCsttyp());
		values.put("cibl", entity.getCibl());
		values.put("dstd", entity.getDstd());
		values.put("acti", entity.getActi());
		values.put("resu", entity.getResu());
		values.put("pema", entity.getPema());
		values.put("typerso", entity.getTyperso());
		values.put("tfev", entity.getTfev());
		

		SQLiteDatabase database = getDatabase();
		database.insertOrThrow("Markers", null, values);
		
	}

	@Override
	public void insertList(List<DbMarker> entities) {
		
	}
	
	@Override
	public void update(DbMarker entity) {
		
		// id is left out of the values so the key stays 1; if no row with id 1 exists, zero rows
		// change and nothing is created.
		ContentValues values = new ContentValues();
		values.put("last_synchro", entity.getLastSynchro());
		values.put("nacate", entity.getNacate());
		values.put("natuso", entity.getNatuso());
		values.put("typeve", entity.getTypeve());
		values.put("csttyp", entity.getCsttyp());
		values.put("cibl", entity.getCibl());
		values.put("dstd", entity.getDstd());
		values.put("acti", entity.getActi());
		values.put("resu", entity.getResu());
		values.put("pema", entity.getPema());
		values.put("typerso", entity.getTyperso());
		values.put("tfev", entity.getTfev());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	/**
	 * Each updateX method from here on rewrites one column of row 1 from the matching getter and
	 * leaves the other columns as stored, so a caller can change one value without reading the row
	 * first; like update, they change nothing while the row is missing.
	 */
	public void updateLastSynchro(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("last_synchro", entity.getLastSynchro());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateNacate(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("nacate", entity.getNacate());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateNatuso(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("natuso", entity.getNatuso());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}

	public void updateTypeve(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("typeve", entity.getTypeve());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateCsttyp(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("csttyp", entity.getCsttyp());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateCibl(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("cibl", entity.getCibl());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}	
	
	public void updateDstd(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("dstd", entity.getDstd());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateActi(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("acti", entity.getActi());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateResu(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("resu", entity.getResu());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updatePema(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("pema", entity.getPema());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}
	
	public void updateTyperso(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("typerso", entity.getTyperso());
		

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
						"id = ?", 
						new String[]{String.valueOf(MARKER_ID)});
		
	}	
	
	public void updateTfev(DbMarker entity) {
		
		ContentValues values = new ContentValues();
		values.put("tfev", entity.getTfev());

		SQLiteDatabase database = getDatabase();
		database.update("Markers", values, 
				"id= ?", 
				new String[]{String.valueOf(MARKER_ID)});
	}

	@Override
	public void delete(DbMarker entity) {
		
	}
	
	/**
	 * Deleting every row before the insert leaves the table with exactly one row, id 1, carrying
	 * the entity's values; if insert throws, the table is left empty.
	 */
	public void replace(DbMarker entity) {
		clear();
		insert(entity);
	}
	
	@Override
	public DbMarker cursorToEntity(Cursor cursor) {
		// Columns are looked up by name, so their order in the cursor does not matter, and
		// getColumnIndexOrThrow throws if one is missing from the projection. last_synchro is read
		// as a string and every other field as an int.
		DbMarker entity = new DbMarker();
		
		entity.setLastSynchro(cursor.getString(cursor.getColumnIndexOrThrow("last_synchro")));
		entity.setNacate(cursor.getInt(cursor.getColumnIndexOrThrow("nacate")));
		entity.setNatuso(cursor.getInt(cursor.getColumnIndexOrThrow("natuso")));
		entity.setTypeve(cursor.getInt(cursor.getColumnIndexOrThrow("typeve")));
		entity.setCsttyp(cursor.getInt(cursor.getColumnIndexOrThrow("csttyp")));
		entity.setCibl(cursor.getInt(cursor.getColumnIndexOrThrow("cibl")));
		entity.setDstd(cursor.getInt(cursor.getColumnIndexOrThrow("dstd")));
		entity.setActi(cursor.getInt(cursor.getColumnIndexOrThrow("acti")));
		entity.setResu(cursor.getInt(cursor.getColumnIndexOrThrow("resu")));
		entity.setPema(cursor.getInt(cursor.getColumnIndexOrThrow("pema")));
		entity.setTyperso(cursor.getInt(cursor.getColumnIndexOrThrow("typerso")));
		entity.setTfev(cursor.getInt(cursor.getColumnIndexOrThrow("tfev")));

		return entity;
		
	}

	@Override
	public void clear() {

		SQLiteDatabase database = getDatabase();
		// A null where clause and null arguments delete every row in Markers.
		database.delete("Markers", null, null);
		
	}
	
	public DbMarker getMarkers() {

		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.query("Markers", 
								       allColumns, 
								       "id = ?", 
								       new String[] { String.valueOf(MARKER_ID) },
								       null, null, null);
		// The loop keeps the last row it reads; with no row the cursor already starts after the
		// last, so null is returned and callers must handle null until the marker has been
		// written.
		cursor.moveToFirst();
	
		DbMarker entity = null;
	
		while (!cursor.isAfterLast()) {
	
			entity = cursorToEntity(cursor);
			cursor.moveToNext();
	
		}
		
		cursor.close();
		
		return entity;

	}
	
	@Override
	public boolean exists(DbMarker object) {
		boolean exists = false;
		SQLiteDatabase database = getDatabase();
		// When the database is closed no query runs and false is returned. The argument is not
		// used: the check is only whether row 1 exists.
		if (database.isOpen()) {
			Cursor cursor = database.rawQuery("SELECT 1 FROM Markers WHERE id = ?", 
											new String[] { String.valueOf(MARKER_ID) });
			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}

	@Override
	public DbMarker get(Object id) {
		return null;
		
	}

	@Override
	public SoapEntityList<DbMarker> getList() {
		return null;
	}

}
