package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Mobi'Soins
 * Event Type format
 */
public class TypeEvenement extends Validatable implements Parcelable, SoapObjectFactory<TypeEvenement>, Comparable<TypeEvenement> {
	private int id;
	private String libelle;
	private boolean paye;

	/**
	 * Get the id
	 * 
	 * @return the event type id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the id
	 * 
	 * @param value The event type id
	 */
	public void setId(int value) {
		this.id = value;
	}

	/**
	 * Get the libelle
	 * 
	 * @return the event type libelle
	 */
	public String getLibelle() {
		// Returns the capitalized form, while toString returns the stored text unchanged.
		return StringUtils.capitalize(libelle);
	}

	/**
	 * Set the libelle
	 * 
	 * @param value The event type libelle
	 */
	public void setLibelle(String value) {
		this.libelle = value;
	}
	
	/**
	 * Get the paye flag
	 * 
	 * @return the paye flag
	 */
	public boolean isPaye() {
		return paye;
	}
	
	/**
	 * Set the paye flag
	 * 
	 * @param value The paye flag
	 */
	public void setPaye(boolean value) {
		this.paye = value;
	}

	/**
	 * Empty constructor
	 */
	public TypeEvenement() {

	}
	
	/**
	 * Constructor with every parameter
	 * 
	 * @param id The event type id
	 * @param libelle The event type libelle
	 * @param paye The paye flag
	 */
	public TypeEvenement(int id, String libelle, boolean paye) {
		this.id = id;
		this.libelle = libelle;
		this.paye = paye;
	}

	/**
	 * Constructor using SoapObject instance
	 * 
	 * @param type The SoapObject instance
	 */
	public TypeEvenement(SoapObject type) {
		this.id = type.getProperty("Typeve_code") != null ? Integer.parseInt(type.getPropertySafelyAsString("Typeve_code")) : -1;
		this.libelle = type.getPropertySafelyAsString("Typeve_libe");
		// An absent or non-"true" value gives false, because Boolean.valueOf treats anything but
		// "true", in any case, as false.
		this.paye = Boolean.valueOf(type.getPropertySafelyAsString("Typeve_paye"));
	}

	@Override
	public TypeEvenement create(SoapObject soap) {
		return new TypeEvenement(soap);
	}

	@Override
	public String toString() {
		// Returns the raw label, so text shown through toString may differ in case from
		// getLibelle.
		return this.libelle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel output, int flag) {
		output.writeInt(this.id);
		output.writeString(this.libelle);
		output.writeByte((byte) (this.paye ? 1 : 0));
	}

	/**
	 * Constructor using Parcel instance
	 * 
	 * @param input The Parcel instance
	 */
	public TypeEvenement(Parcel input) {
		// The read order must match writeToParcel: int, string, byte.
		this.id = input.readInt();
		this.libelle = input.readString();
		this.paye = input.readByte() != 0;
	}

	public static final Creator<TypeEvenement> CREATOR = new Creator<TypeEvenement>() {

		@Override
		public TypeEvenement[] newArray(int size) {
			return new TypeEvenement[size];
		}
		
		@Override
		public TypeEvenement createFromParcel(Parcel input) {
			return new TypeEvenement(input);
		}
	};
	
	/**
	 * Enumeration for the different types
	 * 
	 */
	public enum Type {
		/**
		 * getId returns the number given here, not the ordinal. VISITE_PATIENT has ordinal 0 but
		 * id 1, and CONSIGNE_GEOSOIN has ordinal 5 but id 6.
		 */
		VISITE_PATIENT(1), BALISE_DEBUT(2), BALISE_FIN(3), NON_REALISE(4), ABSENCE_PATIENT(5), CONSIGNE_GEOSOIN(6);
		
		private int id;
		
		/**
		 * Get the id
		 * 
		 * @return the type id
		 */
		public final int getId() {
			return id;
		}

		/**
		 * Constructor
		 * 
		 * @param id The type event id
		 */
		private Type(int id) {
			this.id = id;
		}
	}

	@Override
	public int compareTo(TypeEvenement another) {
		// Sorts alphabetically on the capitalized label, ignoring case.
		return this.getLibelle().compareToIgnoreCase(another.getLibelle());
	}
	
}
