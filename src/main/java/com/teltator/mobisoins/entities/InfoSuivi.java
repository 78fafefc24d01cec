/*
 * Models one follow-up record tied to a patient id, built from a SOAP web-service object, an
 * Android Parcel, an Entretien or plain values. The Parcel constructor and writeToParcel share one
 * fixed field order, so an instance can be flattened and rebuilt. compareTo orders records by
 * their timestamp string, while equals and hashCode identify a record by its numeric id alone.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.entities.enumerations.TypeSuivi;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class InfoSuivi extends Validatable implements Parcelable, SoapObjectFactory<InfoSuivi>, Comparable<InfoSuivi> {

    private int id;

    private String maladeId;

    private String user;

    private String date;

    private int discCode;

    private boolean evolution;

    /**
     * Holds a TypeSuivi id rather than the enum itself. The Entretien constructor derives it, and
     * the SOAP constructor stores -1 when Type is null.
     */
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDiscCode() {
        return discCode;
    }

    public void setDiscCode(int discCode) {
        this.discCode = discCode;
    }

    public boolean isEvolution() {
        return evolution;
    }

    public void setEvolution(boolean evolution) {
        this.evolution = evolution;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public InfoSuivi() {
    }

    public InfoSuivi(int id, String maladeId, String user, String date, int discCode, boolean evolution, int type) {
        this.id = id;
        this.maladeId = maladeId;
        this.user = user;
        this.date = date;
        this.discCode = discCode;
        this.evolution = evolution;
        this.type = type;
    }

    /**
     * Numeric properties go through Integer.parseInt, so non-numeric text throws
     * NumberFormatException, and a null Id, DiscCode or Type gives -1. Boolean.valueOf returns
     * true only for the text "true", ignoring case, so any other Evolution value gives false.
     */
    public InfoSuivi(SoapObject so) {
        this.id = so.getProperty("Id") != null ? Integer.parseInt(so.getPropertySafelyAsString("Id")) : -1;
        this.maladeId = so.getPropertySafelyAsString("MaladeId");
        this.user = so.getPropertySafelyAsString("User");
        this.date = so.getPropertySafelyAsString("Date");
        this.discCode = so.getProperty("DiscCode") != null ? Integer.parseInt(so.getPropertySafelyAsString("DiscCode")) : -1;
        this.evolution = so.getProperty("Evolution") != null ? Boolean.valueOf(so.getPropertySafelyAsString("Evolution")) : false;
        this.type = so.getProperty("Type") != null ? Integer.parseInt(so.getPropertySafelyAsString("Type")) : -1;
    }

    /**
     * Constructor used for the parcelable inteface
     *
     * @param in parcelable construct
     */
    public InfoSuivi(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Changing one side
        // without the other shifts every later value.
        this.id = in.readInt();
        this.maladeId = in.readString();
        this.user = in.readString();
        this.date = in.readString();
        this.discCode = in.readInt();
        // The boolean travels as a byte, and any non-zero byte reads back as true.
        this.evolution = in.readByte() != 0;
        this.type = in.readInt();
    }

    /**
     * Constructor to return an info suivi from an entretien
     *
     * @param entretien the entretien to return the info suivi from.
     */
    public InfoSuivi(Entretien entretien) {
        this.setId(entretien.getId());
        this.setDate(entretien.getDate());
        this.setEvolution(entretien.isEvolution());
        this.setDiscCode(entretien.getDiscCode());
        // The type is looked up, not copied: TypeSuivi picks a follow-up type from the Entretien,
        // and only its id is kept.
        this.setType(TypeSuivi.getTypeSuiviFromCodeDiscipline(entretien).getId());
        this.setMaladeId(entretien.getMaladeId());
        this.setUser(entretien.getNomPersonnel());
    }

    //region OVERRIDE
    /**
     * compare the date of the current object with the other one <br />
     * Return <b>-1</b> if lower, <b>1</b> if higher, 0 if the date is the same
     */
    @Override
    public int compareTo(InfoSuivi another) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        // Both stored strings must match the pattern year-month-day hour:minute:second to be
        // turned into Dates.
        Date d1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
        Date d2 = DateUtils.parseDate(another.getDate(), "yyyy-MM-dd HH:mm:ss");

        cal1.setTime(d1);
        cal2.setTime(d2);

        // Ordering is ascending to the millisecond. For example, a record stamped 10:00:00 against
        // one stamped 09:30:00 on the same day yields +1, so it sorts after.
        if (cal1.getTimeInMillis() == cal2.getTimeInMillis())
            return 0;
        else if (cal1.getTimeInMillis() > cal2.getTimeInMillis())
            return +1;
        else
            return -1;
    }

    @Override
    public InfoSuivi create(SoapObject object) {
        return new InfoSuivi(object);
    }
    //endregion

    //region PARCELABLE
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.maladeId);
        dest.writeString(this.user);
        dest.writeString(this.date);
        dest.writeInt(this.discCode);
        dest.writeByte((byte) (this.evolution ? 1 : 0));
        dest.writeInt(this.type);
    }

    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor, and
     * newArray when it needs a typed array.
     */
    public static Creator<InfoSuivi> CREATOR = new Creator<InfoSuivi>() {
        public InfoSuivi createFromParcel(Parcel in) {
            return new InfoSuivi(in);
        }

        public InfoSuivi[] newArray(int size) {
            return new InfoSuivi[size];
        }
    };
    //endregion


    //region Override equals and hashcode

    @Override
    public int hashCode() {
        // Rests on the id alone, like equals. For example, id 3 gives 15.
        return this.id * 5;
    }

    /**
     * Records with matching ids are equal whatever their dates, which keeps equals in line with
     * hashCode. Null or any object that is not an InfoSuivi gives false.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (!(otherObject instanceof InfoSuivi)) return false;

        InfoSuivi casted = (InfoSuivi) otherObject;
        return this.getId() == casted.getId();
    }
    //endregion

}
