/*
 * Holds one service's settings as received over SOAP: an id, a label, a software name, contact and
 * on-call text, two beacon ids and a set of boolean module flags. An instance is built from a
 * ksoap2 SoapObject, either by the constructor or through create as a SoapObjectFactory, and is
 * carried between Android components as a Parcelable. The SOAP constructor turns a missing flag
 * into false and missing text into null, except for TransmissionsNarratives, which falls back to
 * the transmissions flag. writeToParcel and the Parcel constructor must keep the same field order.
 * Sorting uses the label, while equality and hashing use both the id and the label.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Service settings record, filled from SOAP, parcelled between components and comparable by label.
 */
public class Service extends Validatable implements Parcelable, SoapObjectFactory<Service>, Comparable<Service> {
    /**
     * Identifiant du service
     */
    private String id;

    /**
     * Libellé du service
     */
    private String libelle;

    /**
     * Logiciel utilisé par ce service.
     */
    private String logiciel;

    /**
     * Indicateur filtrage de la liste des patients.
     */
    private boolean filtrageListePatient;

    private boolean geosoin;

    /**
     * Indicateur utilisation du module des transmissions.
     */
    private boolean transmissions;

    /**
     * Indicateur utilisation du module des transmissions narratives.
     */
    private boolean transmissionsNarratives;

    /**
     * Indicateur utilisation du module des constantes.
     */
    private boolean constantes;

    /**
     * Indicateur utilisation du module des consommables.
     */
    private boolean consommables;

    private boolean modeDeclaratif;

    private boolean nfc;

    private boolean messagerie;

    /**
     * Stored raw as received; only getTelephone filters it through StringUtils.digitsOnly, while
     * the parcel keeps the unfiltered text.
     */
    private String telephone;

    private String email;

    private boolean kmObligatoire;

    /**
     * Raw text from AstreinteTmp; null when the property is absent or its value is null.
     */
    private String astreinteTmp;

    private boolean ged;

    private boolean gps;

    private boolean beaconForPatient;

    private boolean beaconForEvent;

    /**
     * Kept as text; the deprecated getBeaconPatientIdentifier converts it to an int on each call.
     */
    private String beaconPatientId;

    /**
     * Kept as text; getBeaconEvenementIdentifier converts it the same way as the patient beacon
     * id.
     */
    private String beaconEvenementId;

    private boolean evaluations;

    private boolean vehicules;

    private boolean commandeDateLivraisonObligatoire;

    private boolean commandeValidationAuto;

    private boolean utiliseDotNet;

    private boolean utiliseExternalisationTraitement;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    /**
     * Each read passes the stored value through StringUtils.capitalize, but toString and
     * writeToParcel use the raw field, so the parcel round trip keeps the value as received.
     */
    public String getLogiciel() {
        return StringUtils.capitalize(logiciel);
    }

    public void setLogiciel(String logiciel) {
        this.logiciel = logiciel;
    }

    public boolean isFiltrageListePatient() {
        return filtrageListePatient;
    }

    public void setFiltrageListePatient(boolean filtrageListePatient) {
        this.filtrageListePatient = filtrageListePatient;
    }

    public boolean getGeosoin() {
        return geosoin;
    }

    public void setGeosoin(boolean geosoin) {
        this.geosoin = geosoin;
    }

    public boolean isTransmissions() {
        return transmissions;
    }

    public void setTransmissions(boolean transmissions) {
        this.transmissions = transmissions;
    }

    public boolean isTransmissionsNarratives() {
        return transmissionsNarratives;
    }

    public void setTransmissionsNarratives(boolean transmissionsNarratives) {
        this.transmissionsNarratives = transmissionsNarratives;
    }

    public boolean isConstantes() {
        return constantes;
    }

    public void setConstantes(boolean constantes) {
        this.constantes = constantes;
    }

    public boolean isConsommables() {
        return consommables;
    }

    public void setConsommables(boolean consommables) {
        this.consommables = consommables;
    }

    public boolean isModeDeclaratif() {
        return modeDeclaratif;
    }

    public void setModeDeclaratif(boolean modeDeclaratif) {
        this.modeDeclaratif = modeDeclaratif;
    }

    public boolean isNfc() {
        return nfc;
    }

    public void setNfc(boolean nfc) {
        this.nfc = nfc;
    }

    public boolean isMessagerie() {
        return messagerie;
    }

    public void setMessagerie(boolean messagerie) {
        this.messagerie = messagerie;
    }

    public boolean isGed() {
        return ged;
    }

    public void setGed(boolean ged) {
        this.ged = ged;
    }

    /**
     * Each read passes the stored text through StringUtils.digitsOnly; setTelephone stores
     * whatever it is given.
     */
    public String getTelephone() {
        return StringUtils.digitsOnly(telephone);
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isKmObligatoire() {
        return kmObligatoire;
    }

    public void setKmObligatoire(boolean kmObligatoire) {
        this.kmObligatoire = kmObligatoire;
    }

    public String getAstreinteTmp() {
        return astreinteTmp;
    }

    public void setAstreinteTmp(String astreinteTmp) {
        this.astreinteTmp = astreinteTmp;
    }

    public boolean isGps() {
        return gps;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

    public boolean isBeaconForPatient() {
        return beaconForPatient;
    }

    public void setBeaconForPatient(boolean beaconForPatient) {
        this.beaconForPatient = beaconForPatient;
    }

    public boolean isBeaconForEvent() {
        return beaconForEvent;
    }

    public void setBeaconForEvent(boolean beaconForEvent) {
        this.beaconForEvent = beaconForEvent;
    }

    public String getBeaconPatientId() {
        return beaconPatientId;
    }

    public void setBeaconPatientId(String beaconPatientId) {
        this.beaconPatientId = beaconPatientId;
    }

    public String getBeaconEvenementId() {
        return beaconEvenementId;
    }

    public void setBeaconEvenementId(String beaconEvenementId) {
        this.beaconEvenementId = beaconEvenementId;
    }

    public boolean isEvaluations() {
        return evaluations;
    }

    public void setEvaluations(boolean evaluations) {
        this.evaluations = evaluations;
    }

    public boolean isVehicules() {
        return vehicules;
    }

    public void setVehicules(boolean vehicules) {
        this.vehicules = vehicules;
    }

    public boolean isCommandeDateLivraisonObligatoire() {
        return commandeDateLivraisonObligatoire;
    }

    public void setCommandeDateLivraisonObligatoire(boolean commandeDateLivraisonObligatoire) {
        this.commandeDateLivraisonObligatoire = commandeDateLivraisonObligatoire;
    }

    public boolean isCommandeValidationAuto() {
        return commandeValidationAuto;
    }

    public void setCommandeValidationAuto(boolean commandeValidationAuto) {
        this.commandeValidationAuto = commandeValidationAuto;
    }

    public boolean utiliseDotNet() { return utiliseDotNet; }

    public void setUtiliseDotNet(boolean utiliseDotNet) {
        this.utiliseDotNet = utiliseDotNet;
    }

    public boolean utiliseExternalisationTraitement() { return utiliseExternalisationTraitement; }

    public void setUtiliseExternalisationTraitement(boolean utiliseExternalisationTraitement) {
        this.utiliseExternalisationTraitement = utiliseExternalisationTraitement;
    }

    /**
     * Every text field starts null and every flag false; callers fill the fields through the
     * setters.
     */
    public Service() {
    }

    /**
     * Maps SOAP property names to fields. The flag fields have no null check on soapObject itself,
     * so a null argument fails on the first lookup.
     */
    public Service(SoapObject soapObject) {
        // Serv_code and Serv_nom are read with getPropertySafelyAsString and no hasProperty check,
        // unlike most of the later fields.
        this.id = soapObject.getPropertySafelyAsString("Serv_code");
        this.libelle = soapObject.getPropertySafelyAsString("Serv_nom");

        // A property whose value is null leaves logiciel null rather than storing text.
        this.logiciel = soapObject.getProperty("Logiciel") != null ? soapObject.getPropertySafelyAsString("Logiciel") : null;

        // The pattern used for most flags: hasProperty is tested first, so getProperty is reached
        // only for a name that is present; a null value gives false; otherwise Boolean.valueOf is
        // true only for "true" in any letter case, so "TRUE" gives true while "1" or "yes" gives
        // false.
        this.filtrageListePatient = soapObject.hasProperty("FiltrageListePatient") && soapObject.getProperty("FiltrageListePatient") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("FiltrageListePatient")) : false;

        this.geosoin = soapObject.getProperty("Geosoin") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Geosoin")) : false;

        this.transmissions = soapObject.hasProperty("Transmissions") && soapObject.getProperty("Transmissions") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Transmissions")) : false;

        // transmissions must already be set above, because a response without
        // TransmissionsNarratives copies it: Transmissions "true" with no narrative property gives
        // true, while a narrative property present with a null value gives false.
        if (soapObject.hasProperty("TransmissionsNarratives"))
            this.transmissionsNarratives = soapObject.getProperty("TransmissionsNarratives") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("TransmissionsNarratives")) : false;
        else
            this.transmissionsNarratives = this.transmissions;

        this.constantes = soapObject.hasProperty("Constantes") && soapObject.getProperty("Constantes") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Constantes")) : false;

        this.consommables = soapObject.hasProperty("Consommables") && soapObject.getProperty("Consommables") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Consommables")) : false;

        this.modeDeclaratif = soapObject.hasProperty("ModeDeclaratif") && soapObject.getProperty("ModeDeclaratif") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("ModeDeclaratif")) : false;

        this.nfc = soapObject.hasProperty("Nfc") && soapObject.getProperty("Nfc") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Nfc")) : false;

        // Text fields use the same guard as the flags but default to null instead of false.
        this.telephone = soapObject.hasProperty("Telephone") && soapObject.getProperty("Telephone") != null ? soapObject.getPropertySafelyAsString("Telephone") : null;

        this.email = soapObject.hasProperty("Email") && soapObject.getProperty("Email") != null ? soapObject.getPropertySafelyAsString("Email") : null;

        this.kmObligatoire = soapObject.hasProperty("KmObligatoire") && soapObject.getProperty("KmObligatoire") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("KmObligatoire")) : false;

        this.astreinteTmp = soapObject.hasProperty("AstreinteTmp") && soapObject.getProperty("AstreinteTmp") != null ? soapObject.getPropertySafelyAsString("AstreinteTmp") : null;

        this.messagerie = soapObject.hasProperty("Messagerie") && soapObject.getProperty("Messagerie") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Messagerie")) : false;

        this.ged = soapObject.hasProperty("Ged") && soapObject.getProperty("Ged") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Ged")) : false;

        this.gps = soapObject.hasProperty("Gps") && soapObject.getProperty("Gps") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Gps")) : false;

        this.beaconForPatient = soapObject.hasProperty("BeaconForPatient") && soapObject.getProperty("BeaconForPatient") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("BeaconForPatient")) : false;

        this.beaconForEvent = soapObject.hasProperty("BeaconForEvent") && soapObject.getProperty("BeaconForEvent") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("BeaconForEvent")) : false;

        // Both beacon ids are read without a presence check, directly through
        // getPropertySafelyAsString.
        this.beaconPatientId = soapObject.getPropertySafelyAsString("BeaconPatientId");

        this.beaconEvenementId = soapObject.getPropertySafelyAsString("BeaconEvenementId");

        this.evaluations = soapObject.hasProperty("Evaluations") && soapObject.getProperty("Evaluations") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Evaluations")) : false;

        this.vehicules = soapObject.hasProperty("Vehicules") && soapObject.getProperty("Vehicules") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Vehicules")) : false;

        this.commandeDateLivraisonObligatoire = soapObject.hasProperty("CommandeDateLivraisonObligatoire") && soapObject.getProperty("CommandeDateLivraisonObligatoire") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("CommandeDateLivraisonObligatoire")) : false;

        this.commandeValidationAuto = soapObject.hasProperty("CommandeValidationAuto") && soapObject.getProperty("CommandeValidationAuto") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("CommandeValidationAuto")) : false;

        this.utiliseDotNet = soapObject.hasProperty("UtiliseDotNet") && soapObject.getProperty("UtiliseDotNet") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("UtiliseDotNet")) : false;

        this.utiliseExternalisationTraitement = soapObject.hasProperty("UtiliseExternalisationTraitement") && soapObject.getProperty("UtiliseExternalisationTraitement") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("UtiliseExternalisationTraitement")) : false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Here messagerie follows
     * nfc, unlike the SOAP constructor, and moving or adding a read without the matching write
     * shifts every later field.
     */
    public Service(Parcel source) {
        this.id = source.readString();
        this.libelle = source.readString();

        this.logiciel = source.readString();

        // Flags travel as single bytes, and any nonzero byte reads back as true.
        this.filtrageListePatient = source.readByte() != 0;

        this.geosoin = source.readByte() != 0;

        this.transmissions = source.readByte() != 0;

        this.transmissionsNarratives = source.readByte() != 0;

        this.constantes = source.readByte() != 0;

        this.consommables = source.readByte() != 0;

        this.modeDeclaratif = source.readByte() != 0;

        this.nfc = source.readByte() != 0;

        this.messagerie = source.readByte() != 0;

        // Strings are interleaved with the flag bytes, so their positions count as much as the
        // flags' positions.
        this.telephone = source.readString();

        this.email = source.readString();

        this.kmObligatoire = source.readByte() != 0;

        this.astreinteTmp = source.readString();

        this.ged = source.readByte() != 0;

        this.gps = source.readByte() != 0;

        this.beaconForPatient = source.readByte() != 0;

        this.beaconForEvent = source.readByte() != 0;

        this.beaconPatientId = source.readString();

        this.beaconEvenementId = source.readString();

        this.evaluations = source.readByte() != 0;

        this.vehicules = source.readByte() != 0;

        this.commandeDateLivraisonObligatoire = source.readByte() != 0;

        this.commandeValidationAuto = source.readByte() != 0;

        this.utiliseDotNet = source.readByte() != 0;

        this.utiliseExternalisationTraitement = source.readByte() != 0;
    }

    /**
     * Ignores the receiver's own state and builds a fresh instance from the SOAP object, so any
     * Service, even an empty one, can act as the factory.
     */
    @Override
    public Service create(SoapObject soapObject) {
        return new Service(soapObject);
    }

    @Override
    public String toString() {
        // Lists only a subset of the fields, and shows logiciel raw rather than through
        // getLogiciel.
        return String.format("[id: %s, libelle: %s, logiciel: %s, useTranmissions: %s, useConstantes: %s, useConsommables: %s, useEvaluations: %s, nfc: %s, ged: %s, dateLivraisonObligatoire : %s, validationAuto : %s, externalisationTraitement : %s]", id, libelle, logiciel, transmissions, constantes, consommables, evaluations, nfc, ged, commandeDateLivraisonObligatoire, commandeValidationAuto, utiliseExternalisationTraitement);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back:
        // id, libelle, logiciel, then the flags and strings in sequence.
        dest.writeString(this.id);
        dest.writeString(this.libelle);

        dest.writeString(this.logiciel);

        // Each boolean becomes byte 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.filtrageListePatient ? 1 : 0));

        dest.writeByte((byte) (this.geosoin ? 1 : 0));

        dest.writeByte((byte) (this.transmissions ? 1 : 0));

        dest.writeByte((byte) (this.transmissionsNarratives ? 1 : 0));

        dest.writeByte((byte) (this.constantes ? 1 : 0));

        dest.writeByte((byte) (this.consommables ? 1 : 0));

        dest.writeByte((byte) (this.modeDeclaratif ? 1 : 0));

        dest.writeByte((byte) (this.nfc ? 1 : 0));

        dest.writeByte((byte) (this.messagerie ? 1 : 0));

        dest.writeString(this.telephone);

        dest.writeString(this.email);

        dest.writeByte((byte) (this.kmObligatoire ? 1 : 0));

        dest.writeString(this.astreinteTmp);

        dest.writeByte((byte) (this.ged ? 1 : 0));

        dest.writeByte((byte) (this.gps ? 1 : 0));

        dest.writeByte((byte) (this.beaconForPatient ? 1 : 0));

        dest.writeByte((byte) (this.beaconForEvent ? 1 : 0));

        dest.writeString(this.beaconPatientId);

        dest.writeString(this.beaconEvenementId);

        dest.writeByte((byte) (this.evaluations ? 1 : 0));

        dest.writeByte((byte) (this.vehicules ? 1 : 0));

        dest.writeByte((byte) (this.commandeDateLivraisonObligatoire ? 1 : 0));

        dest.writeByte((byte) (this.commandeValidationAuto ? 1 : 0));

        dest.writeByte((byte) (this.utiliseDotNet ? 1 : 0));

        dest.writeByte((byte) (this.utiliseExternalisationTraitement ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 tells the Parcelable framework that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework uses this to rebuild instances; createFromParcel goes through the
     * Parcel constructor, so it depends on the same field order.
     */
    public static Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel source) {
            return new Service(source);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @Override
    public int compareTo(Service other) {
        // Orders by label alone, using case-sensitive String.compareTo, so "Zeta" sorts before
        // "alpha" because uppercase letters have lower code points.
        return this.libelle.compareTo(other.libelle);
    }

    /**
     * Cette fonctionnalité est dépréciée.
     */
    @Deprecated
    private boolean useBeacon() {
        // True when at least one of the two beacon flags is set.
        return this.beaconForPatient || this.beaconForEvent;
    }

    /**
     * Cette fonctionnalité est dépréciée.
     */
    @Deprecated
    public int getBeaconPatientIdentifier() {
        // Converts the text id: "42" gives 42, while null, "" or "4a" give 0. A string of digits
        // beyond int range, such as "99999999999", makes Integer.valueOf throw
        // NumberFormatException.
        return !TextUtils.isEmpty(this.beaconPatientId) && TextUtils.isDigitsOnly(this.beaconPatientId) ? Integer.valueOf(this.beaconPatientId) : 0;
    }

    /**
     * Cette fonctionnalité est dépréciée.
     */
    @Deprecated
    public int getBeaconEvenementIdentifier() {
        // Same conversion as getBeaconPatientIdentifier, applied to beaconEvenementId.
        return !TextUtils.isEmpty(this.beaconEvenementId) && TextUtils.isDigitsOnly(this.beaconEvenementId) ? Integer.valueOf(this.beaconEvenementId) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means an instance of a subclass is never equal to a plain Service.
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        // Both id and libelle must match. The fields are dereferenced directly, so each must be
        // non-null on this instance.
        if (!id.equals(service.id)) return false;
        return libelle.equals(service.libelle);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal services always hash alike.
        int result = id.hashCode();
        result = 31 * result + libelle.hashCode();
        return result;
    }
}
