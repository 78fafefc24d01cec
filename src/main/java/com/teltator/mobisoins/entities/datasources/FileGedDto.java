/*
 * Maps file records to and from the FichiersGED table, keyed by id, with patient, theme, name,
 * path, date and a sent flag kept in envoye. insert and update throw SQLException on failure and
 * open no transaction. insertList and the clear methods therefore wrap them in one transaction,
 * which is rolled back as a whole and reported when an SQLException escapes. insertList is an
 * upsert on id: exists chooses between insert and update. getLastId reads the lowest id among rows
 * whose envoye is 0.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.FileGed;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class FileGedDto extends BaseDao<FileGed> {
    public FileGedDto(Context context) {
        super(context);
    }

    public FileGedDto(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Projection for every query here. cursorToEntity reads by name, so each column it reads must
     * be in this list.
     */
    private String[] allColumns = {
            "id", "patient_id", "theme_id", "filename", "path", "date", "envoye"
    };

    @Override
    public void insert(FileGed object) {
        ContentValues row = new ContentValues();
        row.put("id", object.getId());
        row.put("patient_id", object.getPatientId());
        row.put("theme_id", object.getThemeId());
        row.put("filename", object.getFileName());
        row.put("path", object.getPath());
        row.put("date", object.getDate());
        row.put("envoye", object.isSend());
        // insertOrThrow throws instead of returning -1, which is what lets insertList's catch roll
        // the whole batch back.
        getDatabase().insertOrThrow("FichiersGED", null, row);
    }

    @Override
    public void update(FileGed object) {
        this.update(object, object.getId());
    }

    /**
     * id picks the row, while the id column is set from object.getId(), so the row can be
     * renumbered. Any exception, not only a database one, is rethrown as an SQLException carrying
     * only its text.
     */
    public void update(FileGed object, int id) {
        try {
            ContentValues row = new ContentValues();
            row.put("id", object.getId());
            row.put("patient_id", object.getPatientId());
            row.put("theme_id", object.getThemeId());
            row.put("filename", object.getFileName());
            row.put("path", object.getPath());
            row.put("date", object.getDate());
            row.put("envoye", object.isSend());
            getDatabase().update("FichiersGED", row, "id = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    @Override
    public void delete(FileGed object) {
        getDatabase().delete("FichiersGED", "id =  ?", new String[]{String.valueOf(object.getId())});
    }

    /**
     * Empty: this DAO touches only FichiersGED and needs no helper DAOs.
     */
    @Override
    public void initializeDTOs() {

    }

    @Override
    public FileGed cursorToEntity(Cursor cursor) {
        FileGed object = new FileGed();
        object.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        object.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
        object.setThemeId(cursor.getInt(cursor.getColumnIndexOrThrow("theme_id")));
        object.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
        object.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        object.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
        // The boolean was stored as 1 or 0, and only 1 reads back as sent.
        object.setSend(cursor.getInt(cursor.getColumnIndexOrThrow("envoye")) == 1);
        return object;
    }

    @Override
    public FileGed get(Object id) {
        FileGed object = null;
        String primary = id.toString();
        Cursor cursor = getDatabase().query("FichiersGED", allColumns, "id = ?",
                new String[]{primary},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            object = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return object;
    }

    @Override
    public SoapEntityList<FileGed> getList() {
        SoapEntityList<FileGed> list = new SoapEntityList<FileGed>(FileGed.class);
        Cursor cursor = getDatabase().query("FichiersGED",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileGed object = cursorToEntity(cursor);
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns one patient's files in whatever order the database yields, since no ordering is
     * given.
     */
    public SoapEntityList<FileGed> getList(String patienId) {
        SoapEntityList<FileGed> list = new SoapEntityList<FileGed>(FileGed.class);
        Cursor cursor = getDatabase().query("FichiersGED",
                allColumns, "patient_id = ?",
                new String[]{patienId},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileGed object = cursorToEntity(cursor);
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    @Override
    public void insertList(List<FileGed> data) {
        getDatabase().beginTransaction();
        try {
            // data must not be null. Any SQLException from insert or update jumps to the catch, so
            // the transaction ends unmarked and none of the batch is kept; the error is reported,
            // not thrown.
            for (FileGed object : data) {
                if (!exists(object)) {
                    insert(object);
                } else {
                    update(object);
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(FileGed object) {
        boolean exists = false;
        Cursor cursor;
        String sql = "SELECT 1 FROM FichiersGED WHERE id = ?";
        String id = String.valueOf(object.getId());
        // Returns false without querying when the database is closed, so insertList then tries an
        // insert.
        if(getDatabase().isOpen()){
            cursor = getDatabase().rawQuery(sql, new String[] { id });
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    @Override
    public void clear() {
        // Failures of the full-table delete are reported instead of thrown, and nothing is removed
        // when it fails.
        getDatabase().beginTransaction();
        try {
            getDatabase().delete("FichiersGED", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void clear(List<FileGed> data) {
        getDatabase().beginTransaction();
        try {
            // Each entry is deleted by id; an entry that is not stored matches no row and is
            // passed over. All deletions commit together.
            for (FileGed object : data) {
                delete(object);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void clear(Patient patient){
        getDatabase().beginTransaction();
        try {
            // patient must not be null. All of its rows go in one statement keyed on patient_id.
            getDatabase().delete("FichiersGED", "patient_id =  ?",
                    new String[]{patient.getId()});
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public int getLastId() {
        String where = String.format("%s = 0",
                "envoye"
        );
        // Takes min(id) over rows whose envoye is 0. min() over no
        // matching rows is NULL, which getInt reads as 0. Unlike the evaluation counterpart, a
        // positive result is returned as it is.
        Cursor cursor = getDatabase().query("FichiersGED", new String[]{"min(id)"} , where, null, null, null, null);
        cursor.moveToFirst();
        int id = 0;
        try{
            // Example: unsent rows with ids 5 and -2 give -2, and if 5 is the only unsent id, 5
            // comes back.
            id = cursor.getInt(0);
        } catch (SQLException ex){

        } finally {
            cursor.close();
        }
        return id;
    }
}
