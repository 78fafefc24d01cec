/*
 * Stores Entretiens rows, the interviews of a patient, and converts them to and from Entretien
 * entities. Rows with a negative id are local ones not yet sent: getListToSend selects them,
 * getLastIdEntretienTemporaire finds the lowest, and deleteAll can spare them. Batch writes go
 * through insertList, which for each entity calls insertOrUpdate, and that method picks update or
 * insert according to exists. transformEntretienIntoInfoSuivi swaps an interview for an InfoSuivi
 * through a second DAO that initializeDTOs builds over the same database, so both writes sit in
 * one transaction.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.Entretien;
import com.teltator.mobisoins.entities.InfoSuivi;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class EntretienDto extends BaseDao<Entretien>
{

	/**
	 * Null until initializeDTOs runs; built over the same database handle as this DAO.
	 */
	private InfoSuiviDto infoSuiviDto;

	/**
	 * Projection used by every query; it must include each column that cursorToEntity reads.
	 */
	private String[] allColumns = {
			"id",
			"Malades_id",
			"Services_id",
			"Personnels_id",
			"data",
			"data_medicales",
			"date",
			"duree",
			"evolution",
			"disc_code",
			"nomPersonnel",
			"nomMedecin",
			"suivi_infirmier" };

	public EntretienDto(SQLiteDatabase database) { super(database); }

	public EntretienDto(Context context) { super(context); }

	/**
	 * Insére un nouvel entretien dans la base de données
	 * @param entretien L'entretien
	 */
	@Override
	public void insert(Entretien entretien) {
		ContentValues values = new ContentValues();
		// The id is set by the caller; a negative value marks a local interview not yet sent.
		values.put("id", entretien.getId());
		values.put("Malades_id", entretien.getMaladeId());
		values.put("Services_id", entretien.getServiceId());
		values.put("Personnels_id", entretien.getPersonnelId());
		values.put("data", entretien.getData());
		values.put("data_medicales", entretien.getDataMedicales());
		values.put("date", entretien.getDate());
		values.put("duree", entretien.getDuree());
		values.put("evolution", entretien.isEvolution());
		values.put("disc_code", entretien.getDiscCode());
		values.put("nomPersonnel", entretien.getNomPersonnel());
		values.put("nomMedecin", entretien.getNomMedecin());
		values.put("suivi_infirmier", entretien.isSuiviInfirmier());

		getDatabase().insertOrThrow("Entretiens", null, values);
	}

	@Override
	public void update(Entretien entretien) {
		ContentValues values = new ContentValues();
		// id is written too, so an update can move a row to a new id.
		values.put("id", entretien.getId());
		values.put("Malades_id", entretien.getMaladeId());
		values.put("Services_id", entretien.getServiceId());
		values.put("Personnels_id", entretien.getPersonnelId());
		values.put("data", entretien.getData());
		values.put("data_medicales", entretien.getDataMedicales());
		values.put("date", entretien.getDate());
		values.put("duree", entretien.getDuree());
		values.put("evolution", entretien.isEvolution());
		values.put("disc_code", entretien.getDiscCode());
		values.put("nomPersonnel", entretien.getNomPersonnel());
		values.put("nomMedecin", entretien.getNomMedecin());
		values.put("suivi_infirmier", entretien.isSuiviInfirmier());

		// The row is found by idBeforeUpdate, not by the current id: an entity read with id -3 and
		// then given id 42 rewrites row -3 as row 42.
		getDatabase().update("Entretiens", values, "id = ?", new String[]{String.valueOf(entretien.getIdBeforeUpdate())});
	}

	public void insertOrUpdate(Entretien entretien)
	{
		// Null entries are ignored, so insertList tolerates them; exists tests the current id,
		// while update targets idBeforeUpdate.
		if(entretien != null) {
			if(exists(entretien)) {
				update(entretien);
			}
			else {
				insert(entretien);
			}
		}
	}

	public void updateList(List<Entretien> entretienList) {
		// A null or empty list returns without opening a transaction; otherwise each entity is
		// inserted or updated by insertList.
		if(entretienList!=null && entretienList.size()>0) {
			insertList(entretienList);
		}
	}

	@Override
	public void delete(Entretien entretien) {
		// Deletes by the current id, not by idBeforeUpdate.
		getDatabase().delete("Entretiens", "id = ?", new String[]{String.valueOf(entretien.getId())});
	}

	public void deleteAll(Patient patient) {
		// The default removes all of the patient's interviews, local ones included.
		deleteAll(patient, true);
	}

	/**
	 * Supprimer les entretiens d'un malade
	 * @param patient
	 * @param includeDisconnectedData
	 */
	public void deleteAll(Patient patient, boolean includeDisconnectedData) {
		String filter = String.format("%s = ?", "Malades_id");

		if (!includeDisconnectedData) {
			// With includeDisconnectedData false the filter becomes "Malades_id = ? and id > 0",
			// so rows with a zero or negative id are kept.
			filter = String.format("%s and %s > 0", filter, "id");
		}

		getDatabase().delete("Entretiens", filter, new String[]{patient.getId()});
	}

	/**
	 * Supprime une liste d'entretiens
	 * @param entretienList
	 */
	public void delete(List<Entretien> entretienList) {
		// All deletions share one transaction; an SQLException ends the loop, and endTransaction
		// rolls back the deletions already made.
		getDatabase().beginTransaction();
		try {
			for(Entretien entretien : entretienList) {
				delete(entretien);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		}
		finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public boolean exists(Entretien entretien)
	{
		String id = String.valueOf(entretien.getId());
		boolean result = false;
		// A closed database gives false, so insertOrUpdate then takes the insert path.
		if(getDatabase().isOpen()) {
			Cursor cu = getDatabase().rawQuery("SELECT 1 FROM Entretiens WHERE id = ?", new String[]{ id });
			result = cu.getCount() > 0;
			cu.close();
		}
		return result;
	}

	/**
	 * Crée un entretien à partir d'un curseur
	 * @param cursor
	 * @return L'entretien
	 */
	@Override
	public Entretien cursorToEntity(Cursor cursor)
	{
		Entretien entretien = new Entretien();
		entretien.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		entretien.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
		entretien.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("Services_id")));
		entretien.setPersonnelId(cursor.getString(cursor.getColumnIndexOrThrow("Personnels_id")));
		entretien.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
		entretien.setDataMedicales(cursor.getString(cursor.getColumnIndexOrThrow("data_medicales")));
		entretien.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
		entretien.setDuree(cursor.getString(cursor.getColumnIndexOrThrow("duree")));
		// Boolean columns read true only when they hold exactly 1.
		entretien.setEvolution(cursor.getInt(cursor.getColumnIndexOrThrow("evolution")) == 1);
		entretien.setDiscCode(cursor.getInt(cursor.getColumnIndexOrThrow("disc_code")));
		entretien.setNomPersonnel(cursor.getString(cursor.getColumnIndexOrThrow("nomPersonnel")));
		entretien.setNomMedecin(cursor.getString(cursor.getColumnIndexOrThrow("nomMedecin")));
		entretien.setSuiviInfirmier(cursor.getInt(cursor.getColumnIndexOrThrow("suivi_infirmier")) == 1);
		// Records the stored id so that update can still find this row after setId changes it.
		entretien.setIdBeforeUpdate(entretien.getId());
		return entretien;
	}

	/**
	 * Retourne un entretien selon son identifiant
	 * @param pk
	 */
	@Override
	public Entretien get(Object pk) {
		// pk is compared as text through toString; a null pk throws a NullPointerException.
		String id = pk.toString();

		Entretien entretien = null;
		Cursor cursor = getDatabase().query("Entretiens", allColumns, "id = ?", new String[]{id}, null, null, null);

		// No match returns null; with several matches the last row read wins.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entretien = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();

		return entretien;
	}

	/**
	 * Retourne la liste des entretiens
	 * @return la liste des entretiens
	 */
	@Override
	public SoapEntityList<Entretien> getList()
	{
		SoapEntityList<Entretien> entretiens = new SoapEntityList<Entretien>(Entretien.class);
		Cursor cursor = getDatabase().query("Entretiens", allColumns, null, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			entretiens.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return entretiens;
	}

	/**
	 * Retourne la liste des entretiens à envoyer dans le serveur
	 * @return liste des entretiens
	 */
	public SoapEntityList<Entretien> getListToSend()
	{
		SoapEntityList<Entretien> entretiens = new SoapEntityList<Entretien>(Entretien.class);
		// id < 0 selects only local interviews; an empty result gives an empty list, not null.
		Cursor cursor = getDatabase().query("Entretiens", allColumns, "id < 0", null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			entretiens.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return entretiens;
	}

	/**
	 * Retourne la liste des entretiens d'un patient
	 * @param patientId identificateur du patient
	 * @return la liste des entretiens du patient
	 */
	public SoapEntityList<Entretien> getEntretiensByPatientId(Object patientId)
	{
		// The patient key is compared as text through toString.
		String maladeId = patientId.toString();

		SoapEntityList<Entretien> entretiens = new SoapEntityList<Entretien>(Entretien.class);
		Cursor cursor = getDatabase().query("Entretiens", allColumns, "Malades_id = ?", new String[] { maladeId }, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			entretiens.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return entretiens;
	}

	/**
	 * Insère une liste d'entretiens
	 * @param entretienList
	 */
	@Override
	public void insertList(List<Entretien> entretienList)
	{
		getDatabase().beginTransaction();
		try {
			// The first SQLException stops the loop, skips setTransactionSuccessful and rolls back
			// every write of the call; the error only reaches ACRA.
			for (Entretien e : entretienList) {
				insertOrUpdate(e);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e) { ACRA.getErrorReporter().handleException(e); }
		finally { getDatabase().endTransaction(); }
	}

	/**
	 * Supprime tous les entretiens
	 */
	@Override
	public void clear() { getDatabase().delete("Entretiens", null, null); }

	/**
	 * Supprime les entretiens d'un patient
	 *
	 * @param maladeId identificateur du patient
	 */
	public void clear(String maladeId) { clear(maladeId, null); }

	/**
	 * Supprime les entretiens d'un malade
	 *
	 * @param maladeId identificateur du patient
	 * @param serviceId identificateur du service
	 */
	public void clear(String maladeId, String serviceId) {
		// With serviceId null or empty only the patient filter applies; with serviceId "S1" the
		// filter becomes "Malades_id = ? and Services_id = ?" with arguments {maladeId, "S1"}.
		String filter = String.format("%s = ?", "Malades_id");
		String[] args = new String[]{ maladeId };

		if (!TextUtils.isEmpty(serviceId)) {
			filter = String.format("%s and %s = ?", filter, "Services_id");
			args = new String[]{ maladeId, serviceId };
		}

		// Runs as a single statement outside any transaction.
		getDatabase().delete("Entretiens", filter, args);
	}

	/**
	 * Initialise les dao utilitaires de la classe
	 */
	@Override
	public void initializeDTOs() {
		// Each call builds a fresh InfoSuiviDto over the current handle, so its inserts join any
		// transaction open on that handle.
		infoSuiviDto = new InfoSuiviDto(getDatabase());
	}

	/**
	 * Retourne le plus petit identifiant temporaire (négatif), ou 0 s'il n'y en a aucun
	 */
	public int getLastIdEntretienTemporaire()
	{
		int id = 0;
		// Takes min over the ids below 0: for stored ids -1, -5 and 12 the query returns -5.
		String whereClause = String.format("%s < ?", "id");
		Cursor cu = getDatabase().query(
				"Entretiens",
				new String[] { "min(id)" },
				whereClause, new String[]{"0"}, null, null, null
		);

		cu.moveToFirst();
		try {
			// The filter keeps any found minimum below 0, so the check accepts it; an SQLException
			// while reading is swallowed and leaves id at 0.
			int min = cu.getInt(0);
			if (min <= 0) { id = min; }
		}
		catch (SQLException e) {}
		finally {
			cu.close();
		}

		return id;
	}

	public void transformEntretienIntoInfoSuivi(Entretien entretien) {
		// Passing null makes the overload build the InfoSuivi from the interview itself.
		transformEntretienIntoInfoSuivi(entretien, null);
	}

	/**
	 * Supprime l'entretien et insère à sa place une info de suivi
	 */
	public void transformEntretienIntoInfoSuivi( Entretien entr, InfoSuivi suivi) {
		// A null interview returns at once, before any transaction is opened.
		if (entr == null) {
			return;
		}

		// Makes sure infoSuiviDto exists and shares this database before the transaction opens.
		initializeDTOs();

		// The delete and the insert share one transaction. If the insert throws, the deletion is
		// rolled back and the entretien stays. Every exception is only reported to ACRA, so the
		// caller gets no signal of failure.
		getDatabase().beginTransaction();
		try {
			delete(entr);
			if (suivi == null) {
				// Built from the interview only when the caller supplied none.
				suivi = new InfoSuivi(entr);
			}
			infoSuiviDto.insert(suivi);
			getDatabase().setTransactionSuccessful();
		}
		catch (Exception e) { ACRA.getErrorReporter().handleException(e); }
		finally {
			getDatabase().endTransaction();
		}
	}
}
