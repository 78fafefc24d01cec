/*
 * Models an internal message with sender, recipient, extra recipients, patient, emission date,
 * title, body and mailbox flags, and converts it between a ksoap2 SoapObject, an Android Parcel
 * and in-memory form. The SoapObject constructor fills most fields from the response, but
 * brouillon and updated always start false there. Messages match by id in equals and hashCode, but
 * sort by parsed emission time in compareTo. The Parcel constructor must read fields in the same
 * order writeToParcel writes them.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class MessageInterne extends Validatable implements Parcelable, SoapObjectFactory<MessageInterne>, Comparable<MessageInterne> {

    private int id;
    private String userId;
    private String expediteur;
    private String destinataire;
    private String patient;
    /**
     * Starts as an empty ArrayList so the Parcel and SoapObject constructors can append to it
     * directly. setAutresDestinataires and the field-wise constructors replace it with the list
     * reference they receive.
     */
    private List<String> autresDestinataires = new ArrayList<String>();
    /**
     * Kept as text; compareTo parses it with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private String dateEmission;
    private String titre;
    private String message;
    private boolean archive;
    private boolean lu;
    private boolean inbox;
    private boolean outbox;
    private boolean brouillon;
    /**
     * Starts false in every constructor except the Parcel one, which restores the written value;
     * otherwise it changes only through setUpdated.
     */
    private boolean updated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExpediteur() {
        return expediteur;
    }

    public void setExpediteur(String expediteur) {
        this.expediteur = expediteur;
    }

    public String getDestinataire() {
        return destinataire;
    }

    public void setDestinataire(String destinataire) {
        this.destinataire = destinataire;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public List<String> getAutresDestinataires() {
        return autresDestinataires;
    }

    public void setAutresDestinataires(List<String> autresDestinataires) {
        this.autresDestinataires = autresDestinataires;
    }

    public String getDateEmission() {
        return dateEmission;
    }

    public void setDateEmission(String dateEmission) {
        this.dateEmission = dateEmission;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isLu() {
        return lu;
    }

    public void setLu(boolean lu) {
        this.lu = lu;
    }

    public boolean isInbox() {
        return inbox;
    }

    public void setInbox(boolean inbox) {
        this.inbox = inbox;
    }

    public boolean isOutbox() {
        return outbox;
    }

    public void setOutbox(boolean outbox) {
        this.outbox = outbox;
    }

    public boolean isBrouillon() {
        return brouillon;
    }

    public void setBrouillon(boolean brouillon) {
        this.brouillon = brouillon;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public MessageInterne(){

    }

    /**
     * Leaves patient null; the overload below chains here and then sets it.
     */
    public MessageInterne(int id, String userId, String expediteur, List<String> autresDestinataires, String destinataire, String dateEmission, String titre, String message, boolean archive, boolean lu, boolean inbox, boolean outbox, boolean brouillon) {
        this.id = id;
        this.userId = userId;
        this.expediteur = expediteur;
        this.autresDestinataires = autresDestinataires;
        this.destinataire = destinataire;
        this.dateEmission = dateEmission;
        this.titre = titre;
        this.message = message;
        this.archive = archive;
        this.lu = lu;
        this.inbox = inbox;
        this.outbox = outbox;
        this.brouillon = brouillon;

        this.updated = false;
    }

    public MessageInterne(int id, String userId, String expediteur, String patient, List<String> autresDestinataires, String destinataire, String dateEmission, String titre, String message, boolean archive, boolean lu, boolean inbox, boolean outbox, boolean brouillon) {
        this(id, userId, expediteur, autresDestinataires, destinataire, dateEmission, titre, message, archive, lu, inbox, outbox, brouillon);
        this.patient = patient;
    }

    /**
     * Reads in the exact order writeToParcel writes: an int, four strings, the string list, three
     * strings, then six flag bytes, where any non-zero byte means true. readStringList fills the
     * list created by the field initializer.
     */
    public MessageInterne(Parcel in){
        this.id = in.readInt();
        this.userId = in.readString();
        this.expediteur = in.readString();
        this.destinataire = in.readString();
        this.patient = in.readString();
        in.readStringList(this.autresDestinataires);
        this.dateEmission = in.readString();
        this.titre = in.readString();
        this.message = in.readString();
        this.archive = in.readByte() != 0;
        this.lu = in.readByte() != 0;
        this.inbox = in.readByte() != 0;
        this.outbox = in.readByte() != 0;
        this.brouillon = in.readByte() != 0;
        this.updated = in.readByte() != 0;
    }

    /**
     * A missing or null Id becomes -1, and an absent AutresDestinataires leaves the list empty.
     * Boolean.valueOf yields true only for the text "true" in any letter case, so any other value
     * reads as false. The keys InBox and OutBox are spelled with a capital B.
     */
    public MessageInterne(SoapObject soap){
        this.id = soap.hasProperty("Id") && soap.getProperty("Id") != null ? Integer.parseInt(soap.getPropertySafelyAsString("Id")) : -1;
        this.userId = soap.getPropertySafelyAsString("UserId");
        this.expediteur = soap.getPropertySafelyAsString("Expediteur");
        this.patient = soap.getPropertySafelyAsString("Patient");
        this.destinataire = soap.getPropertySafelyAsString("Destinataire");
        this.dateEmission = soap.getPropertySafelyAsString("DateEmission");
        this.titre = soap.getPropertySafelyAsString("Titre");
        this.message =  soap.getPropertySafelyAsString("Message");
        this.archive = soap.hasProperty("Archive") && soap.getProperty("Archive") != null ? Boolean.valueOf(soap.getPropertySafelyAsString("Archive")) : false;
        this.lu =  soap.hasProperty("Lu") && soap.getProperty("Lu") != null ? Boolean.valueOf(soap.getPropertySafelyAsString("Lu")) : false;
        this.inbox =  soap.hasProperty("InBox") && soap.getProperty("InBox") != null ? Boolean.valueOf(soap.getPropertySafelyAsString("InBox")) : false;
        this.outbox =  soap.hasProperty("OutBox") && soap.getProperty("OutBox") != null ? Boolean.valueOf(soap.getPropertySafelyAsString("OutBox")) : false;
        this.brouillon = false;
        this.updated = false;
        // Each child property of the AutresDestinataires node is read as a string in index order
        // and appended to the list.
        if (soap.hasProperty("AutresDestinataires") && soap.getProperty("AutresDestinataires") != null){
            SoapObject destinataires = (SoapObject) soap.getProperty("AutresDestinataires");
            for (int i = 0; i < destinataires.getPropertyCount(); i++){
                this.autresDestinataires.add(destinataires.getPropertyAsString(i));
            }
        }
    }

    @Override
    public MessageInterne create(SoapObject soap) {
        return new MessageInterne(soap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.userId);
        parcel.writeString(this.expediteur);
        parcel.writeString(this.destinataire);
        parcel.writeString(this.patient);
        parcel.writeStringList(this.autresDestinataires);
        parcel.writeString(this.dateEmission);
        parcel.writeString(this.titre);
        parcel.writeString(this.message);
        // Each boolean goes out as one byte, 1 for true and 0 for false, matching the readByte
        // checks in the Parcel constructor.
        parcel.writeByte((byte) (this.archive ? 1 : 0));
        parcel.writeByte((byte) (this.lu ? 1 : 0));
        parcel.writeByte((byte) (this.inbox ? 1 : 0));
        parcel.writeByte((byte) (this.outbox ? 1 : 0));
        parcel.writeByte((byte) (this.brouillon ? 1 : 0));
        parcel.writeByte((byte) (this.updated ? 1 : 0));
    }

    /**
     * Creator Android uses to rebuild messages from a Parcel; newArray only allocates empty slots.
     */
    public static final Creator<MessageInterne> CREATOR = new Creator<MessageInterne>() {
        @Override
        public MessageInterne createFromParcel(Parcel parcel) {
            return new MessageInterne(parcel);
        }

        @Override
        public MessageInterne[] newArray(int size) {
            return new MessageInterne[size];
        }
    };

    /**
     * Valid only when expediteur, destinataire, dateEmission and message are all non-empty; titre,
     * patient and the flags are not checked.
     */
    @Override
    public boolean isValid(){
        boolean emetteurValid = !StringUtils.isEmpty(this.expediteur);
        boolean destinataireValid = !StringUtils.isEmpty(this.destinataire);
        boolean dateEmissionValid = !StringUtils.isEmpty(this.dateEmission);
        boolean messageValid = !StringUtils.isEmpty(this.message);

        return emetteurValid && destinataireValid && dateEmissionValid && messageValid;
    }

    /**
     * Orders messages by emission time, oldest first. Both dateEmission strings are parsed with
     * the same pattern and their millisecond values compared, giving 1 when this message is later,
     * -1 when earlier and 0 for the same instant. Ids play no part, so two messages with different
     * ids but the same time compare as 0.
     */
    @Override
    public int compareTo(MessageInterne messageInterne) {
        Calendar firstCalendar = Calendar.getInstance();
        Calendar secondCalendar = Calendar.getInstance();
        Date firstDate = (Date) DateUtils.parseDate(this.dateEmission, "yyyy-MM-dd HH:mm:ss");
        Date secondDate = (Date)DateUtils.parseDate(messageInterne.getDateEmission(), "yyyy-MM-dd HH:mm:ss");
        firstCalendar.setTime(firstDate);
        secondCalendar.setTime(secondDate);
        if (firstCalendar.getTimeInMillis() == secondCalendar.getTimeInMillis()){
            return 0;
        }
        else {
            if (firstCalendar.getTimeInMillis() > secondCalendar.getTimeInMillis()){
                return 1;
            }
            else {
                return -1;
            }
        }
    }

    /**
     * Adds id times 5 to the hash of a fixed string, so equal ids always give equal hashes,
     * consistent with equals. For id 2 the result is 10 plus that constant hash.
     */
    @Override
    public int hashCode(){
        int prime = 5;
        String className = "MOBISOINS";
        return (this.id * prime) + className.hashCode();
    }

    /**
     * Equality depends on id alone; subclass instances also pass the instanceof check.
     */
    @Override
    public boolean equals(Object obj){
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MessageInterne)) {
            return false;
        }
        MessageInterne messageInterne = (MessageInterne) obj;
        return this.getId() == messageInterne.getId();
    }
}
