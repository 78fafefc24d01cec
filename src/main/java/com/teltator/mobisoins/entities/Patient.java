/*
 * Holds one patient record, built either from a SOAP response or from a Parcel, and lets screens
 * edit its child lists in memory. The SOAP constructor maps named properties to scalar fields and
 * each nested list through SoapEntityList, keeping a default when a property is absent.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because
 * Parcel data is positional. Filter methods derive new lists from infoSuivis by discipline code
 * and flags, while the add, update and delete methods change the lists that the getters return.
 * Equality and hashing use only id, while ordering uses nom then prenom, so two namesakes can
 * compare as 0 yet differ.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.entities.enumerations.TypeSuivi;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Un patient (table "Malades") avec ses listes filles : infos, entourage, entretiens,
 * transmissions, constantes, traitements, commandes, suivis, plans de soins, évaluations...
 * Identity is the id, and natural ordering is by name.
 */
public class Patient extends Validatable implements Parcelable, SoapObjectFactory<Patient>, Comparable<Patient> {
    /**
     * Key for equals and hashCode, filled from the SOAP property Indi_code.
     */
    private String id;
    /**
     * Read from the SOAP property Ident, and 0 when that property is absent or null.
     */
    private int ident;
    private String nomPrenom;
    private String civilite;
    private String sexe;
    private String nom;
    private String prenom;
    private String adresse;
    private String infosAdresse;
    private String complementAdresse;
    private String commentaireAdresse;
    private String tel;
    private int age;
    private boolean reseauAuDomicile;
    private boolean cleAuService;
    private int gir;
    /**
     * Starts at -1, and the SOAP constructor also falls back to -1. A Patient with no such value
     * therefore reads -1 however it was built. dernierAVQ below follows the same rule.
     */
    private int dernierIK = -1;
    private int dernierAVQ = -1;
    private String nomMedecin;
    private String adresseMedecin;
    private String telMedecin;
    /**
     * Stays null when the SOAP object carries no Referent. writeParcelable and readParcelable
     * carry that null through a Parcel.
     */
    private Referent referent;
    private String situations;
    private boolean incomplete;
    private String serviceId;
    private boolean hasBMR;
    private String dateNaissance;
    private String beaconId;
    private String telPortable;
    private String numeroIPP;
    private String dateDebutDossierDeDemande;
    private String dateDernierIK;
    private String dateDerniereFacturation;

    /**
     * Every child list starts as an empty ArrayList. An absent SOAP list therefore stays empty,
     * the Parcel constructor has a list to append into, and the add methods work on a fresh
     * Patient.
     */
    private List<InfoPatient> infoPatients = new ArrayList<>();
    private List<Entourage> entourages = new ArrayList<>();
    private List<Entretien> entretiens = new ArrayList<>();
    private List<Transmission> transmissions = new ArrayList<>();
    private List<Transmission> transmissionsSociales = new ArrayList<>();
    private List<Constante> constantes = new ArrayList<>();
    private List<TraitementEnCours> traitementsEnCours = new ArrayList<>();
    private List<Commande> commandes = new ArrayList<>();
    private List<Evenement> evenementsPrevus = new ArrayList<>();
    private List<InfoSuivi> infoSuivis = new ArrayList<>();
    private List<PlanDeSoins> plansDeSoins = new ArrayList<>();
    private List<SuiviMedicamenteux> suivisMedicamenteux = new ArrayList<>();
    private List<IntervenantPatient> intervenants = new ArrayList<>();
    private List<ReunionPluriProfessionnelle> reunionsPluriProfessionnelles = new ArrayList<>();
    private List<Evaluation> evaluations = new ArrayList<>();
    private List<SeanceTraitement> seancesTraitement = new ArrayList<>();

    /**
     * Leaves strings and referent null, ints at 0 except dernierIK and dernierAVQ at -1, booleans
     * false and every list empty.
     */
    public Patient() {
    }

    /**
     * Copies each property by its SOAP name; Indi_code fills id and Serv_code fills serviceId.
     * Strings go through getPropertySafelyAsString. Numbers, booleans, the referent and the lists
     * are read only when hasProperty holds and the value is non-null; otherwise they keep a
     * default.
     */
    public Patient(SoapObject object) {
        this.id = object.getPropertySafelyAsString("Indi_code");
        // A present value that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException, which aborts the whole constructor. The same holds for Age, Gir,
        // DernierIK and DernierAVQ below.
        this.ident = object.hasProperty("Ident") && object.getProperty("Ident") != null ? Integer.parseInt(object.getPropertySafelyAsString("Ident")) : 0;
        this.nomPrenom = object.getPropertySafelyAsString("NomPrenom");
        this.civilite = object.getPropertySafelyAsString("Civilite");
        this.sexe = object.getPropertySafelyAsString("Sexe");
        this.nom = object.getPropertySafelyAsString("Nom");
        this.prenom = object.getPropertySafelyAsString("Prenom");
        this.adresse = object.getPropertySafelyAsString("Adresse");
        this.infosAdresse = object.getPropertySafelyAsString("InfosAdresse");
        this.complementAdresse = object.getPropertySafelyAsString("ComplementAdresse");
        this.commentaireAdresse = object.getPropertySafelyAsString("CommentaireAdresse");
        this.tel = object.getPropertySafelyAsString("Tel");
        this.age = object.hasProperty("Age") && object.getProperty("Age") != null ? Integer.parseInt(object.getPropertySafelyAsString("Age")) : 0;
        // Boolean.valueOf yields true only for the text true in any letter case, so a value such
        // as 1 gives false. The same applies to CleAuService, Incomplete and HasBMR.
        this.reseauAuDomicile = object.hasProperty("ReseauAuDomicile") && object.getProperty("ReseauAuDomicile") != null ? Boolean.valueOf(object.getPropertySafelyAsString("ReseauAuDomicile")) : false;
        this.cleAuService = object.hasProperty("CleAuService") && object.getProperty("CleAuService") != null ? Boolean.valueOf(object.getPropertySafelyAsString("CleAuService")) : false;
        this.gir = object.hasProperty("Gir") && object.getProperty("Gir") != null ? Integer.parseInt(object.getPropertySafelyAsString("Gir")) : 0;
        this.dernierIK = object.hasProperty("DernierIK") && object.getProperty("DernierIK") != null ? Integer.parseInt(object.getPropertySafelyAsString("DernierIK")) : -1;
        this.dernierAVQ = object.hasProperty("DernierAVQ") && object.getProperty("DernierAVQ") != null ? Integer.parseInt(object.getPropertySafelyAsString("DernierAVQ")) : -1;
        this.nomMedecin = object.getPropertySafelyAsString("NomMedecin");
        this.adresseMedecin = object.getPropertySafelyAsString("AdresseMedecin");
        this.telMedecin = object.getPropertySafelyAsString("TelMedecin");
        // The Referent property must be a nested SoapObject for this cast to succeed.
        SoapObject referentObject = object.hasProperty("Referent") && object.getProperty("Referent") != null ? (SoapObject) object.getProperty("Referent") : null;
        if (referentObject != null)
            this.referent = new Referent(referentObject);
        this.situations = object.getPropertySafelyAsString("Situations");
        this.incomplete = object.hasProperty("Incomplete") && object.getProperty("Incomplete") != null ? Boolean.valueOf(object.getPropertySafelyAsString("Incomplete")) : false;
        this.serviceId = object.getPropertySafelyAsString("Serv_code");
        this.hasBMR = object.hasProperty("HasBMR") && object.getProperty("HasBMR") != null ? Boolean.valueOf(object.getPropertySafelyAsString("HasBMR")) : false;
        this.dateNaissance = object.getPropertySafelyAsString("DateNaissance");
        this.beaconId = object.getPropertySafelyAsString("BeaconId");
        this.telPortable = object.getPropertySafelyAsString("TelPortable");
        this.numeroIPP = object.getPropertySafelyAsString("NumeroIPP");
        this.dateDebutDossierDeDemande = object.getPropertySafelyAsString("DateDebutDossierDeDemande");
        this.dateDernierIK = object.getPropertySafelyAsString("DateDernierIK");
        this.dateDerniereFacturation = object.getPropertySafelyAsString("DateDerniereFacturation");

        // Child lists: an absent list stays empty.
        SoapObject list;
        // The one local variable is reused for every list. Each property, when present, must be a
        // nested SoapObject, which SoapEntityList turns into a list of the given class, replacing
        // the empty default.
        list = object.hasProperty("Infos") && object.getProperty("Infos") != null ? (SoapObject) object.getProperty("Infos") : null;
        if (list != null)
            this.infoPatients = new SoapEntityList<>(InfoPatient.class).fromSoapObject(list);
        list = object.hasProperty("Entourages") && object.getProperty("Entourages") != null ? (SoapObject) object.getProperty("Entourages") : null;
        if (list != null)
            this.entourages = new SoapEntityList<>(Entourage.class).fromSoapObject(list);
        list = object.hasProperty("Entretiens") && object.getProperty("Entretiens") != null ? (SoapObject) object.getProperty("Entretiens") : null;
        if (list != null)
            this.entretiens = new SoapEntityList<>(Entretien.class).fromSoapObject(list);
        list = object.hasProperty("Transmissions") && object.getProperty("Transmissions") != null ? (SoapObject) object.getProperty("Transmissions") : null;
        if (list != null)
            this.transmissions = new SoapEntityList<>(Transmission.class).fromSoapObject(list);
        // Social transmissions use the same Transmission class but go into their own list.
        // addTransmission, updateTransmission and deleteTransmission choose between the two lists
        // by the isSociale flag.
        list = object.hasProperty("TransmissionsSociales") && object.getProperty("TransmissionsSociales") != null ? (SoapObject) object.getProperty("TransmissionsSociales") : null;
        if (list != null)
            this.transmissionsSociales = new SoapEntityList<>(Transmission.class).fromSoapObject(list);
        list = object.hasProperty("Constantes") && object.getProperty("Constantes") != null ? (SoapObject) object.getProperty("Constantes") : null;
        if (list != null)
            this.constantes = new SoapEntityList<>(Constante.class).fromSoapObject(list);
        list = object.hasProperty("TraitementsEnCours") && object.getProperty("TraitementsEnCours") != null ? (SoapObject) object.getProperty("TraitementsEnCours") : null;
        if (list != null)
            this.traitementsEnCours = new SoapEntityList<>(TraitementEnCours.class).fromSoapObject(list);
        list = object.hasProperty("Commandes") && object.getProperty("Commandes") != null ? (SoapObject) object.getProperty("Commandes") : null;
        if (list != null)
            this.commandes = new SoapEntityList<>(Commande.class).fromSoapObject(list);
        list = object.hasProperty("EvenementsPrevus") && object.getProperty("EvenementsPrevus") != null ? (SoapObject) object.getProperty("EvenementsPrevus") : null;
        if (list != null)
            this.evenementsPrevus = new SoapEntityList<>(Evenement.class).fromSoapObject(list);
        list = object.hasProperty("InfoSuivis") && object.getProperty("InfoSuivis") != null ? (SoapObject) object.getProperty("InfoSuivis") : null;
        if (list != null)
            this.infoSuivis = new SoapEntityList<>(InfoSuivi.class).fromSoapObject(list);
        list = object.hasProperty("PlansDeSoins") && object.getProperty("PlansDeSoins") != null ? (SoapObject) object.getProperty("PlansDeSoins") : null;
        if (list != null)
            this.plansDeSoins = new SoapEntityList<>(PlanDeSoins.class).fromSoapObject(list);
        list = object.hasProperty("SuivisMedicamenteux") && object.getProperty("SuivisMedicamenteux") != null ? (SoapObject) object.getProperty("SuivisMedicamenteux") : null;
        if (list != null)
            this.suivisMedicamenteux = new SoapEntityList<>(SuiviMedicamenteux.class).fromSoapObject(list);
        list = object.hasProperty("Intervenants") && object.getProperty("Intervenants") != null ? (SoapObject) object.getProperty("Intervenants") : null;
        if (list != null)
            this.intervenants = new SoapEntityList<>(IntervenantPatient.class).fromSoapObject(list);
        list = object.hasProperty("ReunionsPluriProfessionnelles") && object.getProperty("ReunionsPluriProfessionnelles") != null ? (SoapObject) object.getProperty("ReunionsPluriProfessionnelles") : null;
        if (list != null)
            this.reunionsPluriProfessionnelles = new SoapEntityList<>(ReunionPluriProfessionnelle.class).fromSoapObject(list);
        list = object.hasProperty("Evaluations") && object.getProperty("Evaluations") != null ? (SoapObject) object.getProperty("Evaluations") : null;
        if (list != null)
            this.evaluations = new SoapEntityList<>(Evaluation.class).fromSoapObject(list);
        list = object.hasProperty("SeancesTraitement") && object.getProperty("SeancesTraitement") != null ? (SoapObject) object.getProperty("SeancesTraitement") : null;
        if (list != null)
            this.seancesTraitement = new SoapEntityList<>(SeanceTraitement.class).fromSoapObject(list);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Lists are appended into the lists
     * already created by the field initializers.
     */
    public Patient(Parcel in) {
        // Parcel data is positional. Each read here must match the type and position of the write
        // in writeToParcel, or every later field is read from the wrong bytes.
        this.id = in.readString();
        this.ident = in.readInt();
        this.nomPrenom = in.readString();
        this.civilite = in.readString();
        this.sexe = in.readString();
        this.nom = in.readString();
        this.prenom = in.readString();
        this.adresse = in.readString();
        this.infosAdresse = in.readString();
        this.complementAdresse = in.readString();
        this.commentaireAdresse = in.readString();
        this.tel = in.readString();
        this.age = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        this.reseauAuDomicile = in.readByte() != 0;
        this.cleAuService = in.readByte() != 0;
        this.gir = in.readInt();
        this.dernierIK = in.readInt();
        this.dernierAVQ = in.readInt();
        this.nomMedecin = in.readString();
        this.adresseMedecin = in.readString();
        this.telMedecin = in.readString();
        // The Referent class loader lets readParcelable locate Referent's CREATOR; a null marker
        // written for a null referent comes back as null.
        this.referent = in.readParcelable(Referent.class.getClassLoader());
        this.situations = in.readString();
        this.incomplete = in.readByte() != 0;
        this.serviceId = in.readString();
        this.hasBMR = in.readByte() != 0;
        this.dateNaissance = in.readString();
        this.beaconId = in.readString();
        this.telPortable = in.readString();
        this.numeroIPP = in.readString();
        this.dateDebutDossierDeDemande = in.readString();
        this.dateDernierIK = in.readString();
        this.dateDerniereFacturation = in.readString();
        // readList appends to the existing list, which the field initializers have already created
        // empty before this body runs.
        in.readList(this.infoPatients, InfoPatient.class.getClassLoader());
        in.readList(this.entourages, Entourage.class.getClassLoader());
        in.readList(this.entretiens, Entretien.class.getClassLoader());
        in.readList(this.transmissions, Transmission.class.getClassLoader());
        in.readList(this.transmissionsSociales, Transmission.class.getClassLoader());
        in.readList(this.constantes, Constante.class.getClassLoader());
        in.readList(this.traitementsEnCours, TraitementEnCours.class.getClassLoader());
        in.readList(this.commandes, Commande.class.getClassLoader());
        in.readList(this.evenementsPrevus, Evenement.class.getClassLoader());
        in.readList(this.infoSuivis, InfoSuivi.class.getClassLoader());
        in.readList(this.plansDeSoins, PlanDeSoins.class.getClassLoader());
        in.readList(this.suivisMedicamenteux, SuiviMedicamenteux.class.getClassLoader());
        in.readList(this.intervenants, IntervenantPatient.class.getClassLoader());
        in.readList(this.reunionsPluriProfessionnelles, ReunionPluriProfessionnelle.class.getClassLoader());
        in.readList(this.evaluations, Evaluation.class.getClassLoader());
        in.readList(this.seancesTraitement, SeanceTraitement.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild a Patient from a
     * Parcel. newArray only allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel in) {
            return new Patient(in);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };

    @Override
    public Patient create(SoapObject object) {
        return new Patient(object);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. Adding a field means writing it
        // here and reading it there at the same position.
        dest.writeString(this.id);
        dest.writeInt(this.ident);
        dest.writeString(this.nomPrenom);
        dest.writeString(this.civilite);
        dest.writeString(this.sexe);
        dest.writeString(this.nom);
        dest.writeString(this.prenom);
        dest.writeString(this.adresse);
        dest.writeString(this.infosAdresse);
        dest.writeString(this.complementAdresse);
        dest.writeString(this.commentaireAdresse);
        dest.writeString(this.tel);
        dest.writeInt(this.age);
        dest.writeByte((byte) (this.reseauAuDomicile ? 1 : 0));
        dest.writeByte((byte) (this.cleAuService ? 1 : 0));
        dest.writeInt(this.gir);
        dest.writeInt(this.dernierIK);
        dest.writeInt(this.dernierAVQ);
        dest.writeString(this.nomMedecin);
        dest.writeString(this.adresseMedecin);
        dest.writeString(this.telMedecin);
        dest.writeParcelable(this.referent, flags);
        dest.writeString(this.situations);
        dest.writeByte((byte) (this.incomplete ? 1 : 0));
        dest.writeString(this.serviceId);
        dest.writeByte((byte) (this.hasBMR ? 1 : 0));
        dest.writeString(this.dateNaissance);
        dest.writeString(this.beaconId);
        dest.writeString(this.telPortable);
        dest.writeString(this.numeroIPP);
        dest.writeString(this.dateDebutDossierDeDemande);
        dest.writeString(this.dateDernierIK);
        dest.writeString(this.dateDerniereFacturation);
        // writeList stores each element together with a type marker. The Parcel constructor reads
        // the lists back in this same order into its pre-made lists.
        dest.writeList(this.infoPatients);
        dest.writeList(this.entourages);
        dest.writeList(this.entretiens);
        dest.writeList(this.transmissions);
        dest.writeList(this.transmissionsSociales);
        dest.writeList(this.constantes);
        dest.writeList(this.traitementsEnCours);
        dest.writeList(this.commandes);
        dest.writeList(this.evenementsPrevus);
        dest.writeList(this.infoSuivis);
        dest.writeList(this.plansDeSoins);
        dest.writeList(this.suivisMedicamenteux);
        dest.writeList(this.intervenants);
        dest.writeList(this.reunionsPluriProfessionnelles);
        dest.writeList(this.evaluations);
        dest.writeList(this.seancesTraitement);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    // GETTERS / SETTERS

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }

    public String getNomPrenom() {
        return nomPrenom;
    }

    public void setNomPrenom(String nomPrenom) {
        this.nomPrenom = nomPrenom;
    }

    public String getCivilite() {
        return civilite;
    }

    public void setCivilite(String civilite) {
        this.civilite = civilite;
    }

    public String getSexe() {
        return sexe;
    }

    public void setSexe(String sexe) {
        this.sexe = sexe;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getInfosAdresse() {
        return infosAdresse;
    }

    public void setInfosAdresse(String infosAdresse) {
        this.infosAdresse = infosAdresse;
    }

    public String getComplementAdresse() {
        return complementAdresse;
    }

    public void setComplementAdresse(String complementAdresse) {
        this.complementAdresse = complementAdresse;
    }

    public String getCommentaireAdresse() {
        return commentaireAdresse;
    }

    public void setCommentaireAdresse(String commentaireAdresse) {
        this.commentaireAdresse = commentaireAdresse;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isReseauAuDomicile() {
        return reseauAuDomicile;
    }

    public void setReseauAuDomicile(boolean reseauAuDomicile) {
        this.reseauAuDomicile = reseauAuDomicile;
    }

    public boolean isCleAuService() {
        return cleAuService;
    }

    public void setCleAuService(boolean cleAuService) {
        this.cleAuService = cleAuService;
    }

    public int getGir() {
        return gir;
    }

    public void setGir(int gir) {
        this.gir = gir;
    }

    public int getDernierIK() {
        return dernierIK;
    }

    public void setDernierIK(int dernierIK) {
        this.dernierIK = dernierIK;
    }

    public int getDernierAVQ() {
        return dernierAVQ;
    }

    public void setDernierAVQ(int dernierAVQ) {
        this.dernierAVQ = dernierAVQ;
    }

    public String getNomMedecin() {
        return nomMedecin;
    }

    public void setNomMedecin(String nomMedecin) {
        this.nomMedecin = nomMedecin;
    }

    public String getAdresseMedecin() {
        return adresseMedecin;
    }

    public void setAdresseMedecin(String adresseMedecin) {
        this.adresseMedecin = adresseMedecin;
    }

    public String getTelMedecin() {
        return telMedecin;
    }

    public void setTelMedecin(String telMedecin) {
        this.telMedecin = telMedecin;
    }

    public Referent getReferent() {
        return referent;
    }

    public void setReferent(Referent referent) {
        this.referent = referent;
    }

    public String getSituations() {
        return situations;
    }

    public void setSituations(String situations) {
        this.situations = situations;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public boolean isHasBMR() {
        return hasBMR;
    }

    public void setHasBMR(boolean hasBMR) {
        this.hasBMR = hasBMR;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getTelPortable() {
        return telPortable;
    }

    public void setTelPortable(String telPortable) {
        this.telPortable = telPortable;
    }

    public String getNumeroIPP() {
        return numeroIPP;
    }

    public void setNumeroIPP(String numeroIPP) {
        this.numeroIPP = numeroIPP;
    }

    public String getDateDebutDossierDeDemande() {
        return dateDebutDossierDeDemande;
    }

    public void setDateDebutDossierDeDemande(String dateDebutDossierDeDemande) {
        this.dateDebutDossierDeDemande = dateDebutDossierDeDemande;
    }

    public String getDateDernierIK() {
        return dateDernierIK;
    }

    public void setDateDernierIK(String dateDernierIK) {
        this.dateDernierIK = dateDernierIK;
    }

    public String getDateDerniereFacturation() {
        return dateDerniereFacturation;
    }

    public void setDateDerniereFacturation(String dateDerniereFacturation) {
        this.dateDerniereFacturation = dateDerniereFacturation;
    }

    public List<InfoPatient> getInfoPatients() {
        return infoPatients;
    }

    public void setInfoPatients(List<InfoPatient> infoPatients) {
        this.infoPatients = infoPatients;
    }

    public List<Entourage> getEntourages() {
        return entourages;
    }

    public void setEntourages(List<Entourage> entourages) {
        this.entourages = entourages;
    }

    public List<Entretien> getEntretiens() {
        return entretiens;
    }

    public void setEntretiens(List<Entretien> entretiens) {
        this.entretiens = entretiens;
    }

    public List<Transmission> getTransmissions() {
        return transmissions;
    }

    public void setTransmissions(List<Transmission> transmissions) {
        this.transmissions = transmissions;
    }

    public List<Transmission> getTransmissionsSociales() {
        return transmissionsSociales;
    }

    public void setTransmissionsSociales(List<Transmission> transmissionsSociales) {
        this.transmissionsSociales = transmissionsSociales;
    }

    public List<Constante> getConstantes() {
        return constantes;
    }

    public void setConstantes(List<Constante> constantes) {
        this.constantes = constantes;
    }

    public List<TraitementEnCours> getTraitementsEnCours() {
        return traitementsEnCours;
    }

    public void setTraitementsEnCours(List<TraitementEnCours> traitementsEnCours) {
        this.traitementsEnCours = traitementsEnCours;
    }

    public List<Commande> getCommandes() {
        return commandes;
    }

    public void setCommandes(List<Commande> commandes) {
        this.commandes = commandes;
    }

    public List<Evenement> getEvenementsPrevus() {
        return evenementsPrevus;
    }

    public void setEvenementsPrevus(List<Evenement> evenementsPrevus) {
        this.evenementsPrevus = evenementsPrevus;
    }

    public List<InfoSuivi> getInfoSuivis() {
        return infoSuivis;
    }

    public void setInfoSuivis(List<InfoSuivi> infoSuivis) {
        this.infoSuivis = infoSuivis;
    }

    public List<PlanDeSoins> getPlansDeSoins() {
        return plansDeSoins;
    }

    public void setPlansDeSoins(List<PlanDeSoins> plansDeSoins) {
        this.plansDeSoins = plansDeSoins;
    }

    public List<SuiviMedicamenteux> getSuivisMedicamenteux() {
        return suivisMedicamenteux;
    }

    public void setSuivisMedicamenteux(List<SuiviMedicamenteux> suivisMedicamenteux) {
        this.suivisMedicamenteux = suivisMedicamenteux;
    }

    public List<IntervenantPatient> getIntervenants() {
        return intervenants;
    }

    public void setIntervenants(List<IntervenantPatient> intervenants) {
        this.intervenants = intervenants;
    }

    public List<ReunionPluriProfessionnelle> getReunionsPluriProfessionnelles() {
        return reunionsPluriProfessionnelles;
    }

    public void setReunionsPluriProfessionnelles(List<ReunionPluriProfessionnelle> reunionsPluriProfessionnelles) {
        this.reunionsPluriProfessionnelles = reunionsPluriProfessionnelles;
    }

    public List<Evaluation> getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(List<Evaluation> evaluations) {
        this.evaluations = evaluations;
    }

    public List<SeanceTraitement> getSeancesTraitement() {
        return seancesTraitement;
    }

    public void setSeancesTraitement(List<SeanceTraitement> seancesTraitement) {
        this.seancesTraitement = seancesTraitement;
    }

    /**
     * @return "civilité nom", or the name alone when there is no civilité (used in notifications)
     */
    public String getCiviliteNom() {
        // TextUtils.isEmpty treats null and the empty string alike. For example, civilite Mme and
        // nom Martin give "Mme Martin", and a null civilite gives "Martin". A null nom with a
        // civilite yields the word null after the space.
        return TextUtils.isEmpty(civilite) ? nom : civilite + " " + nom;
    }

    // SUIVIS (infoSuivis filtered by discipline, with the same codes as SuiviFragment.findEntretien)

    private List<InfoSuivi> getInfoSuivisByDiscCode(int... discCodes) {
        // Keeps, in list order, each entry whose discipline code equals any of the given codes.
        // The break stops at the first matching code, so an entry is added once even if a code is
        // passed twice. A null infoSuivis or an empty code list gives an empty list. For example,
        // codes 0, 1, 13 against entries coded 1, 5, 13 return the first and third entries.
        List<InfoSuivi> list = new ArrayList<>();
        if (this.infoSuivis != null) {
            for (InfoSuivi infoSuivi : this.infoSuivis) {
                for (int discCode : discCodes) {
                    if (infoSuivi.getDiscCode() == discCode) {
                        list.add(infoSuivi);
                        break;
                    }
                }
            }
        }
        return list;
    }

    public List<InfoSuivi> getInfoSuivisMedecin() {
        // Each wrapper returns a new list, so changing the result leaves infoSuivis untouched.
        // This one uses code 2, the next three single-code filters use 3, 4 and 8, and
        // pre-admissions gather 0, 1 and 13.
        return getInfoSuivisByDiscCode(2);
    }

    public List<InfoSuivi> getInfoSuivisSociaux() {
        return getInfoSuivisByDiscCode(3);
    }

    public List<InfoSuivi> getInfosSuivisPsy() {
        return getInfoSuivisByDiscCode(4);
    }

    public List<InfoSuivi> getInfoSuivisPreAdmissions() {
        return getInfoSuivisByDiscCode(0, 1, 13);
    }

    public List<InfoSuivi> getInfosSuivisDietetiques() {
        return getInfoSuivisByDiscCode(8);
    }

    /**
     * HAD: code 5 entries whose type is the nursing follow-up.
     */
    public List<InfoSuivi> getInfoSuivisInfirmier() {
        // Together with getAutresInfoSuivis, this splits the code 5 entries in two. An entry whose
        // type equals the INFIRMIER id goes here, and every other one goes there, so no entry is
        // in both and none is dropped.
        List<InfoSuivi> list = new ArrayList<>();
        for (InfoSuivi infoSuivi : getInfoSuivisByDiscCode(5)) {
            if (infoSuivi.getType() == TypeSuivi.INFIRMIER.getId())
                list.add(infoSuivi);
        }
        return list;
    }

    /**
     * HAD: code 5 entries that are not nursing follow-ups.
     */
    public List<InfoSuivi> getAutresInfoSuivis() {
        List<InfoSuivi> list = new ArrayList<>();
        for (InfoSuivi infoSuivi : getInfoSuivisByDiscCode(5)) {
            if (infoSuivi.getType() != TypeSuivi.INFIRMIER.getId())
                list.add(infoSuivi);
        }
        return list;
    }

    /**
     * SSIAD: code 5 entries that are not evolutions.
     */
    public List<InfoSuivi> getDiagnosticsInfirmier() {
        // Together with getEvolutionMedicalesSSIAD, this splits the same code 5 entries by
        // isEvolution instead of by type. The two splits are independent, so one entry can show up
        // both in an HAD list and in an SSIAD list.
        List<InfoSuivi> list = new ArrayList<>();
        for (InfoSuivi infoSuivi : getInfoSuivisByDiscCode(5)) {
            if (!infoSuivi.isEvolution())
                list.add(infoSuivi);
        }
        return list;
    }

    /**
     * SSIAD: code 5 entries that are evolutions.
     */
    public List<InfoSuivi> getEvolutionMedicalesSSIAD() {
        List<InfoSuivi> list = new ArrayList<>();
        for (InfoSuivi infoSuivi : getInfoSuivisByDiscCode(5)) {
            if (infoSuivi.isEvolution())
                list.add(infoSuivi);
        }
        return list;
    }

    // OPERATIONS on the in-memory lists

    public void addInfoSuivi(InfoSuivi infoSuivi) {
        // These helpers change the list object the patient holds at that moment, the same one the
        // getters return, so a caller's reference sees the change. If a setter stored null, they
        // throw NullPointerException.
        infoSuivis.add(infoSuivi);
    }

    public void addCommande(Commande commande) {
        commandes.add(commande);
    }

    public void deleteCommande(Commande commande) {
        // List.remove drops only the first element equal to the argument under Commande.equals,
        // and changes nothing when none matches.
        commandes.remove(commande);
    }

    public void addConstante(Constante constante) {
        constantes.add(constante);
    }

    public void addEvaluation(Evaluation evaluation) {
        evaluations.add(evaluation);
    }

    public void deleteEvaluation(Evaluation evaluation) {
        evaluations.remove(evaluation);
    }

    /**
     * Replaces the evaluation with the same id, or adds it when the list does not hold it yet.
     */
    public void updateEvaluation(Evaluation evaluation) {
        // indexOf relies on Evaluation.equals and returns the first match, so only that element is
        // replaced. With no match, the evaluation is appended at the end.
        int index = evaluations.indexOf(evaluation);
        if (index >= 0)
            evaluations.set(index, evaluation);
        else
            evaluations.add(evaluation);
    }

    public void updateEvaluations(List<Evaluation> evaluations) {
        // Keeps the given list itself, so later addEvaluation or updateEvaluation calls also
        // change the caller's list.
        this.evaluations = evaluations;
    }

    /**
     * The transmission goes to the social or the ordinary list according to its own flag.
     */
    public void addTransmission(Transmission transmission) {
        (transmission.isSociale() ? transmissionsSociales : transmissions).add(transmission);
    }

    /**
     * Replaces the transmission with the same id in its list, or adds it when it is not there.
     */
    public void updateTransmission(Transmission transmission) {
        // The list is chosen by the incoming transmission's flag. If the stored copy had the other
        // flag, it is not found here: it stays in its old list, and the new one is appended to the
        // other list.
        List<Transmission> list = transmission.isSociale() ? transmissionsSociales : transmissions;
        for (int i = 0; i < list.size(); i++) {
            // Ids are compared with ==, and the method returns after the first match, so a later
            // entry with the same id is left unchanged.
            if (list.get(i).getId() == transmission.getId()) {
                list.set(i, transmission);
                return;
            }
        }
        list.add(transmission);
    }

    public void deleteTransmission(Transmission transmission) {
        // Looks up the entry the same way as updateTransmission, by the incoming flag and == on
        // ids.
        List<Transmission> list = transmission.isSociale() ? transmissionsSociales : transmissions;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == transmission.getId()) {
                // Returning right after remove avoids stepping over indexes that have shifted down
                // by one. With no match, nothing is removed.
                list.remove(i);
                return;
            }
        }
    }

    /**
     * @param social true replaces the social transmissions, false the ordinary ones
     */
    public void updateTransmissions(List<Transmission> transmissions, boolean social) {
        // As in updateEvaluations, the list itself is kept, so later add or update calls reach the
        // caller's list.
        if (social)
            this.transmissionsSociales = transmissions;
        else
            this.transmissions = transmissions;
    }

    /**
     * Replaces the séance de traitement with the same id, or adds it when it is not there.
     */
    public void updateSeanceTraitement(SeanceTraitement seanceTraitement) {
        // The caller may pass the dialog result as is, which can be null.
        if (seanceTraitement == null)
            return;
        // Uses the same replace-or-append pass as updateTransmission, over the single
        // seancesTraitement list.
        for (int i = 0; i < seancesTraitement.size(); i++) {
            if (seancesTraitement.get(i).getId() == seanceTraitement.getId()) {
                seancesTraitement.set(i, seanceTraitement);
                return;
            }
        }
        seancesTraitement.add(seanceTraitement);
    }

    @Override
    public boolean equals(Object o) {
        // Any Patient subclass passes the instanceof test. Two patients whose ids are both null
        // count as equal.
        if (o == null || !(o instanceof Patient))
            return false;
        Patient other = (Patient) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // The same id gives the same hash, as HashMap and HashSet need, and a null id hashes to 0
        // to match equals.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Orders by nom, then by prenom on a tie. Both fields must be non-null on both sides.
     */
    @Override
    public int compareTo(Patient another) {
        // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zola" sorts
        // before "abel". For example, Martin Anne against Martin Paul ties on nom, then "Anne"
        // before "Paul" gives a negative result. Namesakes with different ids compare as 0 yet are
        // not equal, so a TreeSet keeps only one of them.
        int res = nom.compareTo(another.nom);
        if (res == 0) {
            res = prenom.compareTo(another.prenom);
        }
        return res;
    }
}
