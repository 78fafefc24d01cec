/*
 * Models a node of a consumable category tree: each category has an id, a parent id, a label, a
 * service id, its own consumables and a list of child categories of the same type. The SOAP
 * constructor reads the scalar properties, then decodes the Items and SousCategories nodes through
 * SoapEntityList, which builds each child category with this same class. writeToParcel and the
 * Parcel constructor carry the whole subtree and must keep the same field order.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class CategorieConsommable extends Validatable implements Parcelable, SoapObjectFactory<CategorieConsommable> {

    private int id;
    /**
     * The SOAP constructor sets 0 here when ParentId is null, while a null Id becomes -1.
     */
    private int parentId;
    private String libelle;
    private String serviceId;
    /**
     * Both lists start empty. This lets the Parcel constructor fill them in place, and lets the
     * SOAP constructor leave them as they are when a child node is absent.
     */
    private List<Consommable> items = new ArrayList<Consommable>();
    private List<CategorieConsommable> sousCategories = new ArrayList<CategorieConsommable>();

    public int getId() { return id; }
    public void setId(int value) { id = value; }

    public int getParentId() { return parentId; }
    public void setParentId(int value) { parentId = value; }

    public String getLibelle() { return libelle; }
    public void setLibelle(String value) { libelle = value; }

    public String getServiceId() { return serviceId; }
    public void setServiceId(String value) { serviceId = value; }

    public List<Consommable> getItems() { return items; }
    public void setItems(List<Consommable> value) { items = value; }

    public List<CategorieConsommable> getSousCategories() { return sousCategories; }
    public void setSousCategories(List<CategorieConsommable> value) { sousCategories = value; }

    @Override
    public int describeContents() { return 0; }

    public CategorieConsommable() {}

    public CategorieConsommable(Parcel in){
        id = in.readInt();
        parentId = in.readInt();
        libelle = in.readString();
        serviceId = in.readString();

        // readList appends into the lists created by the field initializers, which run before this
        // body. Each element is rebuilt using the class loader passed here.
        in.readList(items, Consommable.class.getClassLoader());
        in.readList(sousCategories, CategorieConsommable.class.getClassLoader());
    }

    public CategorieConsommable(SoapObject source) {
        this.id = source.getProperty("Id") != null ? Integer.parseInt(source.getPropertySafelyAsString("Id")) : -1;
        this.parentId = source.getProperty("ParentId") != null ? Integer.parseInt(source.getPropertySafelyAsString("ParentId")) : 0;
        // The service id comes from the Serv_code property, not from ServiceId as in
        // AttributPrescription and Commande.
        this.serviceId = source.getPropertySafelyAsString("Serv_code");
        this.libelle = source.getPropertySafelyAsString("Libelle");

        // hasProperty guards the lookup, and a missing or null Items node keeps the empty list
        // from the field initializer.
        SoapObject so = source.hasProperty("Items") ? (SoapObject) source.getProperty("Items") : null;
        if (so != null){
            this.items = new SoapEntityList<Consommable>(Consommable.class).fromSoapObject(so);
        }

        so = source.hasProperty("SousCategories") ? (SoapObject) source.getProperty("SousCategories") : null;
        if (so != null){
            // Each child category goes through this same constructor, so the nesting depth follows
            // whatever tree the server sends.
            this.sousCategories = new SoapEntityList<CategorieConsommable>(CategorieConsommable.class).fromSoapObject(so);
        }
    }

    /**
     * CREATOR lets Android rebuild instances, including the child categories held in
     * sousCategories when readList decodes them.
     */
    public static Parcelable.Creator<CategorieConsommable> CREATOR = new Parcelable.Creator<CategorieConsommable>() {

        @Override
        public CategorieConsommable createFromParcel(Parcel source) {
            return new CategorieConsommable(source);
        }

        @Override
        public CategorieConsommable[] newArray(int size) {
            return new CategorieConsommable[size];
        }
    };

    @Override
    public CategorieConsommable create(SoapObject source) {
        return new CategorieConsommable(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(parentId);
        dest.writeString(libelle);
        dest.writeString(serviceId);
        // The lists are written last, in the order the Parcel constructor reads them. Each
        // sub-category is written through this same method, so the whole subtree is carried.
        dest.writeList(items);
        dest.writeList(sousCategories);
    }
}
