/*
 * Models a result entry linked either to a transmission or to an action. It can be built from a
 * SOAP response, from local values, or from a Parcel, and it is sent back through a Parcel. The
 * SOAP constructor never sets libelle, while the local constructor and the Parcel path do.
 * writeToParcel and the Parcel constructor must move the twelve fields in one fixed order. Results
 * sort by their modification timestamp string, parsed with the same pattern the local constructor
 * writes, while equality and hashing rely on id alone.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Resultat extends Validatable implements Parcelable, SoapObjectFactory<Resultat>,
		Comparable<Resultat> {

	/**
	 * Lets Android rebuild a Resultat from a Parcel by handing it to the Parcel constructor;
	 * newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Resultat> CREATOR = new Parcelable.Creator<Resultat>() {
		@Override
		public final Resultat createFromParcel(final Parcel in) {
			return new Resultat(in);
		}

		@Override
		public final Resultat[] newArray(final int size) {
			return new Resultat[size];
		}
	};

	/**
	 * Chooses which link field the local constructor fills: GLOBAL sets transmissionId and ACTION
	 * sets actionId.
	 */
	public enum TypeResultat {
		GLOBAL, ACTION
	}

	// Les propriétés.
	private int 		id;
	/**
	 * Boxed so that null can mean no link; the local constructor sets at most one of
	 * transmissionId and actionId, and writeValue carries the null through a Parcel.
	 */
	private Integer		transmissionId;
	private Integer		actionId;
	private int 		resultatsStdId;
	private String		texte;
	private String 		userId;
	private String 		userNomPrenom;
	private String 		modifiantId;
	private String 		modifiantNomPrenom;
	/**
	 * Timestamps are kept as text in the yyyy-MM-dd HH:mm:ss form that compareTo parses.
	 */
	private String 		datetimeCreation;
	private String 		datetimeModification;
	/**
	 * Filled only by the local constructor or from a Parcel; the SOAP constructor leaves it null.
	 */
	private String 		libelle;
	
	public int getId() {
		return this.id;
	}

	public void setId(final int id) {
		this.id = id;
	}
	
	public Integer getTransmissionId() {
		return transmissionId;
	}

	public void setTransmissionId(Integer transmissionId) {
		this.transmissionId = transmissionId;
	}
	
	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public int getResultatsStdId() {
		return resultatsStdId;
	}

	public void setResultatsStdId(int resultatsStdId) {
		this.resultatsStdId = resultatsStdId;
	}

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserNomPrenom() {
		return userNomPrenom;
	}

	public void setUserNomPrenom(String userNomPrenom) {
		this.userNomPrenom = userNomPrenom;
	}

	public String getModifiantId() {
		return modifiantId;
	}

	public void setModifiantId(String modifiantId) {
		this.modifiantId = modifiantId;
	}

	public String getModifiantNomPrenom() {
		return modifiantNomPrenom;
	}

	public void setModifiantNomPrenom(String modifiantNomPrenom) {
		this.modifiantNomPrenom = modifiantNomPrenom;
	}

	public String getDatetimeCreation() {
		return datetimeCreation;
	}

	public void setDatetimeCreation(String datetimeCreation) {
		this.datetimeCreation = datetimeCreation;
	}

	public String getDatetimeModification() {
		return datetimeModification;
	}

	public void setDatetimeModification(String datetimeModification) {
		this.datetimeModification = datetimeModification;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	/**
	 * Joins the formatted modification time and the modifier's name with " - "; both parts come
	 * from the modification fields, not the creation ones.
	 */
	public String getInfos() {
		return String.format("%s - %s",
				DateUtils.formatDateTimeSeconds(getDatetimeModification()),
				getModifiantNomPrenom());
	}

	// Constructeur par défaut.
	public Resultat() {
	}

	/**
	 * A missing Id or ResultatsStd_id falls back to -1, and a missing Transmission_id falls back
	 * to null; a present but non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public Resultat(final SoapObject soapObject) {
		this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Id")) : -1;
		this.transmissionId = soapObject.getProperty("Transmission_id") != null ?
				Integer.parseInt(soapObject.getPropertySafelyAsString("Transmission_id")) : null;
		// Action_id is checked with hasProperty before getProperty, so a response that lacks the
		// field entirely still yields a null actionId.
		this.actionId = (soapObject.hasProperty("Action_id")) && (soapObject.getProperty("Action_id") != null) ?
				Integer.parseInt(soapObject.getPropertySafelyAsString("Action_id")) : null;
		this.resultatsStdId = soapObject.getProperty("ResultatsStd_id") != null
				? Integer.parseInt(soapObject.getPropertySafelyAsString("ResultatsStd_id")) : -1;
		this.texte = soapObject.getPropertySafelyAsString("Texte");
		this.userId = soapObject.getPropertySafelyAsString("Personnel_id");
		this.userNomPrenom = soapObject.getPropertySafelyAsString("Personnel");
		this.modifiantId = soapObject.getPropertySafelyAsString("Modifiant_id");
		this.modifiantNomPrenom = soapObject.getPropertySafelyAsString("Modifiant");
		this.datetimeCreation = soapObject.getPropertySafelyAsString("Datetime_creation");
		this.datetimeModification = soapObject.getPropertySafelyAsString("Datetime_modification");
	}

	/**
	 * Reads in exactly the order writeToParcel writes; the two readValue calls give back null
	 * where null was written.
	 */
	public Resultat(final Parcel in) {
		this.id = in.readInt();
		this.transmissionId = (Integer) in.readValue(Integer.class.getClassLoader());
		this.actionId = (Integer) in.readValue(Integer.class.getClassLoader());
		this.resultatsStdId = in.readInt();
		this.texte = in.readString();
		this.userId = in.readString();
		this.userNomPrenom = in.readString();
		this.modifiantId = in.readString();
		this.modifiantNomPrenom = in.readString();
		this.datetimeCreation = in.readString();
		this.datetimeModification = in.readString();
		this.libelle = in.readString();
	}

	/**
	 * Shortcut that treats linkId as a transmission id.
	 */
	public Resultat(int id, int linkId, Utilisateur utilisateur, Date date,
			ResultatStandard standard, String texte) {
		this(TypeResultat.GLOBAL, id, linkId, utilisateur, date, standard, texte);
	}

	public Resultat(TypeResultat typeResultat, int id, int linkId, Utilisateur utilisateur, Date date,
			ResultatStandard standard, String texte) {
		this.id = id;
		// GLOBAL with linkId 12 sets transmissionId to 12 and leaves actionId null; ACTION does
		// the reverse.
		if (typeResultat.equals(TypeResultat.GLOBAL)) {
			this.transmissionId = linkId;
		} else if (typeResultat.equals(TypeResultat.ACTION)) {
			this.actionId = linkId;
		}
		this.resultatsStdId = standard.getId();
		this.texte = texte;
		// A new result has its creator as its last modifier, so both user pairs get the same id
		// and name.
		this.userId = this.modifiantId = utilisateur.getId();
		this.userNomPrenom = this.modifiantNomPrenom = utilisateur.getNomPrenom();
		// Creation and modification share one string, written in the same pattern that compareTo
		// later parses.
		this.datetimeCreation = this.datetimeModification = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
		this.libelle = standard.getLibelle();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with the Parcel constructor; a new field must be added
	 * at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeValue(this.transmissionId);
		dest.writeValue(this.actionId);
		dest.writeInt(this.resultatsStdId);
		dest.writeString(this.texte);
		dest.writeString(this.userId);
		dest.writeString(this.userNomPrenom);
		dest.writeString(this.modifiantId);
		dest.writeString(this.modifiantNomPrenom);
		dest.writeString(this.datetimeCreation);
		dest.writeString(this.datetimeModification);
		dest.writeString(this.libelle);
	}

	@Override
	public Resultat create(SoapObject soapObject) {
		return new Resultat(soapObject);
	}

	@Override
	public int compareTo(Resultat another) {
		// Comparaison sur la date de dernière modification.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		Date d1 = DateUtils.parseDate(this.datetimeModification, "yyyy-MM-dd HH:mm:ss");
		Date d2 = DateUtils.parseDate(another.getDatetimeModification(), "yyyy-MM-dd HH:mm:ss");
		calendar1.setTime(d1);
		calendar2.setTime(d2);
		if (calendar1.getTimeInMillis() == calendar2.getTimeInMillis())
			return 0;
		else if (calendar1.getTimeInMillis() > calendar2.getTimeInMillis())
			return 1;
		return -1;
	}

	@Override
	public boolean equals(Object o) {
	    if (o == null)
	        return false;

	    if (!(o instanceof Resultat))
	        return false;

	    Resultat other = (Resultat) o;

	    // Identity rests on the id alone, so two SOAP results that both fell back to -1 are equal.
	    return this.getId() == other.getId();
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which matches equals.
		return this.id;
	}

}
