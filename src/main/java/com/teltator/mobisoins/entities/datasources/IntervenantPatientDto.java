/*
 * Stores the people involved with a patient in the IntervenantsPatient table, where a row is
 * identified by the pair of its string id and patient_id. update, delete and exists all match on
 * that pair. Both insertList variants use exists to choose between insert and update, giving an
 * upsert inside one transaction. insertList(list, id) first deletes the patient's rows, so
 * afterwards the table holds exactly the list for that patient. Reads query allColumns and convert
 * each row with cursorToEntity.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.IntervenantPatient;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class IntervenantPatientDto extends BaseDao<IntervenantPatient> {

    /**
     * Projection used by every query; being public it can be read or replaced from outside, and
     * every name read in cursorToEntity must stay in it.
     */
    public String[] allColumns ={
            "id"                ,
            "patient_id"        ,
            "nom_prenom"        ,
            "fonction"          ,
            "adresse"           ,
            "telpro"            ,
            "remarques"         ,
            "type"              ,
    };

    public IntervenantPatientDto(Context context) {
        super(context);
    }

    public IntervenantPatientDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void insert(IntervenantPatient object) {
        ContentValues values = new ContentValues();
        // The id is stored as the text getId returns, and cursorToEntity reads it back with
        // getString.
        values.put("id"            ,object.getId());
        values.put("patient_id"    ,object.getPatientId());
        values.put("nom_prenom"    ,object.getNomPrenom());
        values.put("fonction"      ,object.getFonction());
        values.put("adresse"       ,object.getAdresse());
        values.put("telpro"        ,object.getTelPro());
        values.put("remarques"     ,object.getRemarques());
        values.put("type"          ,object.getType());

        getDatabase().insertOrThrow("IntervenantsPatient", null, values);
    }

    @Override
    public void update(IntervenantPatient object) {
        ContentValues values = new ContentValues();
        values.put("id"            ,object.getId());
        values.put("patient_id"    ,object.getPatientId());
        values.put("nom_prenom"    ,object.getNomPrenom());
        values.put("fonction"      ,object.getFonction());
        values.put("adresse"       ,object.getAdresse());
        values.put("telpro"        ,object.getTelPro());
        values.put("remarques"     ,object.getRemarques());
        values.put("type"          ,object.getType());

        // The key columns are also written into values, but with the same values they are matched
        // on, so the key does not move; a pair with no row updates nothing and raises no error.
        String where = String.format("%s = ? AND %s = ?", "id", "patient_id");
        getDatabase().update("IntervenantsPatient", values, where,new String[]{
                object.getId(),
                object.getPatientId()
        });
    }

    @Override
    public void delete(IntervenantPatient object) {
        // Deletes only the row with that exact pair; an intervenant with the same id under another
        // patient stays.
        String where = String.format("%s = ? AND %s = ?", "id", "patient_id");
        getDatabase().delete("IntervenantsPatient", where,new String[]{
                object.getId(),
                object.getPatientId()
        });
    }

    public void deleteAll(Patient malade) {
        getDatabase().delete("IntervenantsPatient", "patient_id = ?", new String[]{malade.getId()});
    }

    @Override
    public IntervenantPatient cursorToEntity(Cursor entityCursor) {
        IntervenantPatient infoInt      = new IntervenantPatient();
        infoInt.setId(entityCursor.getString(entityCursor.getColumnIndexOrThrow("id")));
        infoInt.setPatientId(entityCursor.getString(entityCursor.getColumnIndexOrThrow("patient_id")));
        infoInt.setNomPrenom(entityCursor.getString(entityCursor.getColumnIndexOrThrow("nom_prenom")));
        infoInt.setFonction(entityCursor.getString(entityCursor.getColumnIndexOrThrow("fonction")));
        infoInt.setAdresse(entityCursor.getString(entityCursor.getColumnIndexOrThrow("adresse")));
        infoInt.setTelPro(entityCursor.getString(entityCursor.getColumnIndexOrThrow("telpro")));
        infoInt.setRemarques(entityCursor.getString(entityCursor.getColumnIndexOrThrow("remarques")));
        infoInt.setType(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("type")));
        return infoInt;
    }

    @Override
    public IntervenantPatient get(Object id) {
        // Looks up by id only, so with the same id under two patients the last row read is
        // returned; null when nothing matches.
        IntervenantPatient IP = null;
        String _id = id.toString();

        Cursor ipCursor = getDatabase().query("IntervenantsPatient", allColumns, "id = ?", new String[]{_id}, null, null, null);
        ipCursor.moveToFirst();

        while (!ipCursor.isAfterLast()) {
            IP = cursorToEntity(ipCursor);
            ipCursor.moveToNext();
        }
        // Assurez-vous de fermer le curseur
        ipCursor.close();
        return IP;
    }

    @Override
    public SoapEntityList<IntervenantPatient> getList() {
        SoapEntityList<IntervenantPatient> intervenants = new SoapEntityList<IntervenantPatient>(IntervenantPatient.class);
        Cursor cursor = getDatabase().query("IntervenantsPatient", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            IntervenantPatient intevenant = cursorToEntity(cursor);
            intervenants.add(intevenant);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return intervenants;
    }

    public SoapEntityList<IntervenantPatient> getList(String malade_id) {
        SoapEntityList<IntervenantPatient> intervenants = new SoapEntityList<IntervenantPatient>(IntervenantPatient.class);

        // Filters on patient_id; an empty cursor skips the loop and gives an empty list.
        Cursor cursor = getDatabase().query("IntervenantsPatient", allColumns, "patient_id = ?", new String[]{malade_id}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            IntervenantPatient intevenant = cursorToEntity(cursor);
            intervenants.add(intevenant);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return intervenants;
    }

    @Override
    public void insertList(List<IntervenantPatient> objects) {
        getDatabase().beginTransaction();
        try{
            for(IntervenantPatient object : objects){
                // Each item is inserted when its (id, patient_id) pair is absent and updated
                // otherwise, so running the same batch twice leaves the table as after the first
                // run.
                if(!this.exists(object)){
                    this.insert(object);
                }else{
                    this.update(object);
                }
            }
            // Reached only if no SQLException was thrown; otherwise ACRA reports the error and
            // endTransaction rolls back every write of the batch.
            getDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            ACRA.getErrorReporter().handleException(e);
        }finally {
            getDatabase().endTransaction();
        }
    }

    public void insertList(List<IntervenantPatient> objects, String malade_id){
        getDatabase().beginTransaction();
        try{
            // The patient's rows are gone after this step, so the following check finds stored
            // rows only for items filed under another patient; with malade_id "7", an item of
            // patient "7" is inserted again, while a stored item of patient "8" is updated.
            this.clear(malade_id);
            for(IntervenantPatient object : objects){
                if(!this.exists(object)){
                    this.insert(object);
                }else{
                    this.update(object);
                }
            }
            getDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            ACRA.getErrorReporter().handleException(e);
        }finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void initializeDTOs() {

    }

    @Override
    public boolean exists(IntervenantPatient object) {
        boolean hasExist = false;

        // When the database is closed the method answers false without querying, which makes
        // insertList take the insert branch.
        if(getDatabase().isOpen()){

            // The leading space keeps the clause apart from the table name it is appended to.
            String where = String.format(" WHERE %s = ? AND %s = ?", "id", "patient_id");
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM IntervenantsPatient"
                    + where, new String[]{
                    object.getId(),
                    object.getPatientId()
            });

            if ( cursor.getCount() > 0) {
                hasExist = true;
            }
            cursor.close();
        }
        return hasExist;
    }

    @Override
    public void clear(){
        // The delete runs in its own transaction; a failure is reported through ACRA and leaves
        // the table unchanged.
        getDatabase().beginTransaction();
        try{
            getDatabase().delete("IntervenantsPatient", null, null);
            getDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            ACRA.getErrorReporter().handleException(e);
        }finally {
            getDatabase().endTransaction();
        }
    }

    public void clear(String malade_id){
        // No transaction of its own; inside insertList(list, id) it belongs to the caller's
        // transaction and is undone with it.
        getDatabase().delete("IntervenantsPatient", "patient_id = ?", new String[]{malade_id});
    }
}
