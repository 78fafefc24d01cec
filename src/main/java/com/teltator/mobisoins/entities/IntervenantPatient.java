/*
 * Holds the details of one intervenant linked to a patient id: name, function, address, work
 * phone, remarks and an int type. It is filled from a SOAP web-service object or from an Android
 * Parcel, with writeToParcel and the Parcel constructor sharing one field order. Every field
 * except type is a string, including both ids. compareTo sorts instances by their combined name
 * field.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Object representation of an intervenant of a patient
 */
public class IntervenantPatient extends Validatable implements Parcelable, SoapObjectFactory<IntervenantPatient>, Comparable<IntervenantPatient> {
    private String id;
    private String patientId;
    private String nomPrenom;
    private String fonction;
    private String adresse;
    private String telPro;
    private String remarques;
    /**
     * This is the only numeric field, and the SOAP constructor stores 0 when Type is null.
     */
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getFonction() {
        return fonction;
    }

    public void setFonction(String fonction) {
        this.fonction = fonction;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getNomPrenom() {
        return nomPrenom;
    }

    public void setNomPrenom(String nomPrenom) {
        this.nomPrenom = nomPrenom;
    }

    public String getTelPro() {
        return telPro;
    }

    public void setTelPro(String telPro) {
        this.telPro = telPro;
    }

    public String getRemarques() {
        return remarques;
    }

    public void setRemarques(String remarques) {
        this.remarques = remarques;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public IntervenantPatient() {
    }

    /**
     * Each string property is copied by its web-service name. Only Type is parsed, so a
     * non-numeric Type throws NumberFormatException.
     */
    public IntervenantPatient(SoapObject object) {
        this.id = object.getPropertySafelyAsString("Id");
        this.patientId = object.getPropertySafelyAsString("PatientId");
        this.nomPrenom = object.getPropertySafelyAsString("NomPrenom");
        this.fonction = object.getPropertySafelyAsString("Fonction");
        this.adresse = object.getPropertySafelyAsString("Adresse");
        this.telPro = object.getPropertySafelyAsString("TelPro");
        this.remarques = object.getPropertySafelyAsString("Remarques");
        this.type = (object.getProperty("Type") != null) ? Integer.parseInt(object.getPropertySafelyAsString("Type")) : 0;
    }

    /**
     * Constructor used for the parcelable inteface
     *
     * @param in parcelable construct
     */
    public IntervenantPatient(Parcel in) {
        // The order is seven strings then the int type, matching writeToParcel. Any mismatch
        // shifts every later field.
        id = in.readString();
        patientId = in.readString();
        nomPrenom = in.readString();
        fonction = in.readString();
        adresse = in.readString();
        telPro = in.readString();
        remarques = in.readString();
        type = in.readInt();
    }

    @Override
    public IntervenantPatient create(SoapObject object) {
        return new IntervenantPatient(object);
    }

    //region PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.patientId);
        dest.writeString(this.nomPrenom);
        dest.writeString(this.fonction);
        dest.writeString(this.adresse);
        dest.writeString(this.telPro);
        dest.writeString(this.remarques);
        dest.writeInt(this.type);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor and allocate
     * typed arrays of them.
     */
    public static final Creator<IntervenantPatient> CREATOR = new Creator<IntervenantPatient>() {
        public IntervenantPatient createFromParcel(Parcel in) {
            return new IntervenantPatient(in);
        }

        public IntervenantPatient[] newArray(int size) {
            return new IntervenantPatient[size];
        }
    };

    //endregion

    @Override
    public int compareTo(IntervenantPatient another) {
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive: "B" sorts before
        // "a" because 'B' is 66 and 'a' is 97. A null nomPrenom on either side throws
        // NullPointerException.
        return this.nomPrenom.compareTo(another.nomPrenom);
    }
}
