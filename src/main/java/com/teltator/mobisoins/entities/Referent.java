/*
 * Holds a referent's name and professional phone, built from a SOAP object's NomPrenom and TelPro
 * properties or restored from a Parcel in the same order it is written.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

public class Referent extends Validatable implements Parcelable, SoapObjectFactory<Referent> {
	private String nom;
	private String telPro;

	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}

	/**
	 * The phone is stored as received; only this getter passes it through StringUtils.digitsOnly,
	 * so the setter, SOAP and Parcel paths keep the raw text.
	 */
	public String getTelpro() {
		return StringUtils.digitsOnly(telPro);
	}
	public void setTelpro(String telpro) {
		this.telPro = telpro;
	}


	public Referent() {}
	public Referent(String nom, String telpro) {
		this.nom = nom;
		this.telPro = telpro;
	}

	public Referent(SoapObject object) {
		nom = object.getPropertySafelyAsString("NomPrenom");
		telPro = object.getPropertySafelyAsString("TelPro");
	}

	@Override
	public Referent create(SoapObject object) {
		return new Referent(object);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes nom then telPro, the order the Parcel constructor reads them back.
		dest.writeString(nom);
		dest.writeString(telPro);
	}

	public Referent(Parcel in) {
		nom = in.readString();
		telPro = in.readString();
	}
	
	public static final Parcelable.Creator<Referent> CREATOR = new Parcelable.Creator<Referent>() {
		public Referent createFromParcel(Parcel in) {return new Referent(in);}
		public Referent[] newArray(int size) {return new Referent[size];}
	};
}
