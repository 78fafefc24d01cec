/*
 * Persists Entourages rows, the people linked to a patient through Malades_id, and reads them back
 * as Entourage entities. Each read queries with allColumns and converts rows with cursorToEntity,
 * while writes turn an entity into ContentValues. insertList combines exists and insert so that
 * rows whose id is already stored are skipped, all inside one transaction. clear empties the table
 * in a transaction, while deleteAll removes one patient's rows in a single statement.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Entourage;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class EntourageDto extends BaseDao<Entourage> {
    /**
     * Projection used by every query; it must list each column that cursorToEntity reads, or
     * getColumnIndexOrThrow fails.
     */
    private String[] allColumns = {"id", "nom_prenom", "adresse", "tel",
            "tel_portable", "lien", "Malades_id", "aidant_principal",
            "commentaire"};

    public EntourageDto(SQLiteDatabase database) { super(database); }

    public EntourageDto(Context context) {
        super(context);
    }

    @Override
    public void update(Entourage entity) {}

    @Override
    public boolean exists(Entourage entourage) {
        boolean result = false;
        // A closed database yields false without running any query.
        if (getDatabase().isOpen()) {
            // SELECT 1 only tests presence; the row count alone decides the result.
            Cursor cu = getDatabase().rawQuery("SELECT 1 FROM Entourages WHERE id = ?",
                    new String[]{entourage.getId()});
            result = cu.getCount() > 0;
            cu.close();
        }
        return result;
    }

    /**
     * Insére un entourage
     */
    @Override
    public void insert(Entourage entourage) {
        ContentValues values = new ContentValues();
        values.put("id", entourage.getId());
        values.put("nom_prenom", entourage.getNomPrenom());
        values.put("adresse", entourage.getAdresse());
        values.put("tel", entourage.getTel());
        values.put("tel_portable", entourage.getTelPortable());
        values.put("lien", entourage.getLien());
        values.put("Malades_id", entourage.getMaladeId());
        values.put("aidant_principal", entourage.isAidantPrincipal());
        values.put("commentaire", entourage.getCommentaire());

        // The id comes from the entity; insertOrThrow raises an SQLException if the table rejects
        // the row, which aborts insertList.
        getDatabase().insertOrThrow("Entourages", null, values);
    }

    @Override
    public void delete(Entourage entity) {

    }

    public void deleteAll(Patient patient) {
        // Runs outside any transaction and deletes every row whose Malades_id equals the patient's
        // id; no matching row is not an error.
        getDatabase().delete("Entourages", "Malades_id = ?", new String[]{patient.getId()});
    }

    /**
     * Crée un entourage à partir d'un curseur
     *
     * @param cursor
     */
    @Override
    public Entourage cursorToEntity(Cursor cursor) {
        Entourage entourage = new Entourage();
        entourage.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        entourage.setNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("nom_prenom")));
        entourage.setAdresse(cursor.getString(cursor.getColumnIndexOrThrow("adresse")));
        entourage.setTel(cursor.getString(cursor.getColumnIndexOrThrow("tel")));
        entourage.setTelPortable(cursor.getString(cursor.getColumnIndexOrThrow("tel_portable")));
        entourage.setLien(cursor.getString(cursor.getColumnIndexOrThrow("lien")));
        entourage.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
        // The flag reads true only when the column holds exactly 1.
        entourage.setAidantPrincipal(cursor.getInt(cursor.getColumnIndexOrThrow("aidant_principal")) == 1);
        entourage.setCommentaire(cursor.getString(cursor.getColumnIndexOrThrow("commentaire")));

        return entourage;
    }

    /**
     * Retourne un entourage selon son id
     */
    @Override
    public Entourage get(Object pk) {
        // pk is converted with toString, so a numeric key and its string form find the same row; a
        // null pk throws a NullPointerException.
        String id = pk.toString();

        Entourage entourage = null;
        Cursor cursor = getDatabase().query("Entourages", allColumns, "id = ?",
                new String[]{id}, null, null, null);
        // No match leaves the loop unrun and returns null; with several matches the last row read
        // is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            entourage = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return entourage;
    }

    /**
     * Retourne la liste des entourages
     */
    @Override
    public SoapEntityList<Entourage> getList() {
        SoapEntityList<Entourage> entourages = new SoapEntityList<Entourage>(Entourage.class);
        Cursor cursor = getDatabase().query("Entourages", allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            entourages.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return entourages;
    }

    /**
     * Retourne les entourages d'un patient
     *
     * @param patientId identifiant du patient
     */
    public SoapEntityList<Entourage> getEntouragesByPatientId(Object patientId) {
        // The patient key is compared as text through toString, like get.
        String maladeId = patientId.toString();
        SoapEntityList<Entourage> entourages = new SoapEntityList<Entourage>(Entourage.class);
        Cursor cursor = getDatabase().query("Entourages", allColumns, "Malades_id = ?",
                new String[]{maladeId}, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            entourages.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return entourages;
    }

    /**
     * Insère une liste d'entourages
     */
    @Override
    public void insertList(List<Entourage> entourageList) {
        getDatabase().beginTransaction();
        try {
            for (Entourage e : entourageList) {
                // Ids already stored are skipped, not updated, so a repeated sync leaves existing
                // rows as they are. The first SQLException stops the loop and skips
                // setTransactionSuccessful, so endTransaction rolls back every insert made in this
                // call.
                if (!exists(e)) {
                    insert(e);
                }
            }
            getDatabase().setTransactionSuccessful();

        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void initializeDTOs() {}

    @Override
    public void clear() {
        getDatabase().beginTransaction();
        try {
            // A null where clause deletes every row of the table.
            getDatabase().delete("Entourages", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
