/*
 * Persists each patient's current treatments in the TraitementsEnCours table: prescription dates,
 * prescriber, administration, dosage and per-time-of-day counts. insertList only adds. It never
 * deletes, and it skips any item whose id is already stored, so a new list does not refresh rows
 * already saved. deleteAll drops one patient's treatments by malade_id, and clear empties the
 * table. Every read, whether by treatment id, by patient or over the whole table, maps rows
 * through cursorToEntity.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.TraitementEnCours;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TraitementEnCoursDto extends BaseDao<TraitementEnCours>
{
	/**
	 * Twenty columns that must match both the keys written by insert and the names read by
	 * cursorToEntity.
	 */
	private String[] allColumns = { "id", "malade_id", "libelle", "date_ordo", "date_debut", "date_fin", "date_renou", "prescripteur", "administration", "remarques", "dosage", "affichage_posologie", "posologie", "nb_comp", "nb_matin", "nb_midi", "nb_apres_midi", "nb_soir", "nb_coucher", "condition" };

	public TraitementEnCoursDto(Context context)
	{
		super(context);
	}

	public TraitementEnCoursDto(SQLiteDatabase database)
	{
		super(database);
	}

	@Override
	public void initializeDTOs()
	{
	}

	@Override
	public void insert(TraitementEnCours item)
	{
		// A treatment without a label is skipped without error, so insertList may store fewer rows
		// than it was given.
		if (StringUtils.isEmpty(item.getLibelle()))
		{
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("malade_id", item.getMaladeId());
		values.put("libelle", item.getLibelle());
		values.put("date_ordo", item.getDateOrdonnance());
		values.put("date_debut", item.getDateDebut());
		values.put("date_fin", item.getDateFin());
		values.put("date_renou", item.getDateRenouvellement());
		values.put("prescripteur", item.getPrescripteur());
		values.put("administration", item.getModeAdministration());
		values.put("remarques", item.getRemarques());
		values.put("dosage", item.getDosage());
		// Stored as 1 or 0, then read back by comparing with 1.
		values.put("affichage_posologie", item.isAffichagePosologie());
		values.put("posologie", item.getPosologie());
		values.put("nb_comp", item.getNbComprimes());
		values.put("nb_matin", item.getNbMatin());
		values.put("nb_midi", item.getNbMidi());
		values.put("nb_apres_midi", item.getNbApresMidi());
		values.put("nb_soir", item.getNbSoir());
		values.put("nb_coucher", item.getNbCoucher());
		values.put("condition", item.getConditionParticuliere());
		getDatabase().insertOrThrow("TraitementsEnCours", null, values);
	}

	public void deleteAll(Patient item)
	{
		// Matches on the patient's id, so every treatment row of that patient is removed at once.
		getDatabase().delete("TraitementsEnCours", "malade_id = ?", new String[] { item.getId() });
	}

	@Override
	public TraitementEnCours cursorToEntity(Cursor cursor)
	{
		TraitementEnCours traitement = new TraitementEnCours();
		traitement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		traitement.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("malade_id")));
		traitement.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		traitement.setDateOrdonnance(cursor.getString(cursor.getColumnIndexOrThrow("date_ordo")));
		traitement.setDateDebut(cursor.getString(cursor.getColumnIndexOrThrow("date_debut")));
		traitement.setDateFin(cursor.getString(cursor.getColumnIndexOrThrow("date_fin")));
		traitement.setDateRenouvellement(cursor.getString(cursor.getColumnIndexOrThrow("date_renou")));
		traitement.setPrescripteur(cursor.getString(cursor.getColumnIndexOrThrow("prescripteur")));
		traitement.setModeAdministration(cursor.getString(cursor.getColumnIndexOrThrow("administration")));
		traitement.setRemarques(cursor.getString(cursor.getColumnIndexOrThrow("remarques")));
		traitement.setDosage(cursor.getString(cursor.getColumnIndexOrThrow("dosage")));
		// Any stored value other than 1 is read as false.
		traitement.setAffichagePosologie(cursor.getInt(cursor.getColumnIndexOrThrow("affichage_posologie")) == 1);
		traitement.setPosologie(cursor.getString(cursor.getColumnIndexOrThrow("posologie")));
		// Dose counts are read back as text; SQLite turns a stored number into its text form.
		traitement.setNbComprimes(cursor.getString(cursor.getColumnIndexOrThrow("nb_comp")));
		traitement.setNbMatin(cursor.getString(cursor.getColumnIndexOrThrow("nb_matin")));
		traitement.setNbMidi(cursor.getString(cursor.getColumnIndexOrThrow("nb_midi")));
		traitement.setNbApresMidi(cursor.getString(cursor.getColumnIndexOrThrow("nb_apres_midi")));
		traitement.setNbSoir(cursor.getString(cursor.getColumnIndexOrThrow("nb_soir")));
		traitement.setNbCoucher(cursor.getString(cursor.getColumnIndexOrThrow("nb_coucher")));
		traitement.setConditionParticuliere(cursor.getString(cursor.getColumnIndexOrThrow("condition")));
		return traitement;
	}

	@Override
	public TraitementEnCours get(Object id)
	{
		String itemId = id.toString();
		Cursor cursor = getDatabase().query("TraitementsEnCours", allColumns, "id = ?", new String[] { itemId }, null, null, null);
		cursor.moveToFirst();
		TraitementEnCours traitement = null;
		// The last matching row wins, and null comes back when no row has this id.
		while (!cursor.isAfterLast())
		{
			traitement = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return traitement;
	}

	@Override
	public SoapEntityList<TraitementEnCours> getList()
	{
		SoapEntityList<TraitementEnCours> traitementEnCours = new SoapEntityList<TraitementEnCours>(TraitementEnCours.class);
		Cursor cursor = getDatabase().query("TraitementsEnCours", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			TraitementEnCours traitement = cursorToEntity(cursor);
			traitementEnCours.add(traitement);
			cursor.moveToNext();
		}
		cursor.close();
		return traitementEnCours;
	}

	public SoapEntityList<TraitementEnCours> getListByPatientId(Object id)
	{
		// Only toString of the argument is used as the bound value. A patient with no treatments
		// yields an empty list, not null.
		String entityId = id.toString();
		SoapEntityList<TraitementEnCours> traitementEnCours = new SoapEntityList<TraitementEnCours>(TraitementEnCours.class);
		Cursor cursor = getDatabase().query("TraitementsEnCours", allColumns, "malade_id = ?", new String[] { entityId }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			TraitementEnCours traitement = cursorToEntity(cursor);
			traitementEnCours.add(traitement);
			cursor.moveToNext();
		}
		cursor.close();
		return traitementEnCours;
	}

	@Override
	public void delete(TraitementEnCours item)
	{
	}

	@Override
	public void insertList(List<TraitementEnCours> list)
	{
		// A thrown SQLException is reported to ACRA and not rethrown, and every row added so far
		// by this call is rolled back.
		getDatabase().beginTransaction();
		try
		{
			for (TraitementEnCours item : list)
			{
				// Rows already present by id stay as stored. For a list holding id 1 twice, the
				// second copy is skipped because the first insert is already visible inside this
				// transaction.
				if (!exists(item))
				{
					insert(item);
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
	public boolean exists(TraitementEnCours item)
	{
		boolean exists = false;
		String itemId = String.valueOf(item.getId());
		// With a closed database no query runs and the item counts as absent.
		if (getDatabase().isOpen())
		{
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM TraitementsEnCours WHERE id = ?", new String[] { itemId });
			if (cursor.getCount() > 0)
			{
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}

	@Override
	public void update(TraitementEnCours item)
	{
	}

	@Override
	public void clear()
	{
		// A failed delete is reported and rolled back, leaving every row in place.
		getDatabase().beginTransaction();
		try
		{
			getDatabase().delete("TraitementsEnCours", null, null);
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

}
