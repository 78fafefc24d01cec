/*
 * Maps rows of the Reponses_reelles table to ReponseReelle entities and back, using the database
 * handle that BaseDao exposes through getDatabase(). Every read queries the four columns in
 * allColumns, turns each cursor row into an entity with cursorToEntity, then closes the cursor.
 * Both insertList variants run their writes inside one transaction. An SQLException inside that
 * transaction is reported to ACRA, and the transaction then ends without being marked successful,
 * so its changes are rolled back. getLastReponseReelleId reads the smallest negative id already
 * stored, or returns 0.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Evaluation;
import com.teltator.mobisoins.entities.ReponseReelle;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ReponseReelleDto extends BaseDao<ReponseReelle> {

    /**
     * Columns fetched by every query here. cursorToEntity looks each one up by name, so their
     * order does not matter.
     */
    private String[] allColumns = {       "id",
                                          "evaluation_id",
                                          "sous_rubriques_id",
                                          "commentaire"
    };

    public ReponseReelleDto(Context context) {
        super(context);
    }

    public ReponseReelleDto(SQLiteDatabase database){
        super(database);
    }

    @Override
    public void insert(ReponseReelle entity) {
        ContentValues values = new ContentValues();

        // The id comes from the entity rather than from the database. insertOrThrow raises an
        // SQLException on failure instead of returning -1, which is what lets the insertList catch
        // blocks see a failed row.
        values.put("id", entity.getId());
        values.put("evaluation_id", entity.getIdEvaluation());
        values.put("sous_rubriques_id", entity.getIdReponsePossible());
        values.put("commentaire", entity.getCommentaire());

        // Insert the new row
        getDatabase().insertOrThrow("Reponses_reelles", null, values);
    }

    @Override
    public void update(ReponseReelle entity) {
        ContentValues values = new ContentValues();

        values.put("id", entity.getId());
        values.put("evaluation_id", entity.getIdEvaluation());
        values.put("sous_rubriques_id", entity.getIdReponsePossible());
        values.put("commentaire", entity.getCommentaire());

        // Matches on id and rewrites every column, the id included, with the same values. If no
        // row has that id, nothing changes and no row is inserted.
        getDatabase().update("Reponses_reelles", values,"id = ?",
                new String[] { String.valueOf(entity.getId()) });
    }

    @Override
    public void delete(ReponseReelle element) {
        getDatabase().delete("Reponses_reelles", "id = ? ",
                new String[] { String.valueOf(element.getId()) });
    }

    /**
     * Removes every response linked to the evaluation. insertList(Evaluation) uses it to replace
     * that evaluation's whole set.
     */
    public void deleteAll(Evaluation evaluation){
        getDatabase().delete("Reponses_reelles", "evaluation_id = ? ",
                new String[] { String.valueOf(evaluation.getId())});
    }

    @Override
    public ReponseReelle cursorToEntity(Cursor cursor) {
        ReponseReelle entity = new ReponseReelle();

        // Mise en place des données du cursor dans l'entity
        entity.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        entity.setIdEvaluation(cursor.getInt(cursor.getColumnIndexOrThrow("evaluation_id")));
        // The sous_rubriques_id column is read as a string into idReponsePossible, matching what
        // insert writes there.
        entity.setIdReponsePossible(cursor.getString(cursor.getColumnIndexOrThrow("sous_rubriques_id")));
        entity.setCommentaire(cursor.getString(cursor.getColumnIndexOrThrow("commentaire")));

        return entity;
    }

    @Override
    public ReponseReelle get(Object id) {
        ReponseReelle reponse = null;
        String idRep = String.valueOf(id);

        Cursor cursor = getDatabase().query("Reponses_reelles", allColumns, "id = ?", new String[] { idRep }, null, null, null);

        // On an empty result moveToFirst leaves the cursor past the end, so the loop never runs
        // and null is returned. If several rows matched, the last one read would be returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            reponse = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return reponse;
    }

    @Override
    public SoapEntityList<ReponseReelle> getList() {

        SoapEntityList<ReponseReelle> reponses = new SoapEntityList<>(ReponseReelle.class);

        Cursor cursor = getDatabase().query("Reponses_reelles", allColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ReponseReelle reponse = cursorToEntity(cursor);
            reponses.add(reponse);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return reponses;
    }

    /**
     * Same result as getReponsesReellesByEvaluationId, with the id typed as int.
     */
    public SoapEntityList<ReponseReelle> getList(int idEval) {

        return getReponsesReellesByEvaluationId(idEval);
    }

    public SoapEntityList<ReponseReelle> getReponsesReellesByEvaluationId(Object id) {

        String idEvalString = String.valueOf(id);

        SoapEntityList<ReponseReelle> reponses = new SoapEntityList<>(ReponseReelle.class);

        Cursor cursor = getDatabase().query("Reponses_reelles", allColumns, "evaluation_id = ?", new String[] { idEvalString }, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ReponseReelle solution = cursorToEntity(cursor);
            reponses.add(solution);
            cursor.moveToNext();
        }

        // Assurez-vous de fermer le cursor
        cursor.close();
        return reponses;
    }

    @Override
    public void initializeDTOs() {
        // ne sert à rien ici
    }

    @Override
    public void insertList(List<ReponseReelle> list) {
        this.getDatabase().beginTransaction();
        try {
            for(ReponseReelle o: list) {
                // Seules les réponses absentes sont insérées
                if (!exists(o)) {

                    insert(o);

                }
            }
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("ReponseReelleDto : Erreur lors de l'insertion de la liste des réponses réelles ");
            builder.append(ex.getMessage());
            ACRA.getErrorReporter().handleException(new Exception(builder.toString(), ex));
        } finally {
            this.getDatabase().endTransaction();
        }
    }

    /**
     * Replaces the stored responses of one evaluation with those the evaluation carries.
     */
    public void insertList(Evaluation evaluation) {

        List<ReponseReelle> repReelles = null;
        if(evaluation != null && evaluation.getReponsesReelles() != null){
            repReelles = evaluation.getReponsesReelles();
        }

        // A null evaluation or a null response list leaves the table untouched. An empty list
        // still runs deleteAll, which removes every stored response of that evaluation.
        if(repReelles != null) {
            this.getDatabase().beginTransaction();
            try {

                // supprimer toutes les réponses réelles de cette évaluation
                deleteAll(evaluation);

                if(repReelles.size() > 0) {
                    for(ReponseReelle o: repReelles) {
                        // Si la réponse n'existe pas
                        if (!exists(o)) {
                            insert(o);
                        } else {

                            // Si elle existe déjà
                            update(o);
                        }
                    }
                }

                this.getDatabase().setTransactionSuccessful();
            } catch (SQLException ex) {
                StringBuilder builder = new StringBuilder();
                builder.append("ReponseReelleDto : Erreur lors de l'insertion de la liste des réponses réelles ");
                builder.append(ex.getMessage());
                ACRA.getErrorReporter().handleException(new Exception(builder.toString(), ex));
            } finally {
                this.getDatabase().endTransaction();
            }
        }
    }

    @Override
    public boolean exists(ReponseReelle entity) {

        String statement = "SELECT 1 FROM Reponses_reelles WHERE id = ?";
        String idRep = String.valueOf(entity.getId());

        boolean exists = false;
        // If the database is closed, this returns false without querying, so callers treat the
        // entity as absent.
        if (getDatabase().isOpen()){
            Cursor cursor = getDatabase().rawQuery(statement, new String[] { idRep });
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    @Override
    public void clear() {
        getDatabase().beginTransaction();
        try {
            // suppression de toutes les Réponses Réelles

            getDatabase().delete("Reponses_reelles", null, null);

            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public int getLastReponseReelleId() {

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

        Cursor cursor = getDatabase().query("Reponses_reelles", retColumns, whereClause, whereArgs, groupBy, having, order);
        cursor.moveToFirst();

        try {
            id = cursor.getInt(0);

            // Any positive value is turned into 0, so the result is never above 0.
            id = (id > 0) ? 0 : id;

        } catch (SQLException ex) {
            //Impossible de récupérer le dernier id
        } finally {
            cursor.close();
        }

        return id;
    }
}
