/*
 * Records one answer given in an evaluation: its id, the evaluation id, the id of the chosen
 * possible answer and a comment. It is built from a SOAP object or restored from a Parcel, whose
 * write and read orders match field for field.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

public class ReponseReelle extends Validatable implements Parcelable, SoapObjectFactory<ReponseReelle> {
	private int id;
	private int idEvaluation;
	private String idReponsePossible;
	private String commentaire;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getIdEvaluation() {
		return idEvaluation;
	}
	public void setIdEvaluation(int idEvaluation) {
		this.idEvaluation = idEvaluation;
	}
	
	public String getIdReponsePossible() {
		return idReponsePossible;
	}
	public void setIdReponsePossible(String idReponsePossible) {
		this.idReponsePossible = idReponsePossible;
	}
	
	public String getCommentaire() {
		return commentaire;
	}
	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

	public ReponseReelle() {
		super();
	}
	
	public ReponseReelle(SoapObject object) {
		// Id falls back to -1 when the property is missing; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		Integer id = -1;
		if (object.getProperty("Id") != null) {
			id = Integer.parseInt(object.getPropertySafelyAsString("Id"));
		}
		this.setId(id);
		
		// IdEvaluation follows the same rule, so -1 marks a missing evaluation id.
		Integer idEval = -1;
		if (object.getProperty("IdEvaluation") != null) {
			idEval = Integer.parseInt(object.getPropertySafelyAsString("IdEvaluation"));
		}
		this.setIdEvaluation(idEval);
		
		// The chosen possible answer's id is read from the IdSousRubrique property.
		this.setIdReponsePossible(object.getPrimitivePropertySafelyAsString("IdSousRubrique"));
		this.setCommentaire(object.getPrimitivePropertySafelyAsString("Commentaire"));
	}

	@Override
	public ReponseReelle create(SoapObject object) {
		return new ReponseReelle(object);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Two ints then two strings, in the order the Parcel constructor reads them.
		dest.writeInt(this.id);
		dest.writeInt(this.idEvaluation);
		dest.writeString(this.idReponsePossible);
		dest.writeString(this.commentaire);
	}
	
	public ReponseReelle(Parcel in) {
		this.id = in.readInt();
		this.idEvaluation = in.readInt();
		this.idReponsePossible = in.readString();
		this.commentaire = in.readString();
	}
	
	public static final Parcelable.Creator<ReponseReelle> CREATOR = new Parcelable.Creator<ReponseReelle>() {
		public ReponseReelle createFromParcel(Parcel source) {return new ReponseReelle(source);}
		public ReponseReelle[] newArray(int size) {return new ReponseReelle[size];}
	};
	
	
}
