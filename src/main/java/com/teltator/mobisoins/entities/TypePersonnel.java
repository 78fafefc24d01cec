/*
 * Holds a staff type with an id, a label and a parent type id. It can be built empty, from values,
 * from a SOAP response or from a Parcel, and it can be written back to a Parcel. The SOAP
 * constructor reads the Id, Libelle and ParentId properties, and create builds new instances
 * through an existing object. The Parcel constructor must read fields in the order writeToParcel
 * writes them. The static getters return fixed group ids.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.Arrays;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Entité représentent un type de personnel
 */
public class TypePersonnel extends Validatable implements Parcelable, SoapObjectFactory<TypePersonnel> {

	/* Properties */
    private int id;
	private String libelle;
	private int parentType;


	/* StateRights */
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
	public int getParentType() {
		return parentType;
	}
	public void setParentType(int parentType) {
		this.parentType = parentType;
	}
	
	/* Constructors */
	public TypePersonnel() {
	    // empty constructor
	}
	
	public TypePersonnel(int id, String libelle, int parentType)
	{
		this.id = id;
		this.libelle = libelle;
		this.parentType = parentType;
	}
		
	public TypePersonnel(SoapObject soapObject) {
        // A missing Id or ParentId gives -1, while a value that is present but not numeric makes
        // Integer.parseInt throw NumberFormatException.
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
        this.parentType  = soapObject.getProperty("ParentId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("ParentId"))  : -1;
	}
	

	@Override
	public TypePersonnel create(SoapObject soapObject) {
	    return new TypePersonnel(soapObject);
    }
	
	/* Parcelable */
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // The order is id, libelle, parentType, and the Parcel constructor reads them back in
	    // exactly this order, so both must change together.
	    dest.writeInt(this.id);
	    dest.writeString(this.libelle);
	    dest.writeInt(this.parentType);
	}
	
	public static final Parcelable.Creator<TypePersonnel> CREATOR = new Parcelable.Creator<TypePersonnel>() {
	    @Override
	    public TypePersonnel createFromParcel(Parcel source) {
	        return new TypePersonnel(source);
	    }
	
	    @Override
	    public TypePersonnel[] newArray(int size) {
	        return new TypePersonnel[size];
	    }
	};
	
	public TypePersonnel(Parcel in) {
	    this.id = in.readInt();
	    this.libelle = in.readString();
	    this.parentType = in.readInt();
	}
	
	@Override
	public String toString() {
		// Returns only the label, which is null when built empty or when the Parcel held a null
		// string.
		return this.libelle;
	}

	/**
	 * Get group psy ids
	 * @return psy ids
	 */
	public static List<Integer> getGroupPsy() {
		return Arrays.asList(13, 20);
	}
	
	/**
	 * Get aide soignant id
	 * @return aide soignant id
	 */
	public static int getGroupAS() { return 2; }
	
	/**
	 * Get ide id
	 * @return ide id
	 */
	public static int getGroupIDE() { return 1; }

	/**
	 * Get medecin id
	 * @return medecin id
	 */
	public static int getGroupMedecin() { return 32; }
	
	/**
	 * Get social id
	 * @return social id
	 */
	public static int getGroupSocial() { return 5; }
}
