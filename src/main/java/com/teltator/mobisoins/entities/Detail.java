/*
 * Holds one care detail entry received from the SOAP web service and carries it between Android
 * components. The SoapObject constructor reads each field by its XML property name and substitutes
 * 0, -1 or null when a value is null. The Parcel constructor and writeToParcel move the same
 * fields in one fixed order, which both sides must keep. Three text getters route their fields
 * through StringUtils.capitalize on read. Identity for equals and hashCode rests on id,
 * evenementId and soinId together.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

public class Detail extends Validatable implements Parcelable, SoapObjectFactory<Detail> {
	private int id;
	// id : int
	private int evenementId;
	// evenement_id : int
	private int etat;
	// etat : int
	private String commentaire;
	// commentaire : string
	private int typesoin;
	// typesoin : int
	private String administration;
	// mode administration : string
	private String traitement;
	// traitement : string
	private int soinId;
	// soin_id : null (peut etre -1)
	private Integer idPlanDeSoin;
	// id Plan
	private String quantite;
	// quantite
	private boolean ponctuel;
	// ponctuel
	private PlanDeSoins planDeSoins;
	// Plan

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEvenementId() {
		return evenementId;
	}

	public void setEvenementId(int evenementId) {
		this.evenementId = evenementId;
	}

	public int getEtat() {
		return etat;
	}

	public void setEtat(int etat) {
		this.etat = etat;
	}

	public String getCommentaire() {
		// The stored commentaire is returned through StringUtils.capitalize, so the field keeps
		// the value as received and only readers see the result; writeToParcel sends the raw
		// field.
		return StringUtils.capitalize(commentaire);
	}

	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

	public int getTypesoin() {
		return typesoin;
	}

	public void setTypesoin(int typesoin) {
		this.typesoin = typesoin;
	}

	public String getAdministration() {
		return StringUtils.capitalize(administration);
	}

	public void setAdministration(String administration) {
		this.administration = administration;
	}

	public String getTraitement() {
		return StringUtils.capitalize(traitement);
	}

	public void setTraitement(String traitement) {
		this.traitement = traitement;
	}

	public int getSoinId() {
		return soinId;
	}

	public void setSoinId(int soinId) {
		this.soinId = soinId;
	}

	public Integer getIdPlanDeSoin() {
		return idPlanDeSoin;
	}

	public void setIdPlanDeSoin(Integer idPlanDeSoin) {
		this.idPlanDeSoin = idPlanDeSoin;
	}

	public String getQuantite() {
		return quantite;
	}

	public void setQuantite(String quantite) {
		this.quantite = quantite;
	}

	public boolean isPonctuel() {
		return ponctuel;
	}

	public void setPonctuel(boolean ponctuel) {
		this.ponctuel = ponctuel;
	}

	public PlanDeSoins getPlanDeSoins() {
		return planDeSoins;
	}

	public void setPlanDeSoins(PlanDeSoins planDeSoins) {
		this.planDeSoins = planDeSoins;
	}

	public Detail() {
		super();
	}

	public Detail(SoapObject soapObject) {
		super();
		// Id, Etat_id and Tyso_code fall back to 0 when their value is null, and Soin_id falls
		// back to -1 below; Evenement_id has no fallback and is parsed directly.
		this.id = (soapObject.getProperty("Id") != null) ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Id")) : 0;
		this.evenementId = Integer.parseInt(soapObject
				.getPropertySafelyAsString("Evenement_id"));
		this.etat = (soapObject.getProperty("Etat_id") != null) ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Etat_id")) : 0;
		this.commentaire = soapObject.getPropertySafelyAsString("Commentaire");

		this.typesoin = (soapObject.getProperty("Tyso_code") != null) ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Tyso_code")) : 0;

		this.administration = soapObject
				.getPropertySafelyAsString("ModeAdministration");
		this.traitement = soapObject.getPropertySafelyAsString("Traitement");
		// -1 marks a detail with no linked soin, matching the field note that soin_id may be null.
		this.soinId = (soapObject.getProperty("Soin_id") != null) ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Soin_id")) : -1;
		// IdPlanDeSoin and Ponctuel are checked with hasProperty first, so responses that omit
		// them still build; IdPlanDeSoin then stays null rather than a number.
		this.idPlanDeSoin = (soapObject.hasProperty("IdPlanDeSoin") && soapObject
				.getProperty("IdPlanDeSoin") != null) ? Integer
				.parseInt(soapObject.getPropertySafelyAsString("IdPlanDeSoin"))
				: null;
		this.quantite = soapObject.getPropertySafelyAsString("Quantite");
		// Boolean.valueOf gives true only for the text "true" in any letter case, so "1" or "yes"
		// yields false, as does a missing property.
		this.ponctuel = (soapObject.hasProperty("Ponctuel") && soapObject
				.getProperty("Ponctuel") != null) ? Boolean
				.valueOf(soapObject.getPropertySafelyAsString("Ponctuel"))
				: false;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
	 * side only shifts every later read.
	 */
	public Detail(Parcel src) {
		super();
		this.id = src.readInt();
		this.evenementId = src.readInt();
		this.etat = src.readInt();
		this.commentaire = src.readString();
		this.typesoin = src.readInt();
		this.administration = src.readString();
		this.traitement = src.readString();
		this.soinId = src.readInt();
		// readValue pairs with writeValue, which records a type tag, so a null idPlanDeSoin comes
		// back as null.
		this.idPlanDeSoin = (Integer) src.readValue(((Integer.class
				.getClassLoader())));
		this.quantite = src.readString();
		this.ponctuel = src.readByte() != 0;
		// planDeSoins is the only field the SoapObject constructor does not fill, so after SOAP
		// parsing it is null until set; the parcel carries whatever has been set.
		this.planDeSoins = src.readParcelable(PlanDeSoins.class
				.getClassLoader());
	}

	/**
	 * Lets generic code holding a SoapObjectFactory<Detail> build instances from SOAP data; the
	 * receiver's own state is not used.
	 */
	public Detail create(SoapObject soapObject) {
		return new Detail(soapObject);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Detail)) {
			return false;
		} else {
			Detail detail = (Detail) obj;
			// Two details match when id, evenementId and soinId all agree; etat, texts and plan
			// are ignored.
			return ((this.getId() == detail.getId()) && (this.getEvenementId() == detail.getEvenementId()) && (this.getSoinId() == detail.getSoinId()));
		}
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, so equal details hash alike; for id 2,
		// evenementId 5 and soinId -1 the result is 31 * (31 * 2 + 5) - 1 = 31 * 67 - 1 = 2076.
		return 31 * (31 * this.getId() + this.getEvenementId()) + this.getSoinId();
	}

	/**
	 * Parcelable
	 *
	 * @see android.os.Parcelable
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.evenementId);
		dest.writeInt(this.etat);
		dest.writeString(this.commentaire);
		dest.writeInt(this.typesoin);
		dest.writeString(this.administration);
		dest.writeString(this.traitement);
		dest.writeInt(this.soinId);
		dest.writeValue(this.idPlanDeSoin);
		dest.writeString(this.quantite);
		// The boolean is written as one byte, 1 or 0, and read back as true for any non-zero byte.
		dest.writeByte((byte) (this.ponctuel ? 1 : 0));
        dest.writeParcelable(this.planDeSoins, flags);
	}

	/**
	 * Android looks up this public static CREATOR field to rebuild a Detail from a Parcel or to
	 * allocate arrays of them.
	 */
	public static final Parcelable.Creator<Detail> CREATOR = new Parcelable.Creator<Detail>() {
		public Detail createFromParcel(Parcel parcel) {
			return new Detail(parcel);
		}

		public Detail[] newArray(int size) {
			return new Detail[size];
		}
	};

}
