/*
 * Persists a tree of consumable categories in CategoriesConsommables, each linked to its parent
 * through parent_id, along with the consumables attached to each category through a ConsommableDto
 * on the same database. Inserting a category writes its row, then its consumables, then each
 * sub-category by recursion, all inside nested transactions. Reading a row likewise rebuilds its
 * consumables and, recursively, its whole subtree. Root categories have a NULL or zero parent.
 * insertList replaces the whole tree after clearing categories and consumables, while updating or
 * deleting a single category throws.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.CategorieConsommable;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class CategorieConsommablesDto extends BaseDao<CategorieConsommable> {
    /**
     * Index 1 is the parent link used by both list queries, and index 2 is the label they sort on.
     */
    private String[] allColumns = {"id", "parent_id", "libelle", "service_id"};
    /**
     * Recreated by initializeDTOs in insert, cursorToEntity and clear, on the current database
     * handle.
     */
    private ConsommableDto cDto;


    public CategorieConsommablesDto(Context context) {
        super(context);
    }

    public CategorieConsommablesDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {
        cDto = new ConsommableDto(getDatabase());
    }

    @Override
    public void insert(CategorieConsommable entity) {
        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(allColumns[0], entity.getId());
            values.put(allColumns[1], entity.getParentId());
            values.put(allColumns[2], entity.getLibelle());
            values.put(allColumns[3], entity.getServiceId());

            long insertId = getDatabase().insertOrThrow("CategoriesConsommables", null, values);

            // Children are written only once the parent row is in place.
            if (insertId != -1) {
                if (entity.getItems() != null && entity.getItems().size() > 0) {
                    // Consumables go through ConsommableDto.insertList inside this transaction, so
                    // they commit or roll back with the category.
                    cDto.insertList(entity.getItems());
                }

                if(entity.getSousCategories() != null && entity.getSousCategories().size()>0) {
                    for (CategorieConsommable sousCategorie : entity.getSousCategories()) {
                        // Recursion: each sub-category is inserted with its own items and
                        // children, nesting one transaction per level; its parentId is stored
                        // exactly as the object carries it.
                        insert(sousCategorie);
                    }
                }
            }

            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            new StringBuilder("CategorieConsommablesDto : Erreur lors de l'insertion de la catégorie de consommables #")
                    .append(entity.getId());

            // The SQLException is reported to ACRA rather than thrown; the transaction ends
            // unmarked, and when it is nested inside insertList the whole batch is rolled back.
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void update(CategorieConsommable entity) {
        throw new UnsupportedOperationException("CategorieConsommablesDto.udpate(entity) n'est pas implémentée");
    }

    @Override
    public void delete(CategorieConsommable entity) {
        throw new UnsupportedOperationException("CategorieConsommablesDto.delete(entity) n'est pas implémentée");
    }

    @Override
    public CategorieConsommable cursorToEntity(Cursor cursor) {
        initializeDTOs();

        CategorieConsommable cc = new CategorieConsommable();
        cc.setId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[0])));
        cc.setParentId(cursor.getInt(cursor.getColumnIndexOrThrow(allColumns[1])));
        cc.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[3])));
        cc.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow(allColumns[2])));
        // Each row read triggers a consumables query and a sub-category query, and the latter
        // calls back into this method, so loading one category reads its entire subtree; the
        // recursion stops at categories with no child rows.
        cc.setItems(cDto.getList(cc.getId()));
        cc.setSousCategories(getListSousCategories(cc.getId()));

        return cc;
    }

    @Override
    public CategorieConsommable get(Object id) {

        CategorieConsommable cc = null;
        String param = id.toString();
        Cursor cursor = getDatabase().query("CategoriesConsommables", allColumns, allColumns[0] + " = ?", new String[]{param}, null, null, null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            cc = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return cc;
    }

    @Override
    public SoapEntityList<CategorieConsommable> getList() {
        SoapEntityList<CategorieConsommable> entites = new SoapEntityList<CategorieConsommable>(CategorieConsommable.class);

        // Roots only: rows whose parent_id is NULL or 0 are returned, while a row with parent_id 5
        // is reached only as a child of category 5.
        String where = String.format("%s is null or %s = 0", allColumns[1], allColumns[1]);

        Cursor cursor = getDatabase().query("CategoriesConsommables", allColumns, where, null, null, null, allColumns[2]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            CategorieConsommable cc = cursorToEntity(cursor);
            entites.add(cc);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entites;
    }

    public SoapEntityList<CategorieConsommable> getListSousCategories(int parentId) {
        SoapEntityList<CategorieConsommable> entites = new SoapEntityList<CategorieConsommable>(CategorieConsommable.class);

        String where = String.format("%s = ?", allColumns[1]);

        // Returns the direct children of parentId, sorted by label; each child brings its own
        // subtree through cursorToEntity.
        Cursor cursor = getDatabase().query("CategoriesConsommables", allColumns, where, new String[]{String.valueOf(parentId)}, null, null, allColumns[2]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            CategorieConsommable cc = cursorToEntity(cursor);
            entites.add(cc);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entites;
    }

    @Override
    public void insertList(List<CategorieConsommable> list) {

        getDatabase().beginTransaction();

        try {

            // Clearing first removes the consumables and categories, so the list becomes the
            // complete new tree; because this happens inside the transaction, a failure restores
            // the old tree.
            clear();

            // Only the top-level elements are passed here; insert descends into their
            // sub-categories.
            for (CategorieConsommable a : list) {
                insert(a);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);

        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(CategorieConsommable entity) {
        return false;
    }

    @Override
    public void clear() {
        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            // The consumables clear and the category delete share this transaction, so the two
            // deletions commit together.
            cDto.clear();
            getDatabase().delete("CategoriesConsommables", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }
}
