/*
 * Describes a person's assignment to a service: the person and service ids, two integer personnel
 * types, liberal and convention flags with convention start and end dates, and an optional nested
 * Service. An instance is built from a SOAP object, where missing numbers and flags fall back to
 * defaults, or from a Parcel read in the same order that writeToParcel writes it.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Affectation d'une personne à un service
 */
public class Affectation extends Validatable implements Parcelable, SoapObjectFactory<Affectation> {

	private int id;
	private String personnelId;
	private String serviceId;
	private int typePersonnel;
	private int typePersonnelGroupe;
	private boolean liberal;
	private boolean convention;
	private String dateDebutConvention;
	private String dateFinConvention;
	private Service service;

    public String getPersonnelId() { return personnelId; }
    public void setPersonnelId(String value) { this.personnelId = value; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String value) { this.serviceId = value; }
    public int getId() { return id; }
    public void setId(int value) { this.id = value; }
    public int getTypePersonnel() { return typePersonnel; }
    public void setTypePersonnel(int value) { this.typePersonnel = value; }
    public int getTypePersonnelGroupe() { return typePersonnelGroupe; }
    public void setTypePersonnelGroupe(int value) { this.typePersonnelGroupe = value; }
    public boolean isLiberal() { return liberal; }
    public void setLiberal(boolean value) { this.liberal = value; }
    public boolean isConvention() { return convention; }
    public void setConvention(boolean value) { this.convention = value; }
    public String getDateDebutConvention() { return dateDebutConvention; }
    public void setDateDebutConvention(String value) { this.dateDebutConvention = value; }
    public String getDateFinConvention() { return dateFinConvention; }
    public void setDateFinConvention(String value) { this.dateFinConvention = value; }
    public Service getService() { return service; }
    public void setService(Service value) { this.service = value; }
    
    // CONSTRUCTEURS
    
    public Affectation() {
    }
    
    /**
     * @param object L'object SOAP associé
     */
    public Affectation(SoapObject object) {
    	
		// A missing Id gives -1, while the two personnel types below fall back to 0, so an id of
		// -1 is what marks an assignment whose SOAP object had no Id.
		this.id = object.getProperty("Id") != null ? Integer.parseInt(object.getPropertySafelyAsString("Id")) : -1;
		this.personnelId = object.getPropertySafelyAsString("PersonnelId");
		this.serviceId = object.getPropertySafelyAsString("ServiceId");
		this.typePersonnel = object.getProperty("TypePersonnel") != null ? Integer.parseInt(object.getPropertySafelyAsString("TypePersonnel")) : 0;
		this.typePersonnelGroupe = object.getProperty("TypePersonnelGroupe") != null ? Integer.parseInt(object.getPropertySafelyAsString("TypePersonnelGroupe")) : 0;
		// Boolean.valueOf is true only for "true" in any case, so a value of "1" or "yes" gives
		// false, as does a missing property.
		this.liberal = object.getProperty("Liberal") != null ? Boolean.valueOf(object.getPropertySafelyAsString("Liberal")) : false;
		this.convention = object.getProperty("Convention") != null ? Boolean.valueOf(object.getPropertySafelyAsString("Convention")) : false;
        this.dateDebutConvention = object.getPropertySafelyAsString("DateDebutConvention");
        this.dateFinConvention = object.getPropertySafelyAsString("DateFinConvention");
        // The property is cast without a hasProperty check; a null value leaves service null,
        // which writeParcelable later accepts.
        SoapObject serviceObject = (SoapObject)object.getProperty("Service");
        if (serviceObject != null) {
            this.service = new Service(serviceObject);
        }
	}
    
	 /**
     * @param parcel L'object parcel associé
     */
    public Affectation(Parcel parcel) {
    	
        // Reads follow writeToParcel's order (int, two strings, two ints, two bytes, two strings,
        // Service), because a Parcel carries no field names.
        this.id = parcel.readInt();
        this.personnelId = parcel.readString();
        this.serviceId = parcel.readString();
		this.typePersonnel = parcel.readInt();
		this.typePersonnelGroupe = parcel.readInt();
		// Booleans travel as bytes; any non-zero byte reads back as true, matching the 1 or 0 that
		// writeToParcel writes.
		this.liberal = parcel.readByte() != 0;
		this.convention = parcel.readByte() != 0;
        this.dateDebutConvention = parcel.readString();
        this.dateFinConvention = parcel.readString();
        // Service's class loader is passed so the nested Parcelable can be found when rebuilding
        // it.
        this.service = parcel.readParcelable(Service.class.getClassLoader());
    }
    
    /**
	 * Créé une nouvelle affectation à partir d'un objet SOAP
	 * @param object L'object SOAP à convertir
	 * @return L'affectation correspondante
	 */
	@Override
	public Affectation create(SoapObject object) {
		// Ignores this instance's own fields and only builds a new Affectation from the SOAP
		// object.
		return new Affectation(object);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.personnelId);
        dest.writeString(this.serviceId);
        dest.writeInt(this.typePersonnel);
        dest.writeInt(this.typePersonnelGroupe);
        // A Parcel here stores booleans as one byte each, 1 for true and 0 for false.
        dest.writeByte((byte) (this.liberal ? 1 : 0));
        dest.writeByte((byte) (this.convention ? 1 : 0));
        dest.writeString(this.dateDebutConvention);
        dest.writeString(this.dateFinConvention);
        dest.writeParcelable(this.service, flags);
    }

    @Override
    public int describeContents() { return 0; }
    
    /**
     * Android uses this creator to rebuild Affectations from a Parcel and to size arrays of them.
     */
    public static final Parcelable.Creator<Affectation> CREATOR = new Parcelable.Creator<Affectation>() {
        public Affectation createFromParcel(Parcel source) {
            return new Affectation(source);
        }
        public Affectation[] newArray(int size) {
            return new Affectation[size];
        }
    };
}
