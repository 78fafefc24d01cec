package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Cette classe représente le modèle de données associé à un consommable
 */
public class Consommable extends Validatable implements Parcelable, SoapObjectFactory<Consommable> {
    private int id;
    private int categorieId;
    private String serviceId;
    private String libelle;
    private String reference;
    private boolean consommableSoignant;

    /**
     * Retourne l'identifiant du consommable
     * @return Int
     */
    public int getId() { return id; }

    /**
     * Définit l'identifiant du consommable
     * @param id          L'identifiant du consommable
     */
    public void setId(int id) { this.id = id; }

    /**
     * Retourne l'identifiant de la catégorie du consommable
     * @return Int
     */
    public int getCategorieId() { return categorieId; }

    /**
     * Définit l'identifiant de la catégorie du consommable
     * @param categorieId L'identifiant de la catégorie du consommable
     */
    public void setCategorieId(int categorieId) { this.categorieId = categorieId; }

    /**
     * Retourne l'identifiant du service auquel est rattaché le consommable
     * @return String
     */
    public String getServiceId() { return serviceId; }

    /**
     * Définit l'identifiant du service auquel est rattaché le consommable
     * @param serviceId   L'identifiant du service de rattachement
     */
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }

    /**
     * Retourne le libellé du consommable
     * @return String
     */
    public String getLibelle() { return libelle; }

    /**
     * Définit le libellé du consommable
     * @param libelle     Le libellé du consommable
     */
    public void setLibelle(String libelle) { this.libelle = libelle; }

    /**
     * Retourne la référence du consommable
     * @return String
     */
    public String getReference() { return reference; }

    /**
     * Définit la référence du consommable
     * @param reference   La référence du consommable
     */
    public void setReference(String reference) { this.reference = reference; }

    /**
     * Indique si le consommable est soignant
     * @return Boolean
     */
    public boolean isConsommableSoignant() {
        return consommableSoignant;
    }

    /**
     * Définit si le consommable est soignant
     * @param consommableSoignant TRUE si le consommable est soignant
     */
    public void setConsommableSoignant(boolean consommableSoignant) {
        this.consommableSoignant = consommableSoignant;
    }

    /**
     * Construit un nouveau consommable
     */
    public Consommable() {}

    /**
     * Construit un nouveau consommable à partir d'un SoapObject
     * @param so           Le SoapObject retourné suite à l'appel d'une méthode web
     */
    public Consommable(SoapObject so) {
        // Server field names map as follows: Materi_code to id, Categorie_Materi_code to
        // categorieId, Serv_code to serviceId, Materi_libe to libelle, Materi_ref to reference. A
        // missing id or categorieId gives -1. A non-numeric value makes Integer.parseInt throw.
        this.id          = (so.getProperty("Materi_code") != null ) ? Integer.parseInt(so.getPropertySafelyAsString("Materi_code")) : -1;
        this.categorieId = (so.getProperty("Categorie_Materi_code") != null ) ? Integer.parseInt(so.getPropertySafelyAsString("Categorie_Materi_code")) : -1;
        this.serviceId   = so.getPropertySafelyAsString("Serv_code");
        this.libelle     = so.getPropertySafelyAsString("Materi_libe");
        this.reference   = so.getPropertySafelyAsString("Materi_ref");
        // ConsommableSoignant is optional and checked with hasProperty first. When it is absent or
        // null the flag is false, and any text other than "true" in any case also gives false.
        this.consommableSoignant = (so.hasProperty("ConsommableSoignant") && so.getProperty("ConsommableSoignant") != null ) ? Boolean.valueOf(so.getPropertySafelyAsString("ConsommableSoignant")) : false;
    }

    /**
     * Construit un nouveau consommable à partir d'un Parcel
     * @param parcel      Un objet de type Parcel
     */
    public Consommable(Parcel parcel) {
        // Reads go through the setters, in the order writeToParcel writes: id, categorieId,
        // serviceId, libelle, reference, then the flag as one byte. Both sides must change
        // together.
        setId(parcel.readInt());
        setCategorieId(parcel.readInt());
        setServiceId(parcel.readString());
        setLibelle(parcel.readString());
        setReference(parcel.readString());
        this.consommableSoignant = (parcel.readByte() != 0);
    }

    @Override
    public Consommable create(SoapObject source) {
        return new Consommable(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(categorieId);
        dest.writeString(serviceId);
        dest.writeString(libelle);
        dest.writeString(reference);
        // The flag is written as 1 or 0 because the Parcel constructor treats any non-zero byte as
        // true.
        dest.writeByte((byte) (consommableSoignant ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel. It delegates to the
     * Parcel constructor, so it depends on the same field order.
     */
    public static final Parcelable.Creator<Consommable> CREATOR = new Parcelable.Creator<Consommable>()
    {
        public final Consommable createFromParcel(Parcel source)
        {
            return new Consommable(source);
        }

        public final Consommable[] newArray(int size)
        {
            return new Consommable[size];
        }
    };
}
