/*
 * Holds a vehicle with an id, make, type, registration, service id and label. It can be built from
 * a SOAP response or a Parcel and written back to a Parcel, and create builds new instances from
 * SOAP nodes through an existing object. Equality and hashing use five of the six fields and leave
 * out type, and toString shows the registration.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Entity describing a vehicle
 */
public class Vehicule extends Validatable implements Parcelable, SoapObjectFactory<Vehicule> {

	/* Properties */
    private int id;
	private String immatriculation;
	private String marque;
	private String serviceId;
	private String libelle;
    private String type;

	/* StateRights */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

    public String getMarque() {
        return marque;
    }

    public void setMarque(String marque) {
        this.marque = marque;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get vehicule immatriculation
     * @return immatriculation
     */
    public String getImmatriculation() {
		return immatriculation;
	}

    /**
     * Set vehicule immatriculation
     * @param immatriculation
     */
	public void setImmatriculation(String immatriculation) {
		this.immatriculation = immatriculation;
	}

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    /* Constructors */
	public Vehicule() {
	    // Empty constructor
	}
		
	public Vehicule(SoapObject soapObject) {
        // A missing Id gives -1, and a present value that is not numeric makes parseInt throw. The
        // text fields come straight from getPropertySafelyAsString without further checks.
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.marque = soapObject.getPropertySafelyAsString("Marque");
        this.type = soapObject.getPropertySafelyAsString("Type");
        this.immatriculation = soapObject.getPropertySafelyAsString("Immatriculation");
        this.serviceId = soapObject.getPropertySafelyAsString("ServiceId");
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
	}

    @Override
    public Vehicule create(SoapObject soapObject) {
        return new Vehicule(soapObject);
    }

    /* Parcelable */
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // The fields are written as id, marque, type, immatriculation, serviceId, libelle, and the
	    // Parcel constructor reads them in the same order, so any change must touch both methods.
	    dest.writeInt(this.id);
	    dest.writeString(this.marque);
        dest.writeString(this.type);
	    dest.writeString(this.immatriculation);
	    dest.writeString(this.serviceId);
	    dest.writeString(this.libelle);
	}
	
	/**
	 * Android calls createFromParcel to rebuild a vehicle through the Parcel constructor, and
	 * newArray to size arrays of vehicles.
	 */
	public static final Parcelable.Creator<Vehicule> CREATOR = new Parcelable.Creator<Vehicule>() {
	    @Override
	    public Vehicule createFromParcel(Parcel source) {
	        return new Vehicule(source);
	    }
	
	    @Override
	    public Vehicule[] newArray(int size) {
	        return new Vehicule[size];
	    }
	};
	
	public Vehicule(Parcel in) {
	    this.id = in.readInt();
	    this.marque = in.readString();
	    this.type = in.readString();
	    this.immatriculation = in.readString();
	    this.serviceId = in.readString();
	    this.libelle = in.readString();
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Vehicule.
        if (o == null || getClass() != o.getClass()) return false;

        Vehicule vehicule = (Vehicule) o;

        // Compares id, marque, immatriculation, serviceId and libelle with null-safe checks. Type
        // takes no part, so two vehicles that differ only in type are equal.
        if (id != vehicule.id) return false;
        if (marque != null ? !marque.equals(vehicule.marque) : vehicule.marque != null)
            return false;
        if (immatriculation != null ? !immatriculation.equals(vehicule.immatriculation) : vehicule.immatriculation != null)
            return false;
        if (serviceId != null ? !serviceId.equals(vehicule.serviceId) : vehicule.serviceId != null)
            return false;
        return libelle != null ? libelle.equals(vehicule.libelle) : vehicule.libelle == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals, using factor 31 and 0 for nulls, so equal vehicles
        // always hash alike. The field order differs from equals, which does not affect that
        // consistency.
        int result = id;
        result = 31 * result + (immatriculation != null ? immatriculation.hashCode() : 0);
        result = 31 * result + (marque != null ? marque.hashCode() : 0);
        result = 31 * result + (serviceId != null ? serviceId.hashCode() : 0);
        result = 31 * result + (libelle != null ? libelle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns only the registration, which may be null.
        return this.immatriculation;
    }
}
