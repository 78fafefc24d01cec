/*
 * Stores Vehicule records in the Vehicules table and reads them back by id, by registration
 * number, or by registration number plus service. Lists come back as a SoapEntityList sorted by
 * registration number, holding either all vehicles or those of one service. Bulk loading through
 * insertList replaces the whole table inside one transaction. exists checks by registration number
 * rather than id. Every read maps rows through cursorToEntity, using the column names in
 * allColumns.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class VehiculeDto extends BaseDao<Vehicule> {
    private static String TABLE = "Vehicules";
    /**
     * Used as the ORDER BY clause of both list queries.
     */
    private static String ORDER = "immatriculation";

    private String[] allColumns = {"id","marque", "type","immatriculation","service_id","libelle"};

    public VehiculeDto(Context mContext) {
        super(mContext);
    }

    public VehiculeDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {
    }

    @Override
    public void insert(Vehicule vehicule) {
        ContentValues values = new ContentValues();

        values.put("id", vehicule.getId());
        values.put("marque", vehicule.getMarque());
        values.put("type", vehicule.getType());
        values.put("immatriculation", vehicule.getImmatriculation());
        values.put("service_id", vehicule.getServiceId());
        values.put("libelle", vehicule.getLibelle());

        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1,
        // which lets insertList roll back the whole batch.
        getDatabase().insertOrThrow(TABLE, null, values);
    }

    @Override
    public void update(Vehicule item) {
    }

    @Override
    public void delete(Vehicule item) {
    }

    @Override
    public Vehicule cursorToEntity(Cursor cursor) {
        Vehicule vehicule = new Vehicule();

        // id is read as an int, while service_id is read as a string.
        vehicule.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        vehicule.setMarque(cursor.getString(cursor.getColumnIndexOrThrow("marque")));
        vehicule.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        vehicule.setImmatriculation(cursor.getString(cursor.getColumnIndexOrThrow("immatriculation")));
        vehicule.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
        vehicule.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));

        return vehicule;
    }

    @Override
    public Vehicule get(Object cle) {
        // String.valueOf turns any key into text for the bound argument, so 7 becomes "7". With no
        // match the method returns null; with several, the loop keeps the last.
        String id = String.valueOf(cle);
        Cursor cursor = getDatabase().query(TABLE, allColumns, "id = ?", new String[]{id}, null, null, null);
        Vehicule vehicule = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            vehicule = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return vehicule;
    }

    /**
     * A call with a String argument resolves to this overload, so get("12") searches by
     * registration number, not by id. To reach the id lookup, pass a non-String object such as an
     * Integer.
     */
    public Vehicule get(String immatriculation) {
        String whereClause = String.format("%s = ?", "immatriculation");
        Cursor cursor = getDatabase().query(TABLE, allColumns, whereClause, new String[]{immatriculation}, null, null, null);
        Vehicule vehicule = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            vehicule = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return vehicule;
    }

    /**
     * Both the registration number and the service must match. Returns the last matching row, or
     * null when none match.
     */
    public Vehicule get(String immatriculation, String serviceId) {
        String whereClause = String.format("%s = ? and %s = ?", "immatriculation","service_id");
        Cursor cursor = getDatabase().query(TABLE, allColumns, whereClause, new String[]{immatriculation,serviceId}, null, null, null);
        Vehicule vehicule = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            vehicule = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return vehicule;
    }

    @Override
    public SoapEntityList<Vehicule> getList() {
        SoapEntityList<Vehicule> items = new SoapEntityList<>(Vehicule.class);

        // A null selection returns every row, sorted by ORDER.
        Cursor cursor = getDatabase().query(TABLE, allColumns, null, null, null, null, ORDER);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            items.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    public SoapEntityList<Vehicule> getList(String serviceId) {
        SoapEntityList<Vehicule> items = new SoapEntityList<>(Vehicule.class);

        // Restricted to one service; an unknown serviceId yields an empty list, not null.
        Cursor cursor = getDatabase().query(TABLE, allColumns, "service_id = ?", new String[]{serviceId}, null, null, ORDER);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            items.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    @Override
    public void clear() {
        // A null where clause deletes every row in the table.
        getDatabase().delete(TABLE, null, null);
    }

    @Override
    public void insertList(List<Vehicule> items) {
        // clear runs inside the transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction also rolls back the deletion, so the previous vehicles stay.
        // An empty list commits an empty table.
        getDatabase().beginTransaction();
        try {
            clear();
            for (Vehicule it: items) {
                // 1- Entité inséré en BD
                insert(it);
            }
            getDatabase().setTransactionSuccessful();
        }
        catch(SQLException e){
            ACRA.getErrorReporter().handleException(e);
        }
        finally {

            getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Vehicule item) {
        boolean result = false;
        // Existence is keyed on registration number, not id, so two vehicles sharing a
        // registration count as one. A closed database gives false.
        String id = (item.getImmatriculation());

        if(getDatabase().isOpen()) {
            String query = "SELECT 1 FROM " + TABLE + " WHERE immatriculation = ?";
            Cursor cursor = getDatabase().rawQuery(query, new String[]{id});

            if(cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }

        return result;
    }
}
