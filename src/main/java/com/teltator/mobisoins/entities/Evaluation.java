/*
 * Holds one scored evaluation: a type id, a date, a score, a context text, a re-evaluation date,
 * author fields, a list of ReponseReelle answers, an optional TypeEvaluation object and an index
 * id. It is filled from a SOAP element, with the nested ReponseSousRubriques element turned into
 * ReponseReelle objects by SoapEntityList, or restored from a Parcel. Identity for equals and
 * hashCode is the numeric id alone, while ordering is by date with a fallback for dates that
 * cannot be parsed. isValid requires a date, a type id and a maladeId.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Evaluation extends Validatable implements Parcelable, SoapObjectFactory<Evaluation>, Comparable<Evaluation> {
    private int id;
    private String date;
    private String maladeId;
    private String serviceId;
    private String typeEvaluationId;
    /**
     * Boxed, yet the SOAP and Parcel constructors and setScore all turn a missing value into 0.0;
     * only the no-argument constructor leaves it null.
     */
    private Double score;
    private String contexte;
    private String dateReevaluation;
    private String personnel;
    private String personnelLibelle;
    private boolean detail;
    private String ident;
    /**
     * Starts as an empty list so the Parcel constructor can readList into it, and a SOAP element
     * without ReponseSousRubriques leaves an empty list rather than null.
     */
    private List<ReponseReelle> reponsesReelles = new ArrayList<>();
    /**
     * Not read from SOAP; it is set only through setTypeEvaluation or restored from the parcel.
     */
    private TypeEvaluation typeEvaluation;
    private String idIndiceKarnofsky;

    public Evaluation() {
    }

    /**
     * Field order mirrors writeToParcel; reponsesReelles is filled in place, which works because
     * the field initializer runs before this body, and the class loaders let the answer list and
     * the TypeEvaluation be recreated.
     */
    public Evaluation(Parcel in) {
        this.id = in.readInt();
        this.typeEvaluationId = in.readString();
        this.date = in.readString();
        this.maladeId = in.readString();
        this.serviceId = in.readString();
        this.score = in.readDouble();
        this.contexte = in.readString();
        this.dateReevaluation = in.readString();
        this.personnel = in.readString();
        this.personnelLibelle = in.readString();
        this.detail = in.readByte() != 0;
        this.ident = in.readString();
        in.readList(this.reponsesReelles, ReponseReelle.class.getClassLoader());
        this.typeEvaluation = in.readParcelable(TypeEvaluation.class.getClassLoader());
        this.idIndiceKarnofsky = in.readString();
    }

    public Evaluation(SoapObject element) {
        // An element without Efev_code gets id -1; because equals and hashCode use the id alone,
        // all such evaluations are equal to each other.
        this.id = element.getProperty("Efev_code") != null ? Integer.parseInt(element.getPropertySafelyAsString("Efev_code")) : -1;
        this.typeEvaluationId = element.getPropertySafelyAsString("Tfev_code");
        this.date = element.getPropertySafelyAsString("Date");
        this.maladeId = element.getPropertySafelyAsString("Malade");
        this.serviceId = element.getPropertySafelyAsString("Service");
        // Efev_depe is parsed as a double, so "12.5" gives 12.5 and an absent value gives 0.0.
        this.score = element.getProperty("Efev_depe") != null ? Double.parseDouble(element.getPropertySafelyAsString("Efev_depe")) : 0.0;
        this.contexte = element.getPrimitivePropertySafelyAsString("Efev_libe");
        this.dateReevaluation = element.getPrimitivePropertyAsString("DateReeval");
        this.personnel = element.getPrimitivePropertyAsString("Personnel");
        this.detail = element.getProperty("Detail") != null ? Boolean.valueOf(element.getPropertySafelyAsString("Detail")) : false;
        this.personnelLibelle = element.getPrimitivePropertyAsString("Auteur");
        this.ident = element.getPropertySafelyAsString("Ident");
        this.idIndiceKarnofsky = element.getPropertySafelyAsString("Karn_indi");

        // The nested element is cast to SoapObject and converted into answers; when it is absent
        // the initializer's empty list stays in place.
        SoapObject reponseSoapObject = element.hasProperty("ReponseSousRubriques") ? (SoapObject) element.getProperty("ReponseSousRubriques") : null;
        if (reponseSoapObject != null) {
            this.reponsesReelles = new SoapEntityList<>(ReponseReelle.class).fromSoapObject(reponseSoapObject);
        }
    }

    public TypeEvaluation getTypeEvaluation() {
        return typeEvaluation;
    }

    public void setTypeEvaluation(TypeEvaluation typeEvaluation) {
        this.typeEvaluation = typeEvaluation;
    }

    public String getTypeEvaluationId() {
        return typeEvaluationId;
    }

    public void setTypeEvaluationId(String typeEvaluationId) {
        this.typeEvaluationId = typeEvaluationId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        // Null is stored as 0.0, so getScore returns non-null after this setter has run.
        this.score = score != null ? score : 0.0;
    }

    public String getContexte() {
        return contexte;
    }

    public void setContexte(String contexte) {
        this.contexte = contexte;
    }

    public String getDateReevaluation() {
        return dateReevaluation;
    }

    public void setDateReevaluation(String dateReevaluation) {
        this.dateReevaluation = dateReevaluation;
    }

    public String getPersonnel() {
        return personnel;
    }

    public void setPersonnel(String personnel) {
        this.personnel = personnel;
    }

    public String getPersonnelLibelle() {
        return personnelLibelle;
    }

    public void setPersonnelLibelle(String personnelLibelle) {
        this.personnelLibelle = personnelLibelle;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public List<ReponseReelle> getReponsesReelles() {
        return reponsesReelles;
    }

    public void setReponsesReelles(List<ReponseReelle> reponsesReelles) {
        this.reponsesReelles = reponsesReelles;
    }

    public String getIdIndiceKarnofsky() {
        return idIndiceKarnofsky;
    }

    public void setIdIndiceKarnofsky(String idIndiceKarnofsky) {
        this.idIndiceKarnofsky = idIndiceKarnofsky;
    }

    @Override
    public Evaluation create(SoapObject soapObject) {
        return new Evaluation(soapObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.typeEvaluationId);
        dest.writeString(this.date);
        dest.writeString(this.maladeId);
        dest.writeString(this.serviceId);
        // writeDouble takes a primitive, so a null score is written as 0.0 and comes back from the
        // parcel as 0.0.
        dest.writeDouble(this.score != null ? this.score : 0.0);
        dest.writeString(this.contexte);
        dest.writeString(this.dateReevaluation);
        dest.writeString(this.personnel);
        dest.writeString(this.personnelLibelle);
        dest.writeByte(this.detail ? (byte) 1 : (byte) 0);
        dest.writeString(this.ident);
        dest.writeList(this.reponsesReelles);
        // writeParcelable accepts null and readParcelable then returns null, so an evaluation
        // without a TypeEvaluation still round-trips.
        dest.writeParcelable(this.typeEvaluation, flags);
        dest.writeString(this.idIndiceKarnofsky);
    }

    public static final Parcelable.Creator<Evaluation> CREATOR = new Parcelable.Creator<Evaluation>() {
        @Override
        public Evaluation createFromParcel(Parcel source) {
            return new Evaluation(source);
        }

        @Override
        public Evaluation[] newArray(int size) {
            return new Evaluation[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance is never equal to one
        // of a subclass, whatever their ids.
        if (o == null || getClass() != o.getClass()) return false;

        Evaluation that = (Evaluation) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Returns the id itself, consistent with equals comparing only id, so equal objects always
        // share a hash code.
        return id;
    }

    @Override
    public int compareTo(Evaluation other) {
        // The same parsing and long comparison as in Entretien. A date that cannot be parsed sorts
        // before any parseable date, and two such dates compare as equal.
        try {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            Date d1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
            Date d2 = DateUtils.parseDate(other.getDate(), "yyyy-MM-dd HH:mm:ss");
            c1.setTime(d1);
            c2.setTime(d2);

            if (c1.getTimeInMillis() == c2.getTimeInMillis()) return 0;
            else return c1.getTimeInMillis() > c2.getTimeInMillis() ? 1 : -1;
        } catch (Exception e) {
            e.getMessage();
            // Each side is parsed on its own here, so one bad date still lets the other be placed;
            // a bad this.date against a good other date gives Long.MIN_VALUE against real
            // milliseconds and returns -1.
            long m1 = parseMillis(this.date);
            long m2 = parseMillis(other.getDate());
            return m1 == m2 ? 0 : (m1 > m2 ? 1 : -1);
        }
    }

    /**
     * Returns the parsed epoch milliseconds, or Long.MIN_VALUE when parsing returns null or
     * throws, so all unparseable dates share one lowest value.
     */
    private static long parseMillis(String date) {
        try {
            Date d = DateUtils.parseDate(date, "yyyy-MM-dd HH:mm:ss");
            return d != null ? d.getTime() : Long.MIN_VALUE;
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as empty, so each of the three fields
     * needs at least one character; score, id and the answer list are not checked.
     */
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(this.date) && !TextUtils.isEmpty(this.typeEvaluationId) && !TextUtils.isEmpty(this.maladeId);
    }
}
