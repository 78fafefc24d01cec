/*
 * Models a dated record tied to a maladeId, serviceId and personnelId, carrying two free-text
 * fields, a duration, two flags, a numeric code and two display names. Instances are built from a
 * SOAP element through create, from a Parcel through CREATOR, or blank and then filled through
 * setters. idBeforeUpdate starts equal to the parsed id, and the setters let the two change
 * independently. compareTo orders records in time by parsing the date string, so sorting a list of
 * these gives oldest first.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Entretien extends Validatable implements Parcelable, SoapObjectFactory<Entretien>, Comparable<Entretien> {
    /**
     * Holds -1 when the SOAP element carries no Entr_code.
     */
    private int id;
    /**
     * Set to id only by the SOAP constructor; afterwards it changes only through its setter or the
     * parcel, so after setId it still holds the earlier value.
     */
    private int idBeforeUpdate;
    private String maladeId;
    private String serviceId;
    private String personnelId;
    private String data;
    private String dataMedicales;
    private String date;
    private String duree;
    private boolean evolution;
    private int discCode;
    private String nomPersonnel;
    private String nomMedecin;
    private boolean suiviInfirmier;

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

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
    }

    /**
     * Returns data passed through StringUtils.capitalize; the field and the parcel keep the raw
     * text.
     */
    public String getData() {
        return StringUtils.capitalize(data);
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Same treatment as getData for the second text field.
     */
    public String getDataMedicales() {
        return StringUtils.capitalize(dataMedicales);
    }

    public void setDataMedicales(String dataMedicales) {
        this.dataMedicales = dataMedicales;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuree() {
        return duree;
    }

    public void setDuree(String duree) {
        this.duree = duree;
    }

    public boolean isEvolution() {
        return evolution;
    }

    public void setEvolution(boolean evolution) {
        this.evolution = evolution;
    }

    public int getDiscCode() {
        return discCode;
    }

    public void setDiscCode(int discCode) {
        this.discCode = discCode;
    }

    public String getNomPersonnel() {
        return nomPersonnel;
    }

    public void setNomPersonnel(String nomPersonnel) {
        this.nomPersonnel = nomPersonnel;
    }

    public String getNomMedecin() {
        return nomMedecin;
    }

    public void setNomMedecin(String nomMedecin) {
        this.nomMedecin = nomMedecin;
    }

    public boolean isSuiviInfirmier() {
        return suiviInfirmier;
    }

    public void setSuiviInfirmier(boolean suiviInfirmier) {
        this.suiviInfirmier = suiviInfirmier;
    }

    public Entretien() {
    }

    /**
     * Integer fields fall back to -1 and flags to false when the element is absent or null; for
     * example Entr_code "42" gives id 42 and idBeforeUpdate 42, while no Entr_code gives -1 for
     * both. A present but non-numeric Entr_code or Disc_code makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public Entretien(SoapObject entretienSoapObject) {
        this.id = entretienSoapObject.hasProperty("Entr_code") && entretienSoapObject.getProperty("Entr_code") != null ? Integer.parseInt(entretienSoapObject.getPropertySafelyAsString("Entr_code")) : -1;
        // Must come after the id assignment so both start from the same parsed value, including
        // the -1 default.
        this.idBeforeUpdate = this.id;
        this.maladeId = entretienSoapObject.getPropertySafelyAsString("Malade");
        this.serviceId = entretienSoapObject.getPropertySafelyAsString("ServiceId");
        this.personnelId = entretienSoapObject.getPropertySafelyAsString("PersonnelId");
        this.data = entretienSoapObject.getPropertySafelyAsString("Entr_pbini");
        this.dataMedicales = entretienSoapObject.getPropertySafelyAsString("Entr_pbmed");
        this.date = entretienSoapObject.getPropertySafelyAsString("Date");
        this.duree = entretienSoapObject.getPropertySafelyAsString("Duree");
        this.evolution = entretienSoapObject.hasProperty("Entr_evomed") && entretienSoapObject.getProperty("Entr_evomed") != null ? Boolean.valueOf(entretienSoapObject.getPropertySafelyAsString("Entr_evomed")) : false;
        // Same rule as the id: -1 when Disc_code is absent or null.
        this.discCode = entretienSoapObject.hasProperty("Disc_code") && entretienSoapObject.getProperty("Disc_code") != null ? Integer.parseInt(entretienSoapObject.getPropertySafelyAsString("Disc_code")) : -1;
        this.nomPersonnel = entretienSoapObject.getPropertySafelyAsString("NomPrenomPersonnel");
        this.nomMedecin = entretienSoapObject.getPropertySafelyAsString("NomPrenomMedecin");
        this.suiviInfirmier = entretienSoapObject.hasProperty("SuiviInfirmier") && entretienSoapObject.getProperty("SuiviInfirmier") != null ? Boolean.valueOf(entretienSoapObject.getPropertySafelyAsString("SuiviInfirmier")) : false;
    }

    @Override
    public Entretien create(SoapObject soapObject) {
        return new Entretien(soapObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is two ints, seven strings, a byte, an int, two strings, then a byte. The Parcel
     * constructor must read exactly this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.idBeforeUpdate);
        dest.writeString(this.maladeId);
        dest.writeString(this.serviceId);
        dest.writeString(this.personnelId);
        dest.writeString(this.data);
        dest.writeString(this.dataMedicales);
        dest.writeString(this.date);
        dest.writeString(this.duree);
        dest.writeByte(this.evolution ? (byte) 1 : (byte) 0);
        dest.writeInt(this.discCode);
        dest.writeString(this.nomPersonnel);
        dest.writeString(this.nomMedecin);
        dest.writeByte(this.suiviInfirmier ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads back exactly the sequence written by writeToParcel, ints with readInt and flags as any
     * non-zero byte meaning true.
     */
    public Entretien(Parcel in) {
        this.id = in.readInt();
        this.idBeforeUpdate = in.readInt();
        this.maladeId = in.readString();
        this.serviceId = in.readString();
        this.personnelId = in.readString();
        this.data = in.readString();
        this.dataMedicales = in.readString();
        this.date = in.readString();
        this.duree = in.readString();
        this.evolution = in.readByte() != 0;
        this.discCode = in.readInt();
        this.nomPersonnel = in.readString();
        this.nomMedecin = in.readString();
        this.suiviInfirmier = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Entretien> CREATOR = new Parcelable.Creator<Entretien>() {
        @Override
        public Entretien createFromParcel(Parcel source) {
            return new Entretien(source);
        }

        @Override
        public Entretien[] newArray(int size) {
            return new Entretien[size];
        }
    };

    /**
     * Both dates are parsed with the pattern yyyy-MM-dd HH:mm:ss and compared as epoch
     * milliseconds, giving ascending order: a later date returns 1, an earlier one -1, the same
     * instant 0. There is no fallback here, so anything DateUtils.parseDate throws reaches the
     * caller, and a null from it would make Calendar.setTime throw NullPointerException.
     */
    @Override
    public int compareTo(Entretien other) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        Date d1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
        Date d2 = DateUtils.parseDate(other.getDate(), "yyyy-MM-dd HH:mm:ss");
        c1.setTime(d1);
        c2.setTime(d2);

        // The longs are compared rather than subtracted, because a difference cast to int could
        // overflow and flip the sign.
        if (c1.getTimeInMillis() == c2.getTimeInMillis()) return 0;
        else return c1.getTimeInMillis() > c2.getTimeInMillis() ? 1 : -1;
    }
}
