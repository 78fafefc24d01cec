/*
 * Maps Service objects to rows of the "Services" table in a SQLCipher database and back, using one
 * ordered column array that every write, read and query indexes by position. insert fails loudly
 * on a bad row, while update rewrites the row with the same id, and insertOrUpdate picks between
 * them by first asking exists. insertList runs a batch of insertOrUpdate calls inside one
 * transaction, while get, getList and exists only read. Each read runs a cursor to its end, turns
 * every row into a Service through cursorToEntity, then closes the cursor.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * SQLite database access for the Service entity
 */
public class ServiceDto extends BaseDao<Service> {

	/**
	 * Position in this array is the contract shared by insert, update and cursorToEntity: index n
	 * must name the same column in all three. Inserting or reordering a name in the middle shifts
	 * every indexed access after it. Boolean flags are written through ContentValues and read back
	 * as integers compared to 1.
	 */
	private String[] allColumns = {
		"id",
		"libelle",
		"logiciel",
		"filtrage_liste_patient",
		"geosoin",
		"transmissions",
		"transmissions_narratives",
		"constantes",
		"consommables",
		"mode_declaratif",
		"nfc",
		"messagerie",
		"telephone",
		"email",
		"km_obligatoire",
		"temp_astreinte",
		"ged",
		"gps",
		"beacon_patient",
		"beacon_event",
		"beacon_patient_id",
		"beacon_event_id",
		"evaluations",
		"vehicules",
		"date_livraison_obligatoire",
		"bon_validation_auto",
		"utilise_dotnet",
		"utilise_externalisation_traitement"
	};

	/** Constructs the Dao with a database manager */
    public ServiceDto(Context context) {
    	super(context);
    }
    
    public ServiceDto(SQLiteDatabase db) {
    	super(db);
    }
    
    /** Nothing to do yet */
    @Override
    public void initializeDTOs() {
    	
    }
    
    @Override
    public void insert(Service service) {
        // Each value is keyed by its column name, so the key order here does not matter; only the
        // index-to-getter pairing does.
        ContentValues values = new ContentValues();
        values.put(allColumns[0], service.getId());
        values.put(allColumns[1], service.getLibelle());
        values.put(allColumns[2], service.getLogiciel());
        values.put(allColumns[3], service.isFiltrageListePatient());
        values.put(allColumns[4], service.getGeosoin());
        values.put(allColumns[5], service.isTransmissions());
        values.put(allColumns[6], service.isTransmissionsNarratives());
        values.put(allColumns[7], service.isConstantes());
        values.put(allColumns[8], service.isConsommables());
        values.put(allColumns[9], service.isModeDeclaratif());
        values.put(allColumns[10], service.isNfc());
        values.put(allColumns[11], service.isMessagerie());
        values.put(allColumns[12], service.getTelephone());
        values.put(allColumns[13], service.getEmail());
        values.put(allColumns[14], service.isKmObligatoire());
        values.put(allColumns[15], service.getAstreinteTmp());
        values.put(allColumns[16], service.isGed());
        values.put(allColumns[17], service.isGps());
        values.put(allColumns[18], service.isBeaconForPatient());
        values.put(allColumns[19], service.isBeaconForEvent());
        values.put(allColumns[20], service.getBeaconPatientId());
        values.put(allColumns[21], service.getBeaconEvenementId());
        values.put(allColumns[22], service.isEvaluations());
        values.put(allColumns[23], service.isVehicules());
        values.put(allColumns[24], service.isCommandeDateLivraisonObligatoire());
        values.put(allColumns[25], service.isCommandeValidationAuto());
        values.put(allColumns[26], service.utiliseDotNet());
        values.put(allColumns[27], service.utiliseExternalisationTraitement());
        
        // insertOrThrow raises an SQLException instead of returning -1 when the row cannot be
        // written, so a failure inside insertList reaches its catch block.
        getDatabase().insertOrThrow("Services", null, values);
    }
    
    @Override
    public void update(Service service) {
        // The id is written back into the values, but it is the same value used in the where
        // clause, so the row keeps its key.
        ContentValues values = new ContentValues();
        values.put(allColumns[0], service.getId());
        values.put(allColumns[1], service.getLibelle());
        values.put(allColumns[2], service.getLogiciel());
        values.put(allColumns[3], service.isFiltrageListePatient());
        values.put(allColumns[4], service.getGeosoin());
        values.put(allColumns[5], service.isTransmissions());
        values.put(allColumns[6], service.isTransmissionsNarratives());
        values.put(allColumns[7], service.isConstantes());
        values.put(allColumns[8], service.isConsommables());
        values.put(allColumns[9], service.isModeDeclaratif());
        values.put(allColumns[10], service.isNfc());
        values.put(allColumns[11], service.isMessagerie());
        values.put(allColumns[12], service.getTelephone());
        values.put(allColumns[13], service.getEmail());
        values.put(allColumns[14], service.isKmObligatoire());
        values.put(allColumns[15], service.getAstreinteTmp());
        values.put(allColumns[16], service.isGed());
        values.put(allColumns[17], service.isGps());
        values.put(allColumns[18], service.isBeaconForPatient());
        values.put(allColumns[19], service.isBeaconForEvent());
        values.put(allColumns[20], service.getBeaconPatientId());
        values.put(allColumns[21], service.getBeaconEvenementId());
        values.put(allColumns[22], service.isEvaluations());
        values.put(allColumns[23], service.isVehicules());
        values.put(allColumns[24], service.isCommandeDateLivraisonObligatoire());
        values.put(allColumns[25], service.isCommandeValidationAuto());
        values.put(allColumns[26], service.utiliseDotNet());
        values.put(allColumns[27], service.utiliseExternalisationTraitement());
        
        // When no row has this id, nothing changes and no error is raised; the affected-row count
        // is ignored.
        getDatabase().update("Services", values, "id = ?", new String[]{service.getId()});
    }
    
    public void insertOrUpdate(Service service) {
    	// This costs a lookup before each write. If the database is closed, exists answers false,
    	// so an insert is attempted.
    	if(!exists(service)) {
    		insert(service);
    	} else {
    		update(service);
    	}
    }
    
    @Override
    public void delete(Service entity) {
    	// A missing id simply deletes zero rows.
    	getDatabase().delete("Services", "id = ?", new String[]{entity.getId()});
    }
    
    @Override
	public Service cursorToEntity(Cursor cursor) {
		// The cursor must sit on a row and must project every name in allColumns, because
		// getColumnIndexOrThrow raises IllegalArgumentException for an absent column. For flags,
		// any stored value other than 1 becomes false.
		Service service = new Service();
		service.setId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[0])));
		service.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[1])));
		service.setLogiciel(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[2])));
		service.setFiltrageListePatient(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[3])) == 1);
		service.setGeosoin(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[4])) == 1);
		service.setTransmissions(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[5])) == 1);
		service.setTransmissionsNarratives(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[6])) == 1);
		service.setConstantes(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[7])) == 1);
		service.setConsommables(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[8])) == 1);
		service.setModeDeclaratif(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[9])) == 1);
		service.setNfc(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[10])) == 1);
		service.setMessagerie(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[11])) == 1);
		service.setTelephone(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[12])));
		service.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[13])));
		service.setKmObligatoire(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[14])) == 1);
		service.setAstreinteTmp(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[15])));
		service.setGed(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[16])) == 1);
		service.setGps(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[17])) == 1);
		service.setBeaconForPatient(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[18])) == 1);
		service.setBeaconForEvent(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[19])) == 1);
		service.setBeaconPatientId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[20])));
		service.setBeaconEvenementId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[21])));
		service.setEvaluations(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[22])) == 1);
		service.setVehicules(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[23])) == 1);
		service.setCommandeDateLivraisonObligatoire(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[24])) == 1);
		service.setCommandeValidationAuto(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[25])) == 1);
		service.setUtiliseDotNet(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[26])) == 1);
		service.setUtiliseExternalisationTraitement(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[27])) == 1);
		return service;
	}

    @Override
    public Service get (Object id) {
    	Service s = null;
    	
    	// A null id throws NullPointerException here, before any query runs.
    	String where = id.toString();
    	Cursor cursor = getDatabase()
    			.query("Services", allColumns, "id = ?", new String[]{where}, null, null, null);
        
    	cursor.moveToFirst();
        // The loop keeps overwriting s, so when several rows match, the last one read is returned,
        // and when none match, s stays null.
        while(!cursor.isAfterLast()) {
            s = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return s;
    }

    @Override
	public SoapEntityList<Service> getList() {
    	// No ordering is requested, so the list follows whatever order SQLite returns. An empty
    	// table yields an empty list, because isAfterLast is true at once on an empty cursor.
    	SoapEntityList<Service> services = new SoapEntityList<Service>(Service.class);
    	
	    Cursor cursor = getDatabase()
	    		.query("Services", allColumns, null, null, null, null, null);
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	services.add(cursorToEntity(cursor));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return services;
	}

	@Override
	public void insertList(List<Service> services) {
		// All rows commit together. On SQLException the error goes to ACRA,
		// setTransactionSuccessful is skipped, endTransaction rolls back every row, and the
		// exception is rethrown to the caller. Other runtime exceptions propagate after the rollback.
		getDatabase().beginTransaction();
		try {
			// exists runs inside the open transaction and sees rows written earlier in this loop,
			// so two elements sharing an id leave one row holding the later element's values.
			for (Service service : services) {
				insertOrUpdate(service);
			}
			getDatabase().setTransactionSuccessful();
		} catch(SQLException e) {
			ACRA.getErrorReporter().handleException(e);
			throw e;
		} finally {
			getDatabase().endTransaction();
		}
	}

	/**
	 * Clears the table
	 */
	@Override
	public void clear() {
		// Unlike insertList, a failure here is only reported to ACRA and is not rethrown. The
		// delete is rolled back because setTransactionSuccessful was never reached, so the caller
		// gets no sign that the table was left unchanged.
		getDatabase().beginTransaction();
		try {
			getDatabase().delete("Services", null, null);
			getDatabase().setTransactionSuccessful();
		} catch(SQLException e) {
			ACRA.getErrorReporter().handleException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
	
	/**
	 * Checks if a Service with the same Id Exists
	 * @param entity Service to check
	 * @return true if the service exists
	 */
	@Override
	public boolean exists(Service entity) {
		boolean exists = false;
		SQLiteDatabase db = getDatabase();
		String id = String.valueOf(entity.getId());
		// A closed database skips the query and reports false.
		if(db.isOpen()) {
			String query = "SELECT 1 FROM Services WHERE id = ?";
			Cursor cursor = db.rawQuery(query, new String[]{ id });
			// The query selects a constant per matching row, so the count is the number of rows
			// with this id, and any count above zero means present.
			exists = cursor.getCount() > 0;
			cursor.close();
		}
		return exists;
	}
}
