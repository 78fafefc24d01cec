/*
 * Keeps follow-up records for patients in the InfoSuivis table and maps them to InfoSuivi objects.
 * Storing a patient goes from insertList(Patient) to insertList(list, id), which first deletes
 * that patient's rows with clear(id) and then inserts each record whose id is not yet stored. All
 * of that runs in one transaction, so the delete and the inserts commit or roll back together.
 * Reads query allColumns and convert rows with cursorToEntity, and records are tied to a patient
 * through Malades_id.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.InfoSuivi;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class InfoSuiviDto extends BaseDao<InfoSuivi> {

    /**
     * Projection for every query here; each name read in cursorToEntity must appear in it, or
     * getColumnIndexOrThrow throws.
     */
    private String[] allColumns ={
            "id"                ,
            "Malades_id"        ,
            "user_libelle"      ,
            "date"              ,
            "disc_code"         ,
            "evolution"         ,
            "type"              ,
    };

    public InfoSuiviDto(Context context) {
        super(context);
    }

    public InfoSuiviDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void insert(InfoSuivi object) {
        // No content check is made, so every record handed in is written; insertOrThrow raises
        // SQLException on a constraint failure.
        ContentValues values = new ContentValues();
        values.put("id"                , object.getId());
        values.put("Malades_id"        , object.getMaladeId());
        values.put("user_libelle"      , object.getUser());
        values.put("date"              , object.getDate());
        values.put("disc_code"         , object.getDiscCode());
        // The boolean is read back by cursorToEntity as true only when the stored integer equals
        // 1.
        values.put("evolution"         , object.isEvolution());
        values.put("type"              , object.getType());

        getDatabase().insertOrThrow("InfoSuivis", null, values);
    }

    @Override
    public void update(InfoSuivi object) {

    }

    @Override
    public void delete(InfoSuivi object) {

    }

    public void deleteAll(Patient malade) {
        getDatabase().delete("InfoSuivis", "Malades_id = ?", new String[]{malade.getId()});
    }

    @Override
    public InfoSuivi cursorToEntity(Cursor entityCursor) {
        InfoSuivi infoTem      = new InfoSuivi();
        infoTem.setId(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("id")));
        infoTem.setMaladeId(entityCursor.getString(entityCursor.getColumnIndexOrThrow("Malades_id")));
        infoTem.setUser(entityCursor.getString(entityCursor.getColumnIndexOrThrow("user_libelle")));
        infoTem.setDate(entityCursor.getString(entityCursor.getColumnIndexOrThrow("date")));
        infoTem.setDiscCode(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("disc_code")));
        infoTem.setEvolution(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("evolution")) == 1);
        infoTem.setType(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("type")));
        return infoTem;    }

    @Override
    public InfoSuivi get(Object id) {
        // Starts as an empty InfoSuivi, so a missing id yields a blank object rather than null;
        // when several rows share the id the last one read wins.
        InfoSuivi temoignage = new InfoSuivi();
        String _id = id.toString();

        Cursor ipCursor = getDatabase().query("InfoSuivis", allColumns, "id = ?", new String[]{_id}, null, null, null);
        ipCursor.moveToFirst();
        while (!ipCursor.isAfterLast()) {
            temoignage = cursorToEntity(ipCursor);
            ipCursor.moveToNext();
        }
        // Assurez-vous de fermer le curseur
        ipCursor.close();
        return temoignage;
    }

    @Override
    public SoapEntityList<InfoSuivi> getList() {
        SoapEntityList<InfoSuivi> suivis = new SoapEntityList<>(InfoSuivi.class);
        Cursor cursor = getDatabase().query("InfoSuivis", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InfoSuivi suivi = cursorToEntity(cursor);
            suivis.add(suivi);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return suivis;
    }

    public SoapEntityList<InfoSuivi> getListByPatientId(Object id) {
        SoapEntityList<InfoSuivi> suivis = new SoapEntityList<>(InfoSuivi.class);
        String _id = id.toString();
        String selection = String.format("%s = ?", "Malades_id");
        // Filters on Malades_id only; an empty cursor skips the loop and gives an empty list.
        Cursor cursor = getDatabase().query("InfoSuivis", allColumns, selection, new String[]{_id}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InfoSuivi suivi = cursorToEntity(cursor);
            suivis.add(suivi);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return suivis;
    }

    public SoapEntityList<InfoSuivi> getListByPatient(Patient patient) {
        return this.getListByPatientId(patient.getId());
    }

    @Override
    public void insertList(List<InfoSuivi> objects) {
        getDatabase().beginTransaction();
        try{
            for(InfoSuivi object : objects){
                // Records whose id is already stored are skipped, not updated; an SQLException is
                // reported through ACRA and rolls back the whole batch.
                if(!this.exists(object)){
                    this.insert(object);
                }
            }
            getDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            ACRA.getErrorReporter().handleException(e);
        }finally {
            getDatabase().endTransaction();
        }
    }

    public void insertList(List<InfoSuivi> objects, String malade_id){
        getDatabase().beginTransaction();
        try{
            // Deleting first makes the patient's stored records match the given list; since this
            // runs inside the transaction, a failed insert also brings the deleted rows back.
            this.clear(malade_id);
            for(InfoSuivi object : objects){
                // After the clear, exists can only find ids stored under other patients, because
                // it ignores Malades_id; such records are skipped for this patient.
                if(!this.exists(object)){
                    this.insert(object);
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

    public void insertList(Patient malade) {
        this.insertList(malade.getInfoSuivis(), malade.getId());
    }

    @Override
    public boolean exists(InfoSuivi object) {
        boolean hasExist = false;
        String id = String.valueOf(object.getId());
        // When the database is closed the method answers false without querying, which makes
        // insertList try to insert.
        if(getDatabase().isOpen()){

            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM InfoSuivis WHERE id = ?", new String[]{id});

            if ( cursor.getCount() > 0) {
                hasExist = true;
            }
            cursor.close();
        }
        return hasExist;
    }

    @Override
    public void clear(){
        // Runs without a transaction of its own, so the delete is committed at once unless the
        // caller has one open.
        getDatabase().delete("InfoSuivis", null, null);
    }

    public void clear(String malade_id){
        // Called by insertList inside its transaction and undone with it on failure; called alone,
        // it deletes immediately.
        getDatabase().delete("InfoSuivis", "Malades_id = ?", new String[]{malade_id});
    }
}
