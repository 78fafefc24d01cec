/*
 * Holds one treatment-session record for a patient. It is built from a ksoap2 SoapObject received
 * from a SOAP service, passed between Android components as a Parcelable, sorted by session time
 * and then label, and compared by id, patient and service. The SOAP constructor, the Parcel
 * constructor and writeToParcel all fill or read the same fields, and the two Parcel methods must
 * keep one field order. The static helpers build display text for validators and derive an Etat
 * from four flags, and EtatValidation maps numeric validation codes to labels.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class SeanceTraitement extends Validatable implements Parcelable, SoapObjectFactory<SeanceTraitement>, Comparable<SeanceTraitement> {

    /**
     * Set to -1 by the SOAP constructor when the response has no Id.
     */
    private int id;
    /**
     * The SOAP constructor copies id here, so the value received from the server stays available
     * if setId later changes id.
     */
    private int idBeforeUpdate;
    /**
     * Numeric status read from the StatutId property, or -1 when absent. It is separate from the
     * static getEtat helper, which returns an Etat value rather than this int.
     */
    private  int etat;
    private String libelle;
    private String quantite;
    private String unite;
    /**
     * These three flags are false when their SOAP property is missing, and also when its text is
     * anything other than "true" in any letter case.
     */
    private boolean aTraiter;
    private boolean nonSubstituable;
    private boolean stupefiant;
    private String patientId;
    private String serviceId;
    private String administrateurId;
    private String verificateurId;
    private int seanceId;
    private int soinsId;
    private int typePersonnelId;
    private int conditionTraitementId;
    private int modeAdministrationId;
    private int motifRefusAdministrationId;
    private int motifRefusVerificationAdministrationId;
    /**
     * A Boolean object, not a primitive, so null can mean the server sent no value. It stays apart
     * from an explicit true or false, and the Parcel methods carry the null across.
     */
    private Boolean administrationOK;
    private Boolean verificationOK;
    private String commentaire;
    private String commentaireAdministration;
    private String commentaireVerification;
    private String resumeAdministrateur;
    private String resumeVerificateur;
    private String dateSeance;
    private String dateAdministration;
    private String dateVerification;
    private String prescripteurValideurDate;
    private String pharmacienValideurDate;
    private String prescripteurValideurId;
    private String prescripteurValideurNom;
    private String prescripteurValideurPrenom;
    private String pharmacienValideurId;
    private String pharmacienValideurNom;
    private String pharmacienValideurPrenom;
    /**
     * The SOAP constructor defaults this and the next field to 0, which EtatValidation.getById
     * maps to NonValide.
     */
    private int etatValidationPresciptionParMedecin;
    private int etatValidationPresciptionParPharmacien;
    /**
     * Starts as an empty list so the Parcel constructor has a target for readList. The SOAP
     * constructor replaces it only when AttributsPrescription is present.
     */
    private List<AttributPrescription> attributsPrescription = new ArrayList<>();

    /**
     * These five object references are never set by the SOAP constructor. They are filled only
     * through their setters or by rebuilding from a Parcel, so they may be null.
     */
    private MotifRefus motifRefusAdministration;
    private MotifRefus motifRefusVerification;
    private TypePersonnel typePersonnel;
    private ConditionTraitement conditionTraitement;
    private ModeAdministration modeAdministration;

    /**
     * Leaves every int at 0 and the Boolean fields null, unlike the SOAP constructor, which uses
     * -1 for several missing ids.
     */
    public SeanceTraitement() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdBeforeUpdate() {
        return idBeforeUpdate;
    }

    public void setIdBeforeUpdate(int idBeforeUpdate) {
        this.idBeforeUpdate = idBeforeUpdate;
    }

    public int getEtat() {
        return etat;
    }

    public void setEtat(int etat) {
        this.etat = etat;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getQuantite() {
        return quantite;
    }

    public void setQuantite(String quantite) {
        this.quantite = quantite;
    }

    public String getUnite() {
        return unite;
    }

    public void setUnite(String unite) {
        this.unite = unite;
    }

    public boolean isATraiter() {
        return aTraiter;
    }

    public void setATraiter(boolean ATraiter) {
        this.aTraiter = ATraiter;
    }

    public boolean isNonSubstituable() {
        return nonSubstituable;
    }

    public void setNonSubstituable(boolean nonSubstituable) {
        this.nonSubstituable = nonSubstituable;
    }

    public boolean isStupefiant() {
        return stupefiant;
    }

    public void setStupefiant(boolean stupefiant) {
        this.stupefiant = stupefiant;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getAdministrateurId() {
        return administrateurId;
    }

    public void setAdministrateurId(String administrateurId) {
        this.administrateurId = administrateurId;
    }

    public String getVerificateurId() {
        return verificateurId;
    }

    public void setVerificateurId(String verificateurId) {
        this.verificateurId = verificateurId;
    }

    public int getSeanceId() {
        return seanceId;
    }

    public void setSeanceId(int seanceId) {
        this.seanceId = seanceId;
    }

    public int getSoinsId() {
        return soinsId;
    }

    public void setSoinsId(int soinsId) {
        this.soinsId = soinsId;
    }

    public int getTypePersonnelId() {
        return typePersonnelId;
    }

    public void setTypePersonnelId(int typePersonnelId) {
        this.typePersonnelId = typePersonnelId;
    }

    public int getConditionTraitementId() {
        return conditionTraitementId;
    }

    public void setConditionTraitementId(int conditionTraitementId) {
        this.conditionTraitementId = conditionTraitementId;
    }

    public int getModeAdministrationId() {
        return modeAdministrationId;
    }

    public void setModeAdministrationId(int modeAdministrationId) {
        this.modeAdministrationId = modeAdministrationId;
    }

    public int getMotifRefusAdministrationId() {
        return motifRefusAdministrationId;
    }

    public void setMotifRefusAdministrationId(int motifRefusAdministrationId) {
        this.motifRefusAdministrationId = motifRefusAdministrationId;
    }

    public int getMotifRefusVerificationAdministrationId() {
        return motifRefusVerificationAdministrationId;
    }

    public void setMotifRefusVerificationAdministrationId(int motifRefusVerificationAdministrationId) {
        this.motifRefusVerificationAdministrationId = motifRefusVerificationAdministrationId;
    }

    public Boolean getAdministrationOK() {
        return administrationOK;
    }

    public void setAdministrationOK(Boolean administrationOK) {
        this.administrationOK = administrationOK;
    }

    public Boolean getVerificationOK() {
        return verificationOK;
    }

    public void setVerificationOK(Boolean verificationOK) {
        this.verificationOK = verificationOK;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }

    public String getCommentaireAdministration() {
        return commentaireAdministration;
    }

    public void setCommentaireAdministration(String commentaireAdministration) {
        this.commentaireAdministration = commentaireAdministration;
    }

    public String getCommentaireVerification() {
        return commentaireVerification;
    }

    public void setCommentaireVerification(String commentaireVerification) {
        this.commentaireVerification = commentaireVerification;
    }

    public String getResumeAdministrateur() {
        return resumeAdministrateur;
    }

    public void setResumeAdministrateur(String resumeAdministrateur) {
        this.resumeAdministrateur = resumeAdministrateur;
    }

    public String getResumeVerificateur() {
        return resumeVerificateur;
    }

    public void setResumeVerificateur(String resumeVerificateur) {
        this.resumeVerificateur = resumeVerificateur;
    }

    public String getDateSeance() {
        return dateSeance;
    }

    public void setDateSeance(String dateSeance) {
        this.dateSeance = dateSeance;
    }

    public String getDateAdministration() {
        return dateAdministration;
    }

    public void setDateAdministration(String dateAdministration) {
        this.dateAdministration = dateAdministration;
    }

    public String getDateVerification() {
        return dateVerification;
    }

    public void setDateVerification(String dateVerification) {
        this.dateVerification = dateVerification;
    }

    public String getPrescripteurValideurDate() {
        return prescripteurValideurDate;
    }

    public void setPrescripteurValideurDate(String prescripteurValideurDate) {
        this.prescripteurValideurDate = prescripteurValideurDate;
    }

    public String getPharmacienValideurDate() {
        return pharmacienValideurDate;
    }

    public void setPharmacienValideurDate(String pharmacienValideurDate) {
        this.pharmacienValideurDate = pharmacienValideurDate;
    }

    public String getPrescripteurValideurId() {
        return prescripteurValideurId;
    }

    public void setPrescripteurValideurId(String prescripteurValideurId) {
        this.prescripteurValideurId = prescripteurValideurId;
    }

    public String getPrescripteurValideurNom() {
        return prescripteurValideurNom;
    }

    public void setPrescripteurValideurNom(String prescripteurValideurNom) {
        this.prescripteurValideurNom = prescripteurValideurNom;
    }

    public String getPrescripteurValideurPrenom() {
        return prescripteurValideurPrenom;
    }

    public void setPrescripteurValideurPrenom(String prescripteurValideurPrenom) {
        this.prescripteurValideurPrenom = prescripteurValideurPrenom;
    }

    public String getPharmacienValideurId() {
        return pharmacienValideurId;
    }

    public void setPharmacienValideurId(String pharmacienValideurId) {
        this.pharmacienValideurId = pharmacienValideurId;
    }

    public String getPharmacienValideurNom() {
        return pharmacienValideurNom;
    }

    public void setPharmacienValideurNom(String pharmacienValideurNom) {
        this.pharmacienValideurNom = pharmacienValideurNom;
    }

    public String getPharmacienValideurPrenom() {
        return pharmacienValideurPrenom;
    }

    public void setPharmacienValideurPrenom(String pharmacienValideurPrenom) {
        this.pharmacienValideurPrenom = pharmacienValideurPrenom;
    }

    public int getEtatValidationPresciptionParMedecin() {
        return etatValidationPresciptionParMedecin;
    }

    public void setEtatValidationPresciptionParMedecin(int etatValidationPresciptionParMedecin) {
        this.etatValidationPresciptionParMedecin = etatValidationPresciptionParMedecin;
    }

    public int getEtatValidationPresciptionParPharmacien() {
        return etatValidationPresciptionParPharmacien;
    }

    public void setEtatValidationPresciptionParPharmacien(int etatValidationPresciptionParPharmacien) {
        this.etatValidationPresciptionParPharmacien = etatValidationPresciptionParPharmacien;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes are seen by this object and
     * by writeToParcel.
     */
    public List<AttributPrescription> getAttributsPrescription() {
        return attributsPrescription;
    }

    public void setAttributsPrescription(List<AttributPrescription> attributsPrescription) {
        this.attributsPrescription = attributsPrescription;
    }

    public MotifRefus getMotifRefusAdministration() {
        return motifRefusAdministration;
    }

    public void setMotifRefusAdministration(MotifRefus motifRefusAdministration) {
        this.motifRefusAdministration = motifRefusAdministration;
    }

    public MotifRefus getMotifRefusVerification() {
        return motifRefusVerification;
    }

    public void setMotifRefusVerification(MotifRefus motifRefusVerification) {
        this.motifRefusVerification = motifRefusVerification;
    }

    public TypePersonnel getTypePersonnel() {
        return typePersonnel;
    }

    public void setTypePersonnel(TypePersonnel typePersonnel) {
        this.typePersonnel = typePersonnel;
    }

    public ConditionTraitement getConditionTraitement() {
        return conditionTraitement;
    }

    public void setConditionTraitement(ConditionTraitement conditionTraitement) {
        this.conditionTraitement = conditionTraitement;
    }

    public ModeAdministration getModeAdministration() {
        return modeAdministration;
    }

    public void setModeAdministration(ModeAdministration modeAdministration) {
        this.modeAdministration = modeAdministration;
    }

    /**
     * Each numeric field is parsed with Integer.parseInt, so a present but non-numeric value
     * throws NumberFormatException out of this constructor. Missing values fall back to -1 or 0,
     * depending on the field.
     */
    public SeanceTraitement(SoapObject soapObject) {
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        // Taken after id is set, so both hold the same value right after parsing, including the -1
        // default.
        this.idBeforeUpdate = id;
        this.etat = soapObject.getProperty("StatutId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("StatutId")) : -1;
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
        this.quantite = soapObject.getPropertySafelyAsString("Quantite");
        this.unite = soapObject.getPropertySafelyAsString("Unite");
        this.aTraiter = soapObject.getProperty("ATraiter") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("ATraiter")) : false;
        this.nonSubstituable = soapObject.getProperty("NonSubstituable") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("NonSubstituable")) : false;
        this.stupefiant = soapObject.getProperty("Stupefiant") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Stupefiant")) : false;
        this.patientId = soapObject.getPropertySafelyAsString("PatientId");
        this.serviceId = soapObject.getPropertySafelyAsString("ServiceId");
        this.administrateurId = soapObject.getPropertySafelyAsString("AdministrateurId");
        this.verificateurId = soapObject.getPropertySafelyAsString("VerificateurId");
        // From here the guard checks hasProperty before getProperty. The defaults differ by field:
        // 0 for SeanceId, TypePersonnel and the two refusal motives, and -1 for SoinsId,
        // ConditionTraitementId and ModeAdministrationId.
        this.seanceId = soapObject.hasProperty("SeanceId") && soapObject.getProperty("SeanceId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("SeanceId")) : 0;
        this.soinsId = soapObject.hasProperty("SoinsId") && soapObject.getProperty("SoinsId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("SoinsId")) : -1;
        this.typePersonnelId = soapObject.hasProperty("TypePersonnel") && soapObject.getProperty("TypePersonnel") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("TypePersonnel")) : 0;
        this.conditionTraitementId = soapObject.hasProperty("ConditionTraitementId") && soapObject.getProperty("ConditionTraitementId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("ConditionTraitementId")) : -1;
        this.modeAdministrationId = soapObject.hasProperty("ModeAdministrationId") && soapObject.getProperty("ModeAdministrationId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("ModeAdministrationId")) : -1;
        this.motifRefusAdministrationId = soapObject.hasProperty("MotifRefusAdministrationId") && soapObject.getProperty("MotifRefusAdministrationId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("MotifRefusAdministrationId")) : 0;
        this.motifRefusVerificationAdministrationId = soapObject.hasProperty("MotifRefusVerificationAdministrationId") && soapObject.getProperty("MotifRefusVerificationAdministrationId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("MotifRefusVerificationAdministrationId")) : 0;

        // Assigned only when present, so administrationOK stays null rather than false when the
        // response omits it. The same holds for verificationOK below.
        if (soapObject.getProperty("AdministrationOK") != null) {
            administrationOK = Boolean.valueOf(soapObject.getPropertySafelyAsString("AdministrationOK"));
        }

        if (soapObject.getProperty("VerificationOK") != null) {
            verificationOK = Boolean.valueOf(soapObject.getPropertySafelyAsString("VerificationOK"));
        }

        this.commentaire = soapObject.getPropertySafelyAsString("Commentaire");
        this.commentaireAdministration = soapObject.getPropertySafelyAsString("CommentaireAdministration");
        this.commentaireVerification = soapObject.getPropertySafelyAsString("CommentaireVerification");
        // The property keys carry a U prefix that the field names do not.
        this.resumeAdministrateur = soapObject.getPropertySafelyAsString("UResumeAdministrateur");
        this.resumeVerificateur = soapObject.getPropertySafelyAsString("UResumeVerificateur");
        this.dateSeance = soapObject.getPropertySafelyAsString("DateSeance");
        this.dateAdministration = soapObject.getPropertySafelyAsString("DateAdministration");
        this.dateVerification = soapObject.getPropertySafelyAsString("DateVerification");

        this.prescripteurValideurDate = soapObject.getPropertySafelyAsString("PrescripteurValideurDate");
        this.pharmacienValideurDate = soapObject.getPropertySafelyAsString("PharmacienValideurDate");
        this.prescripteurValideurId = soapObject.getPropertySafelyAsString("PrescripteurValideurId");
        this.prescripteurValideurNom = soapObject.getPropertySafelyAsString("PrescripteurValideurNom");
        this.prescripteurValideurPrenom = soapObject.getPropertySafelyAsString("PrescripteurValideurPrenom");
        this.pharmacienValideurId = soapObject.getPropertySafelyAsString("PharmacienValideurId");
        this.pharmacienValideurNom = soapObject.getPropertySafelyAsString("PharmacienValideurNom");
        this.pharmacienValideurPrenom = soapObject.getPropertySafelyAsString("PharmacienValideurPrenom");

        this.etatValidationPresciptionParMedecin = soapObject.hasProperty("EtatValidationPresciptionParMedecin") && soapObject.getProperty("EtatValidationPresciptionParMedecin") != null? Integer.parseInt(soapObject.getPropertySafelyAsString("EtatValidationPresciptionParMedecin")) : 0;
        this.etatValidationPresciptionParPharmacien = soapObject.hasProperty("EtatValidationPresciptionParPharmacien") && soapObject.getProperty("EtatValidationPresciptionParPharmacien") != null? Integer.parseInt(soapObject.getPropertySafelyAsString("EtatValidationPresciptionParPharmacien")) : 0;

        // Assumes the property, when present, is itself a SoapObject holding the nested attribute
        // entries. A different type would make this cast throw.
        SoapObject prescriptionAttrSoapObject = (SoapObject) soapObject.getProperty("AttributsPrescription");

        if(prescriptionAttrSoapObject != null) {
            // Converts the nested entries through SoapEntityList for AttributPrescription. When
            // the property is absent, the empty list from the field initializer is kept.
            attributsPrescription = new SoapEntityList<>(AttributPrescription.class).fromSoapObject(prescriptionAttrSoapObject);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read and corrupts the rebuilt
     * object.
     */
    public SeanceTraitement(Parcel in) {
        id = in.readInt();
        idBeforeUpdate = in.readInt();
        etat = in.readInt();
        libelle = in.readString();
        quantite = in.readString();
        unite = in.readString();
        // Booleans travel as single bytes: 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        aTraiter = in.readByte() != 0;
        nonSubstituable = in.readByte() != 0;
        stupefiant = in.readByte() != 0;
        patientId = in.readString();
        serviceId = in.readString();
        administrateurId = in.readString();
        verificateurId = in.readString();
        seanceId = in.readInt();
        soinsId = in.readInt();
        typePersonnelId = in.readInt();
        conditionTraitementId = in.readInt();
        modeAdministrationId = in.readInt();
        motifRefusAdministrationId = in.readInt();
        motifRefusVerificationAdministrationId = in.readInt();
        // readValue returns the boxed value written by writeValue, so a null administrationOK or
        // verificationOK comes back as null.
        administrationOK = (Boolean)in.readValue(Boolean.class.getClassLoader());
        verificationOK = (Boolean)in.readValue(Boolean.class.getClassLoader());
        commentaire = in.readString();
        commentaireAdministration = in.readString();
        commentaireVerification = in.readString();
        resumeAdministrateur = in.readString();
        resumeVerificateur = in.readString();
        dateSeance = in.readString();
        dateAdministration = in.readString();
        dateVerification = in.readString();
        prescripteurValideurDate = in.readString();
        pharmacienValideurDate = in.readString();
        prescripteurValideurId = in.readString();
        prescripteurValideurNom = in.readString();
        prescripteurValideurPrenom = in.readString();
        pharmacienValideurId = in.readString();
        pharmacienValideurNom = in.readString();
        pharmacienValideurPrenom = in.readString();
        etatValidationPresciptionParMedecin = in.readInt();
        etatValidationPresciptionParPharmacien = in.readInt();
        // readList appends into the existing list, which is the empty one created by the field
        // initializer in this constructor.
        in.readList(attributsPrescription,AttributPrescription.class.getClassLoader());
        // Each nested object is read with its own class's loader, matching the writeParcelable
        // calls at the end of writeToParcel.
        motifRefusAdministration = in.readParcelable(MotifRefus.class.getClassLoader());
        motifRefusVerification = in.readParcelable(MotifRefus.class.getClassLoader());
        typePersonnel = in.readParcelable(TypePersonnel.class.getClassLoader());
        conditionTraitement = in.readParcelable(ConditionTraitement.class.getClassLoader());
        modeAdministration = in.readParcelable(ModeAdministration.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the byte layout that the Parcel constructor reads back
        // field by field.
        dest.writeInt(id);
        dest.writeInt(idBeforeUpdate);
        dest.writeInt(etat);
        dest.writeString(libelle);
        dest.writeString(quantite);
        dest.writeString(unite);
        dest.writeByte((byte) (aTraiter ? 1 : 0));
        dest.writeByte((byte) (nonSubstituable ? 1 : 0));
        dest.writeByte((byte) (stupefiant ? 1 : 0));
        dest.writeString(patientId);
        dest.writeString(serviceId);
        dest.writeString(administrateurId);
        dest.writeString(verificateurId);
        dest.writeInt(seanceId);
        dest.writeInt(soinsId);
        dest.writeInt(typePersonnelId);
        dest.writeInt(conditionTraitementId);
        dest.writeInt(modeAdministrationId);
        dest.writeInt(motifRefusAdministrationId);
        dest.writeInt(motifRefusVerificationAdministrationId);
        // writeValue is used instead of writeByte so that the three states of these Boolean
        // fields, true, false and null, survive the round trip.
        dest.writeValue(administrationOK);
        dest.writeValue(verificationOK);
        dest.writeString(commentaire);
        dest.writeString(commentaireAdministration);
        dest.writeString(commentaireVerification);
        dest.writeString(resumeAdministrateur);
        dest.writeString(resumeVerificateur);
        dest.writeString(dateSeance);
        dest.writeString(dateAdministration);
        dest.writeString(dateVerification);
        dest.writeString(prescripteurValideurDate);
        dest.writeString(pharmacienValideurDate);
        dest.writeString(prescripteurValideurId);
        dest.writeString(prescripteurValideurNom);
        dest.writeString(prescripteurValideurPrenom);
        dest.writeString(pharmacienValideurId);
        dest.writeString(pharmacienValideurNom);
        dest.writeString(pharmacienValideurPrenom);
        dest.writeInt(etatValidationPresciptionParMedecin);
        dest.writeInt(etatValidationPresciptionParPharmacien);
        // writeList writes each element with its type information, and the Parcel constructor
        // reads them back using AttributPrescription's class loader.
        dest.writeList(attributsPrescription);
        dest.writeParcelable(motifRefusAdministration,flags);
        dest.writeParcelable(motifRefusVerification,flags);
        dest.writeParcelable(typePersonnel,flags);
        dest.writeParcelable(conditionTraitement,flags);
        dest.writeParcelable(modeAdministration,flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android rebuilds instances from a Parcel through this public static CREATOR.
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates a typed
     * array.
     */
    public static final Creator<SeanceTraitement> CREATOR = new Creator<SeanceTraitement>() {
        @Override
        public SeanceTraitement createFromParcel(Parcel in) {
            return new SeanceTraitement(in);
        }

        @Override
        public SeanceTraitement[] newArray(int size) {
            return new SeanceTraitement[size];
        }
    };

    @Override
    public SeanceTraitement create(SoapObject soapObject) {
        return new SeanceTraitement(soapObject);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SeanceTraitement that = (SeanceTraitement) o;
        return id == that.id && patientId.equals(that.patientId) && serviceId.equals(that.serviceId);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + patientId.hashCode();
        result = 31 * result + serviceId.hashCode();
        return result;
    }

    /**
     * Joins a first name and a last name for display. A blank first name is dropped, and a blank
     * last name yields the first name alone. For example ("A","B") gives "A B", a blank first name
     * with "B" gives "B", ("A", blank) gives "A", and both blank gives null.
     */
    public static String ResumeName(String prenom, String nom) {
        // Turning a blank first name into null makes the later branches treat it as absent, so no
        // stray space is added.
        if (StringUtils.isBlank(prenom))
            prenom = null;

        if (StringUtils.isBlank(nom)) {
            nom = prenom;
        } else if (!StringUtils.isEmpty(prenom)) {
            nom = prenom + " " + nom;
        }
        return nom;
    }

    @Override
    public int compareTo(SeanceTraitement seanceTraitement) {
        try {
            // The Calendar objects only carry the parsed instants, so the comparison below is the
            // same as comparing the two Date values in milliseconds.
            Calendar calendar = Calendar.getInstance();
            Calendar otherCalendar = Calendar.getInstance();

            Date date1 = DateUtils.parseDate(dateSeance, "yyyy-MM-dd HH:mm:ss");
            Date date2 = DateUtils.parseDate(seanceTraitement.getDateSeance(), "yyyy-MM-dd HH:mm:ss");

            calendar.setTime(date1);
            otherCalendar.setTime(date2);

            // Reduced to -1, 0 or 1 rather than a subtraction of the millisecond values, which
            // could overflow an int.
            int compareDate = (calendar.getTimeInMillis() == otherCalendar.getTimeInMillis()) ? 0 : (calendar.getTimeInMillis() > otherCalendar.getTimeInMillis() ? 1 : -1);

            if (compareDate == 0) {
                // Equal times fall back to the label, so "abc" sorts before "ABD" whatever the
                // letter case.
                return getLibelle().compareToIgnoreCase(seanceTraitement.getLibelle());
            } else {
                return compareDate;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Builds the validator summary for one record. When prescription is true, the prescriber's
     * date and names are used, and otherwise the pharmacist's. For example, with first name "A",
     * last name "B" and a date, the result is "Le <formatted date> par A B". Without a date it is
     * "Par A B".
     */
    public static String ResumeValidation(SeanceTraitement seanceTraitement, boolean prescription) {
        String valideurDate = prescription ? seanceTraitement.getPrescripteurValideurDate() : seanceTraitement.getPharmacienValideurDate();
        String valideurNom = prescription ? seanceTraitement.getPrescripteurValideurNom() : seanceTraitement.getPharmacienValideurNom();
        String valideurPrenom = prescription ? seanceTraitement.getPrescripteurValideurPrenom() : seanceTraitement.getPharmacienValideurPrenom();

        // The date is passed through DateUtils.formatDateOnly, so only the date part of the stored
        // value appears in the text.
        String date = !StringUtils.isEmpty(valideurDate) ? String.format("Le %s", DateUtils.formatDateOnly(valideurDate)) : null;
        String names = ResumeName(valideurPrenom, valideurNom);

        names = StringUtils.isEmpty(names) ? null : names;

        // With no name, the result is null even when a validation date exists, so a date alone
        // never produces a summary.
        if(StringUtils.isEmpty(names)) return null;

        return StringUtils.isEmpty(valideurDate) ? String.format("Par %s", names) : String.format("%s par %s", date, names);
    }

    /**
     * Derives the displayed state from four flags. Prévu is returned only when all four are false.
     * Réalisé is returned when refus is false and adm or ver is true, except when adm and absence
     * are both true. Every other combination, including any with refus true, returns Annulé.
     */
    public static Etat getEtat(boolean adm, boolean absence, boolean ver, boolean refus) {

        // Each check below matches one full combination of the four flags. Combinations not listed
        // reach the final return.
        if(adm && !absence && !ver && !refus) {
            return Etat.Réalisé;
        }

        if(adm && !absence && ver && !refus) {
            return Etat.Réalisé;
        }

        if(!adm && !absence && ver && !refus) {
            return Etat.Réalisé;
        }

        if(!adm && absence && !ver && !refus) {
            return Etat.Annulé;
        }

        if(!adm && !absence && !ver && refus) {
            return Etat.Annulé;
        }

        if(!adm && absence && !ver && refus) {
            return Etat.Annulé;
        }

        if(adm && !absence && !ver && refus) {
            return Etat.Annulé;
        }

        // An absence together with a verification still counts as Réalisé, while an absence alone
        // at the earlier check is Annulé.
        if(!adm && absence && ver && !refus) {
            return Etat.Réalisé;
        }

        if(!adm && !absence && !ver && !refus) {
            return Etat.Prévu;
        }

        // Reached by the seven combinations not matched above. These are all four with adm and
        // absence both true, (adm, ver, refus), (ver, refus) and (absence, ver, refus).
        return Etat.Annulé;
    }

    /**
     * Validation states with the numeric ids the server uses. These are the values expected in
     * etatValidationPresciptionParMedecin and etatValidationPresciptionParPharmacien.
     */
    public enum EtatValidation {
        NonValide(0, "Non validé"),
        Valide(44, "Validé"),
        Refuse(45, "Refuse"),
        ValideAvecReserves(46, "Validé avec réserves");

        int id;
        String libelle;

        public final int getId() {
            return id;
        }

        public final String getLibelle() {
            return libelle;
        }

        EtatValidation(int id, String libelle) {
            this.id = id;
            this.libelle = libelle;
        }

        /**
         * Returns the label, so adapters or views that call toString show the readable text rather
         * than the constant name.
         */
        @Override
        public final String toString() {
            return libelle;
        }

        /**
         * Scans all constants in declaration order and returns the first with a matching id. For
         * example, getById(45) gives Refuse, and an unknown id such as 1 gives null, so callers
         * must handle null.
         */
        public static EtatValidation getById(int id) {
            for (EtatValidation etatValidation : EtatValidation.values()) {
                if (etatValidation.getId() == id)
                    return etatValidation;
            }
            return null;
        }
    }

}
