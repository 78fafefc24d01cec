/*
 * Describes one possible answer with an id, a label, a coefficient, a rubric id and a default
 * flag. Both constructors that fill it are private, so instances come from SOAP through create()
 * or from a Parcel through CREATOR. compareTo orders answers by their coefficient read as a
 * number.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

public class ReponsePossible extends Validatable implements Parcelable, SoapObjectFactory<ReponsePossible>, Comparable<ReponsePossible> {
	private String id;
	private String libelle;
	private String coeff;
	private String id_rubrique;
	private boolean defaut;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLibelle() {
		return libelle;
	}
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	public String getCoeff() {
		return coeff;
	}
	public void setCoeff(String coeff) {
		this.coeff = coeff;
	}
	
	public String getId_rubrique() {
		return id_rubrique;
	}
	public void setId_rubrique(String id_rubrique) {
		this.id_rubrique = id_rubrique;
	}
	
	public boolean isDefault() {
		return defaut;
	}
	public void setDefaut(boolean defaut) {
		this.defaut = defaut;
	}
	
	public ReponsePossible() {
		super();
	}
	
	private ReponsePossible(SoapObject object) {
		this.setId(object.getPropertySafelyAsString("Id"));
		this.setLibelle(object.getPropertySafelyAsString("Libelle"));
		this.setCoeff(object.getPropertySafelyAsString("Coeff"));
		// The rubric id comes from the Reva_code property, read with the primitive-property
		// accessor.
		this.setId_rubrique(object.getPrimitivePropertySafelyAsString("Reva_code"));
		
		// The default stays false unless a non-null Defaut property exists; Boolean.valueOf then
		// yields true only for the text true, in any letter case.
		this.setDefaut(false);
		if (object.hasProperty("Defaut") && object.getProperty("Defaut") != null) {
			this.setDefaut(Boolean.valueOf(object.getPropertySafelyAsString("Defaut")));
		}
	}
	
	@Override
	public ReponsePossible create(SoapObject object) {
		return new ReponsePossible(object);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.libelle);
		dest.writeString(this.coeff);
		dest.writeString(this.id_rubrique);
		// The boolean is written as one byte, 1 or 0, which the Parcel constructor turns back with
		// a non-zero test.
		dest.writeByte((byte) (this.defaut ? 1 : 0));
	}
	
	private ReponsePossible(Parcel in) {
		this.id = in.readString();
		this.libelle = in.readString();
		this.coeff = in.readString();
		this.id_rubrique = in.readString();
		this.defaut = in.readByte() != 0;
	}
	
	public static final Parcelable.Creator<ReponsePossible> CREATOR = new Parcelable.Creator<ReponsePossible>() {
		public ReponsePossible createFromParcel(Parcel in) { return new ReponsePossible(in);}
		public ReponsePossible[] newArray(int size) {return new ReponsePossible[size];}
	};
	
	

	@Override
	public int compareTo(ReponsePossible another) {
		float f1 = 0f;
		float f2 = 0f;
		// A coefficient counts only when it is non-empty and made only of digits, otherwise it is
		// taken as 0, so 1.5 or -2 sort as 0. The order is ascending by value: comparing 3 with 12
		// gives -1.
		if (!TextUtils.isEmpty(another.getCoeff()) && TextUtils.isDigitsOnly(another.getCoeff())) {
			f1 = Float.parseFloat(another.getCoeff());
		}
		if (!TextUtils.isEmpty(this.getCoeff()) && TextUtils.isDigitsOnly(this.getCoeff())) {
			f2 = Float.parseFloat(this.getCoeff());
		}
		int ret = -1;
		if (f2 == f1) {
			ret = 0;
		} else if (f2 > f1) {
			ret = 1;
		}

		return ret;
	}
	
	
}
