package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Mobi'Soins
 * Evaluation Type format
 */
public class TypeEvaluation extends Validatable implements Parcelable, SoapObjectFactory<TypeEvaluation>, Comparable<TypeEvaluation> {
	/**
	 * The id is a string code here, unlike the int ids of the other types.
	 */
	private String id;
	private String libelle;
	private String service;
	private boolean complexe;
	private List<Rubrique> rubriques = new ArrayList<Rubrique>();
	
	/**
	 * Get the id
	 * 
	 * @return the type evaluation id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set the id
	 * 
	 * @param value The type evaluation id
	 */
	public void setId(String value) {
		this.id = value;
	}
	
	/**
	 * Get the libelle
	 * 
	 * @return the type evaluation libelle
	 */
	public String getLibelle() {
		return libelle;
	}
	
	/**
	 * Set the libelle
	 * 
	 * @param value The type evaluation libelle
	 */
	public void setLibelle(String value) {
		this.libelle = value;
	}
	
	/**
	 * Get the list of rubrique
	 * 
	 * @return the list of rubrique
	 */
	public List<Rubrique> getRubriques() {
		// Sorts the stored list in place, ascending by Rubrique's own ordering, and returns the
		// same list object. Each call reorders the field.
		if (rubriques != null && rubriques.size() > 0) {
			Collections.sort(rubriques);
		}
		
		return rubriques;
	}
	
	/**
	 * Set the list of rubrique
	 * 
	 * @param value The list of rubrique
	 */
	public void setRubriques(List<Rubrique> value) {
		this.rubriques = value;
	}
	
	/**
	 * Get the service id
	 * 
	 * @return the service id
	 */
	public String getService() {
		return service;
	}
	
	/**
	 * Set the service id
	 * 
	 * @param value The service id
	 */
	public void setService(String value) {
		this.service = value;
	}
	
	/**
	 * Get the complexe flag
	 * 
	 * @return the complexe flag
	 */
	public boolean isComplexe() {
		return complexe;
	}
	
	/**
	 * Set the complexe flag
	 * 
	 * @param value The complexe flag
	 */
	public void setComplexe(boolean value) {
		this.complexe = value;
	}
	
	/**
	 * Empty constructor
	 */
	public TypeEvaluation() {
		
	}
	
	/**
	 * Constructor used by Parcel
	 * 
	 * @param input The Parcel instance
	 */
	public TypeEvaluation(Parcel input) {
		this.id = input.readString();
		this.libelle = input.readString();
		this.service = input.readString();
		this.complexe = input.readByte() != 0;
		// Appends to the list created by the field initializer. The read order must match
		// writeToParcel.
		input.readList(rubriques, Rubrique.class.getClassLoader());
	}
	
	/**
	 * Constructor using SoapObject instance
	 * 
	 * @param type The SoapObject instance
	 */
	public TypeEvaluation(SoapObject type) {
		this.id = type.getPropertySafelyAsString("Tfev_code");
		this.libelle = type.getPropertySafelyAsString("Libelle");
		this.service = type.getPropertySafelyAsString("Service");
		this.complexe = type.getProperty("Complexe") != null ? Boolean.valueOf(type.getPropertySafelyAsString("Complexe")) : false;
		
		// A missing "Rubriques" keeps the initial empty list.
		SoapObject items = (SoapObject) type.getProperty("Rubriques");
		if (items != null) {
			this.rubriques = new SoapEntityList<Rubrique>(Rubrique.class).fromSoapObject(items);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel output, int flag) {
		output.writeString(this.id);
		output.writeString(this.libelle);
		output.writeString(this.service);
		output.writeByte((byte) (this.complexe ? 1 : 0));
		output.writeList(this.rubriques);
	}
	
	public static final Creator<TypeEvaluation> CREATOR = new Creator<TypeEvaluation>() {

		@Override
		public TypeEvaluation[] newArray(int size) {
			return new TypeEvaluation[size];
		}

		@Override
		public TypeEvaluation createFromParcel(Parcel input) {
			return new TypeEvaluation(input);
		}
		
	};

	@Override
	public TypeEvaluation create(SoapObject soap) {
		return new TypeEvaluation(soap);
	}
	
	@Override
	public boolean equals(Object other) {
		// Variables
		boolean result = true;
		
		// Entry tests
		if (other == null) {
			return false;
		} else if (!(other instanceof TypeEvaluation)) {
			return false;
		}
		
		// Objects casting
		TypeEvaluation typeEvaluation = (TypeEvaluation) other;
		
		// Comparisons
		if (!this.getId().equals(typeEvaluation.getId())) {
			result = false;
		} else if (!this.getService().equals(typeEvaluation.getService())) {
			result = false;
		}
		
		// Return
		return result;
	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (service != null ? service.hashCode() : 0);
		return result;
	}

	/**
	 * Every instance ranks equal. Collections.sort is stable, so sorting these keeps the input
	 * order.
	 */
	@Override
	public int compareTo(TypeEvaluation another) {
		return 0;
	}
	
}
