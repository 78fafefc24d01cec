package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Thèmes de la GED
 */
public class ThemeGed extends Validatable implements Parcelable, SoapObjectFactory<ThemeGed>, Comparable<ThemeGed> {
    /**
     * Id
     */
    private int id;
    /**
     * Groupe ID
     */
    private int groupeId;
    /**
     * Libellé
     */
    private String libelle;
    /**
     * Service
     */
    private String service;
    /**
     * Liste des fichiers de GED
     */
    private List<FileGed> items = new ArrayList<FileGed>();
    /**
     * Liste des sous-thèmes de GED
     */
    private List<ThemeGed> subThemes = new ArrayList<>();

    public ThemeGed() {
    }

    public ThemeGed(int id, int groupeId, String libelle, String service) {
        this.id = id;
        this.groupeId = groupeId;
        this.libelle = libelle;
        this.service = service;
    }

    public ThemeGed(SoapObject instance) {
        // A missing Id gives 0, the same id as the "Non classé" entry returned by
        // getUnclassifiedTheme.
        this.id = instance.getProperty("Id") != null ? Integer.parseInt(instance.getPropertySafelyAsString("Id")) : 0;
        this.groupeId = instance.getProperty("GroupeId") != null ? Integer.parseInt(instance.getPropertySafelyAsString("GroupeId")) : 0;
        this.libelle = instance.getPropertySafelyAsString("Libelle");
        this.service = instance.getPropertySafelyAsString("Service");
    }

    /**
     * Récupère l'identifiant du groupe ou du sous-groupe
     *
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Change l'identifiant du groupe ou du sous-groupe
     *
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Récupère l'identifiant du groupe
     *
     * @return
     */
    public int getGroupeId() {
        return groupeId;
    }

    /**
     * Change l'identifiant du groupe
     *
     * @param groupeId
     */
    public void setGroupeId(int groupeId) {
        this.groupeId = groupeId;
    }

    /**
     * Récupère le libellé du groupe
     *
     * @return
     */
    public String getLibelle() {
        return libelle;
    }

    /**
     * Change le libellé du groupe
     *
     * @param libelle
     */
    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    /**
     * Récupère le service du groupe
     *
     * @return
     */
    public String getService() {
        return service;
    }

    /**
     * Change le service du groupe
     *
     * @param service
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * Récupère les sous-groupes associés au groupe
     *
     * @return
     */
    public List<ThemeGed> getSubThemes() {
        return subThemes;
    }

    /**
     * Récupère les fichiers associés au groupe courant
     *
     * @return
     */
    public List<FileGed> getItems() {
        // Tri dans l'ordre inverse
        if (items != null && items.size() > 0) {
            // Sorts the stored list in place on every call, in the reverse of FileGed's natural
            // order, so any caller holding this list sees it reordered. A null or empty list is
            // returned unchanged.
            Collections.sort(items, Collections.<FileGed> reverseOrder());
        }
        return items;
    }

    /**
     * Change les fichiers associés au groupe courant
     *
     * @param items
     */
    public void setItems(List<FileGed> items) {
        this.items = items;
    }

    /**
     * Récupère l'élément "Choix du thème"
     *
     * @return
     */
    public static ThemeGed getChooseTheme() {
        // Id -1 keeps this placeholder apart from real themes and from the id 0 of "Non classé".
        return new ThemeGed(-1, 0, "Choix du thème", null);
    }

    /**
     * Récupère l'élément "Non classé"
     *
     * @return
     */
    public static ThemeGed getUnclassifiedTheme() {
        return new ThemeGed(0, 0, "Non classé", null);
    }

    @Override
    public int compareTo(ThemeGed other) {
        // Case-sensitive order on the label.
        return this.libelle.compareTo(other.libelle);
    }

    @Override
    public ThemeGed create(SoapObject instance) {
        return new ThemeGed(instance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the four scalar fields are written; items and sub-themes are not. A theme rebuilt
        // from a Parcel therefore starts with empty lists. Order must match the Parcel
        // constructor.
        dest.writeInt(this.id);
        dest.writeInt(this.groupeId);
        dest.writeString(this.libelle);
        dest.writeString(this.service);
    }

    /**
     * Ceation à partir d'un Parcel
     *
     * @param p
     */
    public ThemeGed(Parcel p) {
        this.id = p.readInt();
        this.groupeId = p.readInt();
        this.libelle = p.readString();
        this.service = p.readString();
    }

    public static Parcelable.Creator<ThemeGed> CREATOR= new Parcelable.Creator<ThemeGed>() {
        @Override
        public ThemeGed createFromParcel(Parcel source) {
            return new ThemeGed(source);
        }

        @Override
        public ThemeGed[] newArray(int size) {
            return new ThemeGed[size];
        }
    };
}
