/*
 * Reads and writes TypePersonnel objects in the TypesPersonnel table, each row holding an id, a
 * libelle and a parent_id. insertList replaces the table contents inside one transaction via clear
 * and insert. get, getByParentId and getList turn rows back into objects through cursorToEntity.
 * SQL errors during the replacement are sent to ACRA instead of being thrown.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TypePersonnelDto extends BaseDao<TypePersonnel> {

	private String[] allColumns = { "id", "libelle", "parent_id" };

	public TypePersonnelDto(Context context) {
		super(context);
	}

	public TypePersonnelDto(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void initializeDTOs() {
	}

	@Override
	public void insert(TypePersonnel data) {
		ContentValues values = new ContentValues();
		values.put("id", data.getId());
		values.put("libelle", data.getLibelle());
		values.put("parent_id", data.getParentType());

		getDatabase().insertOrThrow("TypesPersonnel", null, values);
	}

	@Override
	public void delete(TypePersonnel data) {

	}

	@Override
	public TypePersonnel cursorToEntity(Cursor cursor) {
		TypePersonnel tp = new TypePersonnel();
		tp.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		tp.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		tp.setParentType(cursor.getInt(cursor.getColumnIndexOrThrow("parent_id")));
		return tp;
	}

	@Override
	public boolean exists(TypePersonnel data) {
		return false;
	}

	@Override
	public void update(TypePersonnel data) {
	}

	@Override
	public TypePersonnel get(Object id) {
		// toString needs a non-null key: a null id throws NullPointerException before any query
		// runs, unlike the String.valueOf used by the other Dto classes.
		String whereArgs = id.toString();
		TypePersonnel typePersonnel = null;
		Cursor cursor = getDatabase().query("TypesPersonnel", allColumns, "id = ?",
				new String[] { whereArgs }, null, null, null);

		cursor.moveToFirst();
		// If several rows share the id the last one wins; with none the result is null.
		while (!cursor.isAfterLast()) {
			typePersonnel = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();

		return typePersonnel;
	}
	
	/**
	 * Looks up by parent_id instead of id. When several types share that parent only the last row
	 * returned is kept, and no match gives null.
	 */
	public TypePersonnel getByParentId(Object id) {
		String whereArgs = id.toString();
		TypePersonnel typePersonnel = null;
		Cursor cursor = getDatabase().query("TypesPersonnel", allColumns, "parent_id = ?",
				new String[] { whereArgs }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			typePersonnel = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();

		return typePersonnel;
	}

	@Override
	public SoapEntityList<TypePersonnel> getList() {
		SoapEntityList<TypePersonnel> types = new SoapEntityList<TypePersonnel>(
				TypePersonnel.class);
		// Unordered, so callers get the database's row order.
		Cursor cursor = getDatabase().query("TypesPersonnel", allColumns, null, null,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypePersonnel script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	@Override
	public void insertList(List<TypePersonnel> list) {
		getDatabase().beginTransaction();
		try {
			// clear nests inside this transaction, so the table is emptied and refilled as one
			// unit; a failing insert rolls back the clear too.
			clear();
			for (TypePersonnel typePersonnel : list) {
				insert(typePersonnel);
			}
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void clear() {
		// Its own transaction lets clear run alone as well as nested inside insertList.
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("TypesPersonnel", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
}
