/*
 * Stores Donnee records in the Donnees table and keeps their links to standard data in the
 * Donnees_has_DonneesStd table through the inner HasDonneeDto, which loads each linked standard
 * through DonneeStandardDto. A write goes row first, then links, in one transaction, and the list
 * methods wrap many single writes in an outer transaction. Reading a row with cursorToEntity also
 * queries the link table and the standards table, so every loaded Donnee comes back with its
 * standards attached. initializeDTOs rebuilds the helper on the shared database handle and is
 * called first by each method that uses the helper.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Donnee;
import com.teltator.mobisoins.entities.DonneeStandard;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.ksoap2.serialization.SoapObject;

public class DonneeDto extends BaseDao<Donnee> {

	/**
	 * Null until initializeDTOs runs, so every method that touches it calls initializeDTOs first.
	 */
	private HasDonneeDto hasDonneeDto;

	/**
	 * This order fixes the indexes read in cursorToEntity: id is 0, Transmissions_id is 1, and so
	 * on up to datetime_modification at 8. Any query whose cursor feeds cursorToEntity must select
	 * these columns in this order.
	 */
	private String[] allColumns = { "id"
										, "Transmissions_id"
										, "texte"
										, "user_id"
										, "user_nomprenom"
										, "modifiant_id"
										, "modifiant_nomprenom"
										, "datetime_creation"
										, "datetime_modification"
										};
	
	public DonneeDto(Context context) {
		super(context);
	}
	
	public DonneeDto(SQLiteDatabase database) {
		super(database);
	}

	@Override
	public void initializeDTOs() {

		hasDonneeDto = new HasDonneeDto(getDatabase());

	}
	
	@Override
	public void insert(Donnee item) {

		initializeDTOs();

		// The row and its links share this transaction, so either both are written or neither is.
		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
	
			values.put("id", item.getId());
			values.put("Transmissions_id", item.getTransmissionId());
			values.put("texte", item.getTexte());
			values.put("user_id", item.getUserId());
			values.put("user_nomprenom", item.getUserNomPrenom());
			values.put("modifiant_id", item.getModifiantId());
			values.put("modifiant_nomprenom", item.getModifiantNomPrenom());
			values.put("datetime_creation", item.getDatetimeCreation());
			values.put("datetime_modification", item.getDatetimeModification());
			
			// insertOrThrow raises SQLException on failure rather than returning -1, so the check
			// below is only a second guard.
			long id = getDatabase().insertOrThrow("Donnees", null, values);
			if (id == -1)
				throw new SQLException("Erreur lors de l'insertion de la donnée, impossible de poursuivre avec les jointures...");
	
			/** Ajoute les jointures avec les données standards associées **/
			hasDonneeDto.insertList(item);
			
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			// The exception is reported and passed on. The transaction ends unmarked, so the row
			// and its links are both rolled back.
			ACRA.getErrorReporter().handleException(ex);
			throw ex;
		}
		finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	public void update(Donnee item) {

		initializeDTOs();

		getDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
	
			values.put("id", item.getId());
			values.put("Transmissions_id", item.getTransmissionId());
			values.put("texte", item.getTexte());
			values.put("user_id", item.getUserId());
			values.put("user_nomprenom", item.getUserNomPrenom());
			values.put("modifiant_id", item.getModifiantId());
			values.put("modifiant_nomprenom", item.getModifiantNomPrenom());
			values.put("datetime_creation", item.getDatetimeCreation());
			values.put("datetime_modification", item.getDatetimeModification());
			
			String strWhere = "id = ?";
			// update returns the number of rows changed, not an id. A result of 0 means no row had
			// this id, and the exception then skips the link rewrite and the commit.
			long id = getDatabase().update("Donnees", values, strWhere, 
											new String[] { String.valueOf(item.getId()) });
			if (id <= 0)
				throw new SQLException("Erreur lors de l'insertion de la donnée, impossible de poursuivre avec les jointures...");
	
			/** Ajoute les jointures avec les données standards associées **/
			hasDonneeDto.insertList(item);
			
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
	public void delete(Donnee item) {

		initializeDTOs();
				
		getDatabase().beginTransaction();
		try {
			// Links are removed before the row itself, and both steps run in one transaction.
			hasDonneeDto.delete(item);
			
			getDatabase().delete("Donnees", "id = ?",
								new String[] { String.valueOf(item.getId()) });
			
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
		}
		finally {
			getDatabase().endTransaction();
		}
	}
	
	public void delete(List<Donnee> list) {
		
		// Null or empty input returns without opening a transaction.
		if (list == null || list.size() <= 0)
			return;

		// Each delete(item) opens its own transaction inside this one, so the whole list is
		// removed under one outer transaction.
		getDatabase().beginTransaction();
		try {
			for (Donnee item : list) {
				delete(item);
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
	public Donnee cursorToEntity(Cursor cursor) {

		initializeDTOs();

		Donnee item = new Donnee();
		
		// Positions follow allColumns, so a cursor with another column order would fill the wrong
		// fields.
		item.setId(cursor.getInt(0));
		item.setTransmissionId(cursor.getInt(1));
		item.setTexte(cursor.getString(2));
		item.setUserId(cursor.getString(3));
		item.setUserNomPrenom(cursor.getString(4));
		item.setModifiantId(cursor.getString(5));
		item.setModifiantNomPrenom(cursor.getString(6));
		item.setDatetimeCreation(cursor.getString(7));
		item.setDatetimeModification(cursor.getString(8));

		// One query reads the linked standard ids, then one get per id loads each standard.
		item.setDonneesStd(hasDonneeDto.getDonneesStd(item.getId()));
		
		return item;
	}

	@Override
	public Donnee get(Object id) {

		String key = id.toString();

		Cursor cursor = getDatabase().query("Donnees", allColumns, "id = ?",
											new String[] { key }, null, null, null);
		cursor.moveToFirst();
		
		// If several rows match, the last one read is kept. If none match, the cursor is already
		// after the last row and null is returned.
		Donnee item = null;
		while (!cursor.isAfterLast()) {
			item = cursorToEntity(cursor);
			cursor.moveToNext();
		}
		// assurer la fermeture du curseur
		cursor.close();
		return item;

	}

	@Override
	public SoapEntityList<Donnee> getList() {
		
		SoapEntityList<Donnee> result = new SoapEntityList<>(Donnee.class);

		Cursor cursor = getDatabase().query("Donnees", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			result.add(cursorToEntity(cursor));
			cursor.moveToNext();
		}
		// assurer la fermeture du curseur
		cursor.close();
		return result;
		
	}

	/**
	 * Same as getList() but limited to rows whose Transmissions_id equals transmissionId. An id
	 * with no rows gives an empty list.
	 */
	public SoapEntityList<Donnee> getList(int transmissionId) {
		
		SoapEntityList<Donnee> result = new SoapEntityList<>(Donnee.class);

		Cursor cursor = getDatabase().query("Donnees", allColumns, 
									"Transmissions_id = ?",
									new String[] { String.valueOf(transmissionId) }, null, null, null);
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
	public void insertList(List<Donnee> list) {
		
		getDatabase().beginTransaction();
		try {
			// Each item is upserted: an absent id is inserted with its links, and an existing one
			// is updated and its links rewritten. exists answers false when the database is
			// closed, which sends the item to insert.
			for (Donnee item : list) {
				if (!exists(item))
					insert(item);
				else
					update(item);
			}
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
			throw ex;
		}
		finally {
			getDatabase().endTransaction();
		}
		
	}

	/**
	 * Makes Donnees mirror list. Each item is upserted, then every stored row with id >= 0 that
	 * list does not contain is deleted.
	 */
	public void updateList(List<Donnee> list) {
		
		getDatabase().beginTransaction();
		try {
			for (Donnee item : list) {
				if (!exists(item))
					insert(item);
				else
					update(item);
			}

			SoapEntityList<Donnee> dbList = getList();
			// contains relies on Donnee's equals. Example: list holds ids 1 and 2 and the table
			// holds 1, 2, 3 and -4; row 3 is deleted with its links, and -4 is kept because
			// negative ids are skipped.
			for (Donnee item : dbList) {
				
				// Supprimer les données présentes en base mais pas dans la liste en entrée
				if (!list.contains(item) && item.getId() >= 0) {
					delete(item);
				}
			}
			
			getDatabase().setTransactionSuccessful();
		}
		catch (SQLException ex) {
			ACRA.getErrorReporter().handleException(ex);
			throw ex;
		}
		finally {
			getDatabase().endTransaction();
		}
		
	}

	/**
	 * Like updateList(List), but only rows whose Transmissions_id is transmission.getId() can be
	 * deleted. An empty donnee list does nothing, so that transmission's stored rows are left in
	 * place.
	 */
	public void updateList(Transmission transmission) {
		
		List<Donnee> list = transmission.getDonnees();
		
		if (list.size() > 0) {
			getDatabase().beginTransaction();
			try {
				for (Donnee item : list) {
					if (!exists(item))
						insert(item);
					else
						update(item);
				}
	
				/**
				 *  Supprimer les données liées en base mais pas dans la liste en entrée
				 */
				SoapEntityList<Donnee> dbList = getList(transmission.getId());
				for (Donnee item : dbList) {
	
					if (!list.contains(item) && item.getId() >= 0) {
						delete(item);
					}
				}
				
				getDatabase().setTransactionSuccessful();
			}
			catch (SQLException ex) {
				ACRA.getErrorReporter().handleException(ex);
				throw ex;
			}
			finally {
				getDatabase().endTransaction();
			}
		}
		
	}

	@Override
	public void clear() {
		
		initializeDTOs();

		getDatabase().beginTransaction();
		try {
			// Links are cleared before the rows, in the same transaction.
			hasDonneeDto.clear();

			getDatabase().delete("Donnees", null, null);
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
	public boolean exists(Donnee item) {

		String key = String.valueOf(item.getId());
		boolean result = false;
		
		// When the database is closed, no query runs and false is returned.
		if (getDatabase().isOpen()) {
			String query = "SELECT 1 FROM Donnees WHERE id = ?";
			Cursor cursor = getDatabase().rawQuery(query, new String[] { key });
	
			result =  (cursor.getCount() > 0);
			cursor.close();
		}
		return result;
	
	}
	
	/**
	 * Returns the smallest negative id in Donnees, or 0 when the query yields no value. Example:
	 * ids -3, -1 and 5 give min(id) = -3 over the rows with id < 0, so -3 is returned.
	 */
	public int getLastId() {

		int result = 0;
		int value = 0;
		String key = String.format("%s < ?", "id");
		Cursor cursor = getDatabase().query("Donnees", new String[] { "min(id)" },
									key, new String[]{"0"}, null, null, null);
		// If the cursor holds no row, getInt throws CursorIndexOutOfBoundsException. The exception
		// is ignored and the result stays 0.
		cursor.moveToLast();
		
		try {
			value = cursor.getInt(0);
			result = (value > 0) ? 0 : value;
		}
		catch (CursorIndexOutOfBoundsException ex) {}
		finally {
			// assurer la fermeture du curseur
			cursor.close();
		}
		return result;

	}
	
	/*************************************************************************************
	 *							IMPLEMENTATION DE LA TABLE MI-MI                         *
	 ************************************************************************************/
	
	class HasDonneeDto extends BaseDao<HasDonnee> {
		
		/**
		 * The link table pairs a Donnee id, stored in Donnees_Transmissions_id, with a DonneesStd
		 * id. This field is set by initializeDTOs, and getDonneesStd uses it to load each linked
		 * standard by id.
		 */
		private DonneeStandardDto dstdDto;

		public HasDonneeDto(SQLiteDatabase database) {
			super(database);
		}

		@Override
		public void initializeDTOs() {

			dstdDto = new DonneeStandardDto(getDatabase());
		}

		@Override
		public void insert(HasDonnee item) {

			ContentValues values = new ContentValues();

			values.put("Donnees_Transmissions_id", item.getDonnees_Transmissions_id());
			values.put("DonneesStd_id", item.getDonneesStd_id());
			
			// insertOrThrow raises SQLException on failure. The callers here check exists first,
			// to skip pairs already stored.
			getDatabase().insertOrThrow("Donnees_has_DonneesStd", null, values);
			
		}

		@Override
		public void update(HasDonnee item) {

		}

		@Override
		public void delete(HasDonnee item) {

		}

		/**
		 * Removes every link of the Donnee with this id.
		 */
		public void delete(int id) {

			String strWhere = "Donnees_Transmissions_id = ?";
			
			getDatabase().delete("Donnees_has_DonneesStd", strWhere,
								new String[] { String.valueOf(id) });
		}
		
		/**
		 * Same as delete(int), keyed on the Donnee's own id.
		 */
		public void delete(Donnee item) {

			String strWhere = "Donnees_Transmissions_id = ?";
			
			getDatabase().delete("Donnees_has_DonneesStd", strWhere,
								new String[] { String.valueOf(item.getId()) });
		}
		
		@Override
		public HasDonnee get(Object id) {
			return null;
		}

		@Override
		public HasDonnee cursorToEntity(Cursor cursor) {

			HasDonnee item = new HasDonnee();
			
			item.setDonnees_Transmissions_id(cursor.getInt(0));
			item.setDonneesStd_id(cursor.getInt(1));
			
			return item;
		}
		
		public SoapEntityList<DonneeStandard> getDonneesStd(int donneeId) {

			initializeDTOs();
			
			SoapEntityList<DonneeStandard> result = new SoapEntityList<>(DonneeStandard.class);
			
			// The link query and the standard lookups share one transaction. On SQLException the
			// error is reported and the standards gathered so far are still returned.
			getDatabase().beginTransaction();
			try {
				List<Integer> standards = new ArrayList<>();
				
				String key = String.valueOf(donneeId);
				Cursor cursor = getDatabase().query("Donnees_has_DonneesStd", 
											new String[] { "DonneesStd_id" }, 
											"Donnees_Transmissions_id = ?",
											new String[] { key }, null, null, null);
				cursor.moveToFirst();
				
				while (!cursor.isAfterLast()) {
					standards.add(cursor.getInt(0));
					
					cursor.moveToNext();
				}
				cursor.close();

				if (standards.size() > 0) {
					
					for (int dstdId : standards) {

						// get returns null when no DonneesStd row has this id, and that value is
						// passed to add unchanged.
						DonneeStandard item = dstdDto.get(dstdId);
						result.add(item);
					}
				}

				getDatabase().setTransactionSuccessful();
			}
			catch (SQLException ex) {
				ACRA.getErrorReporter().handleException(ex);
			}
			finally {
				getDatabase().endTransaction();
			}
			return result;
			
		}

		@Override
		public SoapEntityList<HasDonnee> getList() {
			return null;
		}

		@Override
		public void insertList(List<HasDonnee> list) {
			
			initializeDTOs();

			getDatabase().beginTransaction();
			try {
				for (HasDonnee item : list) {
					if (!exists(item))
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

		/**
		 * Replaces the links of Donnee id with list. All of its links are deleted first, then each
		 * pair not already present is inserted.
		 */
		public void insertList(int id, List<HasDonnee> list) {
			
			initializeDTOs();

			getDatabase().beginTransaction();
			try {
				delete(id);

				for (HasDonnee item : list) {
					if (!exists(item))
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

		/**
		 * Insère les données associées à une donnée
		 * 
		 * @param donnee Donnee
		 */
		public void insertList(Donnee donnee) {
			
			initializeDTOs();

			getDatabase().beginTransaction();
			try {
				// All links of this Donnee are deleted first, so the stored set afterwards equals
				// its current standards. Example: standards 4, 4 and 7 give the pairs (id, 4) and
				// (id, 7); the second 4 is skipped by exists.
				this.delete(donnee);
				
				if (donnee.getDonneesStd() != null && donnee.getDonneesStd().size() > 0) {
					List<HasDonnee> list = new ArrayList<>();
					
					for (DonneeStandard dstd : donnee.getDonneesStd()) {
						list.add(new HasDonnee(donnee.getId(), dstd.getId()));
					}
					
					if (list.size() > 0) {
						for (HasDonnee item : list) {
							if (!this.exists(item))
								this.insert(item);
						}
					}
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
			// DonneeDto.clear calls this inside its transaction, before it empties Donnees.
			getDatabase().delete("Donnees_has_DonneesStd", null, null);
		}

		@Override
		public boolean exists(HasDonnee item) {

			// A pair counts as present only when both ids match.
			String key1 = String.valueOf(item.getDonnees_Transmissions_id());
			String key2 = String.valueOf(item.getDonneesStd_id());
			boolean result = false;
			
			if (getDatabase().isOpen()) {
				String query = "SELECT 1 FROM Donnees_has_DonneesStd WHERE " + 
										"Donnees_Transmissions_id = ? AND " +
										"DonneesStd_id = ?";
				Cursor cursor = getDatabase().rawQuery(query, new String[] { key1, key2 });
		
				result =  (cursor.getCount() > 0);
				cursor.close();
			}
			return result;
		}

	}

	class HasDonnee implements SoapObjectFactory<HasDonnee> {

		/**
		 * Holds the Donnee id of one link row; DonneesStd_id holds the standard's id.
		 */
		private int Donnees_Transmissions_id;
		private int DonneesStd_id;
		
	 	/** 
	 	 * Getter 
	 	 **/
		public int getDonnees_Transmissions_id() {
			return Donnees_Transmissions_id;
		}

		/** 
		 * Setter 
		 * @param donnees_Transmissions_id int
		 **/
		public void setDonnees_Transmissions_id(int donnees_Transmissions_id) {
			Donnees_Transmissions_id = donnees_Transmissions_id;
		}

		/** 
		 * Getter 
		 **/
		public int getDonneesStd_id() {
			return DonneesStd_id;
		}

		/** 
		 * Setter 
		 * @param donneesStd_id int
		 **/
		public void setDonneesStd_id(int donneesStd_id) {
			DonneesStd_id = donneesStd_id;
		}

		public HasDonnee() {

		}

		public HasDonnee(int donnees_Transmissions_id, int donneesStd_id) {
			this.Donnees_Transmissions_id = donnees_Transmissions_id;
			this.DonneesStd_id = donneesStd_id;
		}

		@Override
		public HasDonnee create(SoapObject object) {
			return null;
		}
	}
}
