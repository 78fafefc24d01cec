/*
 * Extends a staff member with login data, a web service version, a password case flag and three
 * lists: rights, internal messages and orders. These are filled from a SOAP response or a Parcel.
 * The SOAP constructor lets the parent read the shared fields, then reads the user fields and
 * turns the Droits, MessagesInternes and Commandes nodes into lists through SoapEntityList. The
 * message helpers merge, replace and filter the stored message list in place. The permission
 * helpers search the rights list for one service and one permission label, and the canAccess
 * checks grant everything when no server configuration exists.
 */
package com.teltator.mobisoins.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.SoapEntityList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Poco User
 */
@SuppressLint("DefaultLocale")
public class Utilisateur extends Personnel {

    /* Properties */
    private String login;
    private String cle;
    private String nomPrenom;
    private String version;
    /**
     * Stays 0 unless the SOAP WsVersion property or a Parcel supplies a value, since there is no
     * setter.
     */
    private int wsVersion = 0;

    /**
     * The lists start empty, so the Parcel constructor can append into them and the add and remove
     * operations work before any SOAP data arrives; the setters can still replace them.
     */
    private List<Droit> droits = new ArrayList<>();
    private List<MessageInterne> messageInternes = new ArrayList<>();
    private List<Commande> commandes = new ArrayList<>();

    private boolean caseSensitivePassword;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCle() {
        return cle;
    }

    public void setCle(String cle) {
        this.cle = cle;
    }

    public String getNomPrenom() {
        return nomPrenom;
    }

    public void setNomPrenom(String nomPrenom) {
        this.nomPrenom = nomPrenom;
    }

    public int getWsVersion() {
        return wsVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Droit> getDroits() {
        return droits;
    }

    public void setDroits(List<Droit> droits) {
        this.droits = droits;
    }

    public List<MessageInterne> getMessageInternes() {
        // Sorts the stored list itself in reverse of MessageInterne's ordering, so each call
        // reorders the same field that the merge and update helpers walk.
        if(messageInternes != null && messageInternes.size() > 0)
            Collections.sort(messageInternes, Collections.reverseOrder());
        return messageInternes;
    }

    public void setMessageInternes(List<MessageInterne> messageInternes) {
        this.messageInternes = messageInternes;
    }

    public List<Commande> getCommandes() {
        return commandes;
    }

    public void setCommandes(List<Commande> commandes) {
        this.commandes = commandes;
    }

    public boolean isCaseSensitivePassword() {
        return caseSensitivePassword;
    }

    /* Constructor */
    public Utilisateur() {
        // Empty constructor
    }

    public Utilisateur(Personnel personnel) {
        // Copies only the base staff fields: login, cle, nomPrenom and version stay null,
        // wsVersion stays 0 and the three lists stay empty.
        super(personnel.getId(), personnel.getNom(), personnel.getPrenom(), personnel.getTelPro(), personnel.getEmail(), personnel.getEmailInterne(), personnel.isContact(), personnel.getTypePersonnel());
    }

    public Utilisateur(String id, String nom, String prenom, String telPro, String email, String emailInterne, boolean isContact, TypePersonnel typePersonnel, String login, String cle, String nomPrenom) {
        super(id, nom, prenom, telPro, email, emailInterne, isContact, typePersonnel);
        this.login = login;
        this.cle = cle;
        this.nomPrenom = nomPrenom;
    }

    public Utilisateur(SoapObject soapObject) {
        super(soapObject);
        this.login = soapObject.getPropertySafelyAsString("Util_login");
        this.cle = soapObject.getPropertySafelyAsString("Util_cle");
        this.nomPrenom = soapObject.getPropertySafelyAsString("Util_nom_prenom");
        // hasProperty is checked before getProperty, so an absent or null WsVersion gives 0, while
        // a present value that is not numeric makes parseInt throw.
        this.wsVersion = soapObject.hasProperty("WsVersion") && soapObject.getProperty("WsVersion") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("WsVersion")) : 0;
        this.version = soapObject.getPropertySafelyAsString("Version");
        // Boolean.valueOf yields true only for the text true in any letter case, and any other
        // text, an absent property or a null gives false.
        this.caseSensitivePassword = soapObject.hasProperty("CaseSensitivePassword") && soapObject.getProperty("CaseSensitivePassword") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("CaseSensitivePassword")) : false;

        // Each list node is parsed only when present; otherwise the field keeps its empty initial
        // list rather than becoming null.
        SoapObject rightsObject = soapObject.hasProperty("Droits") && soapObject.getProperty("Droits") != null ? (SoapObject) soapObject.getProperty("Droits") : null;
        if (rightsObject != null)
            droits = new SoapEntityList<>(Droit.class).fromSoapObject(rightsObject);

        SoapObject messageInternesObject = soapObject.hasProperty("MessagesInternes") && soapObject.getProperty("MessagesInternes") != null ? (SoapObject) soapObject.getProperty("MessagesInternes") : null;
        if(messageInternesObject != null)
            messageInternes = new SoapEntityList<>(MessageInterne.class).fromSoapObject(messageInternesObject);

        SoapObject commandesObject = soapObject.hasProperty("Commandes") && soapObject.getProperty("Commandes") != null ? (SoapObject) soapObject.getProperty("Commandes") : null;
        if (commandesObject != null)
            commandes = new SoapEntityList<>(Commande.class).fromSoapObject(commandesObject);
    }

    /**
     * Field initialisers run after super(in) returns and before this body, so readList appends
     * into fresh empty lists. Reads must follow the write order of writeToParcel exactly: base
     * fields, login, cle, nomPrenom, version, wsVersion, the three lists, then the flag byte.
     */
    public Utilisateur(Parcel in) {
        super(in);
        this.login = in.readString();
        this.cle = in.readString();
        this.nomPrenom = in.readString();
        this.version = in.readString();
        this.wsVersion = in.readInt();
        in.readList(droits, Droit.class.getClassLoader());
        in.readList(this.messageInternes, MessageInterne.class.getClassLoader());
        in.readList(this.commandes, Commande.class.getClassLoader());
        this.caseSensitivePassword = in.readByte() != 0;
    }

    @Override
    public Utilisateur create(SoapObject soapObject) {
        return new Utilisateur(soapObject);
    }

    @Override
    public String toString() {
        // The id shown is the field inherited from Personnel, and any null member prints as null.
        return String.format("[id: %s, login: %s, cle: %s, nomprenom: %s]", id, login, cle, nomPrenom);
    }

    /* Parcelable methods */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parent writes its fields first because the Parcel constructor calls super(in) before
        // it reads the user fields.
        super.writeToParcel(parcel, i);
        parcel.writeString(this.login);
        parcel.writeString(this.cle);
        parcel.writeString(this.nomPrenom);
        parcel.writeString(version);
        parcel.writeInt(wsVersion);
        parcel.writeList(droits);
        parcel.writeList(messageInternes);
        parcel.writeList(commandes);
        // The flag travels as a byte, 1 for true and 0 for false, and the Parcel constructor
        // treats any non-zero byte as true.
        parcel.writeByte((byte) (this.caseSensitivePassword ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild a user through the Parcel constructor, and
     * newArray to size arrays of users.
     */
    public static Parcelable.Creator<Utilisateur> CREATOR = new Parcelable.Creator<Utilisateur>() {
        @Override
        public Utilisateur createFromParcel(Parcel source) {
            return new Utilisateur(source);
        }

        @Override
        public Utilisateur[] newArray(int size) {
            return new Utilisateur[size];
        }
    };

    /**
     * Get only received messages from messages list
     * @return messages
     */
    public List<MessageInterne> getMessagesRecus() {
        // Builds a new list holding only inbox messages, sorted in reverse of MessageInterne's
        // ordering, so the stored list keeps its order. A null or empty source gives an empty
        // list, never null.
        List<MessageInterne> recus = new ArrayList<>();
        if(messageInternes != null && messageInternes.size() > 0) {
            for(MessageInterne messageInterne : messageInternes) {
                if(messageInterne.isInbox())
                    recus.add(messageInterne);
            }
        }

        if(recus.size() > 0) {
            Collections.sort(recus, Collections.reverseOrder());
        }
        return recus;
    }

    /**
     * Get only outbox messages from messages list
     * @return messages
     */
    public List<MessageInterne> getMessagesEnvoyes() {
        // Works like getMessagesRecus but keeps the messages flagged as outbox; the result is a
        // new list and is never null.
        List<MessageInterne> envoyes = new ArrayList<>();
        if(messageInternes != null && messageInternes.size() > 0) {
            for(MessageInterne messageInterne : messageInternes) {
                if(messageInterne.isOutbox())
                    envoyes.add(messageInterne);
            }
        }

        if(envoyes.size() > 0) {
            Collections.sort(envoyes, Collections.reverseOrder());
        }
        return envoyes;
    }

    /**
     * Add messages to user list
     * @param list
     */
    public void addMessagesInternes(List<MessageInterne> list) {
        // Merges a fresh list in two steps. First it appends each incoming message that is not
        // already present by equals. Then it drops stored messages that are missing from the
        // incoming list and have an id above 0, so messages with an id of 0 or below survive. For
        // example, stored [A id 3, B id 0] and incoming [C id 5] give [A, B, C], then [B, C]. A
        // null or empty argument changes nothing.
        if(messageInternes == null)
            messageInternes = new ArrayList<>();
        if(list != null && list.size() > 0) {
            for(MessageInterne messageInterne : list) {
                if(!messageInternes.contains(messageInterne))
                    messageInternes.add(messageInterne);
            }

            if(messageInternes.size() > 0){
                // Removals are gathered first and applied after the loop, because removing inside
                // the for-each would throw ConcurrentModificationException.
                List<MessageInterne> messagesToDelete = new ArrayList<>();
                for(MessageInterne mi : messageInternes) {
                    if(!list.contains(mi) && mi.getId() > 0) {
                        messagesToDelete.add(mi);
                    }
                }
                if(messagesToDelete.size() > 0) {
                    messageInternes.removeAll(messagesToDelete);
                }
            }
        }
    }

    /**
     * Update a message in messages list
     * @param messageInterne
     */
    public void updateMessageInList(MessageInterne messageInterne) {
        // Removes the first stored message equal to the argument, if any, then appends the
        // argument at the end. A replaced message therefore loses its position until the next
        // sort, and an unknown one is simply added.
        if(messageInternes == null)
            messageInternes = new ArrayList<>();
        if(messageInternes.size() > 0) {
            MessageInterne toUpdate = null;
            for(MessageInterne mi : messageInternes) {
                if(mi.equals(messageInterne)) {
                    toUpdate = mi;
                    break;
                }
            }

            if(toUpdate != null)
                messageInternes.remove(toUpdate);
        }

        messageInternes.add(messageInterne);
    }

    /**
     * Update message status in list
     * @param messageInterne
     */
    public void updateMessageStatusInList(MessageInterne messageInterne) {
        if(messageInternes != null && messageInternes.size() > 0) {
            for(MessageInterne mi : messageInternes) {
                if(mi.equals(messageInterne)) {
                    // Marks the stored instance as read, not the argument. Only the first equal
                    // message changes, and nothing happens when none matches.
                    mi.setLu(true);
                    break;
                }
            }
        }
    }

    /**
     * Determine if there is new messages in list
     * @return new messages
     */
    public boolean hasNewMessages() {
        // Returns true as soon as one inbox message is unread. Since getMessagesRecus sorts a
        // copy, this check does not reorder the stored list.
        List<MessageInterne> recus = getMessagesRecus();
        if(recus != null && recus.size() > 0) {
            Iterator<MessageInterne> iterator = recus.iterator();
            while(iterator.hasNext()) {
                if(!iterator.next().isLu())
                    return true;

            }
        }

        return false;
    }

    /* Operations */
    public void addCommande(Commande commande) {
        commandes.add(commande);
    }

    public void deleteCommande(Commande commande) {
        // Removes only the first element equal to the argument by equals; an absent order leaves
        // the list unchanged.
        commandes.remove(commande);
    }

    /**
     * Get user services based on his affectations
     * @return services list
     */
    public SoapEntityList<Service> getUserServices() {
        // Returns null when there are no affectations, but an empty list when affectations exist
        // and none has a service. A service shared by several affectations is added once for each
        // of them.
        if(this.getAffectations() != null && this.getAffectations().size() > 0) {
            SoapEntityList<Service> services = new SoapEntityList<>(Service.class);
            for(Affectation affectation : this.getAffectations()) {
                if (affectation.getService() != null) {
                    services.add(affectation.getService());
                }
            }

            return services;
        }
        return null;
    }

    /**
     * Get Right permission for a service
     * @param userPermissions
     * @param service
     * @return droit
     */
    public Droit getPermissions(UserPermissions userPermissions, Service service) {
        if(userPermissions != null && service != null) {
            if(getDroits() != null && getDroits().size() > 0) {
                for(Droit droit : getDroits()) {
                    // A right matches when its service id equals the service's id and its label
                    // equals the permission's label. The first match wins, and null arguments, no
                    // rights or no match all give null.
                    if(droit.getServiceId().equals(service.getId()) && userPermissions.getLibelle().equals(droit.getLibelle())) {
                        return droit;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True in case of no server specified to override permission
     * @param context
     * @return true / false
     */
    private boolean overridePermission(Context context) {
        // When no server configuration exists, every canAccess method below returns true whatever
        // the rights list holds.
        return !TeltatorApplication.hasServerConfig(context);
    }

    public Droit getNfcPermissions(Service service) {
        return getPermissions(UserPermissions.NFC, service);
    }

    public Droit getGedPermissions(Service service) {
        return getPermissions(UserPermissions.GED, service);
    }
    public Droit getTransmissionsPermissions(Service service) { return getPermissions(UserPermissions.TRANSMISSIONS, service); }
    public Droit getConstantesPermissions(Service service) { return getPermissions(UserPermissions.CONSTANTES, service); }
    public Droit getEvaluationsPermissions(Service service) { return getPermissions(UserPermissions.EVALUATIONS, service); }
    public Droit getCommandesPermissions(Service service) { return getPermissions(UserPermissions.COMMANDES, service); }
    public Droit getEvenementsPermissions(Service service) { return getPermissions(UserPermissions.EVENEMENTS, service); }
    public Droit getInfosMedicalesPermissions(Service service) { return getPermissions(UserPermissions.INFORMATIONS_MEDICALES, service); }
    public Droit getContactsPermissions(Service service) { return getPermissions(UserPermissions.CONTACTS, service); }
    public Droit getMessageriePermissions(Service service) { return getPermissions(UserPermissions.MESSAGERIE, service); }
    public Droit getAutresPlanningsSoignantsPermissions(Service service) { return getPermissions(UserPermissions.PLANNINGS_AUTRES_SOIGNANTS, service); }
    public Droit getTraitementsPermissions(Service service) { return getPermissions(UserPermissions.TRAITEMENTS, service); }

    public boolean isNfcAdmin(Service service) {
        // Requires a right whose VIEW action is granted. Unlike the canAccess methods it ignores
        // the missing-server override, and it searches the rights list twice.
        return service != null && getNfcPermissions(service) != null && getNfcPermissions(service).getPermissions(UserPermissions.Action.VIEW);
    }

    public boolean isBeaconAdmin(Service service) {
        return isNfcAdmin(service); // Beacon administration relies on the NFC permission
    }

    public boolean canAccessToGed(Context context, Service service) {
        // With && binding tighter than ||, this reads as override || (service != null && right
        // found && VIEW granted), so the override applies even for a null service. The same shape
        // repeats in each canAccess method below.
        return overridePermission(context) || service != null && getGedPermissions(service) != null && getGedPermissions(service).getPermissions(UserPermissions.Action.VIEW);
    }

    public boolean canAccesToTransmissions(Context context, Service service) { return overridePermission(context) || service != null && getTransmissionsPermissions(service) != null && getTransmissionsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToConstantes(Context context, Service service) { return overridePermission(context) || service != null && getConstantesPermissions(service) != null && getConstantesPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToEvaluations(Context context, Service service) { return overridePermission(context) || service != null && getEvaluationsPermissions(service) != null && getEvaluationsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToCommandes(Context context, Service service) { return overridePermission(context) || service != null && getCommandesPermissions(service) != null && getCommandesPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToEvenements(Context context, Service service) { return overridePermission(context) || service != null && getEvenementsPermissions(service) != null && getEvenementsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToInfoMedicales(Context context, Service service) { return overridePermission(context) || service != null && getInfosMedicalesPermissions(service) != null && getInfosMedicalesPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToContacts(Context context, Service service) { return overridePermission(context) || service != null && getContactsPermissions(service) != null && getContactsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToMessagerie(Context context, Service service) { return overridePermission(context) || service != null && getMessageriePermissions(service) != null && getMessageriePermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccessToAutresPlanningsSoignants(Context context, Service service) { return overridePermission(context) || service != null && getAutresPlanningsSoignantsPermissions(service) != null && getAutresPlanningsSoignantsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
    public boolean canAccesToTraitements(Context context, Service service) { return overridePermission(context) || service != null && getTraitementsPermissions(service) != null && getTraitementsPermissions(service).getPermissions(UserPermissions.Action.VIEW); }
}
