/*
 * Holds an order with a number, service, user, maladeId and soignantId references, text dates,
 * statut, description, urgent and modele flags, and a list of ItemCommande lines. It is decoded
 * from SOAP and carried through a Parcel in a fixed field order. compareTo sorts orders by
 * dateCommande, while equals and hashCode compare ids only. addItem and the removeItem overloads
 * edit the lines, isValid checks the fields a complete order needs, and isSupprimable allows
 * deletion only while no validation date is set.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Commande extends Validatable implements Parcelable, SoapObjectFactory<Commande>, Comparable<Commande> {

  private int id;
  private String numero;
  private String serviceId;
  private String userId;
  private String maladeId;
  private String soignantId;
  /**
   * Dates are kept as text; compareTo and isValid read dateCommande with the pattern yyyy-MM-dd
   * HH:mm:ss.
   */
  private String dateCommande;
  private String dateValidation;
  private String statut;
  private String description;
  private String dateLivraisonSouhaitee;
  private boolean urgent;
  private boolean modele;
  private List<ItemCommande> items = new ArrayList<ItemCommande>();
  
  public int getId() {
    return id;
  }
  
  public void setId(int value) {
    id = value;
  }
  
  public String getNumero() {
    return numero;
  }
  
  public void setNumero(String value) {
    numero = value;
  }
  
  public String getServiceId() {
    return serviceId;
  }
  
  public void setServiceId(String value) {
    serviceId = value;
  }
  
  public String getUserId() {
    return userId;
  }
  
  public void setUserId(String value) {
    userId = value;
  }

  public String getMaladeId() {
    return maladeId;
  }
  
  public void setMaladeId(String value) {
    maladeId = value;
  }

  public String getSoignantId() { return soignantId; }
  
  public void setSoignantId(String value) {
    soignantId = value;
  }

  public String getDateCommande() {
    return dateCommande;
  }

  public void setDateCommande(String value) {
    dateCommande = value;
  }
  
  public String getDateValidation() {
    return dateValidation;
  }

  public void setDateValidation(String value) {
    dateValidation = value;
  }
  
  public String getStatut() {
    return statut;
  }
  
  public void setStatut(String value) {
    statut = value;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String value) {
    description = value;
  }

  public String getDateLivraisonSouhaitee() {
    return dateLivraisonSouhaitee;
  }

  public void setDateLivraisonSouhaitee(String value) {
    dateLivraisonSouhaitee = value;
  }
  
  public boolean isUrgent() {
    return urgent;
  }
  
  public void setUrgent(boolean value) {
    urgent = value;
  }

  public boolean isModele() {
    return modele;
  }

  public void setModele(boolean value) {
    modele = value;
  }
  
  public List<ItemCommande> getItems() {
    return items;
  }
  
  public void setItems(List<ItemCommande> value) {
    items = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Commande() {}

  public Commande(Parcel in) {
    id = in.readInt();
    numero = in.readString();
    serviceId = in.readString();
    userId = in.readString();
    maladeId = in.readString();
    soignantId = in.readString();
    dateCommande = in.readString();
    dateValidation = in.readString();
    statut = in.readString();
    description = in.readString();
    dateLivraisonSouhaitee = in.readString();
    urgent = in.readByte() != 0;
    modele = in.readByte() != 0;
    // The items list is read last, matching writeToParcel, into the list already created by the
    // field initializer.
    in.readList(items, ItemCommande.class.getClassLoader());
  }

  public Commande(SoapObject source) {
    // A null Id gives -1, and -1 still passes the id != 0 test in isValid.
    this.id = source.getProperty("Id") != null ? Integer.parseInt(source.getPropertySafelyAsString("Id")) : -1;
    this.numero = source.getPropertySafelyAsString("Numero");
    this.serviceId = source.getPropertySafelyAsString("ServiceId");
    this.userId = source.getPropertySafelyAsString("UserId");
    this.maladeId = source.getPropertySafelyAsString("MaladeId");
    this.soignantId = source.getPropertySafelyAsString("SoignantId");
    this.dateCommande = source.getPropertySafelyAsString("DateCommande");
    this.dateValidation = source.getPropertySafelyAsString("DateValidation");
    this.statut = source.getPropertySafelyAsString("Statut");
    this.description = source.getPropertySafelyAsString("Description");
    this.dateLivraisonSouhaitee = source.getPropertySafelyAsString("DateLivraisonSouhaitee");
    // Both flags default to false when missing or null. Boolean.valueOf is true only for the text
    // true, with case ignored.
    this.urgent = source.hasProperty("Urgent") && source.getProperty("Urgent") != null ? Boolean.valueOf(source.getPropertySafelyAsString("Urgent")) : false;
    this.modele = source.hasProperty("Modele") && source.getProperty("Modele") != null ? Boolean.valueOf(source.getPropertySafelyAsString("Modele")) : false;

    // A null Items node leaves the initial empty list, and isValid then stays false until lines
    // are added.
    SoapObject so = (SoapObject) source.getProperty("Items");
    if (so != null) this.items = new SoapEntityList<ItemCommande>(ItemCommande.class).fromSoapObject(so);
  }

  @Override
  public Commande create(SoapObject source) {
    return new Commande(source);
  }

  public static Parcelable.Creator<Commande> CREATOR = new Parcelable.Creator<Commande>() {
    @Override
    public Commande createFromParcel(Parcel source) {
      return new Commande(source);
    }

    @Override
    public Commande[] newArray(int size) {
      return new Commande[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int i) {
    dest.writeInt(id);
    dest.writeString(numero);
    dest.writeString(serviceId);
    dest.writeString(userId);
    dest.writeString(maladeId);
    dest.writeString(soignantId);
    dest.writeString(dateCommande);
    dest.writeString(dateValidation);
    dest.writeString(statut);
    dest.writeString(description);
    dest.writeString(dateLivraisonSouhaitee);
    dest.writeByte((byte) (urgent ? 1 : 0));
    dest.writeByte((byte) (modele ? 1 : 0));
    dest.writeList(items);
  }

  /**
   * The comparison uses the dateCommande texts parsed as yyyy-MM-dd HH:mm:ss and their millisecond
   * values, so an ascending sort puts earlier orders first. The id plays no part, so two distinct
   * orders with the same timestamp compare as 0 even though equals is false.
   */
  @Override
  public int compareTo(Commande commande) {
      Calendar thisDate = Calendar.getInstance();
      Calendar anotherDate = Calendar.getInstance();

      Date a = DateUtils.parseDate(dateCommande, "yyyy-MM-dd HH:mm:ss");
      Date b = DateUtils.parseDate(commande.getDateCommande(), "yyyy-MM-dd HH:mm:ss");
      thisDate.setTime(a);
      anotherDate.setTime(b);

      // For example, with 1000 ms for this order and 2000 ms for the other, the final branch
      // returns -1.
      if (thisDate.getTimeInMillis() == anotherDate.getTimeInMillis()) {
          return 0;
      } else if (thisDate.getTimeInMillis() > anotherDate.getTimeInMillis()) {
          return 1;
      } else {
          return -1;
      }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof Commande)) return false;
      Commande commande = (Commande) obj;
      // Only ids are compared, and hashCode returns the same id, so a freshly decoded copy with
      // the same id matches the stored order.
      return getId() == commande.getId();
  }

  @Override
  public int hashCode() {
    return getId();
  }

  public void addItem(ItemCommande item) {

    // contains relies on ItemCommande.equals. An equal line is removed first, so the new object
    // replaces it and moves to the end of the list.
    if (items.contains(item)) {
      removeItem(item);
    }

    items.add(item);
  }

  public void removeItem(ItemCommande item) {
    // A null list or a null argument is ignored, and List.remove(Object) drops only the first
    // equal element.
    if (items != null && item != null) {
      items.remove(item);
    }
  }

  public void removeItem(int positionItem) {
    // Removes by index; a position outside 0 to size - 1 throws IndexOutOfBoundsException.
    items.remove(positionItem);
  }

  /**
   * Every check must hold: an id other than 0 (so -1 passes), at least one of maladeId or
   * soignantId, non-empty userId, serviceId, numero and dateCommande, a dateCommande that
   * DateUtils accepts for yyyy-MM-dd HH:mm:ss, and a non-null, non-empty item list. The && chain
   * stops at the first failure, so the size check never runs on a null list.
   */
  @Override
  public boolean isValid() {
      return getId() != 0
              && (!StringUtils.isEmpty(getMaladeId()) || !StringUtils.isEmpty(getSoignantId()))
              && !StringUtils.isEmpty(getUserId())
              && !StringUtils.isEmpty(getServiceId())
              && !StringUtils.isEmpty(getNumero())
              && !StringUtils.isEmpty(getDateCommande())
              && DateUtils.isValidDate(getDateCommande(), "yyyy-MM-dd HH:mm:ss")
              && getItems() != null
              && getItems().size() > 0;
  }

    public boolean isSupprimable() {
        // TextUtils.isEmpty treats null and the empty string alike, so an order stays deletable
        // until a validation date is set.
        return TextUtils.isEmpty(getDateValidation());
    }
}
