/*
 * Stores the list of standard actions, with id and label, in the ActionsStd table. ActionDto's
 * link DAO reads them one at a time through get. insertList replaces the whole table in one
 * transaction: clear first, then insert each item. The update, delete and exists overrides do
 * nothing here, and exists always reports false.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ActionStandard;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ActionStandardDto extends BaseDao<ActionStandard> {

	private String[] allColumns = {
			"id", 
			"libelle" 
	};
	
	public ActionStandardDto(Context context) {
		super(context);
	}
	
	public ActionStandardDto(SQLiteDatabase database) {
		super(database);
	}
	
	@Override
	public void initializeDTOs() {		
	}
	
	@Override
	public void insert(ActionStandard entity) {
		ContentValues values = new ContentValues();
		values.put("id", entity.getId());
		values.put("libelle", entity.getLibelle());
		getDatabase().insertOrThrow("ActionsStd", null, values);
	}

	@Override
	public void update(ActionStandard entity) {
	}

	@Override
	public void delete(ActionStandard entity) {
	}

	@Override
	public ActionStandard cursorToEntity(Cursor cursor) {
		ActionStandard entity = new ActionStandard();
		entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		entity.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		return entity;
	}

	@Override
	public ActionStandard get(Object Id) {
		String key = Id.toString();
		Cursor cursor = getDatabase().query("ActionsStd", allColumns, "id = ?", new String [] { key }, null, null, null);
		ActionStandard entity = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entity = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return entity;
	}

	@Override
	public SoapEntityList<ActionStandard> getList() {
		SoapEntityList<ActionStandard> listActionsStd = new SoapEntityList<ActionStandard>(ActionStandard.class);
		Cursor cursor = getDatabase().query("ActionsStd", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listActionsStd.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return listActionsStd;
	}

	@Override
	public void insertList(List<ActionStandard> lstEntity) {
		getDatabase().beginTransaction();
		try {
			this.clear();
			for (ActionStandard element : lstEntity)
				insert(element);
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
			getDatabase().delete("ActionsStd", null, null);
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public boolean exists(ActionStandard entity) {
		return false;
	}

}
