package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Résultat standard d'une transmission
 */
public class ResultatStandard extends Validatable implements Parcelable, SoapObjectFactory<ResultatStandard> {
    
	private int id; // correspond à Resu_code
	public int getId() { return id; }
	public void setId(int value) { this.id = value; }
	private String libelle; // correspond à Resu_libe
	public String getLibelle() { return libelle; }
	public void setLibelle(String value) { this.libelle = value; }
	
	// CONSTRUCTEURS
	
	public ResultatStandard() {
	}
	
	/**
	 * @param object L'object SOAP associé
	 */
	public ResultatStandard(SoapObject object) {
		// Absent codes become -1. A non-numeric code throws NumberFormatException.
		this.id = object.hasProperty("Resu_code") && object.getProperty("Resu_code") != null ? Integer.parseInt(object.getPropertySafelyAsString("Resu_code")) : -1;
		this.libelle = object.getPropertySafelyAsString("Resu_libe");
	}
	
	/**
	 * Créé un nouveau résultat standard à partir d'un object parcel
	 * @param source L'object parcel associé
	 */
	public ResultatStandard(Parcel source) {
		// The read order matches writeToParcel: id, then libelle.
		this.id = source.readInt();
		this.libelle = source.readString();
	}
    
    public static final Parcelable.Creator<ResultatStandard> CREATOR = new Parcelable.Creator<ResultatStandard>() {

        @Override
        public final ResultatStandard createFromParcel(Parcel source) {
            return new ResultatStandard(source);
        }
        @Override
        public final ResultatStandard[] newArray(int size) {
            return new ResultatStandard[size];
        }
    };
    
	/**
	 * Créé un nouveau résultat standard à partir d'un objet SOAP
	 * @param object L'object SOAP à convertir
	 * @return Le résultat standard correspondant
	 */
	@Override
	public ResultatStandard create(SoapObject object) {
		return new ResultatStandard(object);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.id);
        dest.writeString(this.libelle);
    }

    @Override
    public int describeContents() { return 0; }

	/**
	 * Equality uses the id only.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}
		
		if (!(o instanceof ResultatStandard)) {
            return false;
		}
		
		ResultatStandard resultat = (ResultatStandard) o;

		return this.getId() == resultat.getId();
	}

	@Override
	public int hashCode() {
		return this.getId();
	}
}
