/*
 * Holds a user id, a service id, a label and six boolean access flags: view, insert, update,
 * delete, and update or delete only when the user is the author. Instances come from three paths
 * that must carry the same fields: a SOAP response element read by the SoapObject constructor
 * (reached through create), an Android Parcel written by writeToParcel and read back through
 * CREATOR, or the full-argument constructor. getPermissions answers a permission question at run
 * time by finding, through reflection, the flag whose field name equals the action's label.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.lang.reflect.Field;

import org.ksoap2.serialization.SoapObject;

public class Droit extends Validatable implements Parcelable, SoapObjectFactory<Droit> {
    private String userId;
    private String serviceId;
    private String libelle;

    /**
     * These field names are part of a contract: getPermissions matches them by name against
     * UserPermissions.Action labels, so renaming one makes that action read as false without any
     * compile error.
     */
    private boolean view;
    private boolean insert;
    private boolean update;
    private boolean delete;
    private boolean updateIfAuthor;
    private boolean deleteIfAuthor;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isInsert() {
        return insert;
    }

    public void setInsert(boolean insert) {
        this.insert = insert;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isUpdateIfAuthor() {
        return updateIfAuthor;
    }

    public void setUpdateIfAuthor(boolean updateIfAuthor) {
        this.updateIfAuthor = updateIfAuthor;
    }

    public boolean isDeleteIfAuthor() {
        return deleteIfAuthor;
    }

    public void setDeleteIfAuthor(boolean deleteIfAuthor) {
        this.deleteIfAuthor = deleteIfAuthor;
    }

    /**
     * Gives a blank instance with null strings and all flags false, on which create can be called
     * to build entries from SOAP.
     */
    public Droit() {
    }

    public Droit(String userId, String serviceId, String libelle, boolean view, boolean insert, boolean update, boolean delete, boolean updateIfAuthor, boolean deleteIfAuthor) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.view = view;
        this.insert = insert;
        this.update = update;
        this.libelle = libelle;
        this.delete = delete;
        this.updateIfAuthor = updateIfAuthor;
        this.deleteIfAuthor = deleteIfAuthor;
    }

    /**
     * Each flag is true only when its element's text is "true" in any letter case, as
     * Boolean.valueOf parses it; "1", "yes" or an empty string give false, and a null property
     * gives false through the ternary. The two SiAuteur flags check hasProperty first, so a
     * response without those elements still yields false.
     */
    public Droit(SoapObject soapObject) {
        this.userId = soapObject.getPropertySafelyAsString("Indi_code");
        this.serviceId = soapObject.getPropertySafelyAsString("Serv_code");
        this.libelle = soapObject.getPropertySafelyAsString("Fene_nom");
        this.view = soapObject.getProperty("Consultation") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Consultation")) : false;
        this.insert = soapObject.getProperty("Insertion") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Insertion")) : false;
        this.update = soapObject.getProperty("Modification") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Modification")) : false;
        this.delete = soapObject.getProperty("Suppression") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Suppression")) : false;
        this.updateIfAuthor= soapObject.hasProperty("ModificationSiAuteur") && soapObject.getProperty("ModificationSiAuteur") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("ModificationSiAuteur")) : false;
        this.deleteIfAuthor = soapObject.hasProperty("SuppressionSiAuteur") && soapObject.getProperty("SuppressionSiAuteur") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("SuppressionSiAuteur")) : false;
    }

    /**
     * The receiver's own fields play no part here; a fresh Droit is built from the element each
     * time.
     */
    @Override
    public Droit create(SoapObject soapObject) {
        return new Droit(soapObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three strings, then six flag bytes of 1 for true and 0 for false; the Parcel
     * constructor reads them in this exact order, so a new field must go in at the same position
     * on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.serviceId);
        dest.writeString(this.libelle);
        dest.writeByte(view ? (byte) 1 : (byte) 0);
        dest.writeByte(insert ? (byte) 1 : (byte) 0);
        dest.writeByte(update ? (byte) 1 : (byte) 0);
        dest.writeByte(delete ? (byte) 1 : (byte) 0);
        dest.writeByte(updateIfAuthor ? (byte) 1 : (byte) 0);
        dest.writeByte(deleteIfAuthor ? (byte) 1 : (byte) 0);
    }

    /**
     * Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
     */
    public Droit(Parcel in) {
        this.userId = in.readString();
        this.serviceId = in.readString();
        this.libelle = in.readString();
        this.view = in.readByte() != 0;
        this.insert = in.readByte() != 0;
        this.update = in.readByte() != 0;
        this.delete = in.readByte() != 0;
        this.updateIfAuthor = in.readByte() != 0;
        this.deleteIfAuthor = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Droit> CREATOR = new Parcelable.Creator<Droit>() {
        @Override
        public Droit createFromParcel(Parcel source) {
            return new Droit(source);
        }

        @Override
        public Droit[] newArray(int size) {
            return new Droit[size];
        }
    };

    // Reads the boolean field whose name matches the action's label
    public boolean getPermissions(UserPermissions.Action action) {
        // The match is exact and case-sensitive against the fields declared on the runtime class;
        // an action labelled "updateIfAuthor" returns that flag, while "UpdateIfAuthor" matches
        // nothing and the loop ends with false. setAccessible is needed because the fields are
        // private, and if access is still refused the result is false rather than an exception.
        Field[] fields = getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(action.getLibelle())) {
                field.setAccessible(true);

                try {
                    return field.getBoolean(this);
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
