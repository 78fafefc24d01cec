/*
 * Maps permission rows of the Droits table to Droit entities and back, over the database that
 * BaseDao supplies through getDatabase(). Writes build a ContentValues from the entity's getters.
 * Reads walk a query cursor and turn each row into a Droit through cursorToEntity, which every
 * lookup shares. Rows are filtered by user, service and label. The batch insert and both clears
 * run inside a database transaction and report an android.database.SQLException to ACRA instead of
 * throwing it.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Droit;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Classe DTO de la table Droits.
 */
public class DroitDto extends BaseDao<Droit>
{

	/**
	 * Projection passed to every query of this class; it must name each column cursorToEntity
	 * reads, or getColumnIndexOrThrow fails when a row is converted.
	 */
	private String[] allColumns = {"_id",
			"user_id",
			"service_id",
			"libelle",
			"consultation",
			"insertion",
			"modification",
			"suppression",
			"modification_auteur",
			"suppression_auteur"
	};

	public DroitDto(SQLiteDatabase database) { super(database); }

	public DroitDto(Context context) { super(context); }

	/**
	 * Insére une entité Droit dans la table Droits.
	 * @param droit
	 */
	@Override
	public void insert(Droit droit)
	{
		// _id is not supplied here; only the user, service, label and the six permission flags are
		// written.
		ContentValues values = new ContentValues();
		values.put("user_id", droit.getUserId());
		values.put("service_id", droit.getServiceId());
		values.put("libelle", droit.getLibelle());
		values.put("consultation", droit.isView());
		values.put("insertion", droit.isInsert());
		values.put("modification", droit.isUpdate());
		values.put("suppression", droit.isDelete());
		values.put("modification_auteur", droit.isUpdateIfAuthor());
		values.put("suppression_auteur", droit.isDeleteIfAuthor());

		// insertOrThrow raises an SQLException if the table rejects the row, and insertList relies
		// on that to abort and roll back the whole batch.
		getDatabase().insertOrThrow("Droits", null, values);
	}

	/**
	 * Crée un droit à partir d'un curseur
	 * @param cursor
	 */
	@Override
	public Droit cursorToEntity(Cursor cursor)
	{
		Droit droit = new Droit();
		droit.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		droit.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
		droit.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
		// Each flag is true only when its column holds exactly 1; 0 or any other integer reads as
		// false.
		droit.setView(cursor.getInt(cursor.getColumnIndexOrThrow("consultation")) == 1);
		droit.setInsert(cursor.getInt(cursor.getColumnIndexOrThrow("insertion")) == 1);
		droit.setUpdate(cursor.getInt(cursor.getColumnIndexOrThrow("modification")) == 1);
		droit.setDelete(cursor.getInt(cursor.getColumnIndexOrThrow("suppression")) == 1);
		droit.setUpdateIfAuthor(cursor.getInt(cursor.getColumnIndexOrThrow("modification_auteur")) == 1);
		droit.setDeleteIfAuthor(cursor.getInt(cursor.getColumnIndexOrThrow("suppression_auteur")) == 1);

		return droit;
	}

	/**
	 * Retourne le droit d'un service selon un utilisateur
	 * @param userId
	 * @param serviceId
	 * @param libelle
	 */
	public Droit get(String userId, String serviceId, String libelle)
	{
		Droit droit = null;

		// The three values are bound as selection arguments, so they are matched literally rather
		// than spliced into the SQL.
		Cursor cursor = getDatabase().query(
				"Droits",
				allColumns,
				"user_id = ? AND service_id = ? AND libelle = ?",
				new String[] { userId, serviceId, libelle },
				null, null, null
		);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and null is returned; when several rows match, each is converted and the last one
		// read is kept.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			droit = cursorToEntity(cursor);
			cursor.moveToNext();
		}

		cursor.close();

		return droit;
	}

	/**
	 * Retourne la liste de tous les droits
	 */
	@Override
	public SoapEntityList<Droit> getList()
	{
		SoapEntityList<Droit> droits = new SoapEntityList<Droit>(Droit.class);
		Cursor cursor = getDatabase().query("Droits", allColumns, null, null, null, null, null);
		// No rows gives an empty list, never null.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			droits.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return droits;
	}

	/**
	 * Retourne la liste des droits selon un utilisateur
	 * @param userId
	 */
	public SoapEntityList<Droit> getList(String userId)
	{
		SoapEntityList<Droit> droits = new SoapEntityList<Droit>(Droit.class);

		Cursor cursor = getDatabase().query(
				"Droits",
				allColumns,
				"user_id = ?",
				new String[] { userId }, null, null, null
		);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			droits.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return droits;
	}

	/**
	 * Retourne la liste des droits selon un utilisateur et un service
	 * @param userId
	 * @param serviceId
	 */
	public SoapEntityList<Droit> getList(String userId, String serviceId)
	{
		SoapEntityList<Droit> droits = new SoapEntityList<Droit>(Droit.class);

		Cursor cursor = getDatabase().query(
				"Droits",
				allColumns,
				"user_id = ? AND service_id = ?",
				new String[] { userId, serviceId }, null, null, null
		);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			droits.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return droits;
	}

	@Override
	public void insertList(List<Droit> droitList)
	{
		// All inserts share one transaction: the first failing insert leaves the loop before
		// setTransactionSuccessful, so endTransaction rolls back every row of the batch and the
		// error only goes to ACRA.
		getDatabase().beginTransaction();
		try {
			for(Droit droit : droitList) {
				insert(droit);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e) { ACRA.getErrorReporter().handleException(e); }
		finally { getDatabase().endTransaction(); }
	}

	@Override
	public void delete(Droit droit)
	{
	}

	@Override
	public void update(Droit droit)
	{
		ContentValues values = new ContentValues();
		values.put("user_id", droit.getUserId());
		values.put("service_id", droit.getServiceId());
		values.put("libelle", droit.getLibelle());
		values.put("consultation", droit.isView());
		values.put("insertion", droit.isInsert());
		values.put("modification", droit.isUpdate());
		values.put("suppression", droit.isDelete());
		values.put("modification_auteur", droit.isUpdateIfAuthor());
		values.put("suppression_auteur", droit.isDeleteIfAuthor());

		// REPLACE semantics: a row conflicting with the new values on a unique constraint is
		// removed and the new row inserted, and with no conflict a new row is simply added; a
		// failure throws, as this method has no catch.
		getDatabase().replaceOrThrow("Droits", null, values);
	}

	@Override
	public boolean exists(Droit droit)
	{
		return false;
	}

	@Override
	public void clear()
	{
		getDatabase().beginTransaction();
		try {
			// A null where clause deletes every row of the table.
			getDatabase().delete("Droits", null, null);
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e) { ACRA.getErrorReporter().handleException(e); }
		finally { getDatabase().endTransaction(); }
	}

	/**
	 * Supprime les droit d'un utilisateur
	 * @param utilisateur
	 */
	public void clear(Utilisateur utilisateur) {
		getDatabase().beginTransaction();
		try {
			// Removes only this user's rows. A null utilisateur throws a NullPointerException that
			// the SQLException catch does not stop; finally still ends the transaction, which then
			// rolls back.
			getDatabase().delete("Droits", "user_id = ?", new String[]{utilisateur.getId()});
			getDatabase().setTransactionSuccessful();
		}
		catch(SQLException e) { ACRA.getErrorReporter().handleException(e); }
		finally { getDatabase().endTransaction(); }
	}

	@Override
	public void initializeDTOs() {}

	@Override
	public Droit get(Object pk) {
		return null;
	}
}
