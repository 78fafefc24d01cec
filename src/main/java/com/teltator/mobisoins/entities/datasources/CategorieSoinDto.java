/*
 * Keeps the care categories (id and label) in the Categories_soin table. insertList swaps the
 * whole table for a new list in one transaction: it clears the table, then inserts each element,
 * and on an SQL error it reports to ACRA so the old rows stay. Reads map each row straight to an
 * entity, with no ordering.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.CategorieSoin;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class CategorieSoinDto extends BaseDao<CategorieSoin> {
    /**
     * Index 0 is the id key used by get, and index 1 is the label.
     */
    private String[] allColumns = {"id", "libelle"};

    public CategorieSoinDto(Context context) {
        super(context);
    }

    public CategorieSoinDto(SQLiteDatabase db) { super(db); }

    @Override
    public void initializeDTOs() {

    }

    @Override
    public void insert(CategorieSoin entity) {

        ContentValues values = new ContentValues();
        values.put(allColumns[0], entity.getId());
        values.put(allColumns[1], entity.getLibelle());

        // Throws if the id is already stored; insertList avoids this by clearing the table first.
        getDatabase().insertOrThrow("Categories_soin", null, values);
    }

    @Override
    public void update(CategorieSoin entity) {}

    @Override
    public void delete(CategorieSoin entity) {}

    @Override
    public CategorieSoin cursorToEntity(Cursor cursor) {

        CategorieSoin cs = new CategorieSoin();
        cs.setId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[0])));
        cs.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[1])));
        return cs;
    }

    @Override
    public CategorieSoin get(Object id) {

        CategorieSoin cs = null;
        String param = id.toString();
        Cursor cursor = getDatabase().query("Categories_soin", allColumns, allColumns[0] + " = ?", new String[]{param}, null, null, null);

        // If several rows share the id, the last one read wins; no matching row gives null.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            cs = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return cs;
    }

    @Override
    public SoapEntityList<CategorieSoin> getList() {
        SoapEntityList<CategorieSoin> entites = new SoapEntityList<CategorieSoin>(CategorieSoin.class);

        // No ORDER BY is given, so rows come in the order SQLite returns them; an empty table
        // gives an empty list.
        Cursor cursor = getDatabase().query("Categories_soin", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            CategorieSoin s = cursorToEntity(cursor);
            entites.add(s);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entites;
    }

    @Override
    public void insertList(List<CategorieSoin> list) {

        getDatabase().beginTransaction();

        try {

            // Runs as a nested transaction, so the deletion is undone along with the inserts if
            // one of them fails.
            clear();

            for (CategorieSoin s : list) {
                insert(s);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            // Reported rather than thrown; the transaction ends unmarked and the previous rows
            // remain.
            ACRA.getErrorReporter().handleException(ex);

        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(CategorieSoin entity) {
        return false;
    }

    @Override
    public void clear() {

        // Has its own transaction, which is nested when the call comes from insertList.
        getDatabase().beginTransaction();

        try{
            getDatabase().delete("Categories_soin", null, null);
            getDatabase().setTransactionSuccessful();
        } catch(SQLException ex){
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            getDatabase().endTransaction();
        }
    }
}
