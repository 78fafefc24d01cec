/*
 * Reads and writes MotifRefus rows (id, libelle, archive flag) in the local MotifsRefus table.
 * insertList replaces the whole table in one transaction by calling clear and then insert for each
 * motif, so a failing insert leaves the former motifs in place. get and getList map rows back
 * through cursorToEntity, and exists tests an id with a one-row query; archived motifs are stored
 * and returned like the others.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.MotifRefus;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for the MotifsRefus table, which insertList reloads as a whole.
 */
public class MotifRefusDto extends BaseDao<MotifRefus> {

    /**
     * Projection used by get and getList; cursorToEntity reads all three columns by name, so
     * removing one makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private String[] allColumns = {
            "id",
            "libelle",
            "archive"
    };

    public MotifRefusDto(Context context) {
        super(context);
    }

    public MotifRefusDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {

    }

    @Override
    public void insert(MotifRefus entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());
        // ContentValues stores the boolean as 1 or 0, which cursorToEntity reads back with == 1.
        values.put("archive", entity.isArchive());

        // Opens no transaction of its own. insertOrThrow throws SQLException when the row is
        // rejected, and that lets insertList roll back.
        getDatabase().insertOrThrow("MotifsRefus", null, values);
    }

    @Override
    public void update(MotifRefus entity) {

        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("libelle", entity.getLibelle());
        values.put("archive", entity.isArchive());

        // Matched by id; when no stored row has that id, nothing changes and no row is added.
        getDatabase().update("MotifsRefus", values,
                "id = ?", new String[] { String.valueOf(entity.getId())});
    }

    @Override
    public void delete(MotifRefus entity) {
    }

    @Override
    public MotifRefus cursorToEntity(Cursor cursor) {

        MotifRefus motif = new MotifRefus();

        motif.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        motif.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        // Any stored value other than 1 reads back as false.
        motif.setArchive(cursor.getInt(cursor.getColumnIndexOrThrow("archive")) == 1);

        return motif;
    }

    @Override
    public MotifRefus get(Object id) {

        MotifRefus motif = null;

        // The key is bound in its string form, so an Integer 7 is sent as "7"; any object type is
        // accepted.
        String motifId = String.valueOf(id);

        Cursor cursor = getDatabase().query("MotifsRefus", allColumns, "id = ?", new String[] { motifId }, null, null, null);

        // Only the last row read is kept; with no matching row the loop never runs and null is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            motif = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return motif;
    }

    @Override
    public SoapEntityList<MotifRefus> getList() {
        SoapEntityList<MotifRefus> motifs = new SoapEntityList<MotifRefus>(MotifRefus.class);

        // Rows come back sorted by libelle.
        Cursor cursor = getDatabase().query("MotifsRefus", allColumns, null, null, null, null, "libelle");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            motifs.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return motifs;
    }

    @Override
    public void insertList(List<MotifRefus> list) {

        getDatabase().beginTransaction();

        try {
            // clear joins this transaction, so a failing insert also rolls back the delete and the
            // previous rows stay in place. An empty list leaves the table empty.
            clear();

            for (MotifRefus motif : list) {
                insert(motif);
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("MotifRefusDto : Erreur lors de l'insertion de la liste des motifs de refus ").append(ex.getMessage());
            // Reported to ACRA and swallowed, so the caller sees no failure; without
            // setTransactionSuccessful, endTransaction below rolls back the clear and the inserts
            // already made.
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            // Always runs, closing the transaction opened at the top whether it succeeded or not.
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(MotifRefus motif) {

        String motifId = String.valueOf(motif.getId());

        boolean exists = false;

        // When the database is closed, every motif is reported as absent.
        if (getDatabase().isOpen()) {

            // SELECT 1 is enough: only the number of matching rows is checked.
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM MotifsRefus WHERE id = ?", new String[] {motifId});

            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    @Override
    public void clear() {

        // When called alone, this transaction commits the delete immediately; an SQLException is
        // reported to ACRA, not rethrown, and the rows stay.
        getDatabase().beginTransaction();

        try {
            getDatabase().delete("MotifsRefus", null, null);

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
