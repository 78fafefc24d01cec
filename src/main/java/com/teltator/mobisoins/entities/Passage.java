/*
 * Holds one Passage record and moves it between three forms: a ksoap2 SoapObject read by the
 * SoapObject constructor or by create, an Android Parcel written by writeToParcel and read back by
 * the Parcel constructor, and a display string built by toString. The two integer ids default to
 * -1 when the SOAP response lacks them. The Parcel reader and writer must keep the same field
 * order.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import org.ksoap2.serialization.SoapObject;

public class Passage extends Validatable implements Parcelable, SoapObjectFactory<Passage> {
    /**
     * Lets Android rebuild Passage objects from a Parcel; createFromParcel delegates to the Parcel
     * constructor, so any field change must be mirrored there and in writeToParcel.
     */
    public static final Creator<Passage> CREATOR = new Creator<Passage>() {
        @Override public Passage createFromParcel(final Parcel parcel) {
            return new Passage(parcel);
        }

        @Override public Passage[] newArray(final int size) {
            return new Passage[size];
        }
    };

    private int id;
    private int idPlanDeSoin;
    private String heure;
    private String heureMax;
    private String moment;
    private boolean creneauObligatoire;
    private String quantite;
    private String unite;

    public Passage() {}

    public Passage(final SoapObject soapObject) {
        // A missing Id or IdPlanDeSoin property leaves -1. Present text that is not an integer
        // makes Integer.parseInt throw NumberFormatException, which aborts construction.
        id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        idPlanDeSoin = soapObject.getProperty("IdPlanDeSoin") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("IdPlanDeSoin")) : -1;
        heure = soapObject.getPropertySafelyAsString("Heure");
        heureMax = soapObject.getPropertySafelyAsString("HeureMax");
        moment = soapObject.getPropertySafelyAsString("Moment");
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing
        // property or any other text leaves false.
        creneauObligatoire = soapObject.getProperty("CreneauObligatoire") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("CreneauObligatoire")) : false;
        quantite = soapObject.getPropertySafelyAsString("Quantite");
        unite = soapObject.getPropertySafelyAsString("Unite");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    public Passage(final Parcel parcel) {
        id = parcel.readInt();
        idPlanDeSoin = parcel.readInt();
        heure = parcel.readString();
        heureMax = parcel.readString();
        moment = parcel.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        creneauObligatoire = parcel.readByte() != 0;
        quantite = parcel.readString();
        unite = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(id);
        dest.writeInt(idPlanDeSoin);
        dest.writeString(heure);
        dest.writeString(heureMax);
        dest.writeString(moment);
        dest.writeByte((byte) (creneauObligatoire ? 1 : 0));
        dest.writeString(quantite);
        dest.writeString(unite);
    }

    @Override
    public Passage create(final SoapObject soapObject) {
        return new Passage(soapObject);
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getIdPlanDeSoin() {
        return idPlanDeSoin;
    }

    public void setIdPlanDeSoin(final int idPlanDeSoin) {
        this.idPlanDeSoin = idPlanDeSoin;
    }

    public String getHeure() {
        return heure;
    }

    public void setHeure(final String heure) {
        this.heure = heure;
    }

    public String getHeureMax() {
        return heureMax;
    }

    public void setHeureMax(final String heureMax) {
        this.heureMax = heureMax;
    }

    public String getMoment() {
        return moment;
    }

    public void setMoment(final String moment) {
        this.moment = moment;
    }

    public boolean isCreneauObligatoire() {
        return creneauObligatoire;
    }

    public void setCreneauObligatoire(final boolean creneauObligatoire) {
        this.creneauObligatoire = creneauObligatoire;
    }

    public String getQuantite() {
        return quantite;
    }

    public void setQuantite(final String quantite) {
        this.quantite = quantite;
    }

    public String getUnite() {
        return unite;
    }

    public void setUnite(final String unite) {
        this.unite = unite;
    }

    @Override
    public String toString() {
        // Quantite and Unite only count when non-empty; an empty or null value stays null here,
        // and that decides which format is chosen below.
        String mQuantite = null;
        String mUnite = null;

        if (!TextUtils.isEmpty(getQuantite())) {
            mQuantite = getQuantite();
        }

        if (!TextUtils.isEmpty(getUnite())) {
            mUnite = getUnite();
        }

        // The stored Heure text is parsed by DateUtils as a time on the current day and then
        // formatted back, so the shown time follows DateUtils' format rather than the raw text.
        final String mHeure = DateUtils.formatTime(DateUtils.parseTimeToday(getHeure()));

        // With Quantite "2" and Unite "mg" this gives "2 (mg) à " plus the time. With an empty
        // Unite the parentheses are dropped, giving "2 à " plus the time.
        return (mUnite != null) ? String.format(AppConfig.locale, "%s (%s) \u00e0 %s", mQuantite, mUnite, mHeure) : String.format(AppConfig.locale, "%s \u00e0 %s", mQuantite, mHeure);
    }
}
