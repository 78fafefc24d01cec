/*
 * Persists Consommable records in the local Consommables table and reads them back, filtered by
 * service, by coffre flag or by category. insert and cursorToEntity are mirror mappings over the
 * columns in allColumns, and the coffre column holds the entity's consommableSoignant flag. The
 * filtered reads build a SoapEntityList sorted by libelle. insertList, clear and
 * clear(CategorieConsommable) wrap their writes in a transaction and report SQLException through
 * ACRA rather than throwing it.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.CategorieConsommable;
import com.teltator.mobisoins.entities.Consommable;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data Access Object permettant de manipuler les données concernant les consommables (DB locale)
 */
public class ConsommableDto extends BaseDao<Consommable> {

    /**
     * Projection shared by all queries; every name read in cursorToEntity must appear here.
     */
    private String[] allColumns = {
            "id", "categorie_id", "service_id", "libelle", "reference", "coffre"
    };

    public ConsommableDto(Context context) {
        super(context);
    }

    public ConsommableDto(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void insert(Consommable obj) {
        ContentValues values = new ContentValues();
        values.put("id", obj.getId());
        values.put("categorie_id", obj.getCategorieId());
        values.put("service_id", obj.getServiceId());
        values.put("libelle", obj.getLibelle());
        values.put("reference", obj.getReference());
        // The consommableSoignant flag is saved under the coffre column as 1 or 0, and getList
        // filters on coffre = 1 to return only these rows.
        values.put("coffre", obj.isConsommableSoignant());

        getDatabase().insert("Consommables", null, values);
    }

    @Override
    public void update(Consommable obj) {

    }

    @Override
    public void delete(Consommable obj) {

    }

    @Override
    public Consommable cursorToEntity(Cursor cursor) {
        Consommable output = new Consommable();
        output.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        output.setCategorieId(cursor.getInt(cursor.getColumnIndexOrThrow("categorie_id")));
        // service_id is read back as a string, matching the String serviceId bound as a parameter
        // in getList.
        output.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
        output.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        output.setReference(cursor.getString(cursor.getColumnIndexOrThrow("reference")));
        output.setConsommableSoignant((cursor.getInt(cursor.getColumnIndexOrThrow("coffre")) == 1));

        return output;
    }

    @Override
    public Consommable get(Object id) {
        // id.toString() requires a non-null id; if no row matches, the empty cursor skips the loop
        // and null is returned.
        String stringId = id.toString();

        Cursor cursor = getDatabase().query("Consommables", allColumns, "id = ?", new String[] { stringId }, null, null, null);
        cursor.moveToFirst();

        Consommable output = null;
        while (!cursor.isAfterLast()) {
            output = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    @Override
    public SoapEntityList<Consommable> getList() {
        // No service filter and no coffre filter, so this returns every row, with duplicates
        // dropped and sorted by libelle.
        return getList(null, false);
    }

    @Override
    public boolean exists(Consommable obj) {
        return false;
    }

    public SoapEntityList<Consommable> getList(String serviceId, boolean consommableSoignant) {
        SoapEntityList<Consommable> output = new SoapEntityList<>(Consommable.class);

        String[] params = null;

        // 1 = 1 is a valid clause with no filter, and it lets the service condition always be
        // appended with and. For example, serviceId "A" with consommableSoignant true gives coffre
        // = 1 and service_id = ? with params {"A"}, while a null or empty serviceId with false
        // gives 1 = 1 and no params.
        String where = "1 = 1";
        if (consommableSoignant) {
            where = String.format("%s = %d", "coffre", 1);
        }
        if (!TextUtils.isEmpty(serviceId)) {
            where += String.format(" and %s = ?", "service_id");
            params = new String[] { serviceId };
        }
        // The leading true makes the query distinct, so identical rows are dropped; results are
        // ordered by libelle.
        Cursor cursor = getDatabase().query(true, "Consommables", allColumns, where, params, null, null, "libelle", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    /**
     * Récupère la liste des consommables, seulement ceux du coffre si consommableSoignant est vrai
     * @param consommableSoignant Ne récupère que les consommables du coffre
     * @return Liste des consommables
     */
    @Deprecated
    public SoapEntityList<Consommable> getList(boolean consommableSoignant) {
        // Same as the two-argument getList with no service filter.
        return getList(null, consommableSoignant);
    }

    /**
     * Récupère la liste des consommables d'une catégorie
     * @param categorieId ID de la catégorie
     * @return Liste des consommables d'une catégorie
     */
    public SoapEntityList<Consommable> getList(int categorieId) {
        SoapEntityList<Consommable> output = new SoapEntityList<>(Consommable.class);

        // Rows of one category ordered by libelle; an unknown category gives an empty list.
        Cursor cursor = getDatabase().query("Consommables", allColumns, "categorie_id = ?", new String[] { String.valueOf(categorieId) }, null, null, "libelle");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            output.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return output;
    }

    @Override
    public void insertList(List<Consommable> objList) {
        getDatabase().beginTransaction();
        try {
            // Existing rows are kept because the table is not cleared first. Only SQLException is
            // caught here; any other exception leaves through finally, where endTransaction
            // without success rolls the batch back.
            for (Consommable obj : objList) {
                insert(obj);
            }
            getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
        getDatabase().beginTransaction();
        try {
            // A null where clause empties the whole table.
            getDatabase().delete("Consommables", null, null);
            getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void initializeDTOs() {

    }

    /**
     * Supprimer les consommables d'une categorie
     * @param categorie CategorieConsommable de consommables à supprimer
     */
    public void clear(CategorieConsommable categorie) {
        getDatabase().beginTransaction();
        try {
            // Deletes only the rows whose categorie_id equals the category's id and leaves other
            // categories intact.
            getDatabase().delete("Consommables", "categorie_id = ?", new String[] { String.valueOf(categorie.getId()) });
            getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }
    }

}
