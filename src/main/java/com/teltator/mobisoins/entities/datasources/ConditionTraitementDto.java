/*
 * Stores the treatment conditions in the ConditionsTraitement table and reads them back as
 * ConditionTraitement objects. insertList replaces the whole table within one transaction by
 * clearing it and then inserting each entry. get reads one row by id, and getList reads all rows
 * sorted by libelle. There are no child tables, so initializeDTOs does nothing, and delete leaves
 * rows in place.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ConditionTraitement;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ConditionTraitementDto extends BaseDao<ConditionTraitement> {

    private String[] allColumns = {
            "id",
            "libelle",
            "archive"
    };

    public ConditionTraitementDto(Context context) {
        super(context);
    }

    public ConditionTraitementDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {

    }

    /**
     * insertOrThrow raises an SQLException on failure, such as a conflicting id. Nothing catches
     * it here, so the caller handles it; insertList reports it to ACRA.
     */
    @Override
    public void insert(ConditionTraitement entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());
        // SQLite stores archive as an integer, and cursorToEntity reads only the value 1 back as
        // true.
        values.put("archive", entity.isArchive());

        getDatabase().insertOrThrow("ConditionsTraitement", null, values);
    }

    /**
     * Rewrites the row whose id matches. A missing row is not created.
     */
    @Override
    public void update(ConditionTraitement entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());
        values.put("archive", entity.isArchive());

        getDatabase().update("ConditionsTraitement", values,
                "id = ?", new String[] { String.valueOf(entity.getId())});
    }

    @Override
    public void delete(ConditionTraitement entity) {
    }

    @Override
    public ConditionTraitement cursorToEntity(Cursor cursor) {

        ConditionTraitement traitement = new ConditionTraitement();

        traitement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        traitement.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        traitement.setArchive(cursor.getInt(cursor.getColumnIndexOrThrow("archive")) == 1);

        return traitement;
    }

    /**
     * String.valueOf turns a null id into the text "null", which matches no integer id, so the
     * method returns null instead of throwing.
     */
    @Override
    public ConditionTraitement get(Object id) {

        ConditionTraitement condition = null;

        String traitementId = String.valueOf(id);

        Cursor cursor = getDatabase().query("ConditionsTraitement", allColumns, "id = ?", new String[] { traitementId }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            condition = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return condition;
    }

    @Override
    public SoapEntityList<ConditionTraitement> getList() {
        SoapEntityList<ConditionTraitement> traitements = new SoapEntityList<ConditionTraitement>(ConditionTraitement.class);

        // The last query argument orders the rows by libelle.
        Cursor cursor = getDatabase().query("ConditionsTraitement", allColumns, null, null, null, null, "libelle");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            traitements.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return traitements;
    }

    /**
     * clear opens a nested transaction that joins this one. If any insert fails, that deletion is
     * rolled back together with the inserts, and the previous list stays.
     */
    @Override
    public void insertList(List<ConditionTraitement> list) {

        getDatabase().beginTransaction();

        try {
            clear();

            for (ConditionTraitement traitement : list) {
                insert(traitement);
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("ConditionTraitementDto : Erreur lors de l'insertion de la liste des conditions de traitement ").append(ex.getMessage());
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Returns false without querying when the database is closed.
     */
    @Override
    public boolean exists(ConditionTraitement condition) {

        String traitementId = String.valueOf(condition.getId());

        boolean exists = false;

        if (getDatabase().isOpen()) {

            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM ConditionsTraitement WHERE id = ?", new String[] {traitementId});

            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    /**
     * Deletes every row in its own transaction, which joins an outer one when called from
     * insertList.
     */
    @Override
    public void clear() {

        getDatabase().beginTransaction();

        try {
            getDatabase().delete("ConditionsTraitement", null, null);

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
