/*
 * Maps Affectation entities to rows of the Affectations table and back, and saves or loads each
 * one's linked service through a ServiceDto built on the same database handle. Single writes run
 * inside a transaction, so a failure while saving the service also discards the affectation row.
 * The batch methods wrap their per-row upserts in an outer transaction and report failures to ACRA
 * instead of throwing. Each row read costs one extra service lookup. The personnel-scoped batch
 * replaces every affectation of one personnel with the supplied list.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltator.mobisoins.entities.Affectation;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class AffectationDto extends BaseDao<Affectation> {

    /**
     * Rebuilt by initializeDTOs at the start of insert, update and cursorToEntity, so it works on
     * the current database handle and joins whatever transaction is open on it.
     */
    private ServiceDto sDto;

    public AffectationDto(Context context) {
        super(context);
    }

    public AffectationDto(SQLiteDatabase db) { super(db); }



    @Override
    public void initializeDTOs()
    {
        sDto = new ServiceDto(getDatabase());
    }

    /**
     * Methods address columns by index into this array: index 0 is the id key used in every WHERE
     * on id, and index 1 is the personnel filter.
     */
    private String[] allColumns = {
            "id",
            "personnel_id",
            "service_id",
            "type_personnel",
            "type_personnel_groupe",
            "liberal",
            "convention",
            "convention_date_debut",
            "convention_date_fin"
    };

    @Override
    public void insert(Affectation entity) {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(allColumns[0], entity.getId());
            values.put(allColumns[1], entity.getPersonnelId());
            values.put(allColumns[2], entity.getServiceId());
            values.put(allColumns[3], entity.getTypePersonnel());
            values.put(allColumns[4], entity.getTypePersonnelGroupe());
            values.put(allColumns[5], entity.isLiberal());
            values.put(allColumns[6], entity.isConvention());
            values.put(allColumns[7], entity.getDateDebutConvention());
            values.put(allColumns[8], entity.getDateFinConvention());

            // insertOrThrow raises on a constraint failure such as an id already stored;
            // insertList avoids that by calling exists first.
            long insertId = getDatabase().insertOrThrow("Affectations", null, values);

            // The service is upserted after the row, inside the same transaction, so both writes
            // commit or roll back together.
            if (insertId != -1 && entity.getService() != null) {
                sDto.insertOrUpdate(entity.getService());
            }

            getDatabase().setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // Rethrowing leaves the transaction unmarked, so endTransaction rolls back the row and
            // any service write; inside insertList this also fails the outer transaction.
            throw new RuntimeException(new StringBuilder("AffectationDto: Erreur lors de l'insertion de l'affectation #").append(entity.getId()).toString(), ex);
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void update(Affectation entity) {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(allColumns[0], entity.getId());
            values.put(allColumns[1], entity.getPersonnelId());
            values.put(allColumns[2], entity.getServiceId());
            values.put(allColumns[3], entity.getTypePersonnel());
            values.put(allColumns[4], entity.getTypePersonnelGroupe());
            values.put(allColumns[5], entity.isLiberal());
            values.put(allColumns[6], entity.isConvention());
            values.put(allColumns[7], entity.getDateDebutConvention());
            values.put(allColumns[8], entity.getDateFinConvention());

            // Every column, id included, is rewritten; the id in the WHERE and in values is the
            // same, so the key never changes. No matching row means nothing is updated and no
            // error is raised.
            long retId = getDatabase().update("Affectations", values, allColumns[0] + " = ?", new String[]{String.valueOf(entity.getId())});
            if (retId != -1 && entity.getService() != null) {
                sDto.insertOrUpdate(entity.getService());
            }

            getDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder("AffectationDto: Erreur lors de la mise \u00e0 jour de l'affectation #").append(entity.getId()).toString(), ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void delete(Affectation entity) {
        // Removes only the affectation row; its service row is left in place.
        getDatabase().delete("Affectations", allColumns[0] + " = ?", new String[]{String.valueOf(entity.getId())});
    }

    @Override
    public Affectation cursorToEntity(Cursor cursor) {

        initializeDTOs();

        Affectation a = new Affectation();
        a.setId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[0])));
        a.setPersonnelId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[1])));
        a.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[2])));
        a.setTypePersonnel(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[3])));
        a.setTypePersonnelGroupe(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[4])));
        // Boolean columns are read back as integers, so only the value 1 yields true.
        a.setLiberal(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[5])) == 1);
        a.setConvention(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[6])) == 1);
        a.setDateDebutConvention(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[7])));
        a.setDateFinConvention(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[8])));

        // One extra service query per row, run on the same database handle.
        a.setService(sDto.get(a.getServiceId()));

        return a;
    }

    @Override
    public Affectation get(Object id) {
        Affectation a = null;
        String param = String.valueOf(id);
        Cursor cursor = getDatabase().query("Affectations", allColumns, allColumns[0] + " = ?", new String[]{param}, null, null, null);
        // If several rows shared the id, the last one read wins; no matching row leaves the result
        // null.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            a = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return a;
    }

    public SoapEntityList<Affectation> getList(String personnelId) {

        SoapEntityList<Affectation> entites = new SoapEntityList<Affectation>(Affectation.class);

        // No ORDER BY is given, so rows come in the order SQLite returns them; an unknown
        // personnelId gives an empty list.
        Cursor cursor = getDatabase().query("Affectations", allColumns, allColumns[1] + " = ?", new String[]{personnelId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Affectation aff = cursorToEntity(cursor);
            entites.add(aff);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entites;
    }

    @Override
    public SoapEntityList<Affectation> getList()
    {
        return null;
    }

    @Override
    public void insertList(List<Affectation> list) {

        getDatabase().beginTransaction();

        try {
            for (Affectation a : list) {
                // Upsert per element: exists decides between insert and update, so ids already
                // stored are overwritten instead of failing insertOrThrow.
                if (!exists(a)) {
                    insert(a);
                } else {
                    update(a);
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            // insert and update rethrow as RuntimeException; catching here reports it and ends the
            // outer transaction unmarked, so the whole batch is discarded.
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void insertList(String personnelId, List<Affectation> list) {

        getDatabase().beginTransaction();

        try {

            // Deleting this personnel's rows first makes the list the complete new set. For
            // example, stored ids 1, 2 and 3 and a list holding 2 and 4 leave rows 2 and 4;
            // because the delete sits in the transaction, a later failure restores rows 1 to 3.
            clear(personnelId);

            // A null or empty list just clears this personnel's affectations.
            if (list != null && list.size() > 0) {
                for (Affectation a : list) {
                    // exists is still needed after the clear because an id in the list may be
                    // stored under another personnel.
                    if (!exists(a)) {
                        insert(a);
                    } else {
                        update(a);
                    }
                }
            }
            getDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Affectation entity)
    {
        String param = String.valueOf(entity.getId());
        boolean ret_val = false;

        // A closed database yields false without running the query.
        if(getDatabase().isOpen()) {
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Affectations WHERE " + allColumns[0] + " = ?",
                    new String[]{param});

            if (cursor.getCount() > 0) {
                ret_val = true;
            }

            cursor.close();
        }
        return ret_val;
    }

    @Override
    public void clear() {
        // Deletes every affectation with no transaction of its own, and leaves service rows
        // untouched.
        getDatabase().delete("Affectations", null, null);
    }
    public void clear(String personnelId) {
        getDatabase().delete("Affectations", allColumns[1] + " = ?", new String[]{personnelId});
    }
}
