package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

/**
 * Object representation of a patient info
 */
public class InfoPatient extends Validatable implements Parcelable, SoapObjectFactory<InfoPatient> {
    private int id;
    private String label;
    private String data;
    private String maladeId;
    private boolean alert;
    private String comment;
    private String dateDebut;
    private String dateFin;

    //region CONSTANT
    public static String LABEL_INFO_PLANIF = "Planification des soins";

    /**
     * The labels of everything that is considered an 'infection'
     */
    private static ArrayList<String> INFECTIONS_LABELS = new ArrayList<>(Arrays.asList("bmr", "bhre", "ias"));
    //endregion

    /**
     * Sub-category id, 0 by default
     */
    private int sousCategorieId = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * "noteplanification" in any case becomes LABEL_INFO_PLANIF, and infection labels such as
     * "BMR" are returned untouched. Everything else goes through StringUtils.capitalize. A null
     * label throws.
     */
    public String getLabel() {
        String result = this.label;
        if (result.equalsIgnoreCase("noteplanification")) {
            result = LABEL_INFO_PLANIF;
        }else  if(INFECTIONS_LABELS.contains(result.toLowerCase()))
        {
            //infection labels are kept as they are
        }else{
            result = StringUtils.capitalize(result);
        }
        return result;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public String getData() {
        // Null or empty data is shown as "[NC]". When the prefix matches, this.data is used
        // directly, which is safe because "[NC]" never starts with "RISQUES_".
        String result = !TextUtils.isEmpty(this.data) ? this.data : "[NC]";

        // The prefix is removed and underscores become spaces, so "RISQUES_CHUTE_GRAVE" gives
        // "CHUTE GRAVE" before capitalisation.
        if (result.startsWith("RISQUES_"))
            result = this.data.replace("RISQUES_", "").replace("_", " ");

        result = StringUtils.capitalize(result);
        return result;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public String getComment() {
        return StringUtils.capitalize(comment);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public String getDateFin() {
        return dateFin;
    }

    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }

    /**
     * @return true if the label is "bmr" and the info has no sub-category id
     */
    public boolean isCategorie() {
        // The comparison ignores case. A sub-category id of 0 is also what the constructors leave
        // when none is given.
        return this.label.equalsIgnoreCase("bmr") && this.sousCategorieId == 0;
    }

    public int getSousCategorieId() {
        return sousCategorieId;
    }

    public void setSousCategorieId(int sousCategorieId) {
        this.sousCategorieId = sousCategorieId;
    }

    public InfoPatient() {
    }

    /**
     * Full property constructor
     *
     * @param id        {@link #id}
     * @param label     {@link #label}
     * @param data      {@link #data}
     * @param maladeId  {@link #maladeId}
     * @param alert     {@link #alert}
     * @param comment   {@link #comment}
     * @param dateDebut {@link #dateDebut}
     * @param dateFin   {@link #dateFin}
     */
    public InfoPatient(int id, String label, String data, String maladeId, boolean alert, String comment, String dateDebut, String dateFin) {
        this.id = id;
        this.label = label;
        this.data = data;
        this.maladeId = maladeId;
        this.alert = alert;
        this.comment = comment;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
    }

    /**
     * Full property constructor
     *
     * @param id              {@link #id}
     * @param label           {@link #label}
     * @param data            {@link #data}
     * @param maladeId        {@link #maladeId}
     * @param alert           {@link #alert}
     * @param comment         {@link #comment}
     * @param dateDebut       {@link #dateDebut}
     * @param dateFin         {@link #dateFin}
     * @param sousCategorieId {@link #sousCategorieId}
     */
    public InfoPatient(int id, String label, String data, String maladeId, boolean alert, String comment, String dateDebut, String dateFin, int sousCategorieId) {
        // Delegates every shared field, then sets the sub-category that the other constructor
        // leaves at 0.
        this(id, label, data, maladeId, alert, comment, dateDebut, dateFin);
        this.sousCategorieId = sousCategorieId;
    }

    /**
     * Constructor from a {@link SoapObject}
     *
     * @param so {@link SoapObject} the object return from the webservice
     */
    public InfoPatient(SoapObject so) {
        // A missing Id falls back to -1 and a missing Alert to false. Boolean.valueOf is true only
        // for "true", ignoring case.
        this.id = so.getProperty("Id") != null ? Integer.parseInt(so.getPropertySafelyAsString("Id")) : -1;
        this.label = so.getPropertySafelyAsString("Label");
        this.data = so.getPropertySafelyAsString("Data");
        this.maladeId = so.getPropertySafelyAsString("Indi_code");
        this.alert = so.getProperty("Alert") != null ? Boolean.valueOf(so.getPropertySafelyAsString("Alert")) : false;
        this.comment = so.getPropertySafelyAsString("Comment");
        this.dateDebut = so.getPropertySafelyAsString("DateDebut");
        this.dateFin = so.getPropertySafelyAsString("DateFin");
        // SousCategorieId may be absent from the response. hasProperty is checked first, and the
        // fallback of 0 matches the field default.
        this.sousCategorieId = so.hasProperty("SousCategorieId") && so.getProperty("SousCategorieId") != null
                ? Integer.parseInt(so.getPropertySafelyAsString("SousCategorieId")) : 0;
    }

    /**
     * Constructor used for the parcelable inteface
     *
     * @param in parcelable construct
     */
    public InfoPatient(Parcel in) {
        // Reads must follow writeToParcel in order. sousCategorieId is last on both sides.
        this.id = in.readInt();
        this.label = in.readString();
        this.data = in.readString();
        this.maladeId = in.readString();
        this.alert = in.readByte() != 0;
        this.comment = in.readString();
        this.dateDebut = in.readString();
        this.dateFin = in.readString();
        this.sousCategorieId = in.readInt();
    }

    @Override
    public InfoPatient create(SoapObject object) {
        return new InfoPatient(object);
    }

    //region PARCELABLE
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
        dest.writeString(this.data);
        dest.writeString(this.maladeId);
        dest.writeByte((byte) (this.alert ? 1 : 0));
        dest.writeString(this.comment);
        dest.writeString(this.dateDebut);
        dest.writeString(this.dateFin);
        dest.writeInt(this.sousCategorieId);
    }

    public static final Parcelable.Creator<InfoPatient> CREATOR = new Parcelable.Creator<InfoPatient>() {
        public InfoPatient createFromParcel(Parcel in) {
            return new InfoPatient(in);
        }

        public InfoPatient[] newArray(int size) {
            return new InfoPatient[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    //endregion

    @Override
    public String toString() {
        return "InfoPatient{" +
               "id=" + id +
               ", label='" + label + '\'' +
               ", data='" + data + '\'' +
               ", maladeId='" + maladeId + '\'' +
               ", alert=" + alert +
               ", comment='" + comment + '\'' +
               ", dateDebut='" + dateDebut + '\'' +
               ", dateFin='" + dateFin + '\'' +
               ", sousCategorieId=" + sousCategorieId +
               '}';
    }
}
