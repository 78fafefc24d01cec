/*
 * Keeps the Traitements reference table of id and label pairs in step with a complete list.
 * insertList empties the table and inserts every item inside one transaction, while get and
 * getList turn rows back into Traitement objects through cursorToEntity. A failed SQL step is
 * reported to ACRA and rolls the batch back, leaving the earlier rows in place.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Traitement;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import org.acra.ACRA;

public class TraitementDto extends BaseDao<Traitement>
{

	/**
	 * Projection for get and getList; these names must match what cursorToEntity looks up.
	 */
	private String[] allColumns = { "id", "libelle" };

	public TraitementDto(Context context)
	{
		super(context);
	}

	@Override
	public void insert(Traitement item)
	{
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("libelle", item.getLibelle());
		getDatabase().insertOrThrow("Traitements", null, values);
	}

	@Override
	public Traitement cursorToEntity(Cursor cursor)
	{
		Traitement traitement = new Traitement();
		traitement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		traitement.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		return traitement;
	}

	@Override
	public Traitement get(Object id)
	{
		String itemId = id.toString();
		Cursor cursor = getDatabase().query("Traitements", allColumns, "id = ?", new String[] { itemId }, null, null, null);
		cursor.moveToFirst();
		Traitement traitement = null;
		// The last matching row wins, and null comes back when nothing matches.
		while (!cursor.isAfterLast())
		{
			traitement = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return traitement;
	}

	@Override
	public SoapEntityList<Traitement> getList()
	{
		SoapEntityList<Traitement> traitements = new SoapEntityList<Traitement>(Traitement.class);
		Cursor cursor = getDatabase().query("Traitements", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			Traitement traitement = cursorToEntity(cursor);
			traitements.add(traitement);
			cursor.moveToNext();
		}
		cursor.close();
		return traitements;
	}

	@Override
	public void delete(Traitement item)
	{

	}

	@Override
	public void insertList(List<Traitement> list)
	{
		// clear opens a nested transaction. Its delete commits only when this outer transaction is
		// marked successful and ended, so a failing insert also restores the deleted rows.
		getDatabase().beginTransaction();
		try
		{
			clear();
			for (Traitement item : list)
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
	public boolean exists(Traitement item)
	{
		return false;
	}

	@Override
	public void update(Traitement item)
	{

	}

	@Override
	public void clear()
	{
		// On its own this delete is all-or-nothing, and a failure is reported rather than thrown.
		getDatabase().beginTransaction();
		try
		{
			getDatabase().delete("Traitements", null, null);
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
