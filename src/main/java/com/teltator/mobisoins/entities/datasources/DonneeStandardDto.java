/*
 * Stores standard data, an id and a label, in the DonneesStd table. insertList replaces the whole
 * table with the given list inside one transaction, get reads one row by id, and getList reads all
 * rows. update, delete and initializeDTOs have empty bodies, and exists always answers false.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class DonneeStandardDto extends BaseDao<DonneeStandard> {

	private String[] allColumns = { "id", "libelle" };

	public DonneeStandardDto(Context context) {
		super(context);
	}
	
	public DonneeStandardDto(SQLiteDatabase database) {
		super(database);
	}

	@Override
	public void initializeDTOs() {

	}
	
	@Override
	public void insert(DonneeStandard item) {

		ContentValues values = new ContentValues();

		values.put("id", item.getId());
		values.put("libelle", item.getLibelle());
		
		getDatabase().insertOrThrow("DonneesStd", null, values);
	}

	@Override
	public void update(DonneeStandard item) {

	}

	@Override
	public void delete(DonneeStandard item) {

	}

	@Override
	public DonneeStandard cursorToEntity(Cursor cursor) {

		DonneeStandard item = new DonneeStandard();
		
		// Columns are found by name, so any cursor that includes id and libelle works, in any
		// order.
		item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		item.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		
		return item;
	}

	@Override
	public DonneeStandard get(Object id) {

		String key = id.toString();

		Cursor cursor = getDatabase().query("DonneesStd", allColumns, "id = ?",
											new String[] { key }, null, null, null);
		cursor.moveToFirst();
		
		// With no match the loop never runs and null is returned.
		DonneeStandard item = null;
		while (!cursor.isAfterLast()) {
			item = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return item;
	}

	@Override
	public SoapEntityList<DonneeStandard> getList() {

		SoapEntityList<DonneeStandard> result = new SoapEntityList<>(DonneeStandard.class);

		Cursor cursor = getDatabase().query("DonneesStd", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			result.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		// assurer la fermeture du curseur
		cursor.close();
		return result;
	}

	@Override
	public void insertList(List<DonneeStandard> list) {

		getDatabase().beginTransaction();
		try {
			/**
			 * On efface toutes les entrées avant la nouvelle insertion
			 */
			clear();

			// clear opens its own transaction inside this one, so the delete and the inserts are
			// committed together. If an insert throws, the error is reported and the outer
			// transaction ends unmarked, so the delete is not committed either.
			for (DonneeStandard item : list) {
				insert(item);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		}
		finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void clear() {

		getDatabase().beginTransaction();
		try {
			getDatabase().delete("DonneesStd", null, null);
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		}
		finally {
			getDatabase().endTransaction();
		}
	}
	
	@Override
	public boolean exists(DonneeStandard item) {
		return false;
	}


}
