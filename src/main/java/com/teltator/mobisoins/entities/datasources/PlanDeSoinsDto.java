/*
 * Maps care plans to and from rows of the PlansDeSoins table in an SQLCipher database and attaches
 * their linked soins and passages. insert, update and delete each open their own transaction,
 * build or match a row from the plan's getters, and hand the plan's passages to the passage DAO
 * within that same transaction. Exceptions are reported to ACRA instead of being thrown. Reads run
 * a query and turn every row into a plan with cursorToEntity, which resolves soin keys through the
 * soin DAO and loads passages by plan id. initializeDTOs has to run before pDto or sDto is used,
 * which is why the writes and cursorToEntity call it first.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.teltator.mobisoins.entities.PlanDeSoins;
import com.teltator.mobisoins.entities.Soin;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

public class PlanDeSoinsDto extends BaseDao<PlanDeSoins> {

    /**
     * Passage DAO built by initializeDTOs on this DAO's database; null until that method has run.
     */
    private PassageDto pDto;
    /**
     * Soin DAO used by cursorToEntity to resolve each key stored in the soins column; also set
     * only by initializeDTOs.
     */
    private SoinDto sDto;

    public PlanDeSoinsDto(SQLiteDatabase database) {
        super(database);
    }

    public PlanDeSoinsDto(Context context) {
        super(context);
    }

    /**
     * Projection shared by get and every getList variant. cursorToEntity looks columns up by name,
     * so order is free, but every name it reads must appear here or getColumnIndexOrThrow throws.
     */
    private String[] allColumns = {"id", "service_id", "patient_id",
            "date_debut", "date_fin", "duree", "type", "type_personnel",
            "type_personnel_groupe", "libelle_personnel", "descriptif",
            "frequence", "infos", "soins", "liberal_id", "nom_liberal", "traitement",
            "administration", "date_ordo", "nom_prescripteur",
            "prenom_prescripteur", "condition"};

    /**
     * Builds a new pair of DAOs on every call, so reading a list of n plans creates n pairs.
     */
    @Override
    public void initializeDTOs() {
        sDto = new SoinDto(getDatabase());
        pDto = new PassageDto(getDatabase());
    }

    @Override
    public void insert(PlanDeSoins p) {

        initializeDTOs();

        getDatabase().beginTransaction();
        try {

            ContentValues values = new ContentValues();

            values.put("id", p.getId());
            values.put("service_id", p.getServiceId());
            values.put("patient_id", p.getPatientId());
            values.put("date_debut", p.getDateDebut());
            values.put("date_fin", p.getDateFin());
            values.put("duree", p.getDuree());
            values.put("type", p.getType());
            values.put("type_personnel", p.getTypePersonnel());
            values.put("type_personnel_groupe", p.getTypePersonnelGroupe());
            values.put("libelle_personnel", p.getLibellePersonnel());
            values.put("descriptif", p.getDescriptif());
            values.put("frequence", p.getFrequence());
            values.put("infos", p.getInfos());
            values.put("soins", p.getSoins());
            values.put("liberal_id", p.getLiberalId());
            values.put("nom_liberal", p.getNomLiberal());
            values.put("traitement", p.getTraitement());
            values.put("administration", p.getAdministration());
            values.put("date_ordo", p.getDateOrdonnance());
            values.put("nom_prescripteur", p.getNomPrescripteur());
            values.put("prenom_prescripteur", p.getPrenomPrescripteur());
            values.put("condition", p.getConditionParticuliere());

            // insertOrThrow throws on a constraint failure such as a duplicate id. The catch below
            // then skips setTransactionSuccessful, so neither the row nor any passages are kept.
            long result = getDatabase().insertOrThrow("PlansDeSoins", null,
                    values);

            if (result != -1) {
                // Runs inside this transaction, so an exception from the passage DAO also discards
                // the plan row just inserted.
                pDto.insertList(p);
            }

            // Reached only if both the row insert and the passage insert finished without
            // throwing.
            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            // Every exception is swallowed here, so callers such as insertList cannot tell whether
            // the plan was stored.
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public void update(PlanDeSoins p) {

        initializeDTOs();

        getDatabase().beginTransaction();
        try {

            ContentValues values = new ContentValues();

            // The id is rewritten with the same value it is matched on below, so the key does not
            // change.
            values.put("id", p.getId());
            values.put("service_id", p.getServiceId());
            values.put("patient_id", p.getPatientId());
            values.put("date_debut", p.getDateDebut());
            values.put("date_fin", p.getDateFin());
            values.put("duree", p.getDuree());
            values.put("type", p.getType());
            values.put("type_personnel", p.getTypePersonnel());
            values.put("type_personnel_groupe", p.getTypePersonnelGroupe());
            values.put("libelle_personnel", p.getLibellePersonnel());
            values.put("descriptif", p.getDescriptif());
            values.put("frequence", p.getFrequence());
            values.put("infos", p.getInfos());
            values.put("soins", p.getSoins());
            values.put("liberal_id", p.getLiberalId());
            values.put("nom_liberal", p.getNomLiberal());
            values.put("traitement", p.getTraitement());
            values.put("administration", p.getAdministration());
            values.put("date_ordo", p.getDateOrdonnance());
            values.put("nom_prescripteur", p.getNomPrescripteur());
            values.put("prenom_prescripteur", p.getPrenomPrescripteur());
            values.put("condition", p.getConditionParticuliere());

            // The return value is the number of rows changed. For an id not present it is 0, the
            // passages are skipped and no row is created, because update never falls back to
            // insert.
            long result = getDatabase().update("PlansDeSoins", values, "id = ?",
                    new String[]{String.valueOf(p.getId())});

            if (result != 0) {
                pDto.insertList(p);
            }

            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public void delete(PlanDeSoins p) {

        initializeDTOs();

        getDatabase().beginTransaction();
        try {

            // Passages for this plan id are removed before the plan row, and both deletes share
            // one transaction so a failure keeps both.
            pDto.clear(p.getId());
            getDatabase().delete("PlansDeSoins", "id = ?",
                    new String[]{String.valueOf(p.getId())});


            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public PlanDeSoins cursorToEntity(Cursor cursor) {

        initializeDTOs();

        PlanDeSoins plan = new PlanDeSoins();

        // id is read as an int and later used to load the passages, so it has to be read before
        // the call at the end of this method.
        plan.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        plan.setServiceId(cursor.getString(cursor
                .getColumnIndexOrThrow("service_id")));
        plan.setPatientId(cursor.getString(cursor
                .getColumnIndexOrThrow("patient_id")));
        plan.setDateDebut(cursor.getString(cursor
                .getColumnIndexOrThrow("date_debut")));
        plan.setDateFin(cursor.getString(cursor
                .getColumnIndexOrThrow("date_fin")));
        plan.setDuree(cursor.getString(cursor.getColumnIndexOrThrow("duree")));
        plan.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        plan.setTypePersonnel(cursor.getInt(cursor.getColumnIndexOrThrow("type_personnel")));
        plan.setTypePersonnelGroupe(cursor.getInt(cursor.getColumnIndexOrThrow("type_personnel_groupe")));
        plan.setLibellePersonnel(cursor.getString(cursor.getColumnIndexOrThrow("libelle_personnel")));
        plan.setDescriptif(cursor.getString(cursor
                .getColumnIndexOrThrow("descriptif")));
        plan.setFrequence(cursor.getString(cursor
                .getColumnIndexOrThrow("frequence")));
        plan.setInfos(cursor.getString(cursor.getColumnIndexOrThrow("infos")));

        // The raw string is kept on the plan as well, so writing the plan back stores the same
        // keys unchanged.
        String sSoins = cursor.getString(cursor.getColumnIndexOrThrow("soins"));

        plan.setSoins(sSoins);
        if (!StringUtils.isEmpty(sSoins)) {
            // Keys are comma-separated and not trimmed: "12,15" looks up "12" and "15", while "12,
            // 15" looks up "12" and " 15".
            String[] soinsKeys = sSoins.split(",");
            ArrayList<Soin> soins = new ArrayList<Soin>();

            for (String soinKey : soinsKeys) {
                Soin soin = sDto.get(soinKey);

                // Keys with no matching soin are dropped silently, so the list can be shorter than
                // the number of keys.
                if (soin != null) {
                    soins.add(soin);
                }
            }

            // When no key resolves, setListeSoins is never called and the plan keeps whatever list
            // its constructor set.
            if (soins.size() > 0) {
                plan.setListeSoins(soins);
            }

        }

        plan.setLiberalId(cursor.getString(cursor
                .getColumnIndexOrThrow("liberal_id")));
        plan.setNomLiberal(cursor.getString(cursor
                .getColumnIndexOrThrow("nom_liberal")));
        plan.setTraitement(cursor.getString(cursor
                .getColumnIndexOrThrow("traitement")));
        plan.setAdministration(cursor.getString(cursor
                .getColumnIndexOrThrow("administration")));
        plan.setDateOrdonnance(cursor.getString(cursor
                .getColumnIndexOrThrow("date_ordo")));
        plan.setNomPrescripteur(cursor.getString(cursor
                .getColumnIndexOrThrow("nom_prescripteur")));
        plan.setPrenomPrescripteur(cursor.getString(cursor
                .getColumnIndexOrThrow("prenom_prescripteur")));
        plan.setConditionParticuliere(cursor.getString(cursor
                .getColumnIndexOrThrow("condition")));

        // Issues one extra query per plan row to fetch its passages.
        plan.setPassages(pDto.getList(plan.getId()));

        return plan;
    }

    @Override
    public PlanDeSoins get(Object key) {
        // Any key type is accepted and bound as its toString value, so an Integer 7 and the String
        // "7" match the same row.
        String id = key.toString();
        PlanDeSoins plan = null;

        Cursor cursor = getDatabase().query("PlansDeSoins", allColumns,
                "id = ?", new String[]{id}, null, null, null);

        cursor.moveToFirst();
        // If several rows share the id, the last one read wins; if none matches, null is returned.
        while (!cursor.isAfterLast()) {
            plan = cursorToEntity(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return plan;
    }

    @Override
    public SoapEntityList<PlanDeSoins> getList() {
        // Returns an empty list, not null, when the table has no rows.
        SoapEntityList<PlanDeSoins> plans = new SoapEntityList<PlanDeSoins>(PlanDeSoins.class);

        Cursor cursor = getDatabase().query("PlansDeSoins", allColumns, null,
                null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanDeSoins plan = cursorToEntity(cursor);
            plans.add(plan);

            cursor.moveToNext();
        }
        cursor.close();

        return plans;
    }

    public SoapEntityList<PlanDeSoins> getList(String patientId) {
        SoapEntityList<PlanDeSoins> plans = new SoapEntityList<PlanDeSoins>(PlanDeSoins.class);

        // The format only builds "patient_id = ?"; the patient id itself is bound as a query
        // argument.
        String whereClause = String.format("%s = ?", "patient_id");

        Cursor cursor = getDatabase().query("PlansDeSoins", allColumns,
                whereClause, new String[]{patientId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanDeSoins plan = cursorToEntity(cursor);
            plans.add(plan);

            cursor.moveToNext();
        }
        cursor.close();

        return plans;
    }

    public SoapEntityList<PlanDeSoins> getList(String patientId,
                                               String serviceId) {
        SoapEntityList<PlanDeSoins> plans = new SoapEntityList<PlanDeSoins>(PlanDeSoins.class);

        // Both values are bound positionally in order: patientId for patient_id, then serviceId
        // for service_id.
        String whereClause = String.format("%s = ? and %s = ?", "patient_id", "service_id");

        Cursor cursor = getDatabase().query("PlansDeSoins", allColumns,
                whereClause, new String[]{patientId, serviceId}, null, null,
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanDeSoins plan = cursorToEntity(cursor);
            plans.add(plan);

            cursor.moveToNext();
        }
        cursor.close();

        return plans;
    }

    public SoapEntityList<PlanDeSoins> getListTraitement(String patientId) {
        SoapEntityList<PlanDeSoins> plans = new SoapEntityList<PlanDeSoins>(PlanDeSoins.class);

        // Keeps only this patient's plans whose type column holds 5 or 6; those values are written
        // directly into the SQL.
        String whereClause = String.format("%s = ? and %s in (5,6)", "patient_id", "type");

        Cursor cursor = getDatabase().query("PlansDeSoins", allColumns,
                whereClause, new String[]{patientId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanDeSoins plan = cursorToEntity(cursor);
            plans.add(plan);

            cursor.moveToNext();
        }
        cursor.close();

        return plans;
    }

    @Override
    public void insertList(List<PlanDeSoins> list) {

        // insert and update each open a nested transaction inside this one and catch their own
        // exceptions, so only a SQLException thrown by clear or exists reaches the catch below.
        getDatabase().beginTransaction();
        try {

            // Every existing plan row is deleted first, so plans missing from list are gone
            // afterwards. exists is then false unless list repeats an id; for a list with two
            // plans of id 4, the first is inserted and the second updates it.
            clear();
            for (PlanDeSoins plan : list) {
                if (exists(plan)) {
                    update(plan);
                } else {
                    insert(plan);
                }
            }

            getDatabase().setTransactionSuccessful();
        } catch (SQLException sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }

    }

    /**
     * Replaces only one patient's plans, leaving plans of other patients in place.
     */
    public void insertList(List<PlanDeSoins> list, String patientNumero) {

        getDatabase().beginTransaction();
        try {

            // Only rows whose patient_id equals patientNumero are removed. exists below matches on
            // id alone, so a plan whose id is still stored under another patient is updated
            // instead of inserted.
            clear(patientNumero);
            for (PlanDeSoins plan : list) {
                if (exists(plan)) {
                    update(plan);
                } else {
                    insert(plan);
                }
            }

            getDatabase().setTransactionSuccessful();
            new StringBuilder("PlanDeSoinsDto : Insertion des plans de soins du patient #")
                    .append(patientNumero).append(" OK");
        } catch (SQLException sqle) {
            ACRA.getErrorReporter().handleException(sqle);
        } finally {
            getDatabase().endTransaction();
        }

    }

    @Override
    public boolean exists(PlanDeSoins p) {
        String id = String.valueOf(p.getId());
        boolean result = false;

        // On a closed database no query runs and false is returned, so insertList would try to
        // insert.
        if (getDatabase().isOpen()) {
            Cursor cursor = getDatabase().rawQuery(
                    "SELECT 1 FROM PlansDeSoins WHERE id = ?", new String[]{id});
            // The query selects a constant, so the row count alone decides the result; any
            // matching row gives true.
            result = cursor.getCount() > 0 ? true : false;

            cursor.close();
        }

        return result;
    }

    @Override
    public void clear() {
        // Deletes only plan rows; unlike delete, it leaves the passage rows of those plans in
        // place.
        getDatabase().delete("PlansDeSoins", null, null);
    }

    public void clear(String patientNumero) {
        // patientNumero is matched against patient_id, the same column that getList(String)
        // filters on.
        getDatabase().delete("PlansDeSoins", "patient_id = ?",
                new String[]{patientNumero});
    }

}
