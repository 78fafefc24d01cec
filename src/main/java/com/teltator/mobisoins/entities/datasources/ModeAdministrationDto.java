/*
 * Reads and writes ModeAdministration rows (id, libelle) in the local ModesAdministration table.
 * insertList is the bulk path: inside one transaction it calls clear and then insert for each
 * entry, so the table ends up holding exactly the given list, or its previous content when an
 * insert fails. get and getList read rows back through cursorToEntity, and exists checks one id
 * with a single query.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ModeAdministration;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for the ModesAdministration table, which insertList reloads as a whole.
 */
public class ModeAdministrationDto extends BaseDao<ModeAdministration> {

    /**
     * Projection shared by get and getList; cursorToEntity looks up "id" and "libelle" by name, so
     * both columns must stay in this array or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    private String[] allColumns = {
            "id",
            "libelle"
    };

    public ModeAdministrationDto(Context context) {
        super(context);
    }

    public ModeAdministrationDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {

    }

    @Override
    public void insert(ModeAdministration entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());

        // Opens no transaction of its own. insertOrThrow throws SQLException when the row is
        // rejected, and that lets insertList roll back.
        getDatabase().insertOrThrow("ModesAdministration", null, values);
    }

    @Override
    public void update(ModeAdministration entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());

        // Rows are matched by id; an id with no stored row updates nothing and nothing is inserted
        // in its place.
        getDatabase().update("ModesAdministration", values,
                "id = ?", new String[] { String.valueOf(entity.getId())});
    }

    @Override
    public void delete(ModeAdministration entity) {
    }

    @Override
    public ModeAdministration cursorToEntity(Cursor cursor) {

        ModeAdministration mode = new ModeAdministration();

        mode.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        mode.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));

        return mode;
    }

    @Override
    public ModeAdministration get(Object id) {

        ModeAdministration mode = null;

        // Any key type is accepted and bound as its string form, so an Integer 4 is sent as "4".
        String modeId = String.valueOf(id);

        Cursor cursor = getDatabase().query("ModesAdministration", allColumns, "id = ?", new String[] { modeId }, null, null, null);

        // The loop keeps the last row read; when no row matches, the cursor is empty, the loop
        // never runs and null is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mode = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return mode;
    }

    @Override
    public SoapEntityList<ModeAdministration> getList() {
        SoapEntityList<ModeAdministration> modes = new SoapEntityList<ModeAdministration>(ModeAdministration.class);

        // Rows come back sorted by libelle.
        Cursor cursor = getDatabase().query("ModesAdministration", allColumns, null, null, null, null, "libelle");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            modes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return modes;
    }

    @Override
    public void insertList(List<ModeAdministration> list) {

        getDatabase().beginTransaction();

        try {
            // clear joins this transaction, so a failing insert also rolls back the delete and the
            // previous rows stay in place. An empty list leaves the table empty.
            clear();

            for (ModeAdministration mode : list) {
                insert(mode);
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("ModeAdministrationDto : Erreur lors de l'insertion de la liste des modes d'administration ").append(ex.getMessage());
            // The exception is reported to ACRA and not rethrown, so the caller gets no error;
            // since setTransactionSuccessful was skipped, endTransaction in finally rolls back the
            // delete and every insert already done.
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            // Runs on success and failure alike, pairing the beginTransaction above; leaving it
            // out would keep the transaction open on this database.
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(ModeAdministration mode) {

        String modeId = String.valueOf(mode.getId());

        boolean exists = false;

        // When the database is closed, every mode is reported as absent.
        if (getDatabase().isOpen()) {

            // SELECT 1 only needs the row count, not any column values.
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM ModesAdministration WHERE id = ?", new String[] {modeId});

            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    @Override
    public void clear() {

        // Called on its own, this commits the delete at once; a failing delete is reported to
        // ACRA, not rethrown, and leaves the table as it was.
        getDatabase().beginTransaction();

        try {
            getDatabase().delete("ModesAdministration", null, null);

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
