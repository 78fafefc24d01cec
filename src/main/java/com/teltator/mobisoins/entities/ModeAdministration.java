/*
 * Holds an administration mode as an id and a label, built directly, from a ksoap2 SoapObject or
 * from an Android Parcel, and written back to a Parcel by writeToParcel. It overrides neither
 * equals nor isValid, so two instances with the same id are still distinct objects to collections.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Représentation d'un mode d'administration
 */

public class ModeAdministration extends Validatable implements Parcelable, SoapObjectFactory<ModeAdministration>{

    private int id;
    private String libelle;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public ModeAdministration(){

    }

    public ModeAdministration(int id, String libelle){
        this();
        this.id = id;
        this.libelle = libelle;
    }

    public ModeAdministration(SoapObject soapObject){
        // A missing or null Id becomes -1; a present non-numeric Id makes Integer.parseInt throw
        // NumberFormatException.
        this.id = soapObject.hasProperty("Id") && soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
    }

    /**
     * Reads the int and then the string, the same order writeToParcel writes them; both sides must
     * change together.
     */
    public ModeAdministration(Parcel in){
        this.id=in.readInt();
        this.libelle=in.readString();
    }

    public static final Creator<ModeAdministration> CREATOR = new Creator<ModeAdministration>() {
        @Override
        public ModeAdministration createFromParcel(Parcel parcel) {
            return new ModeAdministration(parcel);
        }

        @Override
        public ModeAdministration[] newArray(int i) {
            return new ModeAdministration[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.libelle);
    }

    @Override
    public ModeAdministration create(SoapObject soapObject) {
        return new ModeAdministration(soapObject);
    }
}
