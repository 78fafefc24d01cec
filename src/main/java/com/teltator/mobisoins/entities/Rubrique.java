/*
 * Models an evaluation section with its possible answers, read from a SOAP response or a Parcel
 * and written back to a Parcel. The answers come from the nested SousRubriques element. The getter
 * sorts them in place each time it is called. Sections order by their ordre number, while equality
 * and hashing use the string id.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Rubrique extends Validatable implements Parcelable, SoapObjectFactory<Rubrique>, Comparable<Rubrique> {

	public static final Parcelable.Creator<Rubrique> CREATOR = new Parcelable.Creator<Rubrique>() {
		@Override
		public final Rubrique createFromParcel(final Parcel in) {
			return new Rubrique(in);
		}

		@Override
		public final Rubrique[] newArray(final int size) {
			return new Rubrique[size];
		}
	};
	
	// Les propriétés.
	private String							id;
	private String							typeEvaluationId; 
	private String 							libelle; 
	/**
	 * Starts as an empty list so the Parcel constructor can read into it, and so a SOAP response
	 * without SousRubriques still yields an empty list rather than null.
	 */
	private List<ReponsePossible>           reponsesPossibles = new ArrayList<ReponsePossible>();
	private String         					idParent;
	private int 							ordre;
	private String 							details;
	
	public String getId() {
		return this.id;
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
	 * @return l'identifiant du type d'évaluation.
	 */
	public String getTypeEvaluationId() {
		return typeEvaluationId;
	}

	/**
	 * Sorts the stored list itself by ReponsePossible's natural order and returns that same list,
	 * so callers see, and can change, the live contents.
	 */
	public List<ReponsePossible> getReponsesPossibles() {
		if ( reponsesPossibles != null && reponsesPossibles.size() > 0 )
			Collections.sort(reponsesPossibles);
		return reponsesPossibles;
	}

	public void setReponsesPossibles(List<ReponsePossible> reponsesPossibles) {
		this.reponsesPossibles = reponsesPossibles;
	}

	public void setTypeEvaluationId(String typeEvaluationId) {
		this.typeEvaluationId = typeEvaluationId;
	}

	public String getIdParent() {
		return idParent;
	}

	public void setIdParent(String idParent) {
		this.idParent = idParent;
	}

	public int getOrdre() {
		return ordre;
	}

	public void setOrdre(int ordre) {
		this.ordre = ordre;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	// Constructeur par défaut.
	public Rubrique() {

	}
	
	/**
	 * The read order differs from the field declarations: libelle comes before typeEvaluationId to
	 * mirror writeToParcel, and readList appends to the existing empty list.
	 */
	public Rubrique(final Parcel in) {
		this.id = in.readString();
		this.libelle = in.readString();
		this.typeEvaluationId = in.readString();
		in.readList(this.reponsesPossibles, ReponsePossible.class.getClassLoader());
		this.idParent = in.readString();
		this.ordre = in.readInt();
		this.details = in.readString();
	}

	public Rubrique(final SoapObject soapObject) {
		this.id = soapObject.getPropertySafelyAsString("Id");
		this.typeEvaluationId = soapObject.getPropertySafelyAsString("Tfev_code");
		this.libelle = soapObject.getPropertySafelyAsString("Libelle");
		this.idParent = soapObject.getPropertySafelyAsString("IdParent");
		// Ordre is checked with hasProperty first and defaults to 0, which places such sections
		// alongside any with ordre 0 in compareTo.
		this.ordre = soapObject.hasProperty("Ordre") && soapObject.getProperty("Ordre") != null ? 
						Integer.parseInt(soapObject.getPropertySafelyAsString("Ordre")) : 0;
		this.details = soapObject.getPropertySafelyAsString("Details");
		
		// A missing SousRubriques leaves the list empty; otherwise each child is turned into a
		// ReponsePossible through SoapEntityList.
		SoapObject soSousRubriques = soapObject.hasProperty("SousRubriques") ?
						(SoapObject) soapObject.getProperty("SousRubriques") : null;
		if ( soSousRubriques != null )
			this.reponsesPossibles = new SoapEntityList<ReponsePossible>(ReponsePossible.class)
					.fromSoapObject(soSousRubriques);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor exactly, including the list written in the
	 * middle.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.libelle);
		dest.writeString(this.typeEvaluationId);
		dest.writeList(this.reponsesPossibles);
		dest.writeString(this.idParent);
		dest.writeInt(this.ordre);
		dest.writeString(this.details);
	}

	@Override
	public Rubrique create(SoapObject soapObject) {
		return new Rubrique(soapObject);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
	    if (o == null)
	        return false;

	    if (!(o instanceof Rubrique))
	        return false;

	    Rubrique other = (Rubrique) o;

	    // Two sections with the same id are equal even if their labels, order or answers differ.
	    return this.getId().equals(other.getId());
	}

	@Override
	public int compareTo(Rubrique another) {
		int o1 = this.getOrdre();
		int o2 = another.getOrdre();
		if ( o1 > o2 )
			return 1;
		if ( o1 < o2 )
			return -1;
		return 0;
	}
}
