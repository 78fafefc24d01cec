package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Action standard d'une transmission
 */
public class ActionStandard extends Validatable implements Parcelable, SoapObjectFactory<ActionStandard>, Comparable<ActionStandard> {
    
	private int id; // correspond à Acti_code
	public int getId() { return id; }
	public void setId(int value) { this.id = value; }
	private String libelle; // correspond à Acti_libe
	public String getLibelle() { return libelle; }
	public void setLibelle(String value) { this.libelle = value; }
	
	// CONSTRUCTEURS
	
	public ActionStandard() {
	}
	
	/**
	 * @param id L'identifiant
	 * @param libelle Le libellé
	 */
	public ActionStandard(int id, String libelle) {
		super();
		this.id = id;
		this.libelle = libelle;
	}
	
	/**
	 * @param object L'object SOAP associé
	 */
	public ActionStandard(SoapObject object) {
		// Absent codes become -1. A non-numeric code throws NumberFormatException.
		this.id = object.getProperty("Acti_code") != null ? Integer.parseInt(object.getPropertySafelyAsString("Acti_code")) : -1;
		this.libelle = object.getPropertySafelyAsString("Acti_libe");
	}
	
	/**
	 * Créé une nouvelle action standard à partir d'un object parcel
	 * @param source L'object parcel associé
	 */
	public ActionStandard(Parcel source) {
		// The read order matches writeToParcel: id, then libelle.
		this.id = source.readInt();
		this.libelle = source.readString();
	}
    
    public static final Parcelable.Creator<ActionStandard> CREATOR = new Parcelable.Creator<ActionStandard>() {

        @Override
        public final ActionStandard createFromParcel(Parcel source) {
            return new ActionStandard(source);
        }
        @Override
        public final ActionStandard[] newArray(int size) {
            return new ActionStandard[size];
        }
    };
    
	/**
	 * Créé une nouvelle action standard à partir d'un objet SOAP
	 * @param object L'object SOAP à convertir
	 * @return L'action standard correspondante
	 */
	@Override
	public ActionStandard create(SoapObject object) {
		return new ActionStandard(object);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.id);
        dest.writeString(this.libelle);
    }

    @Override
    public int describeContents() { return 0; }

	/**
	 * Equality uses the id only, while compareTo uses the libelle. Two entries with the same
	 * libelle but different ids therefore compare as 0 without being equal.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}
		
		if (!(o instanceof ActionStandard)) {
            return false;
		}
		
		ActionStandard action = (ActionStandard) o;

		return this.getId() == action.getId();
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	@Override
	public int compareTo(ActionStandard another) {
		// Case is ignored, so "Soin" and "soin" compare as 0. A null libelle on either side throws
		// NullPointerException.
		return this.getLibelle().compareToIgnoreCase(another.getLibelle());
	}
}
