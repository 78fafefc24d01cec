/*
 * Persists Utilisateur records across the Users table and the personnel rows handled by the parent
 * PersonnelDto, and rebuilds them by joining Users with Personnels. Each of insert, update and
 * delete first calls initializeDTOs so that the rights, internal message, assignment and order
 * DTOs exist on the shared database. Each then wraps the parent write, the Users row and the
 * related lists in one transaction. Reads through get or getUserFromId hand each joined row to
 * cursorToEntity, which also loads the related lists by user id. SQLite failures are reported to
 * ACRA and not rethrown.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Utilisateur;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.acra.ACRA;

public class UtilisateurDto extends PersonnelDto {
    private String[] allColumns = {"id","login","cle","nom_prenom","ws_version"};
    /**
     * The child DTOs are null until initializeDTOs runs. Every method that uses them calls it
     * first, and all of them share this DTO's database, so their writes join its transactions.
     */
    private DroitDto droitDto;
    private MessageInterneDto messageDto;
    private AffectationDto affectationDto;
    private CommandeDto commandeDto;

    public UtilisateurDto(Context context) {
        super(context);
    }

    public UtilisateurDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {
        super.initializeDTOs();
        droitDto = new DroitDto(getDatabase());
        messageDto = new MessageInterneDto(getDatabase());
        affectationDto = new AffectationDto(getDatabase());
        commandeDto = new CommandeDto(getDatabase());
    }

    /*** Vérifier existence de la ressource spécifiée*/
    @Override
    public boolean exists(Personnel item) {
        // Only the Users table is checked, by id. When the database is closed it returns false
        // without querying, so a closed database looks like a missing user.
        boolean result = false;

        if(getDatabase().isOpen()) {
            String query = "SELECT 1 FROM " + "Users" + " WHERE id = ?";
            Cursor cursor = getDatabase().rawQuery(query, new String[]{item.getId()});

            if(cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Chooses insert or update by whether the id is already in Users. Both of those begin their
     * own transaction on the same database, so they run nested inside the one opened here.
     */
    public void insertOrUpdate(Utilisateur item) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            if (!this.exists((Utilisateur) item)) {
                this.insert((Utilisateur) item);
            }
            else {
                this.update((Utilisateur) item);
            }

            getDatabase().setTransactionSuccessful();
        }
        catch(SQLException ex){
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("UtilisateurDto : Erreur lors de l'insertion/mise à jour de l'utilisateur #")
                    .append(item.getId());

            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    /*** Insertion de l'item spécifié*/
    public void insert(Utilisateur item) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            // Removing the personnel row first means the parent insert always starts with no
            // existing row for this id.
            super.delete(item);
            super.insert(item);

            ContentValues values = new ContentValues();

            values.put("id", item.getId());
            values.put("login", item.getLogin());
            values.put("cle", item.getCle());
            values.put("nom_prenom", item.getNomPrenom());
            values.put("ws_version", item.getVersion());

            // vérifier l'insertion
            long id = getDatabase().insertOrThrow("Users", null, values);

            // Rights are replaced only when the incoming list is non-empty, so a null or empty
            // list leaves the stored rights untouched. Messages are added without clearing the old
            // ones. Orders are always passed to commandeDto.updateList with the whole user.
            if (id != -1) {
                if (item.getDroits() != null && item.getDroits().size() > 0) {
                    droitDto.clear(item);
                    droitDto.insertList(item.getDroits());
                }

                if (item.getMessageInternes() != null && item.getMessageInternes().size() > 0) {
                    messageDto.insertList(item.getMessageInternes());
                }

                commandeDto.updateList(item);
            }

            getDatabase().setTransactionSuccessful();
        }
        catch(SQLiteException sqlEx){
            StringBuilder logMessage = new StringBuilder();

            logMessage.append("UtilisateurDto : Erreur lors de l'insertion de l'utilisateur #")
                    .append(item.getId());

            ACRA.getErrorReporter().handleException(sqlEx);
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    public void update(Utilisateur item) {
        initializeDTOs();
        getDatabase().beginTransaction();
        try {
            // Unlike insert, the parent row is updated in place and the Users row is matched by
            // id. The related lists then follow the same rules as in insert.
            super.update(item);

            ContentValues values = new ContentValues();

            values.put("id", item.getId());
            values.put("login", item.getLogin());
            values.put("cle", item.getCle());
            values.put("nom_prenom", item.getNomPrenom());
            values.put("ws_version", item.getVersion());

            // vérifier la mise à jour
            int id = getDatabase().update("Users", values, "id = ?", new String[]{item.getId()});

            if (id != -1) {
                if (item.getDroits() != null && item.getDroits().size() > 0) {
                    droitDto.clear(item);
                    droitDto.insertList(item.getDroits());
                }

                if (item.getMessageInternes() != null && item.getMessageInternes().size() > 0) {
                    messageDto.insertList(item.getMessageInternes());
                }

                commandeDto.updateList(item);
            }

            getDatabase().setTransactionSuccessful();
        }
        catch(SQLiteException sqlEx){
            StringBuilder logMessage = new StringBuilder();

            logMessage.append("UtilisateurDto : Erreur lors de la mise à jour de l'utilisateur #")
                    .append(item.getId());

            ACRA.getErrorReporter().handleException(sqlEx);
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    public void delete(Utilisateur item) {
        initializeDTOs();
        getDatabase().beginTransaction();

        try {
            // The parent row, rights, messages and orders are removed before the Users row, all in
            // one transaction. If any step throws a SQLiteException, setTransactionSuccessful is
            // never reached and the earlier deletions roll back.
            super.delete(item);

            droitDto.clear(item);
            messageDto.clear(item);
            commandeDto.clear(item);
            getDatabase().delete("Users", "id = ?", new String[]{item.getId()});
            getDatabase().setTransactionSuccessful();
        }
        catch(SQLiteException sqlEx){
            StringBuilder logMessage = new StringBuilder();

            logMessage.append("UtilisateurDto : Erreur lors de la suppression de l'utilisateur #")
                    .append(item.getId());

            ACRA.getErrorReporter().handleException(sqlEx);
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public Utilisateur cursorToEntity(Cursor cursor) {
        initializeDTOs();
        // The parent builds the personnel part from the same cursor, so the cursor must also carry
        // the Personnels columns. get and getUserFromId supply them through their join.
        Utilisateur utilisateur = new Utilisateur(super.cursorToEntity(cursor));

        // The join returns two columns named id, but the join condition makes them equal, so
        // whichever index is found yields the same id.
        utilisateur.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        utilisateur.setLogin(cursor.getString(cursor.getColumnIndexOrThrow("login")));
        utilisateur.setCle(cursor.getString(cursor.getColumnIndexOrThrow("cle")));
        utilisateur.setNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("nom_prenom")));
        utilisateur.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("ws_version")));

        // The related lists are fetched by the id set just above, so these calls must come after
        // setId.
        utilisateur.setDroits(droitDto.getList(utilisateur.getId()));
        utilisateur.setMessageInternes(messageDto.getList(utilisateur.getId()));
        utilisateur.setAffectations(affectationDto.getList(utilisateur.getId()));
        utilisateur.setCommandes(commandeDto.getCommandesBySoignantId(utilisateur.getId()));

        return utilisateur;
    }

    @Override
    public Utilisateur get(Object cle) {
        String strCle = cle.toString();
        // Filters on the cle column rather than id; for example, a key of 42 is bound as "42" via
        // toString. If several rows match, the loop keeps the last one. If none match, the method
        // returns null.
        String query = String.format("select * from %s u " +
                        "inner join %s p on u.%s = p.%s " +
                        "where %s = ?",
                "Users", "Personnels","id","id","cle");
        Cursor cursor = getDatabase().rawQuery(query, new String[]{strCle});
        Utilisateur utilisateur = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            utilisateur = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return utilisateur;
    }

    public Utilisateur getUserFromId(Object id) {
        String strId = id.toString();
        // Same join as get, but filtered on u.id. The prefix is needed because both tables have an
        // id column, and an unqualified id would be ambiguous in SQLite.
        String query = String.format("select * from %s u " +
                        "inner join %s p on u.%s = p.%s " +
                        "where u.%s = ?",
                "Users", "Personnels","id","id","id");
        Cursor cursor = getDatabase().rawQuery(query, new String[]{strId});
        Utilisateur utilisateur = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            utilisateur = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return utilisateur;
    }
}
