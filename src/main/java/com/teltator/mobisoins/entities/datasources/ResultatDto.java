/*
 * Stores Resultat rows in the Resultats table; each row is linked to a transmission or an action
 * through Transmissions_id or Actions_id. Each row read gets its libelle from a
 * ResultatStandardDto that shares this database. List reads filter on one of the two link columns,
 * chosen from TypeResultat, and sort by datetime_creation in descending order, so the getLastBy
 * methods take element 0. Rows with a negative id are the ones getListUnsynchronized returns, and
 * getLastId gives the lowest such id or 0. update falls back to insert, and bulk writes and
 * deletes run in one transaction whose SQLException goes to ACRA.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Action;
import com.teltator.mobisoins.entities.Resultat;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ResultatDto extends BaseDao<Resultat>{

    private String[] allColumns = {   "id",
                                    "Transmissions_id",
                                    "Actions_id",
                                    "ResultatsStd_id",
                                    "texte",
                                    "user_id",
                                    "user_nomprenom",
                                    "modifiant_id",
                                    "modifiant_nomprenom",
                                    "datetime_creation",
                                    "datetime_modification"
    };

    /**
     * Lookup of standard results used to fill each entity's libelle. It is rebuilt by
     * initializeDTOs, which cursorToEntity calls for every row.
     */
    private ResultatStandardDto rsDto;

    public ResultatDto(Context pContext) {
        super(pContext);
    }

    public ResultatDto(SQLiteDatabase pDatabase) {
        super(pDatabase);
    }

    @Override
    public void initializeDTOs() {
        rsDto = new ResultatStandardDto(getDatabase());
    }

    @Override
    public void insert(Resultat entity) {
        ContentValues values = new ContentValues();

        values.put("id", entity.getId());
        values.put("Transmissions_id", entity.getTransmissionId());
        values.put("Actions_id", entity.getActionId());
        values.put("ResultatsStd_id", entity.getResultatsStdId());
        values.put("texte", entity.getTexte());
        values.put("user_id", entity.getUserId());
        values.put("user_nomprenom", entity.getUserNomPrenom());
        values.put("modifiant_id", entity.getModifiantId());
        values.put("modifiant_nomprenom", entity.getModifiantNomPrenom());
        values.put("datetime_creation", entity.getDatetimeCreation());
        values.put("datetime_modification", entity.getDatetimeModification());

        // Insert the new row
        getDatabase().insertOrThrow("Resultats", null, values);
    }

    @Override
    public void update(Resultat entity) {
        // Works as an upsert: an existing id is rewritten, otherwise the row is inserted. This is
        // why insertList can also call it.
        if (exists(entity)) {
            ContentValues values = new ContentValues();

            values.put("id", entity.getId());
            values.put("Transmissions_id", entity.getTransmissionId());
            values.put("Actions_id", entity.getActionId());
            values.put("ResultatsStd_id", entity.getResultatsStdId());
            values.put("texte", entity.getTexte());
            values.put("user_id", entity.getUserId());
            values.put("user_nomprenom", entity.getUserNomPrenom());
            values.put("modifiant_id", entity.getModifiantId());
            values.put("modifiant_nomprenom", entity.getModifiantNomPrenom());
            values.put("datetime_creation", entity.getDatetimeCreation());
            values.put("datetime_modification", entity.getDatetimeModification());

            getDatabase().update("Resultats", values, "id = ?",
                    new String[]{String.valueOf(entity.getId())});
        } else {
            insert(entity);
        }
    }

    @Override
    public void delete(Resultat element) {
        // A null element is ignored, which keeps the list delete below from failing on null
        // entries.
        if(element != null) {
            getDatabase().delete("Resultats", "id = ?", new String[]{String.valueOf(element.getId())});
        }
    }

    public void delete(List<Resultat> resultats) {

        // A null or empty list opens no transaction at all.
        if((resultats != null) && (resultats.size() > 0)) {
            this.getDatabase().beginTransaction();
            try {
                for (Resultat resultat : resultats) {
                    this.delete(resultat);
                }

                this.getDatabase().setTransactionSuccessful();
            } catch (SQLException ex) {
                ACRA.getErrorReporter().handleException(ex);
            } finally {
                this.getDatabase().endTransaction();
            }
        }
    }

    @Override
    public Resultat cursorToEntity(Cursor cursor) {

        // Runs before every row is mapped, so rsDto is never null when the label lookup below uses
        // it.
        initializeDTOs();

        Resultat entity = new Resultat();

        // Mise en place des données du cursor dans l'entity
        entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));

        // A NULL link column leaves the setter uncalled, so the entity keeps its default for that
        // field. Only one of the two link columns is normally expected to be filled.
        int indexOfColumnName = cursor.getColumnIndexOrThrow("Transmissions_id");
        if(!cursor.isNull(indexOfColumnName)){
            entity.setTransmissionId(cursor.getInt(indexOfColumnName));
        }

        indexOfColumnName = cursor.getColumnIndexOrThrow("Actions_id");
        if(!cursor.isNull(indexOfColumnName)){
            entity.setActionId(cursor.getInt(indexOfColumnName));
        }


        entity.setResultatsStdId(cursor.getInt(cursor.getColumnIndexOrThrow("ResultatsStd_id")));
        entity.setTexte(cursor.getString(cursor.getColumnIndexOrThrow("texte")));
        entity.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        entity.setUserNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("user_nomprenom")));
        entity.setModifiantId(cursor.getString(cursor.getColumnIndexOrThrow("modifiant_id")));
        entity.setModifiantNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("modifiant_nomprenom")));
        entity.setDatetimeCreation(cursor.getString(cursor.getColumnIndexOrThrow("datetime_creation")));
        entity.setDatetimeModification(cursor.getString(cursor.getColumnIndexOrThrow("datetime_modification")));

        // If no standard result has this id, rsDto.get returns null and getLibelle throws. That
        // exception is caught and discarded, so the entity is still returned without a libelle.
        try {
            entity.setLibelle(rsDto.get(entity.getResultatsStdId()).getLibelle());
        }catch (Exception e){
            e.getMessage();
        }

        return entity;
    }

    @Override
    public Resultat get(Object id) {
        Resultat resultat = null;
        // A null id fails here with a NullPointerException before any query runs.
        String idResultat = id.toString();

        Cursor cursor = getDatabase().query("Resultats", allColumns, "id = ?", new String[] { idResultat }, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            resultat = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return resultat;
    }

    public Resultat getLastByTransmissionId(int transmissionId) {

        // récupérer les résultats de la transmission
        SoapEntityList<Resultat> resultats = getListByTransmission(transmissionId);

        if(resultats != null && resultats.size() > 0){
            // The list is sorted by datetime_creation descending, so index 0 is the latest, as far
            // as the stored text sorts in time order. An empty list gives null.
            return resultats.get(0);
        }else {
            return null;
        }
    }

    public Resultat getLastByActionId(int actionId) {

        // récupérer les résultats de l'action
        SoapEntityList<Resultat> resultats = getListByAction(actionId);

        if(resultats != null && resultats.size() > 0){
            return resultats.get(0);
        }else {
            return null;
        }
    }

    /**
     * Same result as getListByTransmission.
     */
    public SoapEntityList<Resultat> getList(int id) {

        return getList(Resultat.TypeResultat.GLOBAL, id);

    }

    @Override
    public SoapEntityList<Resultat> getList() {

        return null;

    }

    public SoapEntityList<Resultat> getListByTransmission(int transmissionId) {

        return getList(Resultat.TypeResultat.GLOBAL, transmissionId);

    }

    public SoapEntityList<Resultat> getListByAction(int actionId) {

        return getList(Resultat.TypeResultat.ACTION, actionId);

    }


    public SoapEntityList<Resultat> getList(Resultat.TypeResultat resultat, int id) {

        SoapEntityList<Resultat> resultats = new SoapEntityList<>(Resultat.class);

        String column = "";

        // Any type other than ACTION, GLOBAL included, filters on Transmissions_id. A null type
        // throws a NullPointerException here.
        if(resultat.equals(Resultat.TypeResultat.ACTION)){
            column = "Actions_id";
        }else {
            column = "Transmissions_id";
        }

        // The column name comes only from the two constants above, and the id is passed as a bound
        // argument.
        Cursor cursor = getDatabase().query("Resultats", allColumns, column + " = ?", new String[] { String.valueOf(id) }, null, null, "datetime_creation DESC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Resultat resultat_c = cursorToEntity(cursor);
            resultats.add(resultat_c);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return resultats;

    }

    public SoapEntityList<Resultat> getListUnsynchronized(Resultat.TypeResultat resultat) {

        SoapEntityList<Resultat> resultats = new SoapEntityList<>(Resultat.class);

        String column = "";

        if(resultat.equals(Resultat.TypeResultat.ACTION)){
            column = "Actions_id";
        }else {
            column = "Transmissions_id";
        }

        // résultats rattachés non encore synchronisés (id négatif)
        String whereClause = String.format("%s IS NOT NULL and %s < 0", column, "id");
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = "datetime_creation DESC";

        Cursor cursor = getDatabase().query("Resultats", allColumns, whereClause, whereArgs, groupBy, having, order);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Resultat resultat_c = cursorToEntity(cursor);
            resultats.add(resultat_c);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return resultats;
    }

    @Override
    public void insertList(List<Resultat> list) {

        this.getDatabase().beginTransaction();
        try {
            // update checks exists again and repeats the same branch, so every element ends up
            // either inserted or rewritten.
            for(Resultat o: list) {
                // Si le résultat n'existe pas
                if (!exists(o)) {

                    insert(o);

                } else {

                    // Si il existe déjà
                    update(o);
                }
            }
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
        // Runs without a transaction, unlike the list writes.
        getDatabase().delete("Resultats", null, null);
    }

    public void clear(Transmission transmission) {
        // Removes the results linked to this transmission. A null transmission throws before the
        // delete runs.
        getDatabase().delete("Resultats", "Transmissions_id = ?", new String[] { String.valueOf(transmission.getId()) });
    }

    public void clear(Action action) {
        getDatabase().delete("Resultats", "Actions_id = ?", new String[] { String.valueOf(action.getId()) });
    }

    /**
     * Gives the lowest negative id stored in Resultats, or 0 when a positive value is read. For
     * example, with ids 4, -2 and -9 stored, it returns -9.
     */
    public int getLastId() {

        int id = 0;

        String column = "id";
        // vérifier si l'on peut recupérer le min sur la tablette
        String whereClause = String.format("%s < ?", column);
        String[] whereArgs = new String[] {
                String.valueOf(0)
        };
        String groupBy = null;
        String having = null;
        String order = null;

        String[] retColumns = new String[]{"min(id)"};

        Cursor cursor = getDatabase().query("Resultats", retColumns, whereClause, whereArgs, groupBy, having, order);
        // An aggregate with no GROUP BY gives a single row, so moving to the last row reaches the
        // same row as moving to the first.
        cursor.moveToLast();
        try{

            id = cursor.getInt(0);

            id = (id > 0) ? 0 : id;

        }catch(CursorIndexOutOfBoundsException ex){
            //Impossible de récupérer le dernier id
        }
        finally {
            cursor.close();
        }

        return id;
    }

    @Override
    public boolean exists(Resultat entity) {

        String statement = "SELECT 1 FROM Resultats WHERE id = ?";
        String resultatId = String.valueOf(entity.getId());

        boolean exists = false;
        if (getDatabase().isOpen()){
            Cursor cursor = getDatabase().rawQuery(statement, new String[] { resultatId });
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }
}
