/*
 * Represents a staff member built from a SOAP response, a Parcel or explicit values. It answers
 * per-service questions by scanning its list of Affectation entries, taking the first match and
 * falling back to 0 or false when none matches; isMedicalUser builds on the group type lookup.
 * Equality and hashing use only the id, while sorting uses nom then prenom. Parcel reading and
 * writing must keep the same field order.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Personnel extends Validatable implements Parcelable, SoapObjectFactory<Personnel>, Comparable<Personnel> {
    public static final Creator<Personnel> CREATOR = new Creator<Personnel>() {
        @Override public Personnel createFromParcel(final Parcel parcel) {
            return new Personnel(parcel);
        }

        @Override public Personnel[] newArray(final int size) {
            return new Personnel[size];
        }
    };

    /**
     * Group type values accepted by isMedicalUser. As a singleton list it holds exactly one value
     * and cannot be added to.
     */
    private static List<Integer> authorizedTypePersonnel = Collections.singletonList(32);
    protected String id;

    protected String nom;
    protected String prenom;
    protected String telPro;
    protected String email;
    protected String emailInterne;
    protected boolean contact;
    protected TypePersonnel typePersonnel;
    /**
     * Initialised to an empty list so the Parcel constructor has a list for readList to fill, and
     * the SOAP constructor keeps an empty list when no Affectations property is sent.
     */
    protected List<Affectation> affectations = new ArrayList<>();

    public Personnel() {}

    /**
     * Reads in the same order writeToParcel writes. The TypePersonnel and Affectation class
     * loaders are passed so the nested objects can be rebuilt.
     */
    public Personnel(final Parcel parcel) {
        id = parcel.readString();
        nom = parcel.readString();
        prenom = parcel.readString();
        telPro = parcel.readString();
        email = parcel.readString();
        emailInterne = parcel.readString();
        contact = parcel.readByte() != 0;
        typePersonnel = parcel.readParcelable(TypePersonnel.class.getClassLoader());
        parcel.readList(affectations, Affectation.class.getClassLoader());
    }

    public Personnel(final String id, final String nom, final String prenom, final String telPro, final String email, final String emailInterne, final boolean contact, final TypePersonnel typePersonnel) {
        this.id = id;
        this.nom = nom;
        this.prenom = prenom;
        this.telPro = telPro;
        this.email = email;
        this.emailInterne = emailInterne;
        this.contact = contact;
        this.typePersonnel = typePersonnel;
    }

    public Personnel(final SoapObject soapObject) {
        id = soapObject.getPropertySafelyAsString("Id");
        nom = soapObject.getPropertySafelyAsString("Nom");
        prenom = soapObject.getPropertySafelyAsString("Prenom");
        telPro = soapObject.getPropertySafelyAsString("TelPro");
        email = soapObject.getPropertySafelyAsString("Email");
        emailInterne = soapObject.getPropertySafelyAsString("EmailInterne");
        // IsContact is true only when the property exists, is non-null and reads "true" in any
        // letter case; otherwise it is false.
        contact = soapObject.hasProperty("IsContact") && (soapObject.getProperty("IsContact") != null) ? Boolean.valueOf(soapObject.getPropertySafelyAsString("IsContact")) : false;

        // Helper pour typePersonnel
        final SoapObject typePersonnelObject = (soapObject.hasProperty("TypePersonnel") && soapObject.getProperty("TypePersonnel") != null) ? (SoapObject) soapObject.getProperty("TypePersonnel") : null;
        // typePersonnel stays null when the TypePersonnel property is missing or null.
        if (typePersonnelObject != null) {
            typePersonnel = new TypePersonnel(typePersonnelObject);
        }

        // Helper pour affectations
        final SoapObject affectationsSoapList = (SoapObject) soapObject.getProperty("Affectations");
        // When Affectations is null, the empty list from the field initialiser is kept; otherwise
        // SoapEntityList turns the nested SOAP list into Affectation objects.
        if (affectationsSoapList != null) {
            affectations = new SoapEntityList<>(Affectation.class).fromSoapObject(affectationsSoapList);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(final String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(final String prenom) {
        this.prenom = prenom;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getEmailInterne() {
        return emailInterne;
    }

    public void setEmailInterne(final String emailInterne) {
        this.emailInterne = emailInterne;
    }

    public String getTelPro() {
        // Returns the stored number passed through StringUtils.digitsOnly, so the getter can
        // differ from what setTelPro stored, while writeToParcel still writes the raw field.
        return StringUtils.digitsOnly(telPro);
    }

    public void setTelPro(final String telPro) {
        this.telPro = telPro;
    }

    public boolean isContact() {
        return contact;
    }

    public void setContact(final boolean contact) {
        this.contact = contact;
    }

    public TypePersonnel getTypePersonnel() {
        return typePersonnel;
    }

    public void setTypePersonnel(final TypePersonnel typePersonnel) {
        this.typePersonnel = typePersonnel;
    }

    public List<Affectation> getAffectations() {
        return affectations;
    }

    public void setAffectations(final List<Affectation> affectations) {
        this.affectations = affectations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(nom);
        dest.writeString(prenom);
        dest.writeString(telPro);
        dest.writeString(email);
        dest.writeString(emailInterne);
        dest.writeByte((byte) (contact ? 1 : 0));
        dest.writeParcelable(typePersonnel, flags);
        dest.writeList(affectations);
    }

    @Override
    public Personnel create(final SoapObject soapObject) {
        return null;
    }

    @Override
    public int compareTo(final Personnel another) {
        // Orders by nom, then by prenom when nom is equal. Two people with the same names compare
        // as 0 even when their ids differ and equals returns false.
        int res = nom.compareTo(another.nom);
        if (res == 0) {
            res = prenom.compareTo(another.prenom);
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Hash and equality both rest only on id, so two objects with the same id are equal
        // whatever their other fields. id must be set before the object is hashed or compared.
        return id.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) return false;
        if (!(o instanceof Personnel)) return false;

        final Personnel p = (Personnel) o;

        return getId().equals(p.getId());
    }

    public int getTypePersonnel(final Service service) {
        return getTypePersonnel(service, false);
    }

    public int getTypePersonnelGroupe(final Service service) {
        return getTypePersonnel(service, true);
    }

    /**
     * Returns the group or plain type from the first affectation whose service id equals the given
     * service's id. Returns 0 when the service is null, the list is empty or nothing matches.
     */
    public int getTypePersonnel(final Service service, final boolean groupe) {
        if ((service != null) && (affectations != null) && (affectations.size() > 0)) {
            for (final Affectation affectation : affectations) {
                if (affectation.getService().getId().equals(service.getId())) {
                    return groupe ? affectation.getTypePersonnelGroupe() : affectation.getTypePersonnel();
                }
            }
        }

        return 0;
    }

    public boolean isLiberal(final Service service) {
        if ((getAffectations() != null) && (getAffectations().size() > 0)) {
            for (final Affectation a : getAffectations()) {
                // Unlike getTypePersonnel, this matches with Service.equals rather than by id,
                // skips affectations without a service, and returns false when none matches.
                if ((a.getService() != null) && a.getService().equals(service)) {
                    return a.isLiberal();
                }
            }
        }
        return false;
    }

    public boolean isMedicalUser(final Service mService) {
        // The group lookup returns 0 for an unmatched service and the list holds only 32, so a
        // person with no affectation to mService is never a medical user there.
        return (mService != null) && authorizedTypePersonnel.contains(getTypePersonnelGroupe(mService));
    }

    public String getPersonnelNameSansCivilite() {
        // With nom "martin" and an empty prenom this returns "MARTIN". With a prenom, the result
        // is the nom uppercased in AppConfig.locale, a space, then prenom as
        // StringUtils.capitalize returns it.
        if (TextUtils.isEmpty(prenom)) {
            return nom.toUpperCase(AppConfig.locale);
        }
        else {
            return String.format("%s %s", nom.toUpperCase(AppConfig.locale), StringUtils.capitalize(prenom));
        }
    }

    @Override
    public String toString() {
        return getPersonnelNameSansCivilite();
    }
}
