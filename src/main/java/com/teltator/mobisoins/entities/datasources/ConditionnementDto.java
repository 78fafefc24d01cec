/*
 * Stores and reads Conditionnement records in the local Conditionnements table of the database
 * that BaseDao supplies. Writes go through insert, which maps each field to a column. Every read
 * builds entities with cursorToEntity from the columns named in allColumns. insertList replaces
 * the whole table inside one transaction by calling clear and then insert for each item. Failures
 * in the bulk operations are reported through ACRA and are not thrown to the caller.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data Access Object permettant de manipuler les données des conditionnements (DB locale)
 */
public class ConditionnementDto extends BaseDao<Conditionnement> {

    /**
     * Column projection used by every query here; it must hold each column that cursorToEntity
     * reads, or getColumnIndexOrThrow throws.
     */
    private String[] allColumns = {
            "id", "libelle", "quantite", "defaut", "ordre", "archive", "consommable_id"
    };

    public ConditionnementDto(Context context) {
        super(context);
    }

    public ConditionnementDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void insert(Conditionnement obj) {
        ContentValues values = new ContentValues();
        values.put("id", obj.getId());
        values.put("libelle", obj.getLibelle());
        values.put("quantite", obj.getQuantite());
        // Booleans put into ContentValues are stored by SQLite as 1 or 0, which is why
        // cursorToEntity tests defaut and archive against 1.
        values.put("defaut", obj.isDefaut());
        values.put("ordre", obj.getOrdre());
        values.put("archive", obj.isArchive());
        values.put("consommable_id", obj.getConsommableId());
        getDatabase().insert("Conditionnements", null, values);
    }

    @Override
    public void update(Conditionnement obj) {

    }

    @Override
    public void delete(Conditionnement obj) {
        // Removes the row whose id equals the entity's id, bound as a string argument; when no row
        // matches, nothing is deleted and no error is raised.
        getDatabase().delete(
                "Conditionnements",
                String.format("%s = ?", "id"),
                new String[] { String.valueOf(obj.getId()) }
        );
    }

    @Override
    public Conditionnement cursorToEntity(Cursor cursor) {
        Conditionnement output = new Conditionnement();
        output.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        output.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        output.setQuantite(cursor.getInt(cursor.getColumnIndexOrThrow("quantite")));
        // Any stored value other than 1 becomes false.
        output.setDefaut((cursor.getInt(cursor.getColumnIndexOrThrow("defaut")) == 1));
        output.setOrdre(cursor.getInt(cursor.getColumnIndexOrThrow("ordre")));
        output.setArchive((cursor.getInt(cursor.getColumnIndexOrThrow("archive")) == 1));
        output.setConsommableId(cursor.getInt(cursor.getColumnIndexOrThrow("consommable_id")));
        return output;
    }

    @Override
    public Conditionnement get(Object id) {
        String stringId = String.valueOf(id);
        String selection = String.format("%s = ?", "id");
        Cursor cursor = getDatabase().query(
                "Conditionnements", allColumns, selection, new String[] { stringId }, null, null, null
        );

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and null is returned; if several rows share the id, the last one read wins.
        cursor.moveToFirst();
        Conditionnement output = null;
        while (!cursor.isAfterLast()) {
            output = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    @Override
    public SoapEntityList<Conditionnement> getList() {
        SoapEntityList<Conditionnement> output = new SoapEntityList<>(Conditionnement.class);
        // Unfiltered and unordered query, so rows come back in whatever order SQLite returns them.
        Cursor cursor = getDatabase().query("Conditionnements", allColumns, null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    public SoapEntityList<Conditionnement> getList(int consommableId) {
        SoapEntityList<Conditionnement> output = new SoapEntityList<>(Conditionnement.class);

        String selection = String.format("%s = ?", "consommable_id");
        // Only the conditionnements linked to the given consommable, sorted by ordre ascending; an
        // unknown id yields an empty list, never null.
        Cursor cursor = getDatabase().query(
                "Conditionnements", allColumns, selection, new String[] { String.valueOf(consommableId) }, null, null, "ordre"
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    @Override
    public void insertList(List<Conditionnement> objList) {
        getDatabase().beginTransaction();
        try {
            // clear begins its own transaction, which nests inside the one begun above, so the
            // wipe and the inserts commit or roll back together; a null or empty list leaves the
            // table empty.
            clear();

            if (objList != null && objList.size() > 0) {
                for (Conditionnement obj : objList) {
                    insert(obj);
                }
            }

            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
        getDatabase().beginTransaction();
        try {
            // A null where clause deletes every row of the table.
            getDatabase().delete("Conditionnements", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqlE) {
            ACRA.getErrorReporter().handleException(sqlE);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Conditionnement obj) {
        return false;
    }

    @Override
    public void initializeDTOs() {

    }

}
