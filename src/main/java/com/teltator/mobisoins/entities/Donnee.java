/*
 * Represents a text entry tied to a transmission id, with creator and last-modifier details and a
 * list of DonneeStandard entries. It can be built from a SOAP object, from a Utilisateur at
 * creation time, from explicit values, or from a Parcel. Timestamps stay as strings in the
 * "yyyy-MM-dd HH:mm:ss" pattern, which the Utilisateur constructor writes and compareTo parses
 * back to order entries by creation time. The standard entries travel with the entry:
 * SoapEntityList parses them from the nested DonneesStd element, and writeList/readList carry them
 * through a Parcel after the scalar fields. Equality and hashing use only id.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Donnee extends Validatable implements Parcelable, SoapObjectFactory<Donnee>,
        Comparable<Donnee> {
    /**
     * Set to -1 when built from a SOAP object without a value for Id; equals and hashCode depend
     * on this field alone.
     */
    private int id;
    // 1 : "Id" xs:int
    private int transmissionId;
    // 2 : "Transmission_id" xs:int
    private String texte;
    // 3 : "Texte" xs:string
    private String userId;
    // 4 : "Personnel_id" xs:string
    private String userNomPrenom;
    // 5 : "Personnel" xs:string
    private String modifiantId;
    // 6 : "Modifiant_id" xs:string
    private String modifiantNomPrenom;
    // 7 : "Modifiant" xs:string
    private String datetimeCreation;
    // 8 : "Datetime_creation" xs:string
    private String datetimeModification;
    // 9 : "Datetime_modification" xs:string
    private List<DonneeStandard> donneesStd = new ArrayList<DonneeStandard>();

    // 10 : "DonneesStd"

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTransmissionId() {
        return transmissionId;
    }

    public void setTransmissionId(int transmissionId) {
        this.transmissionId = transmissionId;
    }

    public String getTexte() {
        return texte;
    }

    public void setTexte(String texte) {
        this.texte = texte;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNomPrenom() {
        return userNomPrenom;
    }

    public void setUserNomPrenom(String userNomPrenom) {
        this.userNomPrenom = userNomPrenom;
    }

    public String getModifiantId() {
        return modifiantId;
    }

    public void setModifiantId(String modifiantId) {
        this.modifiantId = modifiantId;
    }

    public String getModifiantNomPrenom() {
        return modifiantNomPrenom;
    }

    public void setModifiantNomPrenom(String modifiantNomPrenom) {
        this.modifiantNomPrenom = modifiantNomPrenom;
    }

    public String getDatetimeCreation() {
        return datetimeCreation;
    }

    public void setDatetimeCreation(String datetimeCreation) {
        this.datetimeCreation = datetimeCreation;
    }

    public String getDatetimeModification() {
        return datetimeModification;
    }

    public void setDatetimeModification(String datetimeModification) {
        this.datetimeModification = datetimeModification;
    }

    public List<DonneeStandard> getDonneesStd() {
        return donneesStd;
    }

    public void setDonneesStd(List<DonneeStandard> donneesStd) {
        // Stores the given list reference, so later changes made through that list show up here.
        this.donneesStd = donneesStd;
    }

    public Donnee() {
        super();
    }

    /**
     * Creates a new entry on behalf of user, which must be non-null because its id and name are
     * read at once. The creator is also recorded as last modifier, and the modification time
     * equals the creation time, formatted with the pattern compareTo parses. The standards list is
     * assigned, not copied.
     */
    public Donnee(int id, int transmissionId, Utilisateur user, Date dateTimeCreation,
                  List<DonneeStandard> standards, String texte) {
        this.id = id;
        this.transmissionId = transmissionId;
        this.texte = texte;
        this.userId = user.getId();
        this.modifiantId = userId;
        this.userNomPrenom = user.getNomPrenom();
        this.modifiantNomPrenom = userNomPrenom;
        this.datetimeCreation = DateUtils.formatDate(dateTimeCreation, "yyyy-MM-dd HH:mm:ss");
        this.datetimeModification = datetimeCreation;
        this.donneesStd = standards;
    }

    public Donnee(int id, int transmissionId, String texte, String userId, String userNomPrenom,
                  String modifiantId, String modifiantNomPrenom, String datetimeCreation,
                  String datetimeModification, List<DonneeStandard> donneesStd) {
        this.id = id;
        this.transmissionId = transmissionId;
        this.texte = texte;
        this.userId = userId;
        this.userNomPrenom = userNomPrenom;
        this.modifiantId = modifiantId;
        this.modifiantNomPrenom = modifiantNomPrenom;
        this.datetimeCreation = datetimeCreation;
        this.datetimeModification = datetimeModification;
        this.donneesStd = donneesStd;
    }

    // constructeur standard de Donnee
    public Donnee(SoapObject dataSO) {
        // Id and Transmission_id become -1 when their value is null; because equals compares only
        // id, every Donnee built this way equals every other one.
        this.id = (dataSO.getProperty("Id") != null) ? Integer.parseInt(dataSO
                .getPropertySafelyAsString("Id")) : -1;
        this.transmissionId = (dataSO.getProperty("Transmission_id") != null) ? Integer
                .parseInt(dataSO.getPropertySafelyAsString("Transmission_id")) : -1;
        this.texte = dataSO.getPropertySafelyAsString("Texte");
        this.userId = dataSO.getPropertySafelyAsString("Personnel_id");
        this.userNomPrenom = dataSO.getPropertySafelyAsString("Personnel");
        this.modifiantId = dataSO.getPropertySafelyAsString("Modifiant_id");
        this.modifiantNomPrenom = dataSO.getPropertySafelyAsString("Modifiant");
        this.datetimeCreation = dataSO.getPropertySafelyAsString("Datetime_creation");
        this.datetimeModification = dataSO.getPropertySafelyAsString("Datetime_modification");
        // When DonneesStd is absent, donneesStd keeps the empty ArrayList from its field
        // initializer instead of becoming null.
        SoapObject donneesStdSO = dataSO.hasProperty("DonneesStd") ? (SoapObject) dataSO.getProperty("DonneesStd") : null;
        if (donneesStdSO != null) {
            SoapEntityList<DonneeStandard> donneeStdList = new SoapEntityList<DonneeStandard>(
                    DonneeStandard.class);
            this.donneesStd = donneeStdList.fromSoapObject(donneesStdSO);
        }
    }

    public Donnee(Parcel src) {
        super();
        this.id = src.readInt();
        this.transmissionId = src.readInt();
        this.texte = src.readString();
        this.userId = src.readString();
        this.userNomPrenom = src.readString();
        this.modifiantId = src.readString();
        this.modifiantNomPrenom = src.readString();
        this.datetimeCreation = src.readString();
        this.datetimeModification = src.readString();
        // readList appends into the list created by the field initializer, so no null check is
        // needed; the order matches writeToParcel, with the list read last.
        src.readList(this.donneesStd, DonneeStandard.class.getClassLoader());
    }

    /**
     * Builds "<modification time> - <modifier name>" from the stored string reformatted by
     * DateUtils.formatDateTimeSeconds; getInfosCreation does the same with the creation time and
     * creator name.
     */
    public String getInfos() {
        return String.format("%s - %s",
                DateUtils.formatDateTimeSeconds(this.getDatetimeModification()),
                this.getModifiantNomPrenom());
    }

    public String getInfosCreation() {
        return String.format("%s - %s",
                DateUtils.formatDateTimeSeconds(this.getDatetimeCreation()),
                this.getUserNomPrenom());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.transmissionId);
        dest.writeString(this.texte);
        dest.writeString(this.userId);
        dest.writeString(this.userNomPrenom);
        dest.writeString(this.modifiantId);
        dest.writeString(this.modifiantNomPrenom);
        dest.writeString(this.datetimeCreation);
        dest.writeString(this.datetimeModification);
        // writeList records each DonneeStandard with its type, so reading needs a class loader
        // that can see DonneeStandard, as the Parcel constructor supplies.
        dest.writeList(this.donneesStd);
    }

    /**
     * Android requires this public static field to rebuild entries through the Parcel constructor.
     */
    public static final Parcelable.Creator<Donnee> CREATOR = new Parcelable.Creator<Donnee>() {
        public Donnee createFromParcel(Parcel parcel) {
            return new Donnee(parcel);
        }

        public Donnee[] newArray(int size) {
            return new Donnee[size];
        }
    };

    @Override
    public Donnee create(SoapObject soapObject) {
        return new Donnee(soapObject);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Donnee)) {
            return false;
        } else {
            Donnee pds = (Donnee) obj;
            // Only ids are compared, so two entries with different text or times but the same id
            // count as equal; hashCode returns the id to stay consistent.
            return (this.getId() == pds.getId());
        }
    }

    @Override
    public int hashCode() {
        return this.getId();
    }

    @Override
    public int compareTo(Donnee another) {
        // Both creation strings are parsed with the same pattern the Utilisateur constructor
        // formats and then compared as epoch milliseconds; an entry created one second before
        // another gets -1.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date date1 = DateUtils.parseDate(datetimeCreation, "yyyy-MM-dd HH:mm:ss");
        Date date2 = DateUtils.parseDate(another.getDatetimeCreation(), "yyyy-MM-dd HH:mm:ss");
        cal1.setTime(date1);
        cal2.setTime(date2);
        // Returns -1, 0 or 1 explicitly, because subtracting the long millisecond values and
        // casting to int could overflow.
        if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
            return 0;
        } else if (cal1.getTimeInMillis() > cal2.getTimeInMillis()) {
            return 1;
        } else {
            return -1;
        }
    }

}
