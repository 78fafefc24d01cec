/*
 * Maps medication follow-up records between the SuivisMedicamenteux table and SuiviMedicamenteux
 * entities, with list reads and bulk writes scoped to one patient. Every row read goes through
 * cursorToEntity. That method also resolves the linked care plan through a PlanDeSoinsDto built on
 * the same database, so a loaded entity carries the plan id and, when that plan is found, the plan
 * itself. insertList replaces one patient's rows inside a single transaction: it deletes them
 * first, then writes each item, and rolls everything back if an SQL step fails.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.entities.SuiviMedicamenteux;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.security.InvalidParameterException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class SuiviMedicamenteuxDto extends BaseDao<SuiviMedicamenteux>
{
	/**
	 * Projection shared by get and getList(String). It must hold every name cursorToEntity looks
	 * up, since getColumnIndexOrThrow fails on a column missing from the query.
	 */
	private String[] allColumns = { "id", "patient_id", "service_id", "date_suivi", "realise", "type_personnel", "traitement", "quantite", "PlansDeSoins_id" };

	/**
	 * Care-plan DAO used only by cursorToEntity to attach the plan named by PlansDeSoins_id.
	 */
	private PlanDeSoinsDto psDto;

	public SuiviMedicamenteuxDto(Context context)
	{
		super(context);
	}

	public SuiviMedicamenteuxDto(SQLiteDatabase database)
	{
		super(database);
	}

	@Override
	public void initializeDTOs()
	{
		psDto = new PlanDeSoinsDto(getDatabase());
	}

	@Override
	public void insert(SuiviMedicamenteux item)
	{
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("patient_id", item.getPatientId());
		values.put("service_id", item.getServiceId());
		values.put("date_suivi", item.getDate());
		// The boolean is stored as 1 or 0, which is why cursorToEntity compares the stored value
		// with 1.
		values.put("realise", item.isRealise());
		values.put("type_personnel", item.getTypePersonnel());
		values.put("traitement", item.getTraitement());
		values.put("quantite", item.getQuantite());
		values.put("PlansDeSoins_id", item.getIdPlanDeSoins());
		getDatabase().insertOrThrow("SuivisMedicamenteux", null, values);
	}

	@Override
	public SuiviMedicamenteux cursorToEntity(Cursor cursor)
	{
		// Rebuilds psDto on the current database before each row, so the plan lookup below always
		// has a DAO even if no caller ran initializeDTOs.
		initializeDTOs();
		SuiviMedicamenteux suivi = new SuiviMedicamenteux();
		suivi.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		suivi.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
		suivi.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
		suivi.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date_suivi")));
		suivi.setRealise(cursor.getInt(cursor.getColumnIndexOrThrow("realise")) == 1);
		suivi.setTypePersonnel(cursor.getInt(cursor.getColumnIndexOrThrow("type_personnel")));
		suivi.setTraitement(cursor.getString(cursor.getColumnIndexOrThrow("traitement")));
		suivi.setQuantite(cursor.getString(cursor.getColumnIndexOrThrow("quantite")));
		int idPlanColumn = cursor.getColumnIndexOrThrow("PlansDeSoins_id");
		// A NULL plan id leaves both the plan id and the plan unset on the entity. A non-null id
		// whose plan row is absent sets only the id.
		if (!cursor.isNull(idPlanColumn))
		{
			int planId = cursor.getInt(idPlanColumn);
			suivi.setIdPlanDeSoins(planId);
			PlanDeSoins plan = psDto.get(planId);
			if (plan != null)
			{
				suivi.setPlanDeSoins(plan);
			}
		}
		return suivi;
	}

	@Override
	public SuiviMedicamenteux get(Object id)
	{
		String itemId = id.toString();
		Cursor cursor = getDatabase().query("SuivisMedicamenteux", allColumns, "id = ?", new String[] { itemId }, null, null, null);
		cursor.moveToFirst();
		SuiviMedicamenteux suimedic = null;
		// The loop keeps the last matching row. With no match the loop never runs and null is
		// returned.
		while (!cursor.isAfterLast())
		{
			suimedic = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return suimedic;
	}

	@Override
	public SoapEntityList<SuiviMedicamenteux> getList()
	{
		return getList(null);
	}

	public SoapEntityList<SuiviMedicamenteux> getList(String patientId)
	{
		// A missing patient id is refused before any query, so each list returned belongs to one
		// patient.
		if (StringUtils.isEmpty(patientId))
		{
			throw new InvalidParameterException("Le paramètre patient_id est manquant");
		}
		SoapEntityList<SuiviMedicamenteux> suivis = new SoapEntityList<SuiviMedicamenteux>(SuiviMedicamenteux.class);
		Cursor cursor = getDatabase().query("SuivisMedicamenteux", allColumns, "patient_id = ?", new String[] { patientId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			SuiviMedicamenteux suivi = cursorToEntity(cursor);
			suivis.add(suivi);
			cursor.moveToNext();
		}
		cursor.close();
		return suivis;
	}

	@Override
	public void insertList(List<SuiviMedicamenteux> list)
	{
		insertList(list, null);
	}

	public void insertList(List<SuiviMedicamenteux> list, String patientId)
	{
		if (StringUtils.isEmpty(patientId))
		{
			throw new InvalidParameterException("Le paramètre patient_id est manquant");
		}
		// An SQLException from clear, exists or insert is reported through ACRA and is not
		// rethrown. Because setTransactionSuccessful is then skipped, endTransaction also rolls
		// back the delete, and the patient's previous rows stay as they were.
		getDatabase().beginTransaction();
		try
		{
			// Deleting the patient's rows first makes the list a full replacement: a follow-up
			// missing from list is gone for this patient afterwards.
			clear(patientId);
			for (SuiviMedicamenteux suivi : list)
			{
				if (exists(suivi))
				{
					update(suivi);
				}
				else
				{
					insert(suivi);
				}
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
	public boolean exists(SuiviMedicamenteux item)
	{
		boolean exists = false;
		String itemId = String.valueOf(item.getId());
		// With a closed database no query runs and the item counts as absent.
		if (getDatabase().isOpen())
		{
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM SuivisMedicamenteux WHERE id = ?", new String[] { itemId });
			if (cursor.getCount() > 0)
			{
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}

	@Override
	public void delete(SuiviMedicamenteux item)
	{
	}

	@Override
	public void update(SuiviMedicamenteux item)
	{
	}

	@Override
	public void clear()
	{
		// Removes the rows of every patient and opens no transaction of its own.
		getDatabase().delete("SuivisMedicamenteux", null, null);
	}

	public void clear(String patientId)
	{
		getDatabase().delete("SuivisMedicamenteux", "patient_id = ?", new String[] { patientId });
	}
}
