/*
 * Represents a refusal reason with an id, a label and an archive flag, loaded from a ksoap2
 * SoapObject or an Android Parcel and written back to a Parcel. toString returns the bare label,
 * compareTo sorts case-insensitively by label, and equals and hashCode depend on id only.
 * getDefault supplies a placeholder entry with id -1 and a fixed prompt label.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Représentation d'un motif de refus
 */

public class MotifRefus extends Validatable implements Parcelable, SoapObjectFactory<MotifRefus>, Comparable<MotifRefus> {

    private int id;
    private String libelle;
    private boolean archive;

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

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public MotifRefus() {

    }

    public MotifRefus(int id, String libelle, boolean archive){
        this();
        this.id = id;
        this.libelle = libelle;
        this.archive = archive;
    }

    /**
     * Unlike Archive, Id is not first checked with hasProperty. A null Id becomes -1 and a missing
     * Archive becomes false, and Boolean.valueOf reads only "true", in any letter case, as true.
     */
    public MotifRefus(SoapObject soapObject){
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
        this.archive = soapObject.hasProperty("Archive") && soapObject.getProperty("Archive") != null ?  Boolean.valueOf(soapObject.getPropertySafelyAsString("Archive")) : false;
    }

    /**
     * Reads an int, a string, then one byte for archive, in writeToParcel's order; any non-zero
     * byte means true.
     */
    public MotifRefus(Parcel in) {
        this.id = in.readInt();
        this.libelle = in.readString();
        this.archive = in.readByte() != 0;
    }

    public static final Creator<MotifRefus> CREATOR = new Creator<MotifRefus>() {
        @Override
        public MotifRefus createFromParcel(Parcel parcel) {
            return new MotifRefus(parcel);
        }

        @Override
        public MotifRefus[] newArray(int i) {
            return new MotifRefus[i];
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
        parcel.writeByte((byte) (this.archive ? 1 : 0));
    }

    @Override
    public MotifRefus create(SoapObject soapObject) {
        return new MotifRefus(soapObject);
    }

    @Override
    public String toString(){
        return this.libelle;
    }

    /**
     * Case-insensitive label order, so "abc" and "ABC" compare as 0 even with different ids. Both
     * labels must be non-null.
     */
    @Override
    public int compareTo(MotifRefus motifRefus) {
        return this.getLibelle().compareToIgnoreCase(motifRefus.getLibelle());
    }

    /**
     * Builds a fresh placeholder on each call; its id of -1 makes it equal to any other MotifRefus
     * with id -1.
     */
    public static MotifRefus getDefault(){
        MotifRefus result = new MotifRefus();
        result.setId(-1);
        result.setLibelle("Saisissez un motif de refus");
        return result;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain
     * MotifRefus, even with the same id.
     */
    @Override
    public boolean equals(Object o){
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MotifRefus that = (MotifRefus)o;
        return that.id == this.id;
    }

    @Override
    public int hashCode(){
        return this.id;
    }
}
