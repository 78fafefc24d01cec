/*
 * Holds a standard data label, made of a numeric code and its text, read from the Dstd_code and
 * Dstd_libe SOAP properties and passed between components in a Parcel. Equality and hashing go by
 * the code alone, while sorting goes by label ignoring letter case, so two entries can sort as
 * equal yet differ under equals.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

public class DonneeStandard extends Validatable implements Parcelable, SoapObjectFactory<DonneeStandard>, Comparable<DonneeStandard> {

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

    public DonneeStandard() {
        super();
    }

    public DonneeStandard(int id, String libelle) {
        this.id = id;
        this.libelle = libelle;
    }

    // constructeur standard de DonneeStandard
    public DonneeStandard(SoapObject dataSO) {
        // Dstd_code becomes -1 when absent or null; Dstd_libe is read as text without a presence
        // check.
        this.id = (dataSO.hasProperty("Dstd_code") && dataSO.getProperty("Dstd_code") != null) ? Integer.parseInt(dataSO
                .getPropertySafelyAsString("Dstd_code")) : -1;
        this.libelle = dataSO.getPropertySafelyAsString("Dstd_libe");
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, then libelle; the Parcel constructor reads them back in this same order.
     */
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeInt(this.id);
        dest.writeString(this.libelle);
    }

    public DonneeStandard(Parcel src) {
        super();
        this.id = src.readInt();
        this.libelle = src.readString();
    }

    public static final Parcelable.Creator<DonneeStandard> CREATOR = new Parcelable.Creator<DonneeStandard>() {
        public DonneeStandard createFromParcel(Parcel parcel) {
            return new DonneeStandard(parcel);
        }

        public DonneeStandard[] newArray(int size) {
            return new DonneeStandard[size];
        }
    };

    @Override
    public DonneeStandard create(SoapObject soapObject) {
        return new DonneeStandard(soapObject);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DonneeStandard)) {
            return false;
        } else {
            DonneeStandard dstd = (DonneeStandard) obj;
            // Compares ids only, and hashCode returns that same id, so the two agree.
            return (this.getId() == dstd.getId());
        }
    }

    @Override
    public int hashCode() {
        return this.getId();
    }

    @Override
    public int compareTo(DonneeStandard ds) {
        // Case-insensitive label order: "abc" sorts before "ABD" because only c and d differ after
        // case folding. A null label on either side throws NullPointerException.
        return this.getLibelle().compareToIgnoreCase(ds.getLibelle());
    }
}
