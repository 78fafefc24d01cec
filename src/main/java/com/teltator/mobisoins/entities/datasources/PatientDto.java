/*
 * Stores patient records in the Malades table of an SQLCipher database, together with the many
 * per-patient collections, which companion DTOs persist. Each write (insert, the update overloads,
 * delete, clear) runs in a transaction on the shared database and cascades to the child DTOs,
 * which initializeDTOs builds over that same database handle. Every read that returns Patient
 * objects goes through cursorToEntity, which rebuilds the whole patient, child collections
 * included. insertList syncs the table with an incoming list: it inserts or updates each patient,
 * then deletes stored patients that are missing from the list. SQL failures are reported through
 * ACRA; the single-patient writes and clear absorb them after rolling back, while insertList
 * rethrows.
 */
package com.teltator.mobisoins.entities.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Referent;
import com.teltator.mobisoins.libs.BaseDao;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;

/**
 * Data access for patients, built on BaseDao<Patient>; every query and write goes through the
 * database returned by getDatabase().
 */
public class PatientDto extends BaseDao<Patient> {

    /**
     * The child DTO fields stay null until initializeDTOs runs, so each method here that uses them
     * directly (insert, update, delete, cursorToEntity, clear) calls it first.
     */
    private InfoPatientDto infoDto;
    private EntourageDto entourageDto;
    private ConstanteDto constanteDto;
    private TransmissionDto transmissionDto;
    private TraitementEnCoursDto traitementEnCoursDto;
    private CommandeDto commandeDto;
    private EvenementDto evenementDto;
    private EntretienDto entretienDto;
    private InfoSuiviDto infoSuiviDto;
    private PlanDeSoinsDto planDeSoinsDto;
    private SuiviMedicamenteuxDto suiviMedicamenteuxDto;
    private IntervenantPatientDto intervenantPatientDto;
    private ReunionPluriProfessionnelleDto rppDto;
    private EvaluationDto evaluationDto;
    private SeanceTraitementDto seanceTraitementDto;

    /**
     * Projection used by every query that builds a Patient; it must contain every column that
     * cursorToEntity reads, or getColumnIndexOrThrow throws. "_id" is selected even though
     * cursorToEntity never reads it.
     */
    private String[] allColumns = {
            "_id",
            "ident",
            "id",
            "nom_prenom",
            "civilite",
            "sexe",
            "nom",
            "prenom",
            "adresse",
            "infos_adresse",
            "complement_adresse",
            "commentaire_adresse",
            "tel",
            "age",
            "reseau_domicile",
            "cle_service",
            "gir",
            "ik",
            "avq",
            "med_nom",
            "med_adresse",
            "med_telpro",
            "referent_nom",
            "referent_telpro",
            "situations",
            "incomplete",
            "service_id",
            "has_bmr",
            "date_naissance",
            "beacon_id",
            "tel_portable",
            "numero_ipp",
            "date_entree",
            "date_dernier_ik",
            "date_derniere_facturation"
    };

    public PatientDto(Context context) {
        super(context);
    }

    /**
     * Lets this DTO work on an already open database; the child DTOs are later built over the same
     * handle.
     */
    public PatientDto(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    @Override
    public void initializeDTOs() {
        entourageDto = new EntourageDto(this.getDatabase());
        entretienDto = new EntretienDto(this.getDatabase());
        infoDto = new InfoPatientDto(this.getDatabase());
        transmissionDto = new TransmissionDto(this.getDatabase());
        constanteDto = new ConstanteDto(this.getDatabase());
        traitementEnCoursDto = new TraitementEnCoursDto(this.getDatabase());
        commandeDto = new CommandeDto(this.getDatabase());
        evenementDto = new EvenementDto(this.getDatabase());
        infoSuiviDto = new InfoSuiviDto(this.getDatabase());
        planDeSoinsDto = new PlanDeSoinsDto(this.getDatabase());
        suiviMedicamenteuxDto = new SuiviMedicamenteuxDto(this.getDatabase());
        intervenantPatientDto = new IntervenantPatientDto(this.getDatabase());
        rppDto = new ReunionPluriProfessionnelleDto(this.getDatabase());
        evaluationDto = new EvaluationDto(this.getDatabase());
        seanceTraitementDto = new SeanceTraitementDto(this.getDatabase());
    }

    @Override
    public void insert(Patient patient) {
        // Required because the child DTO fields are null until this runs.
        this.initializeDTOs();

        this.getDatabase().beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("id", patient.getId());
            values.put("ident", patient.getIdent());
            values.put("nom_prenom", patient.getNomPrenom());
            values.put("civilite", patient.getCivilite());
            values.put("sexe", patient.getSexe());
            values.put("nom", patient.getNom());
            values.put("prenom", patient.getPrenom());
            values.put("adresse", patient.getAdresse());
            values.put("infos_adresse", patient.getInfosAdresse());
            values.put("complement_adresse", patient.getComplementAdresse());
            values.put("commentaire_adresse", patient.getCommentaireAdresse());
            values.put("tel", patient.getTel());
            values.put("age", patient.getAge());
            values.put("reseau_domicile", patient.isReseauAuDomicile());
            values.put("cle_service", patient.isCleAuService());
            values.put("gir", patient.getGir());
            values.put("ik", patient.getDernierIK());
            values.put("avq", patient.getDernierAVQ());
            values.put("med_nom", patient.getNomMedecin());
            values.put("med_adresse", patient.getAdresseMedecin());
            values.put("med_telpro", patient.getTelMedecin());
            // With no referent, both referent columns are stored as null; cursorToEntity still
            // builds a Referent from those null values on read.
            values.put("referent_nom", (patient.getReferent() != null) ? patient.getReferent().getNom() : null);
            values.put("referent_telpro", (patient.getReferent() != null) ? patient.getReferent().getTelpro() : null);
            values.put("situations", patient.getSituations());
            values.put("incomplete", patient.isIncomplete());
            values.put("service_id", patient.getServiceId());
            values.put("has_bmr", patient.isHasBMR());
            values.put("date_naissance", patient.getDateNaissance());
            values.put("beacon_id", patient.getBeaconId());
            values.put("tel_portable", patient.getTelPortable());
            values.put("numero_ipp", patient.getNumeroIPP());
            values.put("date_entree", patient.getDateDebutDossierDeDemande());
            values.put("date_dernier_ik", patient.getDateDernierIK());
            values.put("date_derniere_facturation", patient.getDateDerniereFacturation());
            // insertOrThrow signals failure with an SQLException rather than -1, so child
            // collections are written only after the Malades row exists; a failure skips straight
            // to the catch.
            if (this.getDatabase().insertOrThrow("Malades", null, values) != -1) {
                if (patient.getInfoPatients() != null && patient.getInfoPatients().size() > 0) {
                    // The info DTO is given the whole patient, not a list, unlike the other child
                    // DTOs.
                    this.infoDto.insertList(patient);
                }
                if (patient.getEntourages() != null && patient.getEntourages().size() > 0) {
                    this.entourageDto.insertList(patient.getEntourages());
                }
                if (patient.getEntretiens() != null && patient.getEntretiens().size() > 0) {
                    this.entretienDto.insertList(patient.getEntretiens());
                }
                if (patient.getTransmissions() != null && patient.getTransmissions().size() > 0) {
                    // Ordinary and social transmissions share one DTO and are inserted as two
                    // separate lists.
                    this.transmissionDto.insertList(patient.getTransmissions());
                }
                if (patient.getTransmissionsSociales() != null && patient.getTransmissionsSociales().size() > 0) {
                    this.transmissionDto.insertList(patient.getTransmissionsSociales());
                }
                if (patient.getConstantes() != null && patient.getConstantes().size() > 0) {
                    this.constanteDto.insertList(patient.getConstantes());
                }
                if (patient.getTraitementsEnCours() != null && patient.getTraitementsEnCours().size() > 0) {
                    this.traitementEnCoursDto.insertList(patient.getTraitementsEnCours());
                }
                if (patient.getCommandes() != null && patient.getCommandes().size() > 0) {
                    this.commandeDto.insertList(patient.getCommandes());
                }
                if (patient.getInfoSuivis() != null && !patient.getInfoSuivis().isEmpty()) {
                    // These four child DTOs also receive the patient id with the list.
                    this.infoSuiviDto.insertList(patient.getInfoSuivis(), patient.getId());
                }
                if (patient.getPlansDeSoins() != null && !patient.getPlansDeSoins().isEmpty()) {
                    this.planDeSoinsDto.insertList(patient.getPlansDeSoins(),patient.getId());
                }
                if (patient.getSuivisMedicamenteux() != null && patient.getSuivisMedicamenteux().size() > 0 ) {
                    this.suiviMedicamenteuxDto.insertList(patient.getSuivisMedicamenteux(),patient.getId());
                }
                if (patient.getIntervenants() != null && patient.getIntervenants().size() > 0 ) {
                    this.intervenantPatientDto.insertList(patient.getIntervenants(),patient.getId());
                }
                if (patient.getReunionsPluriProfessionnelles() != null && patient.getReunionsPluriProfessionnelles().size() > 0 ) {
                    this.rppDto.insertList(patient.getReunionsPluriProfessionnelles(), patient.getId());
                }
                if (patient.getEvaluations() != null && patient.getEvaluations().size() > 0) {
                    this.evaluationDto.insertList(patient.getEvaluations());
                }
                if (patient.getSeancesTraitement() != null && patient.getSeancesTraitement().size() > 0) {
                    this.seanceTraitementDto.insertList(patient.getSeancesTraitement());
                }
                // Events are synced whenever the row was inserted, with no emptiness check of its
                // own.
                this.evenementDto.updateListUnplanned(patient);
            }

            // Reached only if nothing above threw; without it endTransaction rolls back every
            // write made since beginTransaction.
            this.getDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            // The exception is reported and not rethrown, so the caller cannot tell that the
            // insert was rolled back.
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void update(Patient patient) {
        this.update(patient, true);
    }

    /**
     * Rewrites the Malades row matched by both id and service, then brings each child collection
     * up to date. When saveUnsavedIncompleteFlag is false, the stored incomplete value is left as
     * it is.
     */
    public void update(Patient patient, boolean saveUnsavedIncompleteFlag) {
        this.initializeDTOs();

        this.getDatabase().beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("id", patient.getId());
            values.put("ident", patient.getIdent());
            values.put("nom_prenom", patient.getNomPrenom());
            values.put("civilite", patient.getCivilite());
            values.put("sexe", patient.getSexe());
            values.put("nom", patient.getNom());
            values.put("prenom", patient.getPrenom());
            values.put("adresse", patient.getAdresse());
            values.put("infos_adresse", patient.getInfosAdresse());
            values.put("complement_adresse", patient.getComplementAdresse());
            values.put("commentaire_adresse", patient.getCommentaireAdresse());
            values.put("tel", patient.getTel());
            values.put("age", patient.getAge());
            values.put("reseau_domicile", patient.isReseauAuDomicile());
            values.put("cle_service", patient.isCleAuService());
            values.put("gir", patient.getGir());
            values.put("ik", patient.getDernierIK());
            values.put("avq", patient.getDernierAVQ());
            values.put("med_nom", patient.getNomMedecin());
            values.put("med_adresse", patient.getAdresseMedecin());
            values.put("med_telpro", patient.getTelMedecin());
            values.put("referent_nom", (patient.getReferent() != null) ? patient.getReferent().getNom() : null);
            values.put("referent_telpro", (patient.getReferent() != null) ? patient.getReferent().getTelpro() : null);
            values.put("situations", patient.getSituations());
            values.put("has_bmr", patient.isHasBMR());
            // Leaving the key out of ContentValues keeps the column's current value; ContentValues
            // has no way to skip a column other than omitting its key.
            if (saveUnsavedIncompleteFlag)
                values.put("incomplete", patient.isIncomplete());

            values.put("service_id", patient.getServiceId());
            values.put("date_naissance", patient.getDateNaissance());
            values.put("beacon_id", patient.getBeaconId());
            values.put("tel_portable", patient.getTelPortable());
            values.put("numero_ipp", patient.getNumeroIPP());
            values.put("date_entree", patient.getDateDebutDossierDeDemande());
            values.put("date_dernier_ik", patient.getDateDernierIK());
            values.put("date_derniere_facturation", patient.getDateDerniereFacturation());

            // The match needs both keys: a patient whose id exists only under another service
            // updates no row.
            String whereClause = String.format("%s = ? AND %s = ?", "id", "service_id");
            // Children are rewritten only when at least one row matched. For example, a patient
            // not yet stored in this service gives 0 here, so nothing is written and nothing is
            // inserted; callers such as insertList use exists() to choose insert instead.
            if (this.getDatabase().update("Malades", values, whereClause, new String[] { String.valueOf(patient.getId()), String.valueOf(patient.getServiceId()) }) > 0) {
                // Recrée les InfosPatients
                this.infoDto.deleteAll(patient);
                if (patient.getInfoPatients() != null && patient.getInfoPatients().size() > 0) {
                    this.infoDto.insertList(patient);
                }
                // Recrée les Entourage
                this.entourageDto.deleteAll(patient);
                if (patient.getEntourages() != null && patient.getEntourages().size() > 0) {
                    this.entourageDto.insertList(patient.getEntourages());
                }
                // Recrée les Entretien
                this.entretienDto.deleteAll(patient, false);
                if (patient.getEntretiens() != null && patient.getEntretiens().size() > 0) {
                    this.entretienDto.insertList(patient.getEntretiens());
                }
                // Met à jour ou supprime les Transmissions
                if (patient.getTransmissions() != null && patient.getTransmissions().size() > 0)
                    this.transmissionDto.updateList(patient, false);
                else
                    this.transmissionDto.deleteTransmissions(patient);
                // Met à jour ou supprime les Transmissions Sociales
                if (patient.getTransmissionsSociales() != null && patient.getTransmissionsSociales().size() > 0)
                    this.transmissionDto.updateList(patient, true);
                else
                    this.transmissionDto.deleteTransmissionsSociales(patient);
                // Met à jour les Constantes
                if (patient.getConstantes() != null && patient.getConstantes().size() > 0) {
                    // Constantes are touched only when the list is non-empty; an empty or null
                    // list leaves the stored constantes in place instead of deleting them.
                    this.constanteDto.updateList(patient);
                }
                // Recrée les Traitements en cours
                this.traitementEnCoursDto.deleteAll(patient);
                if (patient.getTraitementsEnCours() != null && patient.getTraitementsEnCours().size() > 0) {
                    this.traitementEnCoursDto.insertList(patient.getTraitementsEnCours());
                }
                // Met à jour les Commandes
                if (patient.getCommandes() != null && patient.getCommandes().size() > 0) {
                    // Same rule as the constantes: with no commandes, the stored ones are kept.
                    this.commandeDto.updateList(patient);
                }
                // Recrée les Info Suivis
                this.infoSuiviDto.deleteAll(patient);
                if (patient.getInfoSuivis() != null && patient.getInfoSuivis().size() > 0) {
                    this.infoSuiviDto.insertList(patient.getInfoSuivis());
                }
                // Enregistre les Plans de soins
                if (patient.getPlansDeSoins() != null && !patient.getPlansDeSoins().isEmpty()) {
                    // Plans de soins, suivis médicamenteux and intervenants are passed to
                    // insertList with no delete first, unlike the collections above that are
                    // deleted and recreated.
                    this.planDeSoinsDto.insertList(patient.getPlansDeSoins(), patient.getId());
                }
                // Enregistre les suivis médicamenteux
                if (patient.getSuivisMedicamenteux() != null && patient.getSuivisMedicamenteux().size() > 0) {
                    this.suiviMedicamenteuxDto.insertList(patient.getSuivisMedicamenteux(), patient.getId());
                }
                // Enregistre les intervenants patient
                if (patient.getIntervenants() != null && patient.getIntervenants().size() > 0) {
                    this.intervenantPatientDto.insertList(patient.getIntervenants(), patient.getId());
                }
                // Recrée les reunions pluri-professionnelles
                this.rppDto.clear(patient.getId());
                if (patient.getReunionsPluriProfessionnelles() != null && patient.getReunionsPluriProfessionnelles().size() > 0) {
                    this.rppDto.insertList(patient.getReunionsPluriProfessionnelles());
                }
                // Recrée les évaluations
                this.evaluationDto.deleteAll(patient);
                if (patient.getEvaluations() != null && patient.getEvaluations().size() > 0) {
                    this.evaluationDto.insertList(patient.getEvaluations());
                }
                // Recrée les séances de traitement
                this.seanceTraitementDto.clear(patient.getId());
                if (patient.getSeancesTraitement() != null && patient.getSeancesTraitement().size() > 0) {
                    this.seanceTraitementDto.insertList(patient.getSeancesTraitement());
                }
                // Met à jour les évènements
                this.evenementDto.updateListUnplanned(patient);
            }

            this.getDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            new StringBuilder("PatientDto : Erreur lors de la modification du patient #").append(patient.getId());
            // Reported and absorbed as in insert; the transaction rolls back and the caller gets
            // no error.
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    /**
     * Assigns a beacon id to the patient and takes it away from any other patient holding it, so
     * one numeric beacon maps to at most one patient. Both updates run inside this one
     * transaction.
     */
    public void update(Patient patient, String beaconId) {
        this.getDatabase().beginTransaction();
        try {
            // Only a non-empty all-digit id is looked up. For example, "12" clears the current
            // holder of beacon 12, while a value such as "A1" is stored without that check, and
            // null or "" just clears this patient's beacon.
            if (!TextUtils.isEmpty(beaconId) && TextUtils.isDigitsOnly(beaconId)) {
                // A digit string beyond int range makes Integer.valueOf throw; the catch below
                // reports it and nothing is saved.
                Patient patientAvecBeaconId = this.getByBeaconId(Integer.valueOf(beaconId));
                if (patientAvecBeaconId != null) {
                    // If the holder is the same patient, it is cleared here and then given the
                    // same id again below.
                    patientAvecBeaconId.setBeaconId(null);
                    this.update(patientAvecBeaconId);
                }
            }
            patient.setBeaconId(beaconId);
            this.update(patient);
            this.getDatabase().setTransactionSuccessful();
        }
        catch (Exception ex) {
            // Catches any Exception, not only SQLException, so lookup and parsing errors also end
            // in rollback.
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void delete(Patient patient) {
        this.initializeDTOs();

        this.getDatabase().beginTransaction();
        try
        {
            // Child rows are removed before the parent row, each through its own DTO, some by the
            // patient object and some by its id.
            this.infoDto.deleteAll(patient);
            this.entourageDto.deleteAll(patient);
            this.entretienDto.deleteAll(patient);
            this.transmissionDto.deleteAll(patient);
            this.constanteDto.deleteAll(patient);
            this.traitementEnCoursDto.deleteAll(patient);
            this.commandeDto.deleteAll(patient);
            // Only unplanned events are cleared; the call takes the patient.
            this.evenementDto.clearUnplannedEvents(patient);
            this.infoSuiviDto.deleteAll(patient);
            this.planDeSoinsDto.clear(patient.getId());
            this.suiviMedicamenteuxDto.clear(patient.getId());
            this.intervenantPatientDto.clear(patient.getId());
            this.rppDto.deleteAll(patient);
            this.evaluationDto.deleteAll(patient);
            this.seanceTraitementDto.clear(patient.getId());

            // Matches on id alone, so rows with this id in every service are removed, while the
            // children above were removed through this patient object.
            this.getDatabase().delete("Malades",
                    "id = ?",
                    new String[]{ patient.getId() });

            this.getDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public Patient cursorToEntity(Cursor cursor) {
        this.initializeDTOs();

        Patient patient = new Patient();
        patient.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        patient.setIdent(cursor.getInt(cursor.getColumnIndexOrThrow("ident")));
        patient.setSexe(cursor.getString(cursor.getColumnIndexOrThrow("sexe")));
        patient.setNomPrenom(cursor.getString(cursor.getColumnIndexOrThrow("nom_prenom")));
        patient.setCivilite(cursor.getString(cursor.getColumnIndexOrThrow("civilite")));
        patient.setNom(cursor.getString(cursor.getColumnIndexOrThrow("nom")));
        patient.setPrenom(cursor.getString(cursor.getColumnIndexOrThrow("prenom")));
        patient.setAdresse(cursor.getString(cursor.getColumnIndexOrThrow("adresse")));
        patient.setInfosAdresse(cursor.getString(cursor.getColumnIndexOrThrow("infos_adresse")));
        patient.setComplementAdresse(cursor.getString(cursor.getColumnIndexOrThrow("complement_adresse")));
        patient.setCommentaireAdresse(cursor.getString(cursor.getColumnIndexOrThrow("commentaire_adresse")));
        patient.setTel(cursor.getString(cursor.getColumnIndexOrThrow("tel")));
        patient.setAge(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
        // Boolean columns are stored as integers; only 1 reads as true, so 0, null (read as 0) or
        // any other value gives false.
        patient.setReseauAuDomicile(cursor.getInt(cursor.getColumnIndexOrThrow("reseau_domicile")) == 1);
        patient.setCleAuService(cursor.getInt(cursor.getColumnIndexOrThrow("cle_service")) == 1);
        patient.setGir(cursor.getInt(cursor.getColumnIndexOrThrow("gir")));
        patient.setNomMedecin(cursor.getString(cursor.getColumnIndexOrThrow("med_nom")));
        patient.setAdresseMedecin(cursor.getString(cursor.getColumnIndexOrThrow("med_adresse")));
        patient.setTelMedecin(cursor.getString(cursor.getColumnIndexOrThrow("med_telpro")));
        // A Referent is always built, even when both columns are null.
        patient.setReferent(new Referent(
                cursor.getString(cursor.getColumnIndexOrThrow("referent_nom")),
                cursor.getString(cursor.getColumnIndexOrThrow("referent_telpro"))));
        patient.setSituations(cursor.getString(cursor.getColumnIndexOrThrow("situations")));
        patient.setIncomplete(cursor.getInt(cursor.getColumnIndexOrThrow("incomplete")) == 1);

        patient.setEntourages(this.entourageDto.getEntouragesByPatientId(patient.getId()));
        patient.setEntretiens(this.entretienDto.getEntretiensByPatientId(patient.getId()));
        patient.setInfoPatients(this.infoDto.getInfosByPatientId(patient.getId()));
        patient.setConstantes(this.constanteDto.getConstantesByPatientId(patient.getId()));
        patient.setTraitementsEnCours(this.traitementEnCoursDto.getListByPatientId(patient.getId()));
        // The service id must be set before the transmission and commande lookups below, because
        // those queries filter on it.
        patient.setServiceId(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
        patient.setTransmissions(this.transmissionDto.getTransmissionsByPatientId(patient.getId(), patient.getServiceId(), false));
        patient.setTransmissionsSociales(this.transmissionDto.getTransmissionsByPatientId(patient.getId(), patient.getServiceId(), true));
        patient.setCommandes(this.commandeDto.getCommandesByPatientId(patient.getId(), patient.getServiceId()));
        patient.setEvenementsPrevus(this.evenementDto.getUnplannedEvents(patient));
        patient.setHasBMR(cursor.getInt(cursor.getColumnIndexOrThrow("has_bmr")) == 1);
        patient.setInfoSuivis(this.infoSuiviDto.getListByPatientId(patient.getId()));
        patient.setPlansDeSoins(this.planDeSoinsDto.getList(patient.getId()));
        patient.setSuivisMedicamenteux(this.suiviMedicamenteuxDto.getList(patient.getId()));
        patient.setDateNaissance(cursor.getString(cursor.getColumnIndexOrThrow("date_naissance")));
        patient.setIntervenants(this.intervenantPatientDto.getList(patient.getId()));
        patient.setReunionsPluriProfessionnelles(this.rppDto.getList(patient.getId()));
        patient.setBeaconId(cursor.getString(cursor.getColumnIndexOrThrow("beacon_id")));
        patient.setTelPortable(cursor.getString(cursor.getColumnIndexOrThrow("tel_portable")));
        patient.setNumeroIPP(cursor.getString(cursor.getColumnIndexOrThrow("numero_ipp")));
        patient.setDateDebutDossierDeDemande(cursor.getString(cursor.getColumnIndexOrThrow("date_entree")));
        patient.setDateDernierIK(cursor.getString(cursor.getColumnIndexOrThrow("date_dernier_ik")));
        patient.setDateDerniereFacturation(cursor.getString(cursor.getColumnIndexOrThrow("date_derniere_facturation")));

        // ik and avq are nullable; a null leaves the Patient's default in place instead of turning
        // it into 0, as getInt would.
        int columnIndex = cursor.getColumnIndexOrThrow("ik");
        if (!cursor.isNull(columnIndex)) {
            patient.setDernierIK(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndexOrThrow("avq");
        if (!cursor.isNull(columnIndex)) {
            patient.setDernierAVQ(cursor.getInt(columnIndex));
        }

        patient.setSeancesTraitement(this.seanceTraitementDto.getList(patient.getId()));

        return patient;
    }

    @Override
    public Patient get(Object id) {
        if (id == null)
            return null;

        String identifiant = id.toString();
        Cursor cursor = this.getDatabase().query("Malades",
                this.allColumns,
                "id = ?",
                new String[]{ identifiant },
                null, null, null);

        cursor.moveToFirst();
        Patient patient = null;
        // Each match overwrites the last, so with the same id stored in two services the last row
        // the cursor returns wins; no match leaves null.
        while (!cursor.isAfterLast()) {
            patient = this.cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return patient;
    }

    /**
     * Like get(Object), but limited to one service when serviceId is non-empty.
     */
    public Patient get(Object id, String serviceId) {
        if (id == null)
            return null;

        String identifiant = id.toString();
        Cursor cursor;
        // A null or empty serviceId falls back to matching on id alone.
        if (TextUtils.isEmpty(serviceId)) {
            cursor = this.getDatabase().query("Malades",
                    this.allColumns,
                    "id = ?",
                    new String[]{identifiant},
                    null, null, null);
        }
        else {
            cursor = this.getDatabase().query("Malades",
                    this.allColumns,
                    "id = ? and service_id = ?",
                    new String[]{identifiant, serviceId},
                    null, null, null);
        }

        cursor.moveToFirst();
        Patient patient = null;
        while (!cursor.isAfterLast()) {
            patient = this.cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return patient;
    }

    public Patient getByBeaconId(int beaconId) {
        // The int is compared as its decimal text against beacon_id; as in get, the last matching
        // row wins and no match gives null.
        String id = String.valueOf(beaconId);
        Cursor cursor = this.getDatabase().query("Malades",
                this.allColumns,
                "beacon_id = ?", new String[]{ id },
                null, null, null);

        cursor.moveToFirst();
        Patient patient = null;
        while (!cursor.isAfterLast()) {
            patient = this.cursorToEntity(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return patient;
    }

    @Override
    public SoapEntityList<Patient> getList() {
        SoapEntityList<Patient> patients = new SoapEntityList<>(Patient.class);
        Cursor cursor = this.getDatabase().query("Malades", this.allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Patient patient = this.cursorToEntity(cursor);
            patients.add(patient);
            cursor.moveToNext();
        }

        cursor.close();

        return patients;
    }

    /**
     * Same as getList() but limited to the given service.
     */
    public SoapEntityList<Patient> getList(String idService) {
        SoapEntityList<Patient> patients = new SoapEntityList<>(Patient.class);
        Cursor cursor = this.getDatabase().query("Malades",
                this.allColumns,
                "service_id = ?",
                new String[]{ idService }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Patient patient = this.cursorToEntity(cursor);
            patients.add(patient);
            cursor.moveToNext();
        }

        cursor.close();

        return patients;
    }

    /**
     * Reads only the id column and loads no child data, so it is much cheaper than getList when
     * only identifiers are needed.
     */
    public ArrayList<String> getListIdentifiants(String idService) {
        ArrayList<String> listIds = new ArrayList<String>();

        Cursor cursor = this.getDatabase().query("Malades",
                new String[] { "id" },
                "service_id = ?",
                new String[]{ idService }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            listIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            cursor.moveToNext();
        }

        cursor.close();

        return listIds;
    }

    /**
     * Returns every row with this id, one Patient per service it appears in, where get keeps only
     * one.
     */
    public ArrayList<Patient> getPatientsWithId(String id) {
        ArrayList<Patient> listPatients = new ArrayList<Patient>();
        Cursor cursor = this.getDatabase().query("Malades",
                this.allColumns,
                "id = ?",
                new String[]{ id }, null, null, null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Patient patient = this.cursorToEntity(cursor);
            listPatients.add(patient);
            cursor.moveToNext();
        }

        cursor.close();

        return listPatients;
    }

    /**
     * Returns the service's patients sorted by nom then prenom, positioned on the first row. The
     * cursor stays open, so the caller must close it; moveToFirst on an empty result just leaves
     * it after the last row.
     */
    public Cursor fetchAllPatients(String serviceId) {
        String orderBy = String.format("%s ASC, %s ASC", "nom", "prenom");

        Cursor cursor = this.getDatabase().query("Malades",
                this.allColumns,
                "service_id = ?",
                new String[]{ serviceId }, null, null, orderBy);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Filters the service's patients by a name prefix, for example "Du" becomes "Du%" and matches
     * "Dupont"; SQLite LIKE ignores ASCII case, and any % or _ typed in the name also acts as a
     * wildcard. As with fetchAllPatients, the caller closes the returned cursor.
     */
    public Cursor fetchPatientsByName(String name, String serviceId) {
        String orderBy = String.format("%s ASC, %s ASC", "nom", "prenom");

        Cursor cursor;
        // An empty name returns the whole service, the same result as fetchAllPatients.
        if (StringUtils.isEmpty(name) || name.length() == 0) {
            cursor = this.getDatabase().query("Malades",
                    this.allColumns,
                    "service_id = ?",
                    new String[]{ serviceId }, null, null, orderBy);
        }
        else {
            // Le préfixe du nom est passé en paramètre lié
            cursor = this.getDatabase().query(true, "Malades", this.allColumns,
                    "nom like ? and service_id = ?",
                    new String[]{ name + "%", serviceId }, null, null, orderBy, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    @Override
    public void insertList(List<Patient> itemList) {
        this.insertList(itemList, null);
    }

    /**
     * Makes stored patients match itemList: each item is inserted or updated, then stored patients
     * not in the list are deleted. All of it runs in one transaction, and the nested insert,
     * update and delete transactions join it.
     */
    public void insertList(List<Patient> itemList, String idService) {
        this.getDatabase().beginTransaction();
        try {
            for (Patient item : itemList) {
                // exists() matches on id and service, so the same id under a new service is
                // inserted as a new row, not updated.
                if (!this.exists(item))
                    this.insert(item);
                else
                    this.update(item);
            }

            SoapEntityList<Patient> patientList;
            // Sets how far the deletion pass reaches. For example, with idService "S1", patients
            // of other services are left alone; with null or "", every stored patient missing from
            // itemList is deleted, whatever its service.
            if (!TextUtils.isEmpty(idService))
                patientList = this.getList(idService);
            else
                patientList = this.getList();

            // On supprime ceux qui ne sont pas dans la liste que l'on a stocké
            for (Patient itemToDelete : patientList) {
                // List.contains relies on Patient.equals to pair stored rows with incoming items;
                // a stored patient that equals none of them is deleted along with its children.
                if (!itemList.contains(itemToDelete))
                    this.delete(itemToDelete);
            }

            this.getDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
            // Unlike the single-patient methods, the failure is rethrown after reporting, once
            // endTransaction has rolled back the whole sync.
            throw ex;
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public void clear() {
        this.initializeDTOs();
        this.getDatabase().beginTransaction();
        try {
            this.getDatabase().delete("Malades", null, null);
            this.entourageDto.clear();
            this.entretienDto.clear();
            this.infoDto.clear();
            this.transmissionDto.clear();
            this.constanteDto.clear();
            this.traitementEnCoursDto.clear();
            this.commandeDto.clear();
            this.infoSuiviDto.clear();
            this.planDeSoinsDto.clear();
            this.suiviMedicamenteuxDto.clear();
            this.intervenantPatientDto.clear();
            this.rppDto.clear();
            this.evaluationDto.clear();
            // Rows flagged a_traiter are kept, so validations not yet sent still go out.
            this.seanceTraitementDto.deleteUnflagged(this.seanceTraitementDto.getList());

            this.getDatabase().setTransactionSuccessful();
        }
        catch (SQLException ex) {
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            this.getDatabase().endTransaction();
        }
    }

    @Override
    public boolean exists(Patient patient) {
        String whereClause = String.format("%s = ? AND %s = ?", "id", "service_id");
        boolean exist = false;
        // On a closed database this returns false without querying, so insertList would then try
        // an insert.
        if (this.getDatabase().isOpen()) {
            // SELECT 1 fetches no columns; only the row count matters.
            Cursor cursor = this.getDatabase().rawQuery("SELECT 1 FROM Malades WHERE " + whereClause, new String[] { String.valueOf(patient.getId()), String.valueOf(patient.getServiceId()) });
            if (cursor.getCount() > 0)
                exist = true;
            cursor.close();
        }

        return exist;
    }
}
