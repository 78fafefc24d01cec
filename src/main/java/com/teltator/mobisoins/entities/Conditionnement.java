/*
 * Conditionnement models the packaging of a consumable: its label, unit quantity, default flag,
 * display order, archive flag and owning consumable id. Instances are built from a web service
 * SoapObject, either through the constructor or through create(), and are passed between Android
 * components by the Parcel round trip. Parcel reading and writing must handle the fields in the
 * same order. Lists sort by ordre through compareTo, while equals and hashCode look only at id.
 * getDefaultConditionnement provides a ready-made "Unité" packaging that needs no server data.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Cette classe représente le modèle de données associé à un conditionnement de consommable
 */
public class Conditionnement extends Validatable implements Parcelable, SoapObjectFactory<Conditionnement>,
        Comparable<Conditionnement> {

    private int id;
    private String libelle;
    private int    quantite;
    private boolean defaut;
    private int ordre;
    private boolean archive;

    private int consommableId;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getLibelle() { return libelle; }

    public void setLibelle(String libelle) { this.libelle = libelle; }

    public int getQuantite() { return quantite; }

    public void setQuantite(int quantite) { this.quantite = quantite; }

    public boolean isDefaut() { return defaut; }

    public void setDefaut(boolean defaut) { this.defaut = defaut; }

    public int getOrdre() { return ordre; }

    public void setOrdre(int ordre) { this.ordre = ordre; }

    public boolean isArchive() { return archive; }

    public void setArchive(boolean archive) { this.archive = archive; }

    public int getConsommableId() { return consommableId; }

    public void setConsommableId(int consommableId) { this.consommableId = consommableId; }

    public Conditionnement() {}

    public Conditionnement(SoapObject so) {
        // A field that is absent or nil takes its default: missing ids (Id, ConsommableId) become
        // -1, missing Quantite and Ordre become 0, and missing booleans become false. A
        // non-numeric value makes Integer.parseInt throw.
        this.id             = (so.hasProperty("Id") && so.getProperty("Id") != null) ? Integer.parseInt(so.getPropertySafelyAsString("Id")) : -1;
        this.libelle        = so.getPropertySafelyAsString("Libelle");
        this.quantite       = (so.hasProperty("Quantite") && so.getProperty("Quantite") != null) ? Integer.parseInt(so.getPropertySafelyAsString("Quantite")) : 0;
        this.defaut         = (so.hasProperty("Defaut") && so.getProperty("Defaut") != null) ? Boolean.valueOf(so.getPropertySafelyAsString("Defaut")) : false;
        this.ordre          = (so.hasProperty("Ordre") && so.getProperty("Ordre") != null) ? Integer.parseInt(so.getPropertySafelyAsString("Ordre")) : 0;
        this.archive        = (so.hasProperty("Archive") && so.getProperty("Archive") != null) ? Boolean.valueOf(so.getPropertySafelyAsString("Archive")) : false;
        this.consommableId  = (so.hasProperty("ConsommableId") && so.getProperty("ConsommableId") != null) ? Integer.parseInt(so.getPropertySafelyAsString("ConsommableId")) : -1;
    }

    /**
     * Reads int, string, int, byte, int, byte, int in exactly the order writeToParcel writes them;
     * changing the order on one side only would shift every later field into the wrong member.
     */
    public Conditionnement(Parcel parcel) {
        this.id            = parcel.readInt();
        this.libelle       = parcel.readString();
        this.quantite      = parcel.readInt();
        this.defaut        = (parcel.readByte() != 0);
        this.ordre         = parcel.readInt();
        this.archive       = (parcel.readByte() != 0);
        this.consommableId = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(libelle);
        dest.writeInt(quantite);
        dest.writeByte((byte) (defaut ? 1 : 0));
        dest.writeInt(ordre);
        dest.writeByte((byte) (archive ? 1 : 0));
        dest.writeInt(consommableId);
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays when it unpacks a Parcel;
     * createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Conditionnement> CREATOR = new Parcelable.Creator<Conditionnement>()
    {
        public final Conditionnement createFromParcel(Parcel source)
        {
            return new Conditionnement(source);
        }

        public final Conditionnement[] newArray(int size)
        {
            return new Conditionnement[size];
        }
    };

    @Override
    public Conditionnement create(SoapObject source) {
        return new Conditionnement(source);
    }

    /**
     * Retourne le conditionnement "Unité" par défaut
     * @return Conditionnement
     */
    public static Conditionnement getDefaultConditionnement() {
        // Fixed values: id 1, quantity 1, default true. ordre -99 makes compareTo place it before
        // any packaging whose ordre is above -99. consommableId keeps its field default of 0.
        Conditionnement conditionnement = new Conditionnement();

        conditionnement.setId(1);
        conditionnement.setLibelle("Unité");
        conditionnement.setQuantite(1);
        conditionnement.setOrdre(-99);
        conditionnement.setArchive(false);
        conditionnement.setDefaut(true);

        return conditionnement;
    }

    /**
     * Identity is the id alone, so two packagings with the same id but different labels or
     * quantities are equal. The "Unité" default, with id 1, equals any server packaging whose id
     * is 1.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Conditionnement that = (Conditionnement) obj;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Returns id so that objects that are equal under equals share a hash code.
        return id;
    }

    @Override
    public int compareTo(Conditionnement o) {
        // Sorts by ascending ordre, for example 2 against 5 gives -1. Equal ordre gives 0 even
        // when the ids differ, so a sorted set using this ordering keeps only one of those
        // packagings.
        int thisOrdre   = this.getOrdre();
        int thatOrdre   = o.getOrdre();

        return thisOrdre > thatOrdre ? 1 : (thisOrdre < thatOrdre ? -1 : 0);
    }
}
