/*
 * Stores a patient's Constante measurements in the local Constantes table and keeps them in step
 * with the lists received for that patient. Single-row writes (insert, update, delete) catch and
 * report their own SQLException through ACRA. The list methods group those calls in one
 * transaction and choose insert or update for each row by calling exists. Rows with negative ids
 * are handled as local ones: getListToSend returns them, the patient sync never deletes them, and
 * getLastId gives the lowest such id.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ConstanteDto extends BaseDao<Constante> {

    /**
     * Projection used by the queries; cursorToEntity needs every one of these names.
     */
    private String[] allColumns = {
            "id", "Types_constante_id", "Malades_id", "Users_id", "date", "value", "comment", "ta_values"
    };

    public ConstanteDto(Context context) {
        super(context);
    }

    public ConstanteDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void initializeDTOs() {

    }

    @Override
    public void insert(Constante obj) {
        try {
            ContentValues values = new ContentValues();
            values.put("id", obj.getId());
            values.put("Types_constante_id", obj.getTypeConstanteId());
            values.put("Malades_id", obj.getMaladeId());
            values.put("Users_id", obj.getUserId());
            values.put("date", obj.getDate());
            values.put("value", obj.getValue());
            values.put("comment", obj.getComment());
            values.put("ta_values", obj.getTaValues());
            // insertOrThrow turns a failed insert into an SQLException, which is reported here and
            // not rethrown, so a transaction around this call still commits the other rows.
            getDatabase().insertOrThrow("Constantes", null, values);
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    @Override
    public void update(Constante obj) {
        // Passes the entity's own id both as the new value and as the row to match, so the id
        // itself stays unchanged.
        update(obj, obj.getId());
    }

    /**
     * Rewrites every column, id included, on the row currently keyed by oldId. For example, oldId
     * -2 with obj.getId() 57 renumbers that row from -2 to 57. When no row matches, nothing is
     * updated and no error is raised.
     */
    public void update(Constante obj, int oldId) {
        try {
            ContentValues values = new ContentValues();
            values.put("id", obj.getId());
            values.put("Types_constante_id", obj.getTypeConstanteId());
            values.put("Malades_id", obj.getMaladeId());
            values.put("Users_id", obj.getUserId());
            values.put("date", obj.getDate());
            values.put("value", obj.getValue());
            values.put("comment", obj.getComment());
            values.put("ta_values", obj.getTaValues());

            getDatabase().update("Constantes", values, "id = ?", new String[] { String.valueOf(oldId) });

        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    public void updateList(List<Constante> objList) {
        // A null or empty list returns before any transaction is opened.
        if (objList == null || !(objList.size() > 0)) {
            return;
        }

        getDatabase().beginTransaction();
        try {
            for (Constante constante : objList) {
                // Upsert: exists checks the id in the table, then insert adds a new row or update
                // overwrites the stored one.
                if (!exists(constante)) {
                    insert(constante);
                } else {
                    update(constante);
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void updateList(Patient patient) {
        // Nothing happens for a null patient or for a null or empty constante list, so such a call
        // never deletes local rows.
        if (patient == null || patient.getConstantes() == null || !(patient.getConstantes().size() > 0)) {
            return;
        }

        List<Constante> constantes = patient.getConstantes();

        getDatabase().beginTransaction();
        try {
            for (Constante constante : constantes) {
                if (!exists(constante)) {
                    insert(constante);
                } else {
                    update(constante);
                }

                // Synchronisation de la liste des constantes présentes en local
                SoapEntityList<Constante> localList = getConstantesByPatientId(patient.getId());
                for (Constante localConstante : localList) {
                    if (!constantes.contains(localConstante) && localConstante.getId() >= 0) {
                        delete(localConstante);
                    }
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void delete(Constante obj) {
        try {
            // Deleting an id that has no row is not an error; it simply removes nothing.
            getDatabase().delete("Constantes", "id = ?", new String[] { String.valueOf(obj.getId()) });
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    public void delete(List<Constante> liste) {
        getDatabase().beginTransaction();
        try {
            // Each delete catches its own SQLException, so one failed row does not stop the loop
            // and the remaining deletions still commit.
            for (Constante constante : liste) {
                delete(constante);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqlE) {
            ACRA.getErrorReporter().handleException(sqlE);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Supprimer toutes les constantes d'un patient
     * @param malade Patient concerné
     */
    public void deleteAll(Patient malade) {
        try {
            // Removes every constante of the patient, negative-id ones included, without a
            // transaction of its own.
            getDatabase().delete("Constantes", "Malades_id = ?", new String[] { String.valueOf(malade.getId()) });
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    @Override
    public Constante cursorToEntity(Cursor cursor) {
        Constante output = new Constante();
        output.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        output.setTypeConstanteId(cursor.getInt(cursor.getColumnIndexOrThrow("Types_constante_id")));
        output.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("Malades_id")));
        output.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("Users_id")));
        output.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
        // value is read as a double, while Malades_id and Users_id are read as strings.
        output.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow("value")));
        output.setComment(cursor.getString(cursor.getColumnIndexOrThrow("comment")));
        output.setTaValues(cursor.getString(cursor.getColumnIndexOrThrow("ta_values")));
        return output;
    }

    @Override
    public Constante get(Object id) {
        String stringId = id.toString();

        Cursor cursor = getDatabase().query("Constantes", allColumns, "id = ?", new String[] { stringId }, null, null, null);
        cursor.moveToFirst();

        // An empty cursor skips the loop, so null means no row has that id; when ids repeat, the
        // last row is returned.
        Constante output = null;
        while (!cursor.isAfterLast()) {
            output = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    @Override
    public SoapEntityList<Constante> getList() {
        SoapEntityList<Constante> output = new SoapEntityList<>(Constante.class);

        Cursor cursor = getDatabase().query("Constantes", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    public SoapEntityList<Constante> getList(String patientId) {
        SoapEntityList<Constante> output = new SoapEntityList<>(Constante.class);

        // All constantes of one patient in table order; patientId is bound exactly as given.
        Cursor cursor = getDatabase().query("Constantes", allColumns, "Malades_id = ?", new String[] { patientId }, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    public SoapEntityList<Constante> getList(String patientId, int constanteTypeId) {
        SoapEntityList<Constante> output = new SoapEntityList<>(Constante.class);

        // Filters on both the patient and the constante type; an empty list means no match.
        Cursor cursor = getDatabase().query(
                "Constantes", allColumns, "Malades_id = ? AND Types_constante_id = ?", new String[] { patientId, String.valueOf(constanteTypeId) }, null, null, null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    public SoapEntityList<Constante> getListToSend() {
        SoapEntityList<Constante> output = new SoapEntityList<>(Constante.class);

        // Negative ids mark rows created locally, so these are the rows still to be sent.
        Cursor cursor = getDatabase().query("Constantes", allColumns, "id < 0", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    public SoapEntityList<Constante> getConstantesByPatientId(String patientId) {
        // Returns null when StringUtils reports the id empty, otherwise the list from
        // getList(patientId).
        if (!StringUtils.isEmpty(patientId)) {
            return getList(patientId);
        }
        return null;
    }

    @Override
    public void insertList(List<Constante> objList) {
        getDatabase().beginTransaction();
        try {
            // Same upsert as updateList, but every Exception is caught. A null list therefore
            // fails inside the try and is only reported, while an empty list commits nothing.
            for (Constante constante : objList) {
                if (!exists(constante)) {
                    insert(constante);
                } else {
                    update(constante);
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (Exception sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
        getDatabase().beginTransaction();
        try {
            // A null where clause removes every stored constante, local ones included.
            getDatabase().delete("Constantes", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Constante obj) {
        boolean output = false;
        String stringId = String.valueOf(obj.getId());

        // On a closed database no query runs and false is returned, so the upsert loops would then
        // choose insert.
        if (getDatabase().isOpen()) {
            // SELECT 1 only needs a row count; any count above 0 means the id is present.
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Constantes WHERE id = ?", new String[] { stringId });
            output = (cursor.getCount() > 0);
            cursor.close();
        }

        return output;
    }

    public int getLastId() {
        String where = String.format("%s < ?", "id");
        // min(id) over the rows with id < 0 gives the lowest local id; for ids -1, -4 and 12 the
        // result is -4.
        Cursor cursor = getDatabase().query("Constantes", new String[] { "min(id)" }, where, new String[]{"0"}, null, null, null);
        // An aggregate query yields one row, so moveToLast lands on it; reading with no row throws
        // CursorIndexOutOfBoundsException, which is caught below and returned as 0.
        cursor.moveToLast();
        try {
            int value = cursor.getInt(0);
            // Clamps any positive result to 0, so the method returns either 0 or a negative id.
            if (value > 0) {
                value = 0;
            }
            return value;
        } catch (CursorIndexOutOfBoundsException e) {
            return 0;
        } finally {
            cursor.close();
        }
    }

}
