/*
 * Maps Commande objects to rows of the Commandes table in the app's SQLCipher database and back,
 * and keeps each order's item rows in step through an ItemCommandeDto. Writes run inside
 * transactions. Single-row insert, update and delete carry through to the items, and the list
 * methods loop over them, choosing insert or update by whether the id is already stored; some list
 * methods then delete stored rows missing from the incoming list. Reads build entities through
 * cursorToEntity, which also loads each order's items. Queries split orders into templates (modele
 * = 1) and ordinary orders, and pick out locally created rows, which carry a negative id, for
 * sending. SQL errors are caught and passed to ACRA rather than thrown to callers.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class CommandeDto extends BaseDao<Commande> {

    /**
     * Projection shared by every row query here. cursorToEntity reads each of these columns by
     * name, so the order does not matter, but a column it reads must stay in this list.
     */
    private String[] allColumns = {
            "id",
            "numero",
            "service_id",
            "user_id",
            "malade_id",
            "soignant_id",
            "date_commande",
            "date_validation",
            "statut",
            "description",
            "urgent",
            "date_livr_souhaitee",
            "modele"
    };

    /**
     * Helper for the order items. It stays null until initializeDTOs runs, so each method that
     * uses it calls that first, which builds a fresh helper on every call.
     */
    private ItemCommandeDto itemDto;

    public CommandeDto(Context context) {
        super(context);
    }

    public CommandeDto(SQLiteDatabase db) {
        super(db);
    }

    @Override
    public void initializeDTOs() {
        // The helper is built on this DAO's own database, so its writes join whatever transaction
        // is open here.
        itemDto = new ItemCommandeDto(getDatabase());
    }

    @Override
    public void insert(Commande commande) {

        initializeDTOs();

        // The order row and its items share one transaction. If anything throws, the exception
        // goes to ACRA and endTransaction runs without setTransactionSuccessful, so neither the
        // row nor its items are kept.
        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("id", commande.getId());
            values.put("numero", commande.getNumero());
            values.put("service_id", commande.getServiceId());
            values.put("user_id", commande.getUserId());
            values.put("malade_id", commande.getMaladeId());
            values.put("soignant_id", commande.getSoignantId());
            values.put("date_commande", commande.getDateCommande());
            values.put("date_validation", commande.getDateValidation());
            values.put("statut", commande.getStatut());
            values.put("description", commande.getDescription());
            // SQLite stores the booleans as integers, and cursorToEntity reads only the value 1
            // back as true.
            values.put("urgent", commande.isUrgent());
            values.put("date_livr_souhaitee", commande.getDateLivraisonSouhaitee());
            values.put("modele", commande.isModele());

            // insertOrThrow raises an exception on failure, for example a conflicting id, which
            // the catch below reports. Items are written only after the order row is in place.
            long status = getDatabase().insertOrThrow("Commandes", null, values);

            if (status != -1) {

                // A null or empty item list leaves the item table untouched.
                if (commande.getItems() != null && commande.getItems().size() > 0) {
                    itemDto.insertList(commande.getItems());
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (Exception ex) {
            new StringBuilder("CommandeDto : Erreur lors de l'insertion de la commande #").append(commande.getId());
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Rewrites every column of the row whose id matches, id included. The item helper then syncs
     * this order's items, but only when at least one row changed and the order carries items. Only
     * SQLException is caught here, so any other exception propagates after finally has ended the
     * transaction.
     */
    @Override
    public void update(Commande commande) {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("id", commande.getId());
            values.put("numero", commande.getNumero());
            values.put("service_id", commande.getServiceId());
            values.put("user_id", commande.getUserId());
            values.put("malade_id", commande.getMaladeId());
            values.put("soignant_id", commande.getSoignantId());
            values.put("date_commande", commande.getDateCommande());
            values.put("date_validation", commande.getDateValidation());
            values.put("statut", commande.getStatut());
            values.put("description", commande.getDescription());
            values.put("urgent", commande.isUrgent());
            values.put("date_livr_souhaitee", commande.getDateLivraisonSouhaitee());
            values.put("modele", commande.isModele());

            int status = getDatabase().update("Commandes", values,
                    "id = ?", new String[] { String.valueOf(commande.getId())});

            if (status > 0) {

                if (commande.getItems() != null && commande.getItems().size() > 0) {
                    itemDto.updateList(commande);
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("CommandeDto : Erreur lors de la mise à jour de la commande #").append(commande.getId());
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Deletes the order's items before the order row, in one transaction. The row is matched by id
     * only.
     */
    @Override
    public void delete(Commande commande) {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            itemDto.deleteAll(commande);

            getDatabase().delete("Commandes", "id = ?", new String[] { String.valueOf(commande.getId()) });

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("TransmissionDto : Erreur lors de la suppression de la commande #").append(commande.getId());
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Each delete(Commande) opens a nested transaction that joins this one, so all the deletions
     * commit together when this outer transaction ends successfully.
     */
    public void delete(List<Commande> commandeList) {

        getDatabase().beginTransaction();

        try {
            for (Commande commande : commandeList) {
                delete(commande);
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Removes only the orders held in the patient's commandes list. Stored rows with this
     * malade_id that are absent from that list stay.
     */
    public void deleteAll(Patient patient) {

        getDatabase().beginTransaction();

        try {
            delete(patient.getCommandes());

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            new StringBuilder("CommandeDto : Erreur lors de la suppression des commandes du patient #").append(patient.getId());
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Builds one Commande from the cursor's current row without moving the cursor. It then runs
     * one more query through the item helper to attach the items, so reading N orders costs N + 1
     * queries.
     */
    @Override
    public Commande cursorToEntity(Cursor cursor) {

        initializeDTOs();

        Commande commande = new Commande();
        commande.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        commande.setNumero(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
        commande.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
        commande.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        commande.setMaladeId(cursor.getString(cursor.getColumnIndexOrThrow("malade_id")));
        commande.setSoignantId(cursor.getString(cursor.getColumnIndexOrThrow("soignant_id")));
        commande.setDateCommande(cursor.getString(cursor.getColumnIndexOrThrow("date_commande")));
        commande.setDateValidation(cursor.getString(cursor.getColumnIndexOrThrow("date_validation")));
        commande.setStatut(cursor.getString(cursor.getColumnIndexOrThrow("statut")));
        commande.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        commande.setDateLivraisonSouhaitee(cursor.getString(cursor.getColumnIndexOrThrow("date_livr_souhaitee")));
        commande.setUrgent(cursor.getInt(cursor.getColumnIndexOrThrow("urgent")) == 1);
        commande.setModele(cursor.getInt(cursor.getColumnIndexOrThrow("modele")) == 1);

        commande.setItems(itemDto.getByCommandeId(commande.getId()));

        return commande;
    }

    /**
     * Matches on the string form of id, so Integer 5 and "5" find the same row. Returns null when
     * no row matches, and if the loop reads several rows the last one wins.
     */
    @Override
    public Commande get(Object id) {

        Commande commande = null;

        String commandeId = id.toString();

        Cursor cursor = getDatabase().query("Commandes", allColumns, "id = ?", new String[] { commandeId }, null, null, null);

        // On an empty result moveToFirst fails and isAfterLast is true, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commande = cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return commande;
    }

    /**
     * Returns ordinary orders only (modele = 0); templates come from getListModele. A row whose
     * modele is NULL matches neither query.
     */
    @SuppressWarnings("unchecked")
    @Override
    public SoapEntityList<Commande> getList() {

        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        final String query = String.format("%s = 0", "modele");

        Cursor cursor = getDatabase().query("Commandes", allColumns, query, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    @SuppressWarnings("unchecked")
    public SoapEntityList<Commande> getListModele() {

        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        final String query = String.format("%s = 1", "modele");

        Cursor cursor = getDatabase().query("Commandes", allColumns, query, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    /**
     * Returns the templates of one service, with the service id bound as a parameter.
     */
    @SuppressWarnings("unchecked")
    public SoapEntityList<Commande> getListModele(String serviceId) {

        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        final String query = String.format("%s = 1 AND %s = ?", "modele", "service_id");

        Cursor cursor = getDatabase().query("Commandes", allColumns, query, new String[] { serviceId }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    /**
     * Rows must match both the patient id and the service id.
     */
    public SoapEntityList<Commande> getCommandesByPatientId(String patientId, String serviceId) {

        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        Cursor cursor = getDatabase().query("Commandes", allColumns, "malade_id = ? AND "
                + "service_id = ?", new String[] { patientId, serviceId }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    public SoapEntityList<Commande> getCommandesBySoignantId(String soignantId) {
        return getCommandesBySoignantId(soignantId, null);
    }

    /**
     * An empty or null serviceId drops the service condition, so the one-argument overload returns
     * the caregiver's orders across every service.
     */
    public SoapEntityList<Commande> getCommandesBySoignantId(String soignantId, String serviceId) {

        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        String selection;
        String[] values;

        if (TextUtils.isEmpty(serviceId)) {
            values = new String[] { soignantId };
            selection = "soignant_id = ?";
        } else {
            values = new String[] { soignantId, serviceId };
            selection = "soignant_id = ? AND service_id = ?";
        }

        Cursor cursor = getDatabase().query("Commandes", allColumns, selection, values, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    @Deprecated
    public SoapEntityList<Commande> getListToSend() {
        return getListCommandePatientToSend();
    }

    /**
     * Picks rows with a negative id, the local ids handed out by getLastId, that have no
     * soignant_id. getListCommandeSoignantToSend picks the negative ids that have one. Example: id
     * -3 with a NULL soignant_id lands here.
     */
    public SoapEntityList<Commande> getListCommandePatientToSend() {
        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        final String query = String.format("%s IS NULL AND %s < 0", "soignant_id", "id");

        Cursor cursor = getDatabase().query("Commandes", allColumns, query, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    public SoapEntityList<Commande> getListCommandeSoignantToSend() {
        SoapEntityList<Commande> commandes = new SoapEntityList<Commande>(Commande.class);

        final String query = String.format("%s IS NOT NULL AND %s < 0", "soignant_id", "id");

        Cursor cursor = getDatabase().query("Commandes", allColumns, query, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            commandes.add(cursorToEntity(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return commandes;
    }

    /**
     * Upsert: each order is inserted when its id is absent and updated otherwise, all in one
     * transaction. Nothing is removed.
     */
    @Override
    public void insertList(List<Commande> list) {

        getDatabase().beginTransaction();

        try {
            for (Commande commande : list) {
                if (!exists(commande)) {
                    insert(commande);
                } else {
                    update(commande);
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * After the upsert, stored orders of the same patient and service that are not in the list and
     * have a positive id are deleted, so unsent local orders with negative ids survive. The
     * comparison relies on Commande.equals. service must be non-null whenever malade is, because
     * its id is read only in that branch.
     */
    public void insertList(List<Commande> list, Utilisateur malade, Service service) {

        getDatabase().beginTransaction();

        try {
            for (Commande commande : list) {
                if (!exists(commande)) {
                    insert(commande);
                } else {
                    update(commande);
                }
            }

            if (malade != null) {
                List<Commande> commandes = getCommandesByPatientId(malade.getId(), service.getId());

                if (commandes != null && commandes.size() > 0) {
                    for (Commande commande : commandes) {
                        if (!list.contains(commande) && commande.getId() > 0) {
                            delete(commande);
                        }
                    }
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * A null service becomes a null id, which makes the overload below skip clearModeles.
     */
    public void insertListModele(List<Commande> list, Service service) {
        insertListModele(list, service != null ? service.getId() : null);
    }

    /**
     * With a service id, that service's templates are all deleted first and the list is then
     * upserted, so the stored templates for it end up matching the list. Without a service id,
     * existing templates are only upserted over.
     */
    public void insertListModele(List<Commande> list, String serviceId) {

        getDatabase().beginTransaction();

        try {
            if (!TextUtils.isEmpty(serviceId)) {
                clearModeles(serviceId);
            }

            insertList(list);

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Syncs against the patient's stored orders within the patient's service.
     */
    public void updateList(Patient patient) {
        updateList(patient.getCommandes(), patient.getId(), patient.getServiceId());
    }

    /**
     * Syncs against the caregiver's stored orders in every service, through bySoignant = true and
     * a null serviceId.
     */
    public void updateList(Utilisateur soignant) {
        updateList(soignant.getCommandes(), soignant.getId(), null, true);
    }

    /**
     * Upsert only. A null or empty list returns at once, without opening a transaction.
     */
    public void updateList(List<Commande> list) {

        if (list == null || list.size() <= 0) {
            return;
        }

        getDatabase().beginTransaction();

        try {
            for (Commande commande : list) {
                if (!exists(commande)) {
                    insert(commande);
                } else {
                    update(commande);
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    public void updateList(List<Commande> list, String id, String serviceId) {
        updateList(list, id, serviceId, false);
    }

    /**
     * Upserts the list, then deletes stored rows that are absent from the list and have id >= 0.
     * These are the same patient's rows in the same service, or the same caregiver's rows when
     * bySoignant is true. Unlike insertList with a patient, id 0 is deleted here, while negative
     * ids are kept. An empty list returns early, so it never clears the stored orders.
     */
    public void updateList(List<Commande> list, String id, String serviceId, boolean bySoignant) {

        if (list == null || list.size() <= 0) {
            return;
        }

        getDatabase().beginTransaction();

        try {
            for (Commande commande : list) {
                if (!exists(commande)) {
                    insert(commande);
                } else {
                    update(commande);
                }
            }

            List<Commande> commandes = bySoignant ? getCommandesBySoignantId(id) : getCommandesByPatientId(id, serviceId);

            for (Commande commande : commandes) {
                if (!list.contains(commande) && commande.getId() >= 0) {
                    delete(commande);
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Returns false without querying when the database is closed, which sends the list methods
     * down the insert path.
     */
    @Override
    public boolean exists(Commande commande) {

        String commandeId = String.valueOf(commande.getId());

        boolean exists = false;

        if (getDatabase().isOpen()) {

            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM Commandes WHERE id = ?", new String[] {commandeId});

            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    /**
     * Clears the items through the helper, then deletes every order row, in one transaction.
     */
    @Override
    public void clear() {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            itemDto.clear();

            getDatabase().delete("Commandes", null, null);

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Deletes this caregiver's order rows directly. It opens no transaction of its own and does
     * not go through the item helper.
     */
    public void clear(Utilisateur soignant) {
        final String condition = String.format("%s = ?", "soignant_id");

        getDatabase().delete("Commandes", condition, new String[] { soignant.getId() });
    }

    public void clearModeles() {
        clearModeles(null);
    }

    /**
     * A null or empty service id clears the templates of every service. Each template goes through
     * delete(Commande), so its items are removed with it.
     */
    public void clearModeles(String serviceId) {

        initializeDTOs();

        getDatabase().beginTransaction();

        try {
            List<Commande> modeles = TextUtils.isEmpty(serviceId) ? getListModele() : getListModele(serviceId);

            if (modeles != null && modeles.size() > 0) {
                for (Commande commande : modeles) {
                    delete(commande);
                }
            }

            getDatabase().setTransactionSuccessful();

        } catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Récupère l'identifiant de la dernière commande insérée localement.
     * L'identifiant doit être un nombre négatif.
     *
     * @return dernier identifiant
     */
    public int getLastId() {

        int id = 0;

        String query = String.format("%s < ?", "id");

        // min(id) over the negative ids gives the lowest local id. Example: ids -1, -4 and 12 give
        // -4. With no negative ids the aggregate's single row holds NULL.
        Cursor cursor = getDatabase().query("Commandes", new String[] { "min(id)" }, query, new String[] { "0" }, null, null, null);

        // An aggregate query returns one row, so moveToLast lands on it. If the cursor were empty,
        // getInt would raise CursorIndexOutOfBoundsException, which is swallowed and leaves id at
        // 0.
        cursor.moveToLast();

        try {
            id = cursor.getInt(0);

            if (id > 0) {
                id = 0;
            }
        } catch (CursorIndexOutOfBoundsException ex) {
        } finally {
            cursor.close();
        }

        return id;
    }
}
