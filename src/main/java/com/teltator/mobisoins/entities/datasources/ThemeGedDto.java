/*
 * Stores and reads document-management themes in the ThemesGED table as ThemeGed entities.
 * insertList swaps the whole table for a new list in one transaction. It first calls clear, whose
 * own transaction nests inside it, and then inserts each item. Reads go through cursorToEntity and
 * fetch one theme by id, the whole table, or one service's themes together with the themes that
 * have no service.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ThemeGed;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ThemeGedDto extends BaseDao<ThemeGed>
{

	/**
	 * Projection used by every query here; cursorToEntity looks up these exact names.
	 */
	private String[] allColumns = { "id", "groupe_id", "libelle", "service_id" };

	public ThemeGedDto(Context context)
	{
		super(context);
	}

	public ThemeGedDto(SQLiteDatabase database)
	{
		super(database);
	}

	@Override
	public void insert(ThemeGed item)
	{
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("groupe_id", item.getGroupeId());
		values.put("libelle", item.getLibelle());
		// A null from getService is stored as NULL, and getList(String) then returns that theme
		// for every service.
		values.put("service_id", item.getService());
		getDatabase().insertOrThrow("ThemesGED", null, values);
	}

	@Override
	public ThemeGed cursorToEntity(Cursor cursor)
	{
		ThemeGed groupeGed = new ThemeGed();
		groupeGed.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		groupeGed.setGroupeId(cursor.getInt(cursor.getColumnIndexOrThrow("groupe_id")));
		groupeGed.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		groupeGed.setService(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
		return groupeGed;
	}

	@Override
	public ThemeGed get(Object id)
	{
		String itemId = id.toString();
		Cursor cursor = getDatabase().query("ThemesGED", allColumns, "id = ?", new String[] { itemId }, null, null, null);
		cursor.moveToFirst();
		ThemeGed groupege = null;
		// Keeps the last row read, and returns null when no row has this id.
		while (!cursor.isAfterLast())
		{
			groupege = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return groupege;
	}

	@Override
	public SoapEntityList<ThemeGed> getList()
	{
		SoapEntityList<ThemeGed> groupeges = new SoapEntityList<ThemeGed>(ThemeGed.class);
		Cursor cursor = getDatabase().query("ThemesGED", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ThemeGed groupeged = cursorToEntity(cursor);
			groupeges.add(groupeged);
			cursor.moveToNext();
		}
		cursor.close();
		return groupeges;
	}

	public SoapEntityList<ThemeGed> getList(String serviceId)
	{
		SoapEntityList<ThemeGed> groupeges = new SoapEntityList<ThemeGed>(ThemeGed.class);
		// %1$s reuses the one argument, giving "service_id = ? OR service_id IS NULL". For
		// serviceId "7" the result holds the rows of service 7 plus every row with no service.
		Cursor cursor = getDatabase().query("ThemesGED", allColumns, String.format("%1$s = ? OR %1$s IS NULL", "service_id"), new String[] { serviceId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ThemeGed groupeged = cursorToEntity(cursor);
			groupeges.add(groupeged);
			cursor.moveToNext();
		}
		cursor.close();
		return groupeges;
	}

	@Override
	public void delete(ThemeGed item)
	{

	}

	@Override
	public void insertList(List<ThemeGed> list)
	{
		// An SQLException from clear or any insert is reported to ACRA and is not rethrown.
		// Without setTransactionSuccessful, ending the transaction rolls back the whole batch, so
		// the previous themes remain.
		getDatabase().beginTransaction();
		try
		{
			clear();
			for (ThemeGed item : list)
			{
				insert(item);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
		}
		finally
		{
			getDatabase().endTransaction();
		}
	}

	@Override
	public boolean exists(ThemeGed item)
	{
		return false;
	}

	@Override
	public void update(ThemeGed item)
	{

	}

	@Override
	public void clear()
	{
		// When insertList calls this, the transaction nests inside insertList's own, so the delete
		// is kept only if the outer transaction also ends successfully. Called alone, a failure is
		// reported and the table is left unchanged.
		getDatabase().beginTransaction();
		try
		{
			getDatabase().delete("ThemesGED", null, null);
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			ACRA.getErrorReporter().handleException(e);
		}
		finally
		{
			getDatabase().endTransaction();
		}

	}

	@Override
	public void initializeDTOs()
	{

	}

}
