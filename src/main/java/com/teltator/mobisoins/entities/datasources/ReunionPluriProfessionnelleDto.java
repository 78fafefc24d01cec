/*
 * Maps ReunionPluriProfessionnelle entities to rows of the ReunionsPP table in an SQLCipher
 * database, one column per field: id, patient id, date, data and participants. insert and update
 * build the same ContentValues. exists looks a row up by id, and the two insertList methods use it
 * to choose between insert and update inside one transaction. The per-patient insertList first
 * deletes that patient's rows, so the given list replaces what was stored for them.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.ReunionPluriProfessionnelle;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ReunionPluriProfessionnelleDto extends BaseDao<ReunionPluriProfessionnelle>
{

	/**
	 * Query projection; cursorToEntity reads each column by name, so the order here does not
	 * matter.
	 */
	public String[] allColumns = { "id", "patient_id", "date", "data", "participants" };

    public ReunionPluriProfessionnelleDto(Context context)
    {
        super(context);
    }

    public ReunionPluriProfessionnelleDto(SQLiteDatabase database)
    {
        super(database);
    }
	
	/**
	 * This DAO uses no helper DAOs, so there is nothing to build.
	 */
	@Override
	public void initializeDTOs()
	{
				
	}
	
	@Override
	public void insert(ReunionPluriProfessionnelle entity)
	{
		// Invalid entities are skipped silently; insertOrThrow raises SQLException on a constraint
		// failure such as a duplicate id, which insertList catches.
		if(!entity.isValid())
			return;

		ContentValues values = new ContentValues();
		values.put("id", entity.getId());
		values.put("patient_id", entity.getMaladeId());
		values.put("date", entity.getDate());
		values.put("data", entity.getData());
		values.put("participants", entity.getParticipants());
		
		getDatabase().insertOrThrow("ReunionsPP", null, values);
	}

	@Override
	public void update(ReunionPluriProfessionnelle entity)
	{
		if(!entity.isValid())
			return;

		ContentValues values = new ContentValues();
		values.put("id", entity.getId());
		values.put("patient_id", entity.getMaladeId());
		values.put("date", entity.getDate());
		values.put("data", entity.getData());
		values.put("participants", entity.getParticipants());
		
		// Yields "id = ?", with the id bound as a string; if no row matches, nothing changes and
		// no error is raised.
		String whereClause = String.format("%s = ?", "id");

		getDatabase().update("ReunionsPP", values, whereClause, new String[] { String.valueOf(entity.getId()) });
	}
	
	@Override
	public void delete(ReunionPluriProfessionnelle entity)
	{
		getDatabase().delete("ReunionsPP", "id = ?", new String[] { String.valueOf(entity.getId()) });
	}
	
	public void deleteAll(Patient malade)
	{
		// Same effect as clear(String), but the patient id is taken from a Patient object.
		getDatabase().delete("ReunionsPP", "patient_id = ?", new String[] { malade.getId() });
	}
	
	@Override
	public ReunionPluriProfessionnelle cursorToEntity(Cursor cursor)
	{
		ReunionPluriProfessionnelle ret = new ReunionPluriProfessionnelle();
		ret.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		ret.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
		ret.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
		ret.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
		ret.setParticipants(cursor.getString(cursor.getColumnIndexOrThrow("participants")));
		return ret;
	}

	@Override
	public ReunionPluriProfessionnelle get(Object id)
	{
		// The loop keeps the last matching row; ret stays null when no row matches.
		ReunionPluriProfessionnelle ret = null;
		String transformedId = String.valueOf(id);
		Cursor cursor = getDatabase().query("ReunionsPP", allColumns, "id = ?", new String[] { transformedId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			ret = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	@Override
	public SoapEntityList<ReunionPluriProfessionnelle> getList()
	{
		SoapEntityList<ReunionPluriProfessionnelle> retour = new SoapEntityList<>(ReunionPluriProfessionnelle.class);
		// No filter and no ORDER BY, so every row is returned in whatever order SQLite yields
		// them.
		Cursor cursor = getDatabase().query("ReunionsPP", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			retour.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return retour;
	}
	
	public SoapEntityList<ReunionPluriProfessionnelle> getList(String maladeId)
	{
		SoapEntityList<ReunionPluriProfessionnelle> retour = new SoapEntityList<>(ReunionPluriProfessionnelle.class);
		Cursor cursor = getDatabase().query("ReunionsPP", allColumns, "patient_id = ?", new String[] { maladeId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			retour.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return retour;
	}
	
	@Override
	public void insertList(List<ReunionPluriProfessionnelle> entityList)
	{
		// All upserts commit together; on SQLException the error goes to ACRA, endTransaction runs
		// without success so everything rolls back, and the caller sees a normal return.
		getDatabase().beginTransaction();
		try
		{
	        for (ReunionPluriProfessionnelle entity : entityList)
	        {
	        	// exists returns false when the database is closed, which sends the entity to
	        	// insert.
	        	if(!exists(entity))
	        		insert(entity);
	        	else 
	        		update(entity);
	        }
			getDatabase().setTransactionSuccessful();
		}
        catch(SQLException e)
        {
        	ACRA.getErrorReporter().handleException(e);
        }
        finally
        {
        	getDatabase().endTransaction();
        }
	}
	
	public void insertList(List<ReunionPluriProfessionnelle> entityList, String patientId)
	{
		getDatabase().beginTransaction();
		try
		{
			//on efface dans la base de donnée toutes les reunions pluri pros lié à ce patient
			clear(patientId);
			
	        for (ReunionPluriProfessionnelle entity : entityList)
	        {
	        	if(!exists(entity))
	        		insert(entity);
	        	else 
	        		update(entity);
	        }
			getDatabase().setTransactionSuccessful();
		}
        catch(SQLException e)
        {
        	ACRA.getErrorReporter().handleException(e);
        }
        finally
        {
        	getDatabase().endTransaction();
        }
	}
	
	@Override
	public boolean exists(ReunionPluriProfessionnelle entity)
	{
		boolean ret = false;
		// A closed database reports "not found" rather than throwing.
		if(getDatabase().isOpen())
		{
			// Appended to "SELECT 1 FROM ReunionsPP" to give "SELECT 1 FROM ReunionsPP WHERE id =
			// ?".
			String whereClause = String.format(" WHERE %s = ?", "id");
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM ReunionsPP".concat(String.valueOf(whereClause)), new String[] { String.valueOf(entity.getId()) });
			// Only the row count matters; SELECT 1 fetches no column data.
			if(cursor.getCount() > 0)
				ret = true;
			cursor.close();
		}
		return ret;
	}
	
	@Override
	public void clear()
	{
		getDatabase().delete("ReunionsPP", null, null);
	}
    
	public void clear(String patientId)
	{
		getDatabase().delete("ReunionsPP", "patient_id = ?", new String[] { patientId });
	}
	
}
