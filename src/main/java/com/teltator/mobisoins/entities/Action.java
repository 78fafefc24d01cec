/*
 * Holds one action recorded on a transmission: its text, author, last modifier, creation and
 * modification times as "yyyy-MM-dd HH:mm:ss" strings, linked standard actions and an optional
 * result. An instance is built in one of three ways: from an author and a date, field by field
 * from a SOAP object, or from a Parcel read in the same order that writeToParcel writes it. equals
 * and hashCode look only at id, while compareTo orders actions by creation time.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Action d'une transmission
 */
public class Action extends Validatable implements Parcelable, SoapObjectFactory<Action>, Comparable<Action> {
	
	private int id;
	private int transmissionId;	
	private String texte;	
	private String userId;
	private String userNomPrenom;
	private String modifiantId;
	private String modifiantNomPrenom;
	private String datetimeCreation;
	private String datetimeModification;
	/**
	 * Starts as an empty list so the Parcel constructor has a list for readList to fill, and so a
	 * SOAP object without "ActionsStd" leaves an empty list rather than null; the author
	 * constructor replaces it with whatever list it is given.
	 */
	private List<ActionStandard> actionsStd = new ArrayList<ActionStandard>();
	private Resultat resultat;

    public int getId() { return id; }
    public void setId(int value) { this.id = value; }
    public int getTransmissionId() { return transmissionId; }
    public void setTransmissionId(int value) { this.transmissionId = value; }
    public String getTexte() { return texte; }
    public void setTexte(String value) { this.texte = value; }
    public String getUserId() { return userId; }
    public void setUserId(String value) { this.userId = value; }
    public String getUserNomPrenom() { return userNomPrenom; }
    public void setUserNomPrenom(String value) { this.userNomPrenom = value; }
    public String getModifiantId() { return modifiantId; }
    public void setModifiantId(String value) { this.modifiantId = value; }
    public String getModifiantNomPrenom() { return modifiantNomPrenom; }
    public void setModifiantNomPrenom(String value) { this.modifiantNomPrenom = value; }
    public String getDatetimeCreation() { return datetimeCreation; }
    public void setDatetimeCreation(String value) { this.datetimeCreation = value; }
    public String getDatetimeModification() { return datetimeModification; }
    public void setDatetimeModification(String value) { this.datetimeModification = value; }
    public List<ActionStandard> getActionsStd() { return actionsStd; }
    public void setActionsStd(List<ActionStandard> value) { this.actionsStd = value; }
    public String getInfos() {
        // The modification time is reformatted by DateUtils and joined to the modifier's name with
        // " - ", giving "<time> - <modifier name>".
        String infos = String.format("%s - %s", DateUtils.formatDateTimeSeconds(getDatetimeModification()), getModifiantNomPrenom());
        return infos;
    }
    public Resultat getResultat() { return resultat; }
    public void setResultat(Resultat value) { this.resultat = value; }
    
    // CONSTRUCTEURS
    
    /**
     * @param id L'identifiant de l'action
     * @param transmissionId L'identifiant de la transmission
     * @param auteur L'auteur de l'action
     * @param dateCreation La date de création
     * @param actionsStd La liste des actions standards associées
     * @param texte Le texte de l'action
     */
    public Action(int id, int transmissionId, Utilisateur auteur, Date dateCreation, List<ActionStandard> actionsStd, String texte) {
    	this.id = id;
    	this.transmissionId = transmissionId;
    	this.texte = texte;
    	// At creation the author is recorded as both creator and last modifier, so getInfos shows
    	// the author until a modifier is set.
    	this.userId = this.modifiantId = auteur.getId();
    	this.userNomPrenom = this.modifiantNomPrenom = auteur.getNomPrenom();
    	// Both timestamps get the same string, in the pattern that compareTo later parses back.
    	this.datetimeCreation = this.datetimeModification = DateUtils.formatDate(dateCreation, "yyyy-MM-dd HH:mm:ss");
    	this.actionsStd = actionsStd;
    }
    
	public Action() {}
	
	public Action(SoapObject object) {
		
		// A missing Id yields -1; a present but non-numeric value makes Integer.parseInt throw
		// NumberFormatException. Transmission_id on the next line follows the same rule.
		this.id = object.getProperty("Id") != null ? Integer.parseInt(object.getPropertySafelyAsString("Id")) : -1;
		this.transmissionId = object.getProperty("Transmission_id") != null ? Integer.parseInt(object.getPropertySafelyAsString("Transmission_id")) : -1;
		this.texte = object.getPropertySafelyAsString("Texte");
		this.userId = object.getPropertySafelyAsString("Personnel_id");
		this.userNomPrenom = object.getPropertySafelyAsString("Personnel");
		this.modifiantId = object.getPropertySafelyAsString("Modifiant_id");
		this.modifiantNomPrenom = object.getPropertySafelyAsString("Modifiant");
		this.datetimeCreation = object.getPropertySafelyAsString("Datetime_creation");
		this.datetimeModification = object.getPropertySafelyAsString("Datetime_modification");
		// The cast runs only when hasProperty confirms the key; with no "ActionsStd", the empty
		// list from the field initializer stays.
		SoapObject actionsStdObject = object.hasProperty("ActionsStd") ? (SoapObject)object.getProperty("ActionsStd") : null;
		if (actionsStdObject != null) {
			SoapEntityList<ActionStandard> list = new SoapEntityList<ActionStandard>(ActionStandard.class);
			this.actionsStd = list.fromSoapObject(actionsStdObject);
		}
		// resultat stays null unless "Resultat" exists and holds a non-null object;
		// writeParcelable accepts that null.
		if (object.hasProperty("Resultat")) {
			SoapObject resultatObject = (SoapObject)object.getProperty("Resultat");
			if (resultatObject != null) {
				this.resultat = new Resultat(resultatObject);
			}
		}
	}
	
	/**
	 * Reads must mirror writeToParcel exactly (two ints, seven strings, the list, then the
	 * result), since a Parcel has no field names and one misplaced read shifts every later field.
	 */
	public Action(Parcel parcel) {
		this.id = parcel.readInt();
		this.transmissionId = parcel.readInt();
		this.texte = parcel.readString();
		this.userId = parcel.readString();
		this.userNomPrenom = parcel.readString();
		this.modifiantId = parcel.readString();
		this.modifiantNomPrenom = parcel.readString();
		this.datetimeCreation = parcel.readString();
		this.datetimeModification = parcel.readString();
		// readList appends into the existing empty list instead of assigning a new one.
		parcel.readList(actionsStd, ActionStandard.class.getClassLoader());
		this.resultat = parcel.readParcelable(Resultat.class.getClassLoader());
	}
	
	/**
	 * Créé une nouvelle action à partir d'un objet SOAP
	 * @param object L'object SOAP à convertir
	 * @return L'action correspondante
	 */
	@Override
	public Action create(SoapObject object) {
		// Ignores this instance's own fields and only builds a new Action from the SOAP object.
		return new Action(object);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.id);
        dest.writeInt(this.transmissionId);
        dest.writeString(this.texte);
        dest.writeString(this.userId);
        dest.writeString(this.userNomPrenom);
        dest.writeString(this.modifiantId);
        dest.writeString(this.modifiantNomPrenom);
        dest.writeString(this.datetimeCreation);
        dest.writeString(this.datetimeModification);
        dest.writeList(this.actionsStd);
        dest.writeParcelable(this.resultat, flags);
    }

    public int describeContents() { return 0; }

	@Override
	public int compareTo(Action another) {
		// Both creation strings are parsed with the same pattern the author constructor writes; an
		// action created one second earlier compares as -1, and two actions created in the same
		// second compare as 0 whatever their ids.
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		Date d1 = DateUtils.parseDate(this.datetimeCreation, "yyyy-MM-dd HH:mm:ss");
		Date d2 = DateUtils.parseDate(another.getDatetimeCreation(), "yyyy-MM-dd HH:mm:ss");
		c1.setTime(d1);
		c2.setTime(d2);
	    if (c1.getTimeInMillis() == c2.getTimeInMillis()) return 0;
	    else if (c1.getTimeInMillis() > c2.getTimeInMillis()) return 1;
	    else return -1;
	}

	@Override
	public boolean equals(Object o) {
		
		if (o == null) {
			return false;
		}
		
		if (!(o instanceof Action)) {
            return false;
		}
		
		Action action = (Action) o;

		// Only ids are compared, so two actions read from SOAP without an Id both hold -1 and
		// count as equal.
		return this.getId() == action.getId();
	}

	@Override
	public int hashCode() {
		// Returning the id keeps the hash consistent with equals, which also uses only the id.
		return this.getId();
	}

    /**
     * Android uses this creator to rebuild Actions from a Parcel through the Parcel constructor,
     * and to size arrays of them.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Creator<Action>() {
        public Action createFromParcel(Parcel source) { return new Action(source); }
        public Action[] newArray(int size) { return new Action[size]; }
    };
}
