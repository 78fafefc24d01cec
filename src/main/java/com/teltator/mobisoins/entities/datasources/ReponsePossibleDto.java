/*
 * Stores and reads the possible answers of a rubrique in the "Reponses_possibles" table. Every
 * read runs a query, turns each row into a ReponsePossible through cursorToEntity and closes the
 * cursor before returning. Writes go through insert, which insertList and updateList call only
 * after exists has checked the id, inside one transaction per call. getList returns all answers
 * sorted by libelle, while the per-rubrique lookups sort by id.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.ReponsePossible;
import com.teltator.mobisoins.entities.Rubrique;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class ReponsePossibleDto extends BaseDao<ReponsePossible> {

    /**
     * Projection used by every query here; cursorToEntity looks columns up by name, so each column
     * it reads must appear in this array.
     */
    private String[] allColumns = new String[] { "id", "libelle", "coeff", "id_rubrique", "defaut" };

    public ReponsePossibleDto(final Context context) {
        super(context);
    }

    /**
     * Lets a caller hand over a database that is already open, so several DAOs can work on the
     * same connection and transaction.
     */
    public ReponsePossibleDto(final SQLiteDatabase database) {
        super(database);
    }

    @Override
    public ReponsePossible cursorToEntity(final Cursor cursor) {
        final ReponsePossible reponse = new ReponsePossible();
        reponse.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        reponse.setLibelle(cursor.getString(cursor.getColumnIndexOrThrow("libelle")));
        reponse.setCoeff(cursor.getString(cursor.getColumnIndexOrThrow("coeff")));
        reponse.setId_rubrique(cursor.getString(cursor.getColumnIndexOrThrow("id_rubrique")));
        // A NULL or any value other than 1 in "defaut" gives false; for example 0 gives false and
        // 1 gives true.
        int index = cursor.getColumnIndexOrThrow("defaut");
        reponse.setDefaut(!cursor.isNull(index) && cursor.getInt(index) == 1);
        return reponse;
    }

    @Override
    public ReponsePossible get(final Object id) {
        // String.valueOf turns a null id into the text "null" instead of throwing, so the query
        // then simply finds no matching row.
        String reponseId = String.valueOf(id);
        ReponsePossible reponse = null;
        // requête
        final Cursor cursor = this.getDatabase().query("Reponses_possibles", this.allColumns, "id = ?",
            new String[] { reponseId }, null, null, null);
        // If no row matches, the loop never runs and null is returned; if several rows matched,
        // the last one read would win.
        cursor.moveToFirst();
        // parcours des résultats
        while (!cursor.isAfterLast()) {
            reponse = this.cursorToEntity(cursor);
            cursor.moveToNext();
        }
        // ferme le curseur
        cursor.close();
        // renvoi le résultat
        return reponse;
    }

    @Override
    public SoapEntityList<ReponsePossible> getList() {
        final SoapEntityList<ReponsePossible> listReponses = new SoapEntityList<>(ReponsePossible.class);
        final Cursor cursor = this.getDatabase().query("Reponses_possibles", this.allColumns, null, null, null, null, "libelle");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final ReponsePossible reponse = this.cursorToEntity(cursor);
            listReponses.add(reponse);
            cursor.moveToNext();
        }
        // ferme le curseur
        cursor.close();
        // renvoi le résultat
        return listReponses;
    }

    /**
     * Récupération des réponses possibles d'une rubrique
     *
     * @param rubriqueId Identifiant de la rubrique
     * @return La liste de réponses possibles de la rubrique
     */
    public SoapEntityList<ReponsePossible> getList(final String rubriqueId) {
        final SoapEntityList<ReponsePossible> listReponses = new SoapEntityList<>(ReponsePossible.class);
        // Returns an empty list, not null, when the rubrique has no stored answers.
        final Cursor cursor = this.getDatabase().query("Reponses_possibles", this.allColumns, "id_rubrique = ?",
            new String[] { rubriqueId }, null, null, "id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final ReponsePossible reponse = this.cursorToEntity(cursor);
            listReponses.add(reponse);
            cursor.moveToNext();
        }
        // ferme le curseur
        cursor.close();
        // renvoi le résultat
        return listReponses;
    }

    /**
     * Récupération de la liste des réponses par défaut d'une rubrique
     *
     * @param rubriqueId Identifiant de la rubrique
     * @return Liste de réponses qui sont définies par défaut
     */
    public SoapEntityList<ReponsePossible> getListDefaultValue(final String rubriqueId) {
        final SoapEntityList<ReponsePossible> listReponses = new SoapEntityList<>(ReponsePossible.class);

        // The literal 1 matches how insert stores the flag, since a Boolean put into ContentValues
        // is written by SQLite as 1 for true and 0 for false.
        final String condition = String.format("%s = ? and %s = 1", "id_rubrique", "defaut");

        final Cursor cursor = this.getDatabase().query("Reponses_possibles", this.allColumns, condition, new String[] { rubriqueId }, null, null, "id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final ReponsePossible reponse = this.cursorToEntity(cursor);
            listReponses.add(reponse);
            cursor.moveToNext();
        }
        // ferme le curseur
        cursor.close();
        // renvoi le résultat
        return listReponses;
    }

    @Override
    public void insert(final ReponsePossible response) {
        // Définit les valeur à insérer
        ContentValues values = new ContentValues();
        values.put("id", response.getId());
        values.put("libelle", response.getLibelle());
        values.put("coeff", response.getCoeff());
        values.put("id_rubrique", response.getId_rubrique());
        values.put("defaut", response.isDefault());
        // insertOrThrow raises an exception on a constraint failure such as a duplicate id, which
        // is why callers test exists first.
        this.getDatabase().insertOrThrow("Reponses_possibles", null, values);
    }

    @Override
    public void insertList(final List<ReponsePossible> list) {
        // All inserts share one transaction; if an SQLException is caught,
        // setTransactionSuccessful is skipped and endTransaction rolls back every insert already
        // made in this batch.
        this.getDatabase().beginTransaction();
        try {
            for (ReponsePossible r : list) {
                // An id repeated within the same list is inserted once, because the second exists
                // check sees the row written earlier in this transaction.
                if (!this.exists(r))
                    // insertion uniquement si la réponse n'existe pas déjà
                    this.insert(r);
            }
            // marque la transaction comme réussie
            this.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            (new StringBuilder(
                "ReponsePossibleDto : Erreur lors de l'insertion de la liste des réponses possibles ")).append(e.getMessage());
            ACRA.getErrorReporter().handleException(e);
        } finally {
            // effectue la transaction
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(final ReponsePossible entity) {
        boolean result = false;
        if (this.getDatabase().isOpen()) {
            // Only the id is compared, so an answer stored under another rubrique with the same id
            // counts as existing; with a closed database the method returns false.
            final Cursor cursor = this.getDatabase().rawQuery("SELECT 1 FROM " + "Reponses_possibles" + " WHERE " + "id"
                + " = ?", new String[] { entity.getId() });
            if (cursor.getCount() > 0)
                result = true;

            cursor.close();
        }
        return result;
    }

    /**
     * Mise à jour de la liste de réponses possibles d'une rubrique.
     * Suppression ou ajout de nouvelles réponses si nécessaire
     *
     * @param rubrique Rubrique concernée
     */
    public void updateList(final Rubrique rubrique) {
        List<ReponsePossible> list = rubrique.getReponsesPossibles();

        // A null or empty answer list leaves the table untouched, so answers already stored for
        // this rubrique are kept rather than removed.
        if (list != null && list.size() > 0) {
            this.getDatabase().beginTransaction();
            try {
                for (ReponsePossible reponse : list) {
                    if (!this.exists(reponse)) {
                        this.insert(reponse);
                    } else {
                        this.update(reponse);
                    }
                }

                // Runs after the upserts so the stored set is read back and compared against the
                // incoming list; matching relies on ReponsePossible's equals.
                List<ReponsePossible> listReponsesBase = this.getList(rubrique.getId());
                for (ReponsePossible reponse : listReponsesBase) {
                    if (!list.contains(reponse)) {
                        this.delete(reponse);
                    }
                }

                // marque la transaction comme réussie
                this.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                // erreur ignorée, la transaction est annulée
            } finally {
                // effectue la transaction
                this.getDatabase().endTransaction();
            }
        }
    }

    @Override
    public void clear() {
        // démarre la transaction
        this.getDatabase().beginTransaction();
        try {
            // A null where clause removes every row of the table, whatever the rubrique.
            this.getDatabase().delete("Reponses_possibles", null, null);

            // marque la transaction comme réussie
            this.getDatabase().setTransactionSuccessful();
        } catch (final SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            // effectue la transaction
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void update(ReponsePossible entity) {

    }

    @Override
    public void delete(ReponsePossible entity) {

    }

    @Override
    public void initializeDTOs() {

    }
}
