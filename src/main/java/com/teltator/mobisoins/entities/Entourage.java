/*
 * Represents one contact entry linked by maladeId: a name, landline and mobile numbers, a
 * relationship, a main-caregiver flag, a comment and a deprecated address. It is built either from
 * a SOAP element through the private constructor reached by create, or from a Parcel through
 * CREATOR, and writeToParcel and the Parcel constructor must keep the same field order. The phone
 * and relationship getters return values passed through StringUtils rather than the stored text,
 * while parceling copies the raw fields.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

public class Entourage extends Validatable implements Parcelable, SoapObjectFactory<Entourage> {
    private String id;
    private String nomPrenom;
    /**
     * Deprecated, but still filled from the Adresse element and carried through the parcel, so
     * dropping it means editing both the SOAP and the Parcel paths together.
     */
    @Deprecated
    private String adresse;
    private String tel;
    private String telPortable;
    private String lien;
    private String maladeId;
    private boolean aidantPrincipal;
    private String commentaire;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNomPrenom() {
        return nomPrenom;
    }

    public void setNomPrenom(String nomPrenom) {
        this.nomPrenom = nomPrenom;
    }

    /**
     * Returns the stored number after StringUtils.digitsOnly, so the value read here can differ
     * from the one given to setTel; writeToParcel keeps the unfiltered field.
     */
    public String getTel() {
        return StringUtils.digitsOnly(this.tel);
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * The relationship text is returned through StringUtils.capitalize, while the field and the
     * parcel keep it as received.
     */
    public String getLien() {
        return StringUtils.capitalize(this.lien);
    }

    public void setLien(String lien) {
        this.lien = lien;
    }

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    public boolean isAidantPrincipal() {
        return aidantPrincipal;
    }

    public void setAidantPrincipal(boolean aidantPrincipal) {
        this.aidantPrincipal = aidantPrincipal;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }

    /**
     * Filtered the same way as getTel; the raw mobile number stays in the field.
     */
    public String getTelPortable() {
        return StringUtils.digitsOnly(telPortable);
    }

    public void setTelPortable(String telPortable) {
        this.telPortable = telPortable;
    }

    @Deprecated
    public String getAdresse() {
        return adresse;
    }

    @Deprecated
    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    /**
     * Public blank instance; the SOAP and Parcel constructors are private, so outside code gets
     * parsed entries only through create or CREATOR.
     */
    public Entourage(){}

    private Entourage(SoapObject soapObject) {
        this.id = soapObject.getPropertySafelyAsString("Indi_code");
        this.nomPrenom = soapObject.getPropertySafelyAsString("NomPrenom");
        this.adresse = soapObject.getPropertySafelyAsString("Adresse");
        this.tel = soapObject.getPropertySafelyAsString("Tel");
        this.telPortable = soapObject.getPropertySafelyAsString("TelPortable");
        this.lien = soapObject.getPropertySafelyAsString("TypeLienEntourage");
        this.maladeId = soapObject.getPropertySafelyAsString("Malade_id");
        // True only when AidantPrincipal exists, is non-null and reads "true" ignoring case; every
        // other case gives false.
        this.aidantPrincipal = soapObject.hasProperty("AidantPrincipal") && soapObject.getProperty("AidantPrincipal") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("AidantPrincipal")) : false;
        this.commentaire = soapObject.getPropertySafelyAsString("Commentaire");
    }

    private Entourage(Parcel in) {
        this.id = in.readString();
        this.nomPrenom = in.readString();
        this.adresse = in.readString();
        this.tel = in.readString();
        this.telPortable = in.readString();
        this.lien = in.readString();
        this.maladeId = in.readString();
        this.aidantPrincipal = in.readByte() != 0;
        this.commentaire = in.readString();
    }

    @Override
    public Entourage create(SoapObject soapObject) {
        return new Entourage(soapObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes seven strings, the caregiver byte, then commentaire; the Parcel constructor reads the
     * same interleaving, so the byte cannot be moved on one side only.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.nomPrenom);
        dest.writeString(this.adresse);
        dest.writeString(this.tel);
        dest.writeString(this.telPortable);
        dest.writeString(this.lien);
        dest.writeString(this.maladeId);
        dest.writeByte(this.aidantPrincipal ? (byte) 1 : (byte) 0);
        dest.writeString(this.commentaire);
    }

    public static final Parcelable.Creator<Entourage> CREATOR = new Parcelable.Creator<Entourage>() {
        @Override
        public Entourage createFromParcel(Parcel source) {
            return new Entourage(source);
        }

        @Override
        public Entourage[] newArray(int size) {
            return new Entourage[size];
        }
    };
}
