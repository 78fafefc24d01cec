/*
 * Stores and reads prescription attributes (id, label, archive flag and service id) in the
 * AttributsPrescription table. Single-row writes run directly on the database. insertList replaces
 * the whole table inside one transaction by clearing it and inserting each element, so an SQL
 * failure leaves the previous contents in place. Reads map each row to an entity with no further
 * lookups, and the full list is sorted by label.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.AttributPrescription;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class AttributPrescriptionDto extends BaseDao<AttributPrescription> {

    public AttributPrescriptionDto(Context context)
    {
        super(context);
    }

    public AttributPrescriptionDto(SQLiteDatabase db) { super(db); }

    @Override
    public void initializeDTOs()
    {

    }

    /**
     * Methods address columns by index into this array: index 0 is the id key and index 1 is the
     * label used for sorting.
     */
    private String[] allColumns = {
            "id",
            "libelle",
            "archive",
            "service_id"
    };

    @Override
    public void insert(AttributPrescription entity) {

        ContentValues values = new ContentValues();
        values.put(allColumns[0], entity.getId());
        values.put(allColumns[1], entity.getLibelle());
        // The archive flag is stored as an integer, and cursorToEntity reads it back by comparing
        // it with 1.
        values.put(allColumns[2], entity.isArchive());
        values.put(allColumns[3], entity.getServiceId());

        // Throws when the row cannot be inserted, for example when the id is already present;
        // insertList avoids that by clearing the table first.
        getDatabase().insertOrThrow("AttributsPrescription", null, values);

    }

    @Override
    public void update(AttributPrescription entity) {

        ContentValues values = new ContentValues();
        values.put(allColumns[0], entity.getId());
        values.put(allColumns[1], entity.getLibelle());
        values.put(allColumns[2], entity.isArchive());
        values.put(allColumns[3], entity.getServiceId());

        // Rewrites every column of the row whose id matches; if no row matches, nothing changes.
        getDatabase().update("AttributsPrescription", values, allColumns[0] + " = ?", new String[]{String.valueOf(entity.getId())});
    }

    @Override
    public void delete(AttributPrescription entity) {

    }

    @Override
    public AttributPrescription cursorToEntity(Cursor cursor) {

        AttributPrescription a = new AttributPrescription();

        a.setId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[0])));
        a.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[1])));
        // Columns are looked up by name, so these calls need not follow the order of the array.
        a.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[3])));
        a.setArchive(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[2]))==1);

        return a;
    }

    @Override
    public AttributPrescription get(Object id) {

        AttributPrescription a = null;
        String param = String.valueOf(id);
        Cursor cursor = getDatabase().query("AttributsPrescription", allColumns, allColumns[0] + " = ?", new String[]{param}, null, null, null);

        // If several rows share the id, the last one read wins; no matching row leaves null.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            a = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return a;
    }

    @Override
    public SoapEntityList<AttributPrescription> getList() {
        SoapEntityList<AttributPrescription> entites = new SoapEntityList<AttributPrescription>(AttributPrescription.class);

        // Sorted by label, which is allColumns[1].
        Cursor cursor = getDatabase().query("AttributsPrescription", allColumns, null, null, null, null, allColumns[1]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            AttributPrescription aff = cursorToEntity(cursor);
            entites.add(aff);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entites;
    }

    @Override
    public void insertList(List<AttributPrescription> list) {

        getDatabase().beginTransaction();

        try {

            // The clear runs as a transaction nested in this one, so if an insert fails the
            // deleted rows come back on rollback.
            clear();

            for (AttributPrescription a : list) {
                insert(a);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            new StringBuilder("AttributPrescriptionDto : Erreur lors de l'insertion de la liste des attributs de prescription ")
                    .append(ex.getMessage());

            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(AttributPrescription entity) {

        String param = String.valueOf(entity.getId());
        boolean ret_val = false;

        // When the database is closed, the answer is false and no query is run.
        if(getDatabase().isOpen()) {
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM AttributsPrescription WHERE " + allColumns[0] + " = ?", new String[]{param});

            if (cursor.getCount() > 0) {
                ret_val = true;
            }

            cursor.close();
        }
        return ret_val;
    }

    @Override
    public void clear() {

        // Has its own transaction, which is nested when the call comes from insertList, so the
        // delete commits only together with the caller's work.
        getDatabase().beginTransaction();

        try{
            getDatabase().delete("AttributsPrescription", null, null);
            getDatabase().setTransactionSuccessful();
        }catch(SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
