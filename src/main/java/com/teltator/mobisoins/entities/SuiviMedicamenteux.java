package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * Suivi médicamenteux
 */
public class SuiviMedicamenteux extends Validatable implements Parcelable, SoapObjectFactory<SuiviMedicamenteux>, Comparable<SuiviMedicamenteux> {
    /**
     * Id
     */
    private int id;
    /**
     * Id Patient
     */
    private String patientId;
    /**
     * Id Service
     */
    private String serviceId;
    /**
     * Date
     * Format date : yyyy-MM-dd HH:mm:ss
     */
    private String date;
    /**
     * Traitement réalisé ?
     */
    private boolean realise;
    /**
     * Type personnel
     */
    private int typePersonnel;
    /**
     * Traitement médicamenteux
     */
    private String traitement;
    /**
     * Quantité
     */
    private String quantite;
    /**
     * Id Plan de soins
     */
    private Integer idPlanDeSoins;
    /**
     * Plan de soins
     */
    private PlanDeSoins planDeSoins;

    /**
     * Récupère l'identifiant du suivi médicamenteux
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Change l'identifiant du suivi médicamenteux
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Récupère l'identifiant du patient
     * @return
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Change l'identifiant du patient
     * @param patientId
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * Récupère l'identifiant du service
     * @return
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Change l'identifiant du service
     * @param serviceId
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Récupère la date
     * @return
     */
    public String getDate() {
        return date;
    }

    /**
     * Change la date
     * @param date
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Détermine si le traitement a été réalisé
     * @return true si le traitement a été réalisé, false sinon
     */
    public boolean isRealise() {
        return realise;
    }

    /**
     * Change l'état du traitment (réalisé ou non)
     * @param realise
     */
    public void setRealise(boolean realise) {
        this.realise = realise;
    }

    /**
     * Récupère le type de personnel
     * @return Type de personnel
     */
    public int getTypePersonnel() {
        return typePersonnel;
    }

    /**
     * Change le type de personnel
     * @param typePersonnel Type de personnel
     */
    public void setTypePersonnel(int typePersonnel) {
        this.typePersonnel = typePersonnel;
    }

    /**
     * Récupère le traitement médicamenteux
     * @return
     */
    public String getTraitement() {
        return traitement;
    }

    /**
     * Change le traitement médicamenteux
     * @param traitement
     */
    public void setTraitement(String traitement) {
        this.traitement = traitement;
    }

    /**
     * Récupère la quantité du traitement à appliquer
     * @return
     */
    public String getQuantite() {
        return quantite;
    }

    /**
     * Change la quantité du traitement à appliquer
     * @param quantite
     */
    public void setQuantite(String quantite) {
        this.quantite = quantite;
    }

    /**
     * Récupère l'Id du plan de soins
     *
     * @return
     */
    public Integer getIdPlanDeSoins() {
        return idPlanDeSoins;
    }

    /**
     * Change l'ID du plan de soins
     *
     * @param idPlanDeSoins
     */
    public void setIdPlanDeSoins(Integer idPlanDeSoins) {
        this.idPlanDeSoins = idPlanDeSoins;
    }

    /**
     * Récupre le plan de soins
     *
     * @return
     */
    public PlanDeSoins getPlanDeSoins() {
        return planDeSoins;
    }

    /**
     * Initialise un plan de soins
     *
     * @param planDeSoins
     */
    public void setPlanDeSoins(PlanDeSoins planDeSoins) {
        this.planDeSoins = planDeSoins;
    }

    public SuiviMedicamenteux() {

    }

    /**
     * Constructeur
     * @param instance
     */
    public SuiviMedicamenteux(SoapObject instance) {
        // A missing Id becomes -1. A present but non-numeric value makes parseInt throw, so
        // construction fails instead of falling back to a default.
        this.id = instance.getProperty("Id") != null ? Integer.parseInt(instance.getPropertySafelyAsString("Id")) : -1;
        this.patientId = instance.getPropertySafelyAsString("PatientId");
        this.serviceId = instance.getPropertySafelyAsString("ServiceId");
        this.date = instance.getPropertySafelyAsString("Date");
        // Only the text "true", in any case, gives true. A missing field or any other text gives
        // false.
        this.realise = instance.getProperty("Realise") != null ? Boolean.valueOf(instance.getPropertySafelyAsString("Realise")) : false;
        // A missing TypePersonnel becomes -1, the same marker used for a missing Id.
        this.typePersonnel = instance.getProperty("TypePersonnel") != null ? Integer.parseInt(instance.getPropertySafelyAsString("TypePersonnel")) : -1;
        this.traitement = instance.getPropertySafelyAsString("Traitement");
        this.quantite = instance.getPropertySafelyAsString("Quantite");
        // hasProperty is tested first, so an absent field leaves the id null instead of reaching
        // getProperty. The PlanDeSoins object itself is not read from SOAP and stays null.
        this.idPlanDeSoins = instance.hasProperty("IdPlanDeSoins") && instance.getProperty("IdPlanDeSoins") != null ? Integer.parseInt(instance.getPropertySafelyAsString("IdPlanDeSoins")) : null;
    }

// Parcelable

    /**
     * Création à partir du Parcel
     *
     * @param p
     */
    public SuiviMedicamenteux(Parcel p) {
        // Fields are read in exactly the order writeToParcel writes them. Adding, removing or
        // moving a field means changing both places.
        this.id = p.readInt();
        this.patientId = p.readString();
        this.serviceId = p.readString();
        this.date = p.readString();
        this.realise = p.readByte() != 0;
        this.typePersonnel = p.readInt();
        this.traitement = p.readString();
        this.quantite = p.readString();
        // Read with readValue so that a null id written by writeValue comes back as null, not as
        // 0.
        this.idPlanDeSoins = (Integer) p.readValue(Integer.class.getClassLoader());
        this.planDeSoins = p.readParcelable(PlanDeSoins.class.getClassLoader());
    }

    @Override
    public SuiviMedicamenteux create(SoapObject instance) {
        return new SuiviMedicamenteux(instance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field.
        dest.writeInt(this.id);
        dest.writeString(this.patientId);
        dest.writeString(this.serviceId);
        dest.writeString(this.date);
        // The boolean travels as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (this.realise ? 1 : 0));
        dest.writeInt(this.typePersonnel);
        dest.writeString(this.traitement);
        dest.writeString(this.quantite);
        // writeValue is used instead of writeInt because the care plan id may be null.
        dest.writeValue(this.idPlanDeSoins);
        dest.writeParcelable(this.planDeSoins, flags);
    }

    public static final Parcelable.Creator<SuiviMedicamenteux> CREATOR = new Parcelable.Creator<SuiviMedicamenteux>() {
        @Override
        public SuiviMedicamenteux createFromParcel(Parcel source) {
            return new SuiviMedicamenteux(source);
        }

        @Override
        public SuiviMedicamenteux[] newArray(int size) {
            return new SuiviMedicamenteux[size];
        }
    };

    @Override
    public int compareTo(SuiviMedicamenteux other) {
        // Orders by date and time only, both parsed with the same pattern as the date field. Two
        // records at the same second compare as 0 whatever their ids, so this order does not agree
        // with equals.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date date1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
        Date date2 = DateUtils.parseDate(other.getDate(), "yyyy-MM-dd HH:mm:ss");
        cal1.setTime(date1);
        cal2.setTime(date2);
        if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
            return 0;
        }
        return cal1.getTimeInMillis() > cal2.getTimeInMillis() ? 1 : cal1.getTimeInMillis() < cal2.getTimeInMillis() ? -1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal when their ids match. Every record built from SOAP without an Id
        // gets -1 and is therefore equal to every other such record.
        if (o instanceof SuiviMedicamenteux) {
            SuiviMedicamenteux item = (SuiviMedicamenteux) o;
            return this.id == item.getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    /**
     * Comparateur basé sur le traitement médicamenteux
     */
    public static class TraitementComparator implements Comparator<SuiviMedicamenteux> {
        @Override
        public int compare(SuiviMedicamenteux t1, SuiviMedicamenteux t2) {
            // Case-insensitive order on the treatment text.
            return t1.getTraitement().compareToIgnoreCase(t2.getTraitement());
        }
    }
}
