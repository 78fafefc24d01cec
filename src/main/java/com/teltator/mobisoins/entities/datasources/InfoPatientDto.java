/*
 * Stores patient information entries in the encrypted Infos table and maps them back to
 * InfoPatient objects. Writes go through insert, which skips entries without data. The batch
 * methods insertList wrap many inserts in one transaction and check existence first, so rows
 * already stored are left as they are. Reads query over allColumns and turn each row into an
 * entity with cursorToEntity, so that column list and the names read there must stay in step. An
 * entry belongs to a patient through Malades_id, which deleteAll and the per-patient queries
 * filter on.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.InfoPatient;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class InfoPatientDto extends BaseDao<InfoPatient> {

    /**
     * Projection shared by every query in this class; cursorToEntity looks each column up by name
     * with getColumnIndexOrThrow, so dropping a name here makes reads throw
     * IllegalArgumentException.
     */
    private String[] allColumns = {
            "id",
            "label",
            "data",
            "Malades_id",
            "alert",
            "comment",
            "date_debut",
            "date_fin",
            "sous_categorie_id",
    };

    public InfoPatientDto(Context context) {
        super(context);
    }

    public InfoPatientDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    @Deprecated
    public boolean exists(InfoPatient object){
        // Matches on id alone and reports false when the database is closed; an id stored for
        // another patient still counts as existing, which is why insertList(Patient) uses the
        // two-key overload.
        boolean hasExist = false;
        String id = String.valueOf(object.getId());
        if(getDatabase().isOpen()){

            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Infos WHERE id = ?", new String[]{id});

            if ( cursor.getCount() > 0) {
                hasExist = true;
            }
            cursor.close();
        }
        return hasExist;
    }

    public boolean exists(InfoPatient object, Patient malade){
        boolean hasExist = false;
        String id = String.valueOf(object.getId());
        // The patient key comes from the malade argument, not from the entry's own maladeId, so
        // the entry is looked up under the patient being stored.
        String malade_id = malade.getId();
        if(getDatabase().isOpen()){

            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Infos WHERE id = ? and Malades_id = ?", new String[]{id, malade_id});

            if ( cursor.getCount() > 0) {
                hasExist = true;
            }
            cursor.close();
        }
        return hasExist;
    }

    @Override
    public void insert(InfoPatient infoPatient){
        // Entries whose data StringUtils.isEmpty reports as empty are skipped without notice, so a
        // batch can store fewer rows than it was given.
        if(!StringUtils.isEmpty(infoPatient.getData())) {
            ContentValues values = new ContentValues();
            values.put("id"               , infoPatient.getId());
            values.put("label"            , infoPatient.getLabel());
            values.put("data"             , infoPatient.getData());
            values.put("Malades_id"       , infoPatient.getMaladeId());
            // The boolean goes in through ContentValues, and cursorToEntity reads it back as true
            // only when the stored integer equals 1.
            values.put("alert"            , infoPatient.isAlert());
            values.put("comment"          , infoPatient.getComment());
            values.put("date_debut"       , infoPatient.getDateDebut());
            values.put("date_fin"         , infoPatient.getDateFin());
            values.put("sous_categorie_id", infoPatient.getSousCategorieId());
            // insertOrThrow raises SQLException on a constraint failure; inside insertList that is
            // caught and the whole transaction rolls back.
            getDatabase().insertOrThrow("Infos", null, values);
        }
    }

    @Override
    public void update(InfoPatient object) {

    }

    @Override
    public void delete(InfoPatient object) {

    }

    public void deleteAll(Patient malade){
        // Removes every entry of the patient, whatever its sous_categorie_id.
        getDatabase().delete("Infos", "Malades_id = ?", new String[]{malade.getId()});
    }

    @Override
    public InfoPatient cursorToEntity(Cursor entityCursor) {
        // Reads the row the cursor is already on; the caller moves the cursor and closes it.
        InfoPatient infoPat     = new InfoPatient();
        infoPat.setId(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("id")));
        infoPat.setLabel(entityCursor.getString(entityCursor.getColumnIndexOrThrow("label")));
        infoPat.setData(entityCursor.getString(entityCursor.getColumnIndexOrThrow("data")));
        infoPat.setMaladeId(entityCursor.getString(entityCursor.getColumnIndexOrThrow("Malades_id")));
        infoPat.setAlert(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("alert")) == 1);
        infoPat.setComment(entityCursor.getString(entityCursor.getColumnIndexOrThrow("comment")));
        infoPat.setDateDebut(entityCursor.getString(entityCursor.getColumnIndexOrThrow("date_debut")));
        infoPat.setDateFin(entityCursor.getString(entityCursor.getColumnIndexOrThrow("date_fin")));
        infoPat.setSousCategorieId(entityCursor.getInt(entityCursor.getColumnIndexOrThrow("sous_categorie_id")));
        return infoPat;
    }

    @Override
    public InfoPatient get(Object id) {
        // Stays null when no row matches; since an id is only checked per patient on insert,
        // several rows can match, and the loop keeps the last one read.
        InfoPatient IP = null;
        String _id = id.toString();

        Cursor ipCursor = getDatabase().query("Infos", allColumns, "id = ?", new String[]{_id}, null, null, null);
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
    public SoapEntityList<InfoPatient> getList() {
        SoapEntityList<InfoPatient> infoPatients = new SoapEntityList<InfoPatient>(InfoPatient.class);

        Cursor cursor = getDatabase().query("Infos", allColumns, null, null, null, null, null);
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InfoPatient infoPatient = cursorToEntity(cursor);
            infoPatients.add(infoPatient);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return infoPatients;
    }

    public SoapEntityList<InfoPatient> getInfosByPatientId(Object id) {
        String _id = id.toString();
        SoapEntityList<InfoPatient> infoPatients = new SoapEntityList<InfoPatient>(InfoPatient.class);

        // Only entries with sous_categorie_id 0 are returned; for a patient with entries under
        // sub-categories 0 and 5, only the first comes back, the second being reached through
        // getBMRByCategorieAndPatient.
        String selection = String.format("%s = ? and %s = 0", "Malades_id", "sous_categorie_id");

        Cursor cursor = getDatabase().query("Infos", allColumns, selection, new String[]{_id}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InfoPatient infoPatient = cursorToEntity(cursor);
            infoPatients.add(infoPatient);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return infoPatients;
    }

    public SoapEntityList<InfoPatient> getBMRByCategorieAndPatient(Object patientId, Object categorieId) {
        String _id = patientId.toString();
        String _categorieId = categorieId.toString();

        SoapEntityList<InfoPatient> infoPatients = new SoapEntityList<InfoPatient>(InfoPatient.class);

        String selection = String.format("%s = ? and %s = ?", "Malades_id", "sous_categorie_id");

        Cursor cursor = getDatabase().query("Infos", allColumns, selection, new String[]{_id, _categorieId}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InfoPatient infoPatient = cursorToEntity(cursor);
            infoPatients.add(infoPatient);
            cursor.moveToNext();
        }
        // assurez vous de fermer le curseur
        cursor.close();
        return infoPatients;
    }

    @Override
    @Deprecated
    public void insertList(List<InfoPatient> objects) {
        // Relies on the id-only exists, so an entry whose id is stored for any patient is skipped;
        // stored rows are never updated here.
        getDatabase().beginTransaction();
        try{
            for(InfoPatient object : objects){
                if(!this.exists(object)){
                    this.insert(object);
                }
            }
            // Reached only if no insert threw; without this call endTransaction rolls back every
            // insert of the batch.
            getDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            // The error is reported through ACRA and not rethrown, so the caller cannot tell that
            // the batch was rolled back.
            ACRA.getErrorReporter().handleException(e);
        }finally {
            getDatabase().endTransaction();
        }
    }

    public void insertList(Patient malade) {
        List<InfoPatient> objects = malade.getInfoPatients();
        // An empty list opens no transaction and writes nothing.
        if(objects.size() > 0) {
            getDatabase().beginTransaction();
            try{
                for(InfoPatient object : objects){
                    // An entry already stored under this id and patient keeps its stored values;
                    // changes to it in the list are ignored.
                    if(!this.exists(object, malade)){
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
    }

    @Override
    public void clear(){
        // The delete runs in its own transaction; a failure is reported through ACRA and leaves
        // the table unchanged.
        getDatabase().beginTransaction();
        try{
            getDatabase().delete("Infos", null, null);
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
}
