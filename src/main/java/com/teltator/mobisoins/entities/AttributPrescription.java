/*
 * Holds a prescription attribute with an id, a label, an archive flag and a service id, built from
 * a ksoap2 SoapObject node or restored from an Android Parcel. The SOAP constructor maps server
 * property names onto the fields. writeToParcel and the Parcel constructor must handle the four
 * fields in the same order, and create lets any instance act as a SoapObjectFactory that builds
 * fresh objects.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

public class AttributPrescription extends Validatable implements Parcelable, SoapObjectFactory<AttributPrescription> {

  private int id;
  private String libelle;
  private boolean archive;
  private String serviceId;

  public int getId() {
    return id;
  }

  public void setId(int value) {
    this.id = value;
  }

  public String getLibelle() {
    return libelle;
  }

  public void setLibelle(String value) {
    this.libelle = value;
  }

  public boolean isArchive() {
    return archive;
  }

  public void setArchive(boolean value) {
    this.archive = value;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String value) {
    this.serviceId = value;
  }

  @Override
  public int describeContents() { return 0; }

  public AttributPrescription() {}

  public AttributPrescription(int id, String libelle, boolean archive, String serviceId) {
    this();
    this.id = id;
    this.libelle = libelle;
    this.archive = archive;
    this.serviceId = serviceId;
  }

  public AttributPrescription(SoapObject source) {
    // A null Id gives -1, while a present but non-numeric Id makes Integer.parseInt throw
    // NumberFormatException.
    this.id = source.getProperty("Id") != null ? Integer.parseInt(source.getPropertySafelyAsString("Id")) : -1;
    this.libelle = source.getPropertySafelyAsString("Libelle");
    // Archive defaults to false when missing or null. Boolean.valueOf is true only for the text
    // true, with case ignored, so a value such as 1 reads as false.
    this.archive = source.hasProperty("Archive") && source.getProperty("Archive") != null ? Boolean.valueOf(source.getPropertySafelyAsString("Archive")) : false;
    this.serviceId = source.getPropertySafelyAsString("ServiceId");
  }

  /** -------------------- Parcelable -------------------- */
  public AttributPrescription(Parcel in) {
    // Fields are read in exactly the order writeToParcel writes them: int, string, byte, string.
    // Reordering either side misaligns every later field.
    id = in.readInt();
    libelle = in.readString();
    archive = in.readByte() != 0;
    serviceId = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(libelle);
    // The flag travels as byte 1 or 0 and is decoded on read by comparing it with 0.
    dest.writeByte((byte) (archive ? 1 : 0));
    dest.writeString(serviceId);
  }

  /**
   * Android finds this static CREATOR field by name to rebuild instances, including elements
   * written with writeList and read back with readList.
   */
  public static final Parcelable.Creator<AttributPrescription> CREATOR = new Parcelable.Creator<AttributPrescription>(){
    @Override
    public AttributPrescription createFromParcel(Parcel in) {
      return new AttributPrescription(in);
    }

    @Override
    public AttributPrescription[] newArray(int size) {
      return new AttributPrescription[size];
    }
  };

  /** -------------------- SoapObjectFactory -------------------- */
  @Override
  public AttributPrescription create(SoapObject source) {
    // The receiving instance's own fields are not used; it only builds a new object from the given
    // node.
    return new AttributPrescription(source);
  }
}
