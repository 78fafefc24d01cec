/*
 * Copies TypeEvenement objects to and from the Types_evenement table of a SQLCipher database, each
 * row holding an id, a libelle and a paye flag. insertList replaces the whole table in one
 * transaction by calling clear and then insert for each entry. get reads one row by id and getList
 * reads all rows in the order the database returns them, both through cursorToEntity. SQL errors
 * in insertList and clear are passed to ACRA rather than thrown.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TypeEvenementDto extends BaseDao<TypeEvenement> {

	private String[] allColumns = { "id", "libelle", "paye" };

	public TypeEvenementDto(Context context) {
		super(context);
	}

	public TypeEvenementDto(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void initializeDTOs() {
	}

	@Override
	public void insert(TypeEvenement data) {
		ContentValues values = new ContentValues();
		values.put("id", data.getId());
		values.put("libelle", data.getLibelle());
		// paye is written as a boolean and comes back true only when the column holds 1.
		values.put("paye", data.isPaye());

		// An exception here leaves the loop in insertList before setTransactionSuccessful, so the
		// whole replacement, clear included, is rolled back.
		getDatabase().insertOrThrow("Types_evenement", null, values);
	}

	@Override
	public void delete(TypeEvenement data) {

	}

	@Override
	public TypeEvenement cursorToEntity(Cursor cursor) {
		TypeEvenement te = new TypeEvenement();
		te.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		te.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		te.setPaye(cursor.getInt(cursor.getColumnIndexOrThrow("paye")) == 1);
		return te;
	}

	@Override
	public boolean exists(TypeEvenement data) {
		return false;
	}

	@Override
	public void update(TypeEvenement data) {
	}

	@Override
	public TypeEvenement get(Object id) {
		// Keeps the last matching row and returns null when none matches.
		String whereArgs = String.valueOf(id);
		TypeEvenement typeEvenement = null;
		Cursor cursor = getDatabase().query("Types_evenement", allColumns, "id = ?",
				new String[] { whereArgs }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			typeEvenement = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();

		return typeEvenement;
	}

	@Override
	public SoapEntityList<TypeEvenement> getList() {
		SoapEntityList<TypeEvenement> types = new SoapEntityList<TypeEvenement>(
				TypeEvenement.class);
		// No orderBy is given, so the list follows whatever order the database yields.
		Cursor cursor = getDatabase().query("Types_evenement", allColumns, null, null,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TypeEvenement script = cursorToEntity(cursor);
			types.add(script);
			cursor.moveToNext();
		}
		cursor.close();
		return types;
	}

	@Override
	public void insertList(List<TypeEvenement> list) {
		// clear nests inside this transaction, so the old rows are only gone once every new one
		// has been inserted.
		getDatabase().beginTransaction();
		try {
			clear();
			for (TypeEvenement typeEvenement : list) {
				insert(typeEvenement);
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
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("Types_evenement", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {

			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
}
