package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Action;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Resultat;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class TransmissionDto extends BaseDao<Transmission>{
	private DonneeDto dDto;
	private ActionDto aDto;
	private ResultatDto rDto;
	private CibleDto cDto;
	
	private String[] allColumns = { 
			"id", 
			"Cibles_id", 
			"Malades_id", 
			"Services_id",
			"sociale", 
			"date", 
			"flag_update" };

	public TransmissionDto(Context context) {
		super(context);
	}
	
	public TransmissionDto(SQLiteDatabase database) {
		super(database);
	}
	
	/**
	 * The child DAOs share this DAO's database, so their writes join the transaction opened here.
	 */
	@Override
	public void initializeDTOs() {
		dDto = new DonneeDto(getDatabase());
		aDto = new ActionDto(getDatabase());
		rDto = new ResultatDto(getDatabase());
		cDto = new CibleDto(getDatabase());
	}

	@Override
	public void insert(Transmission transmission) {
		// On crée un dto pour les données
		initializeDTOs();
				
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {

			// On remplit les valeurs
			ContentValues values = new ContentValues();
			values.put("id", transmission.getId());
			values.put("Cibles_id", transmission.getCibleId());
			values.put("Malades_id", transmission.getMaladeId());
			values.put("Services_id", transmission.getServiceId());
			values.put("sociale", transmission.isSociale());
			values.put("date", transmission.getDate());
			values.put("flag_update", transmission.isFlag());

			// Insertion
			long result = getDatabase().insertOrThrow("Transmissions", null, values);
			
			if(result != -1)
			{			
				// On insère les données
				if(transmission.getDonnees() != null && transmission.getDonnees().size() > 0)
					dDto.insertList(transmission.getDonnees());

				// On insère les actions
				if(transmission.getActions() != null && transmission.getActions().size() > 0)
					aDto.insertList(transmission.getActions());
				
				// On insère les résultats
				if(transmission.getResultats() != null && transmission.getResultats().size() > 0)
					rDto.insertList(transmission.getResultats());
			}
					
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de l'insertion de la transmission #");
			builder.append(transmission.getId());;
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}
	
	public void update(Transmission transmission, boolean updateFlag) {
		// On crée un dto pour les données
		initializeDTOs();
		
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {
			
			// On remplit les valeurs
			ContentValues values = new ContentValues();
			values.put("id", transmission.getId());
			values.put("Cibles_id", transmission.getCibleId());
			values.put("Malades_id", transmission.getMaladeId());
			values.put("Services_id", transmission.getServiceId());
			values.put("sociale", transmission.isSociale());
			values.put("date", transmission.getDate());
			// With updateFlag false, flag_update is left out of the values, so the stored flag
			// keeps its current value.
			if(updateFlag) values.put("flag_update", transmission.isFlag());
			
			
			// On modifie
			int result = getDatabase().update("Transmissions", values, "id = ?", new String[]{String.valueOf(transmission.getId()) });
		
			// Child rows are touched only if a Transmissions row matched the id. Updating an
			// unknown id changes nothing and inserts nothing.
			if(result != 0)
			{
			
				// On modifie les données
				if(transmission.getDonnees() != null && transmission.getDonnees().size() > 0)
					dDto.updateList(transmission);
				
				// On modifie les actions
				if(transmission.getActions() != null && transmission.getActions().size() > 0)					
					aDto.updateList(transmission);
				
				// On réinitialise les résultats
				rDto.clear(transmission);
				
				// On réinsère les nouveaux résultats
				if(transmission.getResultats() != null && transmission.getResultats().size() > 0)
					rDto.insertList(transmission.getResultats());
			
			}
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de la mise à jour de la transmission #");
			builder.append(transmission.getId());;
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}
	
	@Override
	public void update(Transmission transmission) {
		update(transmission, true);
	}

	/**
	 * updateFlag only applies to the update path. A new row is always inserted with the entity's
	 * own flag.
	 */
	public void insertOrUpdate(Transmission transmission, boolean updateFlag) {		
		if(exists(transmission))
		{
			update(transmission, updateFlag);
		}
		else
		{
			insert(transmission);
		}
	}
	
	/**
	 * Child rows are deleted before the parent row, all in one transaction. The children are taken
	 * from the entity's own lists, not read back from the database.
	 */
	@Override
	public void delete(Transmission transmission) {
		// On crée un dto pour les données
		initializeDTOs();
		
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		// If the entity's lists do not match what is stored, the stored children that are not in
		// those lists stay in place.
		try {

			// On supprime les données
			dDto.delete(transmission.getDonnees());
			
			// On supprime les Actions
			aDto.delete(transmission.getActions());
			
			// On supprime les Resultats
			rDto.delete(transmission.getResultats());
			
			// On supprime la transmission
			getDatabase().delete("Transmissions", "id = ?", new String[]{ String.valueOf(transmission.getId()) });
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de la suppression de la transmission #");
			builder.append(transmission.getId());;
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}

	/**
	 * Each delete(transmission) opens its own transaction nested inside this one. With
	 * SQLiteDatabase's nested transactions, an inner one that ends without success makes this
	 * outer one fail too, so the whole batch is rolled back together.
	 */
	public void delete(List<Transmission> transmissions) {
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {

			for (Transmission transmission : transmissions) {				
				delete(transmission);
			}
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}

	/**
	 * Suppression de toutes les transmissions du patient ainsi que ses transmissions sociales
	 * @param patient Le patient
	 */
	public void deleteAll(Patient patient) {
		// On démarre une transaction
		getDatabase().beginTransaction();
					
		try {
			
			// On supprime les transmissions
			delete(patient.getTransmissions());
			
			// On supprime les transmissions sociales
			delete(patient.getTransmissionsSociales());
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de la suppression des transmissions du patient #");
			builder.append(patient.getId());
			
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}
	
	public void deleteTransmissions(Patient patient) {
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {
			// On sélectionne les transmissions du patient
			SoapEntityList<Transmission> transmissions = getListByPatientId(patient.getId(), patient.getServiceId(), false);
			
			if(transmissions != null && transmissions.size() > 0)
			{
				// Pour chaque transmission
				for (Transmission transmission : transmissions) {
					// Only transmissions marked as deletable are removed. The others stay even
					// though they belong to the patient.
					if(transmission.isSupprimable()) {
						// On supprime la transmission
						delete(transmission);		
					}
				}
			}

			// On valide la requête
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de la suppression des transmissions du patient #");
			builder.append(patient.getId());
			
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}
	
	public void deleteTransmissionsSociales(Patient patient) {
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {
			// On sélectionne les transmissions sociales du patient
			SoapEntityList<Transmission> transmissions = getListByPatientId(patient.getId(), patient.getServiceId(), true);
			
			if(transmissions != null && transmissions.size() > 0)
			{
				// Pour chaque transmission
				for (Transmission transmission : transmissions) {
					if(transmission.isSupprimable()) {
						// On supprime la transmission
						delete(transmission);					
					}
				}
			}

			// On valide la requête
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			StringBuilder builder = new StringBuilder("TransmissionDto : ");
			builder.append("Erreur lors de la suppression des transmissions du patient #");
			builder.append(patient.getId());
			
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}

	/**
	 * Each call creates new child DAOs and runs one query each for données, actions and results,
	 * plus one for the target. Reading n rows therefore costs several queries per row.
	 */
	@Override
	public Transmission cursorToEntity(Cursor cursor) {		
		// On initialise les DTOs
		initializeDTOs();
		
		// On instancie une transmission
		Transmission transmission = new Transmission();
		
		// On la remplit
		transmission.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		transmission.setCibleId(cursor.getInt(cursor.getColumnIndexOrThrow("Cibles_id")));
		transmission.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
		transmission.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("Services_id")));
		// sociale and flag_update are written from booleans and read back as 1 meaning true. Any
		// other stored value reads as false.
		boolean sociale = cursor.getInt(cursor.getColumnIndexOrThrow("sociale")) == 1;
		transmission.setSociale(sociale);
		transmission.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
		
		// On récupère et attribut les données
		transmission.setDonnees(dDto.getList(transmission.getId()));
		
		// On récupère et attribut les actions
		transmission.setActions(aDto.getList(transmission.getId()));
		
		// On récupère et attribut les résultats
		transmission.setResultats(rDto.getListByTransmission(transmission.getId()));
		
		// On récupère et attribut la cible
		if(!sociale)
			transmission.setCible(cDto.get(transmission.getCibleId()));
		
		transmission.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow("flag_update")) == 1);
		
		return transmission;
	}
	
	@Override
	public Transmission get(Object id) {
		Transmission transmission = null;

		// If several rows matched, the loop would keep the last one. When nothing matches, null is
		// returned.
		Cursor cursor = getDatabase().query("Transmissions", allColumns, "id = ?", new String[]{ id.toString() }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			transmission = cursorToEntity(cursor);
			cursor.moveToNext();
		}

		// On ferme le curseur
		cursor.close();

		return transmission;
	}
	
	@Override
	public SoapEntityList<Transmission> getList() {
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}

	public SoapEntityList<Transmission> getList(boolean social) {
		// Booleans are stored as 1 or 0, so the filter binds "1" or "0".
		String selectedSocial = String.valueOf(social ? 1 : 0);
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, "sociale = ?", new String[]{selectedSocial }, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}
	
	
	@Deprecated
	public SoapEntityList<Transmission> getListByPatientId(String maladeId, boolean social) {
		String selectedSocial = String.valueOf(social ? 1 : 0);
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		String selection = String.format("%s = ? and %s = ?", "Malades_id", "sociale");
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, selection, new String[]{ maladeId, selectedSocial }, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}
	
	@Deprecated
	public SoapEntityList<Transmission> getTransmissionsByPatientId(String maladeId, boolean social) {
		return getListByPatientId(maladeId, social);
	}

	public SoapEntityList<Transmission> getListByPatientId(String maladeId,	String serviceId, boolean social) {
		return getList(maladeId, serviceId, social);
	}

	public SoapEntityList<Transmission> getTransmissionsByPatientId(String maladeId, String serviceId, boolean social) {
		return getList(maladeId, serviceId, social);
	}
	
	public SoapEntityList<Transmission> getList(String maladeId, String serviceId) {
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		String selection = String.format("%s = ? and %s = ?", "Malades_id", "Services_id");
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, selection, new String[]{ maladeId, serviceId }, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}
	
	public SoapEntityList<Transmission> getList(String maladeId, String serviceId, boolean social) {
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		String selectedSocial = String.valueOf(social ? 1 : 0);
		
		String selection = String.format("%s = ? and %s = ? and %s = ?", "Malades_id", "Services_id", "sociale");
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, selection, new String[]{ maladeId, serviceId, selectedSocial }, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}
	
	public SoapEntityList<Transmission> getListWithFlag() {
		SoapEntityList<Transmission> transmissions = new SoapEntityList<Transmission>(Transmission.class);
		
		Cursor cursor = getDatabase().query("Transmissions", allColumns, "flag_update = ?", new String[]{ "1" }, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			transmissions.add(cursorToEntity(cursor));
			cursor.moveToNext();

		}
		
		// On ferme le curseur
		cursor.close();
		
		return transmissions;
	}
	
	/**
	 * Collects, without duplicates, the ids of transmissions that own an unsynchronised action, an
	 * unsynchronised global result, or an unsynchronised result attached to an action. The last
	 * case goes through that action's transmission id.
	 */
	public SoapEntityList<Transmission> getListWithTempChildren() {
		
		// On instancie les dto
		initializeDTOs();
		
		try {			
			// On récupère tous les résultats globaux non synchronisés
			SoapEntityList<Resultat> resultats = rDto.getListUnsynchronized(Resultat.TypeResultat.GLOBAL);
			
			// On récupère tous les résultats d'actions non synchronisés
			SoapEntityList<Resultat> resultatsFromAction = rDto.getListUnsynchronized(Resultat.TypeResultat.ACTION);
			
			// On récupère toutes les actions non synchronisées
			SoapEntityList<Action> actions = aDto.getListUnsynchronized();
			
			// On instancie la liste pour garder une trace des transmissions appelées
			List<Integer> transmissionIds = new ArrayList<Integer>();
			
			// S'il y a des actions, on récupère les transmissions
			if(actions != null && actions.size() > 0)
			{
				for (Action action : actions) {
					if(!transmissionIds.contains(action.getTransmissionId()))
						transmissionIds.add(action.getTransmissionId());
				}
			}
			
			// S'il y a des résultats, on les parcourt
			if(resultats != null && resultats.size() > 0)
			{
				for (Resultat resultat : resultats) {
					if(!transmissionIds.contains(resultat.getTransmissionId()))
						transmissionIds.add(resultat.getTransmissionId());
				}
			}
			
			if(resultatsFromAction != null && resultatsFromAction.size() > 0)
			{
				for (Resultat resultat : resultatsFromAction) {
					Action action = aDto.get(resultat.getActionId());
					if(!transmissionIds.contains(action.getTransmissionId()))
						transmissionIds.add(action.getTransmissionId());
				}
			}
			
			// Returns null rather than an empty list when no id was collected, and also when any
			// exception occurs while collecting them.
			return getListByIds(transmissionIds);
			
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e);
		}
		
		return null;
	}
	
	private SoapEntityList<Transmission> getListByIds(List<Integer> transmissionIds) {
		
		SoapEntityList<Transmission> transmissions = null;
		
		// A null or empty id list returns null, not an empty list.
		if(transmissionIds != null && transmissionIds.size() != 0)
		{
			List<String> converted = new ArrayList<String>();
			
			for (Integer id : transmissionIds) {
				converted.add(id.toString());
			}

			String[] ids = converted.toArray(new String[converted.size()]);
			
			transmissions = new SoapEntityList<Transmission>(Transmission.class);
			
			// makeInPlaceHolders must produce exactly ids.length placeholders to match the bound
			// arguments. For example, ids {-2, 5} give "id in (?, ?)" with the arguments "-2" and
			// "5".
			String selection = String.format("%s in (%s)", "id", makeInPlaceHolders(ids.length));
			
			Cursor cursor = getDatabase().query("Transmissions", allColumns, selection, ids, null, null, null);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				transmissions.add(cursorToEntity(cursor));
				cursor.moveToNext();
	
			}
			
			// On ferme le curseur
			cursor.close();
		}
		
		return transmissions;
	}

	@Override
	public void insertList(List<Transmission> transmissions) {
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {
			
			for (Transmission transmission : transmissions) {
				if(!exists(transmission))
					insert(transmission);
				else if(!get(transmission.getId()).isFlag())
					update(transmission);
			}
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
		
	}
	
	public void updateList(List<Transmission> transmissions) {
		if(transmissions.size() > 0)
		{
			// On démarre une transaction
			getDatabase().beginTransaction();
			
			try {
				
				for (Transmission transmission : transmissions) {
					if(!exists(transmission))
						insert(transmission);
					else if(!get(transmission.getId()).isFlag())
						update(transmission);
				}
				
				// On valide la requête
				getDatabase().setTransactionSuccessful();
				
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				// On clot la transaction
				getDatabase().endTransaction();
			}
		}
	}
	
	public void updateList(Patient patient, boolean social) {
		List<Transmission> transmissions;
		
		// On récupère soit les transmission sociales
		if(social)
			transmissions = patient.getTransmissionsSociales();
		
		// Soit les transmissions
		else
			transmissions = patient.getTransmissions();
		
		// When the incoming list is empty this whole block is skipped, so no local transmission is
		// added, updated or deleted.
		if(transmissions.size() > 0)
		{
			// On démarre une transaction
			getDatabase().beginTransaction();
			
			try {
				
				// On effectue une mise à jour
				for (Transmission transmission : transmissions) {
					if(!exists(transmission))
						insert(transmission);
					else if(!get(transmission.getId()).isFlag())
						update(transmission);
				}
				
				// On supprime les transmissions qui ne se trouvent plus sur le serveur
				// On sélectionne les transmissions du patient
				SoapEntityList<Transmission> availableTransmissions = getListByPatientId(patient.getId(), patient.getServiceId(), social);
				
				// Pour chaque transmission, on vérifie sa présence dans la liste courante
				for (Transmission transmission : availableTransmissions) {
					if(!transmissions.contains(transmission))
					{
						// On supprime la transmission si l'identifiant est positif (créé sur le serveur et non sur le mobile)
						if(transmission.getId() >= 0)
							delete(transmission);
					}
				}
				
				// On valide la requête
				getDatabase().setTransactionSuccessful();
				
			} catch (SQLException e) {
				ACRA.getErrorReporter().handleException(e);
			} finally {
				// On clot la transaction
				getDatabase().endTransaction();
			}
		}
	}


	/**
	 * Child tables are emptied before Transmissions, inside one transaction, so a failure leaves
	 * every table as it was.
	 */
	@Override
	public void clear() {
		// On crée un dto pour les données
		initializeDTOs();
		
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {

			// On supprime les données
			dDto.clear();
			
			// On supprime les Actions
			aDto.clear();
			
			// On supprime les Resultats
			rDto.clear();
			
			// On supprime les transmissions
			getDatabase().delete("Transmissions", null, null);
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}
	
	public void clearFlag(Transmission transmission) {
		// On remplit les valeurs
		ContentValues values = new ContentValues();
		values.put("id", transmission.getId());
		values.put("flag_update", false);
		
		// On modifie
		getDatabase().update("Transmissions", values, "id = ?", new String[]{String.valueOf(transmission.getId()) });
	}
	
	public void deleteSynchronized(List<Transmission> transmissions) {
		// On démarre une transaction
		getDatabase().beginTransaction();
		
		try {

			// On supprime les transmissions
			delete(transmissions);
			
			// On valide la requête
			getDatabase().setTransactionSuccessful();
			
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			// On clot la transaction
			getDatabase().endTransaction();
		}
	}

	@Override
	public boolean exists(Transmission transmission) {
		String id = String.valueOf(transmission.getId());
		boolean exists = false;
		
		// On vérifie si la ligne existe
		if(getDatabase().isOpen())
		{
			Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Transmissions WHERE id = ?", new String [] {id});
			exists = cursor.getCount() > 0;
			
			// On ferme le curseur
			cursor.close();
		}

		return exists;
	}
	
	/**
	 * Returns the smallest negative id in use, or 0 when no row has a negative id. For example,
	 * ids -3, -7 and 12 give -7.
	 */
	public int getLastId() {
		int id = 0;
		
		String[] columns = {"min(id)"};
		
		String selection = String.format("%s < ?", "id"); 
		
		Cursor cursor = getDatabase().query("Transmissions", columns, selection, new String[]{"0"}, null, null, null);
		
		cursor.moveToLast();
		
		try {
			int lastId = cursor.getInt(0);
			
			// The query only considers ids below 0, and the guard keeps the result at zero or
			// below.
			id = lastId > 0 ? 0 : lastId;
		} catch (CursorIndexOutOfBoundsException e) {
			
		} finally {
			// On ferme le curseur
			cursor.close();
		}
		
		return id;
	}
}
