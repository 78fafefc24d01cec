package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Cette classe représente le modèle de données associé à une constante liée à un patient
 */
public class Constante extends Validatable implements Parcelable, SoapObjectFactory<Constante>, Comparable<Constante> {
    private int    id;
    private int    typeConstanteId;
    private String maladeId;
    private String userId;
    /**
     * compareTo parses this date with the pattern "yyyy-MM-dd HH:mm:ss", and getGraphDate
     * reformats it. Other formats are not handled by the code shown here.
     */
    private String date;
    private double value;
    private String comment;
    private String taValues;

    /**
     * Retourne l'identifiant de la constante
     *
     * @return Int
     */
    public int getId() {
        return id;
    }

    /**
     * Définit l'identifiant de la constante
     *
     * @param id L'identifiant de la constante
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Retourne l'identifiant du type de la constante
     *
     * @return Int
     */
    public int getTypeConstanteId() {
        return typeConstanteId;
    }

    /**
     * Définit l'identifiant du type de la constante
     *
     * @param typeConstanteId L'identifiant du type de la constante
     */
    public void setTypeConstanteId(int typeConstanteId) {
        this.typeConstanteId = typeConstanteId;
    }

    /**
     * Retourne le matricule du patient lié à la constante
     *
     * @return String
     */
    public String getMaladeId() {
        return maladeId;
    }

    /**
     * Définit le matricule du patient auquel est lié la constante
     *
     * @param maladeId Le matricule du patient
     */
    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    /**
     * Retourne le matricule du personnel ayant enregistré la constante
     *
     * @return String
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Définit le matricule du personnel ayant enregistré la constante
     *
     * @param userId Le matricule du personnel ayant enregistré la constante
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Retourne la date d'enregistrement de la constante
     *
     * @return String
     */
    public String getDate() {
        return date;
    }

    /**
     * Définit la date d'enregistrement de la constante
     *
     * @param date La date d'enregistrement de la constante
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Retourne la valeur de la constante
     *
     * @return Double
     */
    public double getValue() {
        return value;
    }

    /**
     * Définit la valeur de la constante
     *
     * @param value La valeur de la constante
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Retourne le commentaire de la constante
     *
     * @return String
     */
    public String getComment() {
        return comment;
    }

    /**
     * Définit le commentaire de la constante
     *
     * @param comment Le commentaire associé à la constante
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Retourne la liste des valeurs associées à une constante de tension artérielle
     *
     * @return String
     */
    public String getTaValues() {
        return taValues;
    }

    /**
     * Définit la liste des valeurs associées à une constante de tension artérielle
     *
     * @param taValues La liste des valeurs associées à une constante de tension artérielle
     */
    public void setTaValues(String taValues) {
        this.taValues = taValues;
    }

    /**
     * Construit une nouvelle constante
     */
    public Constante() {
    }

    /**
     * Construit une nouvelle constante à partir de ses valeurs
     *
     * @param id               L'identifiant de la constante
     * @param typeConstanteId  Le type de la constante
     * @param maladeId         Le matricule du patient lié à la constante
     * @param userId           Le matricule du personnel ayant enregistré la constante
     * @param date             La date d'enregistrement de la constante
     * @param value            La valeur de la constante
     * @param comment          Le commentaire associé à la constante
     * @param taValues         Les valeurs associées à une constante de tension artérielle
     */
    public Constante(int id,
                     int typeConstanteId,
                     String maladeId,
                     String userId,
                     String date,
                     double value,
                     String comment,
                     String taValues) {
        this.id                = id;
        this.typeConstanteId   = typeConstanteId;
        this.maladeId          = maladeId;
        this.userId            = userId;
        this.date              = date;
        this.value             = value;
        this.comment           = comment;
        this.taValues          = taValues;
    }

    /**
     * Construit une nouvelle constante à partir d'un SoapObject
     *
     * @param so Le SoapObject retourné suite à l'appel d'une méthode web
     */
    public Constante(SoapObject so) {
        // Missing Cstpat_code or TypeConstante gives -1, and a missing Cstpat_vale gives 9999.0.
        // Malade, Personnel, Date, Cstpat_texte and ValeurTension go straight into the string
        // fields.
        this.id                = (so.getPropertySafely("Cstpat_code", null) != null) ? Integer.parseInt(so.getPropertySafelyAsString("Cstpat_code")) : -1;
        this.typeConstanteId   = (so.getPropertySafely("TypeConstante", null) != null) ?  Integer.parseInt(so.getPropertySafelyAsString("TypeConstante")) : -1;
        this.maladeId          = so.getPropertySafelyAsString("Malade");
        this.userId            = so.getPropertySafelyAsString("Personnel");
        this.date              = so.getPropertySafelyAsString("Date");
        // Double.parseDouble expects a dot as the decimal separator whatever the device locale,
        // and throws NumberFormatException on any other text.
        this.value             = (so.getPropertySafely("Cstpat_vale", null) != null) ? Double.parseDouble(so.getPropertySafelyAsString("Cstpat_vale")) : 9999.0;
        this.comment           = so.getPropertySafelyAsString("Cstpat_texte");
        this.taValues          = so.getPropertySafelyAsString("ValeurTension");
    }

    /**
     * Construit une nouvelle constante à partir d'un Parcel
     *
     * @param parcel Un objet de type Parcel
     */
    public Constante(Parcel parcel) {
        // The read order must match writeToParcel: two ints, three strings, a double, then two
        // strings. A mismatch misreads every later field.
        this.id                = parcel.readInt();
        this.typeConstanteId   = parcel.readInt();
        this.maladeId          = parcel.readString();
        this.userId            = parcel.readString();
        this.date              = parcel.readString();
        this.value             = parcel.readDouble();
        this.comment           = parcel.readString();
        this.taValues          = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(typeConstanteId);
        dest.writeString(maladeId);
        dest.writeString(userId);
        dest.writeString(date);
        dest.writeDouble(value);
        dest.writeString(comment);
        dest.writeString(taValues);
    }

    public static final Parcelable.Creator<Constante> CREATOR = new Parcelable.Creator<Constante>() {
        public final Constante createFromParcel(Parcel source) {
            return new Constante(source);
        }

        public final Constante[] newArray(int size) {
            return new Constante[size];
        }
    };

    @Override
    public Constante create(SoapObject source) {
        return new Constante(source);
    }

    /**
     * Equality uses id only and accepts subclasses through instanceof. Two constants with the same
     * id are equal even if their values, dates or patients differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
        {
            return false;
        }
        if (!(o instanceof Constante))
        {
            return false;
        }
        Constante other = (Constante) o;

        return this.getId() == other.getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int compareTo(Constante o) {
        Calendar thisCal    = Calendar.getInstance();
        Calendar otherCal   = Calendar.getInstance();

        Date thisDate  = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
        Date otherDate = DateUtils.parseDate(o.getDate(), "yyyy-MM-dd HH:mm:ss");

        thisCal.setTime(thisDate);
        otherCal.setTime(otherDate);

        return thisCal.getTimeInMillis() == otherCal.getTimeInMillis() ? 0 : (thisCal.getTimeInMillis() > otherCal.getTimeInMillis() ? 1 : -1);
    }

    /**
     * Permet de récupérer uniquement les constantes d'une liste de constantes correspondant à un type précis
     *
     * @param constantes La liste des constantes
     * @param type       Le type recherché
     * @return List<Constante>
     */
    public static List<Constante> getListByType(List<Constante> constantes, int type) {
        // Always returns a new list, never null. It is empty when the input is null or empty or
        // when type is negative, and matching constants keep their input order.
        List<Constante> list = new ArrayList<>();

        if(constantes != null && constantes.size() > 0 && type >= 0) {
            for(Constante c: constantes) {
                if(c.getTypeConstanteId() == type) {
                    list.add(c);
                }
            }
        }

        return list;
    }

    /**
     * Permet de récupérer la date de la constante au format JJ/MM/AA HH:MM adapté à une utilisation au sein d'un graphique
     *
     * @return String
     */
    public String getGraphDate() {
        // The output has a two-digit year and no seconds, so two readings in the same minute
        // produce the same label.
        return DateUtils.reformatDateTime(getDate(), "dd/MM/yy HH:mm");
    }
}
