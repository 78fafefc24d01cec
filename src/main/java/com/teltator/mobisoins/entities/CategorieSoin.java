/*
 * Holds a care category with an id and a label, decoded from the SOAP properties Nacate_code and
 * Nacate_libe or restored from a Parcel. Equality and hashing use the id together with the raw
 * stored label.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

public class CategorieSoin extends Validatable implements Parcelable, SoapObjectFactory<CategorieSoin> {

  private int id;
  private String libelle;

  public int getId() {
    return id;
  }

  public void setId(int value) { this.id = value; }

  public String getLibelle() {
    // The stored label passes through StringUtils.capitalize only here. The field, the parcel and
    // equals all keep the raw value, so the displayed text may differ from what equals compares.
    return StringUtils.capitalize(libelle);
  }

  public void setLibelle(String value) { this.libelle = value; }

  @Override
  public int describeContents() {
    return 0;
  }

  public CategorieSoin(){ }

  public CategorieSoin(SoapObject source){
    // A null Nacate_code gives -1, and a non-numeric one makes Integer.parseInt throw
    // NumberFormatException.
    this.id = source.getProperty("Nacate_code") != null ? Integer.parseInt(source.getPropertySafelyAsString("Nacate_code")) : -1;
    this.libelle = source.getPropertySafelyAsString("Nacate_libe");
  }

  public CategorieSoin(Parcel in){
    id = in.readInt();
    libelle = in.readString();
  }

  public static final Parcelable.Creator<CategorieSoin> CREATOR = new Parcelable.Creator<CategorieSoin>() {
    @Override
    public CategorieSoin createFromParcel(Parcel in) {
      return new CategorieSoin(in);
    }

    @Override
    public CategorieSoin[] newArray(int size){
      return new CategorieSoin[size];
    }
  };

  @Override
  public CategorieSoin create(SoapObject source) {
    return new CategorieSoin(source);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(libelle);
  }

  // le libelle est inclus dans la comparaison
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means an instance of a subclass never equals a CategorieSoin, even
    // with the same id and label.
    if (o == null || getClass() != o.getClass()) return false;

    CategorieSoin that = (CategorieSoin) o;

    if (id != that.id) return false;
    // The label check is null-safe: two null labels match, and a null label against a non-null one
    // does not.
    return !(libelle != null ? !libelle.equals(that.libelle) : that.libelle != null);

  }

  @Override
  public int hashCode() {
    // The hash combines the same two fields equals compares. For example, id 2 with a null label
    // gives 31 * 2 + 0 = 62.
    int result = id;
    result = 31 * result + (libelle != null ? libelle.hashCode() : 0);
    return result;
  }
}
