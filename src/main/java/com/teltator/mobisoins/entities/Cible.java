/*
 * Holds a care target with an id, a label and two child lists, one of DonneeStandard and one of
 * ActionStandard, decoded from SOAP or restored from a Parcel. Each getter sorts its list in place
 * on every call, so callers see natural order while the stored order changes as a side effect.
 * Identity for equals and hashCode is the id alone.
 */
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

public class Cible extends Validatable implements Parcelable, SoapObjectFactory<Cible> {

  private int id;
  private String libelle;
  private List<DonneeStandard> donneesStd = new ArrayList<DonneeStandard>();
  private List<ActionStandard> actionsStd = new ArrayList<ActionStandard>();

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

  public List<DonneeStandard> getDonneesStd() {
    // Collections.sort reorders the stored list itself, so a list handed to setDonneesStd or to
    // the constructor is reordered for its owner too. A null or empty list is returned unchanged,
    // and a non-empty unmodifiable list would make the sort throw.
    if (donneesStd != null && donneesStd.size() > 0) Collections.sort(donneesStd);
    return donneesStd;
  }

  public void setDonneesStd(List<DonneeStandard> value) {
    this.donneesStd = value;
  }

  public List<ActionStandard> getActionsStd() {
    if (actionsStd != null && actionsStd.size() > 0) Collections.sort(actionsStd);
    return actionsStd;
  }

  public void setActionsStd(List<ActionStandard> value) {
    this.actionsStd = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The fields are written directly rather than through the getters. The lists therefore travel
    // in their current stored order, which is sorted only if a getter ran earlier.
    dest.writeInt(id);
    dest.writeString(libelle);
    dest.writeList(donneesStd);
    dest.writeList(actionsStd);
  }

  public Cible() { }

  /**
   * The given list references are stored as they are, null included; the getters tolerate null
   * lists.
   */
  public Cible(int id, String libelle, List<DonneeStandard> donneesStd, List<ActionStandard> actionsStd){
    this.id = id;
    this.libelle = libelle;
    this.donneesStd = donneesStd;
    this.actionsStd = actionsStd;
  }

  public Cible(Parcel in){
    id = in.readInt();
    libelle = in.readString();
    // readList fills the empty lists made by the field initializers, reading them in the order
    // writeToParcel wrote them.
    in.readList(donneesStd, DonneeStandard.class.getClassLoader());
    in.readList(actionsStd, ActionStandard.class.getClassLoader());
  }

  public Cible(SoapObject source) {
    // A null Cibl_code gives -1, and a non-numeric one makes Integer.parseInt throw
    // NumberFormatException.
    this.id = source.getProperty("Cibl_code") != null ? Integer.parseInt(source.getPropertySafelyAsString("Cibl_code")) : -1;
    this.libelle = source.getPropertySafelyAsString("Cibl_libe");

    // A missing or null child node keeps the initial empty list.
    SoapObject so = source.hasProperty("DonneesStd") ? (SoapObject) source.getProperty("DonneesStd") : null;
    if (so != null) {
      this.donneesStd = new SoapEntityList<DonneeStandard>(DonneeStandard.class).fromSoapObject(so);
    }

    so = source.hasProperty("ActionsStd") ? (SoapObject) source.getProperty("ActionsStd") : null;
    if (so != null) {
      this.actionsStd = new SoapEntityList<ActionStandard>(ActionStandard.class).fromSoapObject(so);
    }
  }

  @Override
  public Cible create(SoapObject source) {
    return new Cible(source);
  }

  public static final Parcelable.Creator<Cible> CREATOR = new Parcelable.Creator<Cible>() {
    @Override
    public Cible createFromParcel(Parcel in) {
      return new Cible(in);
    }

    @Override
    public Cible[] newArray(int size) {
      return new Cible[size];
    }
  };

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof Cible)) return false;
    Cible item = (Cible) obj;
    // Only ids are compared, so two targets with different labels or lists are equal when their
    // ids match. hashCode returns the same id to stay consistent with this.
    return getId() == item.getId();
  }

  @Override
  public int hashCode() {
    return getId();
  }
}
