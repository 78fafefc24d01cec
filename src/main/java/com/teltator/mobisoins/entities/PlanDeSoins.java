/*
 * PlanDeSoins holds one care-plan record that is built from a SOAP response (through the
 * SoapObject constructor or create), or rebuilt from a Parcel that writeToParcel produced. Reading
 * from a Parcel depends on the fields being read back in the same order they were written. The
 * display helpers getCompleteLibelle, getPrescription and getInfosComplete build French text from
 * the stored fields. Both getPrescription and getInfosComplete use formatPrescripteur for the
 * prescriber name, and getCompleteLibelle calls getPosologie, which rewrites the bracketed part of
 * frequence from the Passage list.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * create ignores the state of the instance it is called on and returns a new object, so an empty
 * PlanDeSoins can serve as a SoapObjectFactory for generic list parsing.
 */
public class PlanDeSoins extends Validatable implements Parcelable, SoapObjectFactory<PlanDeSoins> {

    /**
     * Set to -1 by the SOAP constructor when the response has no "Id" property, and to 0 by the
     * no-argument constructor.
     */
    private int id;
    private String serviceId;
    private String patientId;
    private String dateDebut;
    private String dateFin;
    private String duree;
    /**
     * type, typePersonnel and typePersonnelGroupe get the same -1 default as id when their SOAP
     * property is absent.
     */
    private int type;
    private int typePersonnel;
    private int typePersonnelGroupe;
    private String libellePersonnel;
    private String descriptif;
    /**
     * getPosologie keeps only the text before the first '[' of this value when it rebuilds the
     * dosage from passages.
     */
    private String frequence;
    private String infos;
    private String soins;
    private String liberalId;
    private String nomLiberal;
    private String traitement;
    private String administration;
    private String dateOrdonnance;
    private String nomPrescripteur;
    private String prenomPrescripteur;
    private String conditionParticuliere;
    /**
     * Starts non-null because the Parcel constructor reads into this list. The SOAP constructor
     * never fills it, so a SOAP-built plan has an empty list here.
     */
    private ArrayList<Soin> listeSoins = new ArrayList<Soin>();
    /**
     * Replaced by the parsed list when the SOAP response has a "Passages" element. setPassages may
     * set it to null, which getPosologie tolerates.
     */
    private ArrayList<Passage> passages = new ArrayList<Passage>();

    public PlanDeSoins() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts every later value into the wrong field.
     */
    public PlanDeSoins(Parcel parcel) {
        this.id = parcel.readInt();
        this.serviceId = parcel.readString();
        this.patientId = parcel.readString();
        this.dateDebut = parcel.readString();
        this.dateFin = parcel.readString();
        this.duree = parcel.readString();
        this.type = parcel.readInt();
        this.typePersonnel = parcel.readInt();
        this.typePersonnelGroupe = parcel.readInt();
        this.libellePersonnel = parcel.readString();
        this.descriptif = parcel.readString();
        this.frequence = parcel.readString();
        this.infos = parcel.readString();
        this.soins = parcel.readString();
        this.liberalId = parcel.readString();
        this.nomLiberal = parcel.readString();
        this.traitement = parcel.readString();
        this.administration = parcel.readString();
        this.dateOrdonnance = parcel.readString();
        this.nomPrescripteur = parcel.readString();
        this.prenomPrescripteur = parcel.readString();
        this.conditionParticuliere = parcel.readString();

        // readList appends to the existing lists. These are empty at this point because field
        // initializers run before the constructor body. The Soin and Passage class loaders are
        // needed to unmarshal their elements.
        parcel.readList(this.listeSoins, Soin.class.getClassLoader());
        parcel.readList(this.passages, Passage.class.getClassLoader());
    }

    /**
     * String fields come from getPropertySafelyAsString. Int fields are parsed only when the
     * property exists and are -1 otherwise. A property that is present but not numeric makes
     * Integer.parseInt throw NumberFormatException, and construction fails.
     */
    public PlanDeSoins(SoapObject soapObject) {
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.serviceId = soapObject.getPropertySafelyAsString("ServiceId");
        this.patientId = soapObject.getPropertySafelyAsString("PatientId");
        this.dateDebut = soapObject.getPropertySafelyAsString("DateDebut");
        this.dateFin = soapObject.getPropertySafelyAsString("DateFin");
        this.duree = soapObject.getPropertySafelyAsString("Duree");
        this.type = soapObject.getProperty("Type") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Type")) : -1;
        this.typePersonnel = soapObject.getProperty("TypePersonnel") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("TypePersonnel")) : -1;
        this.typePersonnelGroupe = soapObject.getProperty("TypePersonnelGroupe") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("TypePersonnelGroupe")) : -1;
        this.libellePersonnel = soapObject.getPropertySafelyAsString("LibellePersonnel");
        this.descriptif = soapObject.getPropertySafelyAsString("Descriptif");
        this.frequence = soapObject.getPropertySafelyAsString("Frequence");
        this.infos = soapObject.getPropertySafelyAsString("Infos");
        this.soins = soapObject.getPropertySafelyAsString("Soins");
        this.liberalId = soapObject.getPropertySafelyAsString("LiberalId");
        this.nomLiberal = soapObject.getPropertySafelyAsString("NomLiberal");
        this.traitement = soapObject.getPropertySafelyAsString("Traitement");
        this.administration = soapObject.getPropertySafelyAsString("Administration");
        this.dateOrdonnance = soapObject.getPropertySafelyAsString("DateOrdonnance");
        this.nomPrescripteur = soapObject.getPropertySafelyAsString("NomPrescripteur");
        this.prenomPrescripteur = soapObject.getPropertySafelyAsString("PrenomPrescripteur");
        this.conditionParticuliere = soapObject.getPropertySafelyAsString("ConditionParticuliere");

        // Checking hasProperty first means a response without "Passages" leaves passages as the
        // initial empty list. The cast expects the element to be a SoapObject.
        if(soapObject.hasProperty("Passages")) {
            SoapObject listSoapObject = (SoapObject) soapObject.getProperty("Passages");
            if (listSoapObject != null) {
                SoapEntityList<Passage> listePassage = new SoapEntityList<Passage>(Passage.class);
                this.passages = listePassage.fromSoapObject(listSoapObject);
            }
        }
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }

    public String getPatientId() { return patientId; }
    public void setPatientId(String patientId) { this.patientId = patientId; }

    public String getDateDebut() { return dateDebut; }
    public void setDateDebut(String dateDebut) { this.dateDebut = dateDebut; }

    public String getDateFin() { return dateFin; }
    public void setDateFin(String dateFin) { this.dateFin = dateFin; }

    public String getDuree() { return duree; }
    public void setDuree(String duree) { this.duree = duree; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public int getTypePersonnel() { return typePersonnel; }
    public void setTypePersonnel(int typePersonnel) { this.typePersonnel = typePersonnel; }

    public int getTypePersonnelGroupe() { return typePersonnelGroupe; }
    public void setTypePersonnelGroupe(int typePersonnelGroupe) { this.typePersonnelGroupe = typePersonnelGroupe; }

    public String getLibellePersonnel() { return libellePersonnel; }
    public void setLibellePersonnel(String libellePersonnel) { this.libellePersonnel = libellePersonnel; }

    public String getDescriptif() { return descriptif; }
    public void setDescriptif(String descriptif) { this.descriptif = descriptif; }

    public String getFrequence() { return frequence; }
    public void setFrequence(String frequence) { this.frequence = frequence; }

    public String getInfos() { return infos; }
    public void setInfos(String infos) { this.infos = infos; }

    public String getSoins() { return soins; }
    public void setSoins(String soins) { this.soins = soins; }

    public String getLiberalId() { return liberalId; }
    public void setLiberalId(String liberalId) { this.liberalId = liberalId; }

    public String getNomLiberal() { return nomLiberal; }
    public void setNomLiberal(String nomLiberal) { this.nomLiberal = nomLiberal; }

    public String getTraitement() { return traitement; }
    public void setTraitement(String traitement) { this.traitement = traitement; }

    public String getAdministration() { return administration; }
    public void setAdministration(String administration) { this.administration = administration; }

    public String getDateOrdonnance() { return dateOrdonnance; }
    public void setDateOrdonnance(String dateOrdonnance) { this.dateOrdonnance = dateOrdonnance; }

    public String getNomPrescripteur() { return nomPrescripteur; }
    public void setNomPrescripteur(String nomPrescripteur) { this.nomPrescripteur = nomPrescripteur; }

    public String getPrenomPrescripteur() { return prenomPrescripteur; }
    public void setPrenomPrescripteur(String prenomPrescripteur) { this.prenomPrescripteur = prenomPrescripteur; }

    public String getConditionParticuliere() { return conditionParticuliere; }
    public void setConditionParticuliere(String conditionParticuliere) { this.conditionParticuliere = conditionParticuliere; }

    public ArrayList<Soin> getListeSoins() { return listeSoins; }
    public void setListeSoins(ArrayList<Soin> listeSoins) { this.listeSoins = listeSoins; }

    public ArrayList<Passage> getPassages() { return passages; }
    public void setPassages(ArrayList<Passage> passages) { this.passages = passages; }

    @Override
    public PlanDeSoins create(SoapObject soapObject) {
        return new PlanDeSoins(soapObject);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents(){ return 0; }

    /**
     * The write order here is the contract that the Parcel constructor reads back. writeList
     * writes each element through Parcel.writeValue, so Soin and Passage must be types that
     * writeValue supports.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(serviceId);
        parcel.writeString(patientId);
        parcel.writeString(dateDebut);
        parcel.writeString(dateFin);
        parcel.writeString(duree);
        parcel.writeInt(type);
        parcel.writeInt(typePersonnel);
        parcel.writeInt(typePersonnelGroupe);
        parcel.writeString(libellePersonnel);
        parcel.writeString(descriptif);
        parcel.writeString(frequence);
        parcel.writeString(infos);
        parcel.writeString(soins);
        parcel.writeString(liberalId);
        parcel.writeString(nomLiberal);
        parcel.writeString(traitement);
        parcel.writeString(administration);
        parcel.writeString(dateOrdonnance);
        parcel.writeString(nomPrescripteur);
        parcel.writeString(prenomPrescripteur);
        parcel.writeString(conditionParticuliere);

        parcel.writeList(listeSoins);
        parcel.writeList(passages);
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild PlanDeSoins objects
     * and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PlanDeSoins> CREATOR
            = new Parcelable.Creator<PlanDeSoins>() {

        public PlanDeSoins createFromParcel(Parcel in) {
            return new PlanDeSoins(in);
        }

        public PlanDeSoins[] newArray(int size) {
            return new PlanDeSoins[size];
        }
    };

    /**
     * Builds the prescriber name as the upper-cased surname (using AppConfig.locale), then the
     * capitalized first name. For example, surname "abc" with no first name gives "ABC", and both
     * empty gives "".
     */
    private String formatPrescripteur() {
        StringBuilder sb = new StringBuilder();

        if(!TextUtils.isEmpty(getNomPrescripteur())) {
            sb.append(getNomPrescripteur().toUpperCase(AppConfig.locale));
        }
        if(!TextUtils.isEmpty(getPrenomPrescripteur())) {
            // The space is added only after a surname, so a first name alone has no leading space.
            if(sb.toString().length() > 0) {
                sb.append(" ");
            }
            sb.append(StringUtils.capitalize(getPrenomPrescripteur()));
        }

        return sb.toString();
    }

    /**
     * Returns the capitalized traitement, followed by "(administration - posologie)" when
     * administration is not empty. The posologie part is left out when it is empty, giving
     * "(administration)". When administration is empty, traitement is returned alone and posologie
     * is never consulted.
     */
    public String getCompleteLibelle() {
        String formatMedicament = "%s %s";
        String traitement = StringUtils.capitalize(getTraitement());
        String med = "";
        if(!StringUtils.isEmpty(getAdministration())) {
            med = "(" + StringUtils.capitalize(getAdministration());
            // getPosologie may have already replaced the bracketed part of frequence with the
            // passage list, so the dosage text shown here can differ from frequence.
            if(!StringUtils.isEmpty(getPosologie())) {
                med += " - " + StringUtils.capitalize(getPosologie());
            }
            med += ")";
        }

        // med is either "" or starts with "(", so this test only checks whether an administration
        // part was built.
        return !StringUtils.isBlank(med) ? String.format(formatMedicament, traitement, med) : traitement;
    }

    /**
     * Combines the ordinance date and the prescriber into "Le <date> par <name>", "Le <date>",
     * "Par <name>" (capitalized when no date precedes) or "". The date counts as present only when
     * DateUtils.formatDateOnly returns non-empty text.
     */
    public String getPrescription() {
        String prescripteur = formatPrescripteur();
        String date = DateUtils.formatDateOnly(getDateOrdonnance());
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(date)) {
            sb.append(String.format("Le %s", date));
        }
        if(!TextUtils.isEmpty(prescripteur)) {
            if(sb.length() > 0) {
                sb.append(String.format(" par %s", prescripteur));
            }
            else {
                sb.append(String.format("Par %s", prescripteur));
            }
        }
        return sb.toString();
    }

    /**
     * When passages is non-null and non-empty, keeps the trimmed text of frequence before its
     * first '[' and appends the Passage strings joined by ", " in brackets. For example, "2 fois
     * [x]" with passages printing "8h" and "20h" gives "2 fois [8h, 20h]". Otherwise frequence is
     * returned unchanged.
     */
    public String getPosologie() {
        String signatureMedicament = getFrequence();
        if(getPassages() != null && getPassages().size() > 0) {
            try {
                // If frequence has no '[', indexOf returns -1 and substring throws. A null
                // frequence throws too. Both exceptions are caught below, and the unchanged
                // frequence is returned.
                String posologie = signatureMedicament.substring(0, signatureMedicament.indexOf("["));
                List<String> listePassages = new ArrayList<String>();
                for(Passage passage : getPassages()) {
                    listePassages.add(passage.toString());
                }
                if(listePassages.size() > 0) {
                    String prises = StringUtils.join(listePassages, ", ");
                    signatureMedicament = String.format("%s [%s]", posologie.trim(), prises);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return signatureMedicament;
    }

    /**
     * Builds "A partir du <start> jusqu'au <end> par <name>", keeping only the parts whose source
     * values are present. The start date is taken from dateOrdonnance when it is non-empty, and
     * from dateDebut otherwise.
     */
    public String getInfosComplete() {
        String infosComplete = "";

        String startDate = "";
        // The raw dates are tested with isEmpty, while the formatted start date is tested with
        // isBlank. A date that formats to blank text therefore adds no prefix.
        if(!StringUtils.isEmpty(getDateOrdonnance())) {
            startDate = DateUtils.formatDateOnly(getDateOrdonnance());
        }
        else if(!StringUtils.isEmpty(getDateDebut())) {
            startDate = DateUtils.formatDateOnly(getDateDebut());
        }
        if(!StringUtils.isBlank(startDate)) {
            infosComplete =  "A partir du " + startDate;
        }

        // The end date is added whether or not a start date was found, and it is capitalized as
        // "Jusqu'au" only when nothing precedes it.
        if(!StringUtils.isEmpty(getDateFin())) {
            if(!StringUtils.isBlank(infosComplete)) {
                infosComplete += " jusqu'au ";
            }
            else {
                infosComplete += "Jusqu'au ";
            }

            infosComplete += DateUtils.formatDateOnly(getDateFin());
        }

        // Unlike getPrescription, the prescriber is always appended as " par <name>", whatever
        // text precedes it.
        if(!StringUtils.isEmpty(formatPrescripteur())) {
            infosComplete += " par " + formatPrescripteur();
        }

        return infosComplete;
    }
}
