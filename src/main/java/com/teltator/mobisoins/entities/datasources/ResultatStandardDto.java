/*
 * Keeps the ResultatsStd table of id and libelle pairs that ResultatDto reads to label each
 * result. insertList replaces the whole table in one transaction, clearing it first and then
 * inserting every element. update and delete do nothing, and exists always answers false, so rows
 * change only through insertList, insert or clear.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ResultatStandard;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ResultatStandardDto extends BaseDao<ResultatStandard> {

    private String[] allColumns = {       "id",
                                          "libelle"
    };

    public ResultatStandardDto(Context context) {
        super(context);

    }

    public ResultatStandardDto(SQLiteDatabase database){
        super(database);
    }

    @Override
    public void insert(ResultatStandard entity) {
        ContentValues values = new ContentValues();

        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());

        // Insert the new row
        getDatabase().insertOrThrow("ResultatsStd", null, values);
    }

    /**
     * This does nothing, so a changed label reaches the table only through insertList.
     */
    @Override
    public void update(ResultatStandard entity) {

        // désactivé pour le moment --> plus d'update de ResultatStandard
    }

    /**
     * This does nothing, so rows are removed only by clear.
     */
    @Override
    public void delete(ResultatStandard element){
    }

    @Override
    public ResultatStandard cursorToEntity(Cursor cursor) {
        ResultatStandard entity = new ResultatStandard();

        // Mise en place des données du cursor dans l'entity
        entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        entity.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));

        return entity;
    }

    @Override
    public ResultatStandard get(Object id) {

        ResultatStandard resultat = null;

        // A null id fails here with a NullPointerException.
        String idResultat = id.toString();

        Cursor cursor = getDatabase().query("ResultatsStd", allColumns, "id = ?", new String[] { idResultat }, null, null, null);

        cursor.moveToFirst();

        // No match leaves the result null, which ResultatDto.cursorToEntity catches when reading
        // the libelle. With several matches, the last row wins.
        while (!cursor.isAfterLast()) {

            resultat = cursorToEntity(cursor);
            cursor.moveToNext();

        }

        // Assurez-vous de fermer le cursor
        cursor.close();

        return resultat;

    }

    @Override
    public SoapEntityList<ResultatStandard> getList() {

        SoapEntityList<ResultatStandard> resultats = new SoapEntityList<>(ResultatStandard.class);

        Cursor cursor = getDatabase().query("ResultatsStd", allColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ResultatStandard resultat = cursorToEntity(cursor);

            resultats.add(resultat);

            cursor.moveToNext();

        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return resultats;
    }

    @Override
    public void initializeDTOs() {
        //Methode inutile
    }

    @Override
    public void insertList(List<ResultatStandard> list) {
        this.getDatabase().beginTransaction();
        try {

            // clear opens its own transaction nested in this one. If an insert then fails, the
            // deletion is rolled back along with it, and the old table is kept.
            clear();

            for(ResultatStandard o: list) {
                    // Every element is inserted without an exists check, since the table was just
                    // emptied. A repeated id within the list reaches insertOrThrow as is.
                    insert(o);
            }
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(ResultatStandard entity) {
        // Always false, so generic callers never take an update path for standard results.
        return false;
    }

    @Override
    public void clear(){
        getDatabase().beginTransaction();
        try {

            // suppression de tous les résultats standards

            getDatabase().delete("ResultatsStd", null, null);

            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
