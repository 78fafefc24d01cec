/*
 * Models a multi-professional meeting record for one patient id. It is read from a SOAP response
 * or a Parcel and written back to a Parcel in the same five-field order. Meetings sort by their
 * date string, parsed as yyyy-MM-dd HH:mm:ss. isValid requires the patient, date and data fields
 * to be non-empty.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class ReunionPluriProfessionnelle extends Validatable implements Parcelable,
		SoapObjectFactory<ReunionPluriProfessionnelle>, Comparable<ReunionPluriProfessionnelle> {

	/**
	 * Parcelable factory that hands each Parcel to the Parcel constructor and allocates arrays of
	 * nulls.
	 */
	public static final Parcelable.Creator<ReunionPluriProfessionnelle> CREATOR = new Parcelable.Creator<ReunionPluriProfessionnelle>() {
		public final ReunionPluriProfessionnelle createFromParcel(final Parcel in) {
			return new ReunionPluriProfessionnelle(in);
		}

		public final ReunionPluriProfessionnelle[] newArray(final int size) {
			return new ReunionPluriProfessionnelle[size];
		}
	};

	private int 		id;
	private String		maladeId;
	private String		date;
	/**
	 * Holds the SOAP field Entr_pbini.
	 */
	private String		data;
	private String 		participants;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMaladeId() {
		return maladeId;
	}

	public void setMaladeId(String maladeId) {
		this.maladeId = maladeId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getParticipants() {
		return participants;
	}

	public void setParticipants(String participants) {
		this.participants = participants;
	}

	// Constructeur par défaut.
	public ReunionPluriProfessionnelle() {

	}

	/**
	 * A missing Id becomes 0, and a present non-numeric Id makes parseInt throw; the four text
	 * fields are taken as strings from the response.
	 */
	public ReunionPluriProfessionnelle(final SoapObject soapObject) {
		this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject
				.getPropertySafelyAsString("Id")) : 0;
		this.maladeId = soapObject.getPropertySafelyAsString("Malade");
		this.date = soapObject.getPropertySafelyAsString("Date");
		this.data = soapObject.getPropertySafelyAsString("Entr_pbini");
		this.participants = soapObject.getPropertySafelyAsString("Participants");
	}

	/**
	 * Must read in the order writeToParcel writes: id, maladeId, date, data, participants.
	 */
	public ReunionPluriProfessionnelle(final Parcel in) {
		this.id = in.readInt();
		this.maladeId = in.readString();
		this.date = in.readString();
		this.data = in.readString();
		this.participants = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ReunionPluriProfessionnelle create(SoapObject soapObject) {
		return new ReunionPluriProfessionnelle(soapObject);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.maladeId);
		dest.writeString(this.date);
		dest.writeString(this.data);
		dest.writeString(this.participants);
	}

	@Override
	public int compareTo(ReunionPluriProfessionnelle another) {
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		Date d1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
		Date d2 = DateUtils.parseDate(another.getDate(), "yyyy-MM-dd HH:mm:ss");
		calendar1.setTime(d1);
		calendar2.setTime(d2);
		if (calendar1.getTimeInMillis() == calendar2.getTimeInMillis())
			return 0;
		else if (calendar1.getTimeInMillis() > calendar2.getTimeInMillis())
			return 1;
		return -1;
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(this.maladeId) && !TextUtils.isEmpty(this.date) && !TextUtils.isEmpty(this.data);
	}
}
