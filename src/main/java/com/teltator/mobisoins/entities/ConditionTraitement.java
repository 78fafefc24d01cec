package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Cette classe représente le modèle de données associé à une condition de traitement
 */
public class ConditionTraitement extends Validatable implements Parcelable, SoapObjectFactory<ConditionTraitement> {
    private int id;
    private String libelle;
    private boolean archive;

    /**
     * Retourne l'identifiant de la condition de traitement
     * @return Int
     */
    public int getId() { return id; }

    /**
     * Définit l'identifiant de la condition de traitement
     * @param id          L'identifiant de la condition de traitement
     */
    public void setId(int id) { this.id = id; }

    /**
     * Retourne le libellé de la condition de traitement
     * @return String
     */
    public String getLibelle() { return libelle; }

    /**
     * Définit le libellé de la condition de traitement
     * @param libelle     Le libellé de condition de traitement
     */
    public void setLibelle(String libelle) { this.libelle = libelle; }

    /**
     * Indique si la condition de traitement est archivée
     * @return Boolean
     */
    public boolean isArchive() { return archive; }

    /**
     * Définit l'archivage de la condition de traitement
     * @param archive     TRUE si la condition de traitement est archivée
     */
    public void setArchive(boolean archive) { this.archive = archive; }

    /**
     * Construit une nouvelle ConditionTraitement
     */
    public ConditionTraitement() {}

    /**
     * Construit une nouvelle ConditionTraitement à partir de ses valeurs
     * @param id           L'identifiant de la condition de traitement
     * @param libelle      Le libellé de la condition de traitement
     * @param archive      TRUE si la condition de traitement est archivée
     */
    public ConditionTraitement(int id, String libelle, boolean archive) {
        this();
        this.id = id;
        this.libelle = libelle;
        this.archive = archive;
    }

    /**
     * Construit une nouvelle ConditionTraitement à partir d'un SoapObject
     * @param so           Le SoapObject retourné suite à l'appel d'une méthode web
     */
    public ConditionTraitement(SoapObject so) {
        // A missing Id gives -1. A present but non-numeric Id makes Integer.parseInt throw
        // NumberFormatException, so the whole object fails to build.
        this.id = (so.getProperty("Id") != null) ? Integer.parseInt(so.getPropertySafelyAsString("Id")) : -1;
        this.libelle = so.getPropertySafelyAsString("Libelle");
        // Archive is optional: absent or null gives false. Boolean.valueOf returns true only for
        // "true" in any case, so any other text also reads as false.
        this.archive = (so.hasProperty("Archive") && so.getProperty("Archive") != null) ? Boolean.valueOf(so.getPropertySafelyAsString("Archive")) : false;
    }

    /**
     * Construit une nouvelle ConditionTraitement à partir d'un Parcel
     * @param parcel          Un objet de type Parcel
     */
    public ConditionTraitement(Parcel parcel) {
        // Fields must be read in the order writeToParcel writes them: id, libelle, then archive as
        // one byte. Reordering either side shifts every later field.
        this.id            = parcel.readInt();
        this.libelle       = parcel.readString();
        this.archive       = (parcel.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor. The boolean travels as a byte, 1 or 0, and
        // is read back with != 0.
        dest.writeInt(id);
        dest.writeString(libelle);
        dest.writeByte((byte) (archive ? 1 : 0));
    }

    public static final Parcelable.Creator<ConditionTraitement> CREATOR = new Parcelable.Creator<ConditionTraitement>()
    {
        public final ConditionTraitement createFromParcel(Parcel source)
        {
            return new ConditionTraitement(source);
        }

        public final ConditionTraitement[] newArray(int size)
        {
            return new ConditionTraitement[size];
        }
    };

    /**
     * Lets generic code build instances from a SoapObject through any existing instance. It always
     * returns a new object and leaves this one unchanged.
     */
    @Override
    public ConditionTraitement create(SoapObject source) {
        return new ConditionTraitement(source);
    }
}
