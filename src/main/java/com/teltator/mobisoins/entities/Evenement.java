/*
 * Holds one session event as a mutable bean that can be rebuilt from a SOAP response or from an
 * Android Parcel. The SoapObject constructor maps named properties onto fields, using defaults for
 * absent ones, and create() exposes that constructor through the SoapObjectFactory interface.
 * writeToParcel and the Parcel constructor share one fixed field order. Equality and hashing use
 * only id, serviceId and planningId, while ordering parses the date string. isValid checks the
 * required fields, checkKilometrage validates a kilometre entry typed in a TextView, and
 * getDetailsByType splits the details list by care type.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.teltator.mobisoins.entities.enumerations.TypeSoin;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Evenement extends Validatable implements Parcelable, SoapObjectFactory<Evenement>, Comparable<Evenement> {
    /**
     * Results of checkKilometrage: a number outside 0..100 gives ERROR_VALIDITY_KM, and a zero
     * value when the service requires kilometres gives ERROR_PREFERENCE_KM.
     */
    public static enum ERRORS {
        NO_ERROR,
        ERROR_PREFERENCE_KM,
        ERROR_VALIDITY_KM
    }

    /**
     * Selects which details getDetailsByType returns; TOUT falls to the default branch and returns
     * the whole list.
     */
    public static enum TypeDetail {
        TOUT,
        SOIN,
        TRAITEMENT
    }

    /**
     * Android calls this to rebuild events from a Parcel, so the constructor it calls must read
     * fields in the order writeToParcel writes them.
     */
    public static final Creator<Evenement> CREATOR = new Creator<Evenement>() {
        @Override
        public Evenement createFromParcel(Parcel in) {
            return new Evenement(in);
        }

        @Override
        public Evenement[] newArray(int size) {
            return new Evenement[size];
        }
    };
    /**
     * Read from "Sean_code", or -1 when that property is absent; it is also one of the three
     * fields used by equals and hashCode.
     */
    private int id;
    /**
     * equals and hashCode call methods on this value, so it must be non-null when they run;
     * isValid also requires it to be non-empty.
     */
    private String serviceId;
    private int planningId;
    private int typeEvenementId;
    private int etat;
    private String notes;
    private boolean creneau;
    private String creneauMin;
    private String creneauMax;
    /**
     * Expected in "yyyy-MM-dd HH:mm:ss" form, the pattern that compareTo, getDatetime and isValid
     * all parse with.
     */
    private String date;
    private String datePlan;
    private String duree;
    private String dureePlan;
    private double nbkm;
    private double nbkmPlan;
    private String tempsTransport;
    private String tempsTransportPlan;
    private String gpsDebut;
    private String gpsFin;
    private String userId;
    private String maladeId;
    /**
     * Starts as an empty list, so the Parcel constructor can read into it and the SOAP constructor
     * keeps it when there is no "Details" property.
     */
    private List<Detail> details = new ArrayList<>();
    /**
     * Not written by writeToParcel, so a copy rebuilt from a Parcel starts with this list empty.
     */
    private List<Detail> nouveauxDetails = new ArrayList<>();
    private String libelle;
    private int typePersonnelSeance;
    private boolean enCours;
    private int previousEventId;
    private TypeEvenement typeEvenement;
    /**
     * The SOAP constructor copies id into this field, and setId does not change it, so it keeps
     * the id as parsed.
     */
    private int idBeforeUpdate;
    private Service service;
    private String userLibelle;
    private boolean warning;
    private boolean vehicp;
    private boolean isStartedByBeacon;
    private int tourneeId;
    private int dateSeanceId;
    private boolean seanceLiberale;
    private boolean cleAuService;
    private String vehiculeUtilise;
    /**
     * Boxed so that null can mark an absent linked session, distinct from 0; writeValue and
     * readValue carry that null through a Parcel.
     */
    private Integer seanceLiee;

    public Evenement() {

    }

    /**
     * Reads each field in exactly the order writeToParcel writes it. A field added to one method
     * must go in the same position in the other, or every later field is read from the wrong
     * bytes. Booleans arrive as bytes, where any non-zero value means true.
     */
    public Evenement(Parcel in) {
        this.id = in.readInt();
        this.serviceId = in.readString();
        this.planningId = in.readInt();
        this.typeEvenementId = in.readInt();
        this.etat = in.readInt();
        this.notes = in.readString();
        this.creneau = in.readByte() != 0;
        this.creneauMin = in.readString();
        this.creneauMax = in.readString();
        this.date = in.readString();
        this.datePlan = in.readString();
        this.duree = in.readString();
        this.dureePlan = in.readString();
        this.nbkm = in.readDouble();
        this.nbkmPlan = in.readDouble();
        this.tempsTransport = in.readString();
        this.tempsTransportPlan = in.readString();
        this.gpsDebut = in.readString();
        this.gpsFin = in.readString();
        this.userId = in.readString();
        this.maladeId = in.readString();
        // readList appends into the list that the field initializer has already created.
        in.readList(details, Detail.class.getClassLoader());
        this.libelle = in.readString();
        this.typePersonnelSeance = in.readInt();
        this.enCours = in.readByte() != 0;
        this.previousEventId = in.readInt();
        this.typeEvenement = in.readParcelable(TypeEvenement.class.getClassLoader());
        this.idBeforeUpdate = in.readInt();
        this.service = in.readParcelable(Service.class.getClassLoader());
        this.userLibelle = in.readString();
        this.warning = in.readByte() != 0;
        this.vehicp = in.readByte() != 0;
        this.isStartedByBeacon = in.readByte() != 0;
        this.tourneeId = in.readInt();
        this.dateSeanceId = in.readInt();
        this.seanceLiberale = in.readByte() != 0;
        this.cleAuService = in.readByte() != 0;
        this.vehiculeUtilise = in.readString();
        // readValue gives back either null or the Integer that was written.
        this.seanceLiee = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getPlanningId() {
        return planningId;
    }

    public void setPlanningId(int planningId) {
        this.planningId = planningId;
    }

    public int getTypeEvenementId() {
        return typeEvenementId;
    }

    public void setTypeEvenementId(int typeEvenementId) {
        this.typeEvenementId = typeEvenementId;
    }

    public int getEtat() {
        return etat;
    }

    public void setEtat(int etat) {
        this.etat = etat;
    }

    /**
     * Only the returned text is capitalized through StringUtils; the stored notes are left as they
     * were.
     */
    public String getNotes() {
        return StringUtils.capitalize(notes);
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isCreneau() {
        return creneau;
    }

    public void setCreneau(boolean creneau) {
        this.creneau = creneau;
    }

    public String getCreneauMin() {
        return creneauMin;
    }

    public void setCreneauMin(String creneauMin) {
        this.creneauMin = creneauMin;
    }

    public String getCreneauMax() {
        return creneauMax;
    }

    public void setCreneauMax(String creneauMax) {
        this.creneauMax = creneauMax;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatePlan() {
        return datePlan;
    }

    public void setDatePlan(String datePlan) {
        this.datePlan = datePlan;
    }

    public String getDuree() {
        return duree;
    }

    public void setDuree(String duree) {
        this.duree = duree;
    }

    public String getDureePlan() {
        return dureePlan;
    }

    public void setDureePlan(String dureePlan) {
        this.dureePlan = dureePlan;
    }

    public double getNbkm() {
        return nbkm;
    }

    public void setNbkm(double nbkm) {
        this.nbkm = nbkm;
    }

    public double getNbkmPlan() {
        return nbkmPlan;
    }

    public void setNbkmPlan(double nbkmPlan) {
        this.nbkmPlan = nbkmPlan;
    }

    public String getTempsTransport() {
        return tempsTransport;
    }

    public void setTempsTransport(String tempsTransport) {
        this.tempsTransport = tempsTransport;
    }

    public String getTempsTransportPlan() {
        return tempsTransportPlan;
    }

    public void setTempsTransportPlan(String tempsTransportPlan) {
        this.tempsTransportPlan = tempsTransportPlan;
    }

    public String getGpsDebut() {
        return gpsDebut;
    }

    public void setGpsDebut(String gpsDebut) {
        this.gpsDebut = gpsDebut;
    }

    public String getGpsFin() {
        return gpsFin;
    }

    public void setGpsFin(String gpsFin) {
        this.gpsFin = gpsFin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMaladeId() {
        return maladeId;
    }

    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change this event's details.
     */
    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public List<Detail> getNouveauxDetails() {
        return nouveauxDetails;
    }

    public void setNouveauxDetails(List<Detail> nouveauxDetails) {
        this.nouveauxDetails = nouveauxDetails;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public int getTypePersonnelSeance() {
        return typePersonnelSeance;
    }

    public void setTypePersonnelSeance(int typePersonnelSeance) {
        this.typePersonnelSeance = typePersonnelSeance;
    }

    public boolean isEnCours() {
        return enCours;
    }

    public void setEnCours(boolean enCours) {
        this.enCours = enCours;
    }

    public int getPreviousEventId() {
        return previousEventId;
    }

    public void setPreviousEventId(int previousEventId) {
        this.previousEventId = previousEventId;
    }

    public TypeEvenement getTypeEvenement() {
        return typeEvenement;
    }

    public void setTypeEvenement(TypeEvenement typeEvenement) {
        this.typeEvenement = typeEvenement;
    }

    public int getIdBeforeUpdate() {
        return idBeforeUpdate;
    }

    public void setIdBeforeUpdate(int idBeforeUpdate) {
        this.idBeforeUpdate = idBeforeUpdate;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getUserLibelle() {
        return userLibelle;
    }

    public void setUserLibelle(String userLibelle) {
        this.userLibelle = userLibelle;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public boolean isVehicp() {
        return vehicp;
    }

    public void setVehicp(boolean vehicp) {
        this.vehicp = vehicp;
    }

    public boolean isStartedByBeacon() {
        return isStartedByBeacon;
    }

    public void setStartedByBeacon(boolean isStartedByBeacon) {
        this.isStartedByBeacon = isStartedByBeacon;
    }

    public int getTourneeId() {
        return tourneeId;
    }

    public void setTourneeId(int tourneeId) {
        this.tourneeId = tourneeId;
    }

    public int getDateSeanceId() {
        return dateSeanceId;
    }

    public void setDateSeanceId(int dateSeanceId) {
        this.dateSeanceId = dateSeanceId;
    }

    public boolean isSeanceLiberale() {
        return seanceLiberale;
    }

    public void setSeanceLiberale(boolean seanceLiberale) {
        this.seanceLiberale = seanceLiberale;
    }

    public boolean isCleAuService() {
        return cleAuService;
    }

    public void setCleAuService(boolean cleAuService) {
        this.cleAuService = cleAuService;
    }

    public String getVehiculeUtilise() {
        return vehiculeUtilise;
    }

    public void setVehiculeUtilise(String vehiculeUtilise) {
        this.vehiculeUtilise = vehiculeUtilise;
    }

    public Integer getSeanceLiee() {
        return seanceLiee;
    }

    public void setSeanceLiee(Integer seanceLiee) {
        this.seanceLiee = seanceLiee;
    }

    /**
     * Runs the SOAP constructor first and then overwrites planningId, so the argument wins over
     * any "Planning_id" property.
     */
    public Evenement(int planningId, SoapObject soapEvent) {
        this(soapEvent);
        this.planningId = planningId;
    }

    /**
     * Each numeric field is parsed only when its property is non-null; otherwise it gets a
     * default: -1 for id, planningId, typeEvenementId, etat and typePersonnelSeance, and 0 for the
     * kilometres and the later ids. Text that is present but not numeric makes Integer.parseInt or
     * Double.parseDouble throw NumberFormatException. For example, a response without "Etas_code"
     * gives etat -1, which isValid then rejects.
     */
    public Evenement(SoapObject soapObject) {
        this.id = soapObject.getProperty("Sean_code") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Sean_code")) : -1;
        this.serviceId = soapObject.getPropertySafelyAsString("Serv_code");
        this.planningId = soapObject.getProperty("Planning_id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Planning_id")) : -1;
        this.typeEvenementId = soapObject.getProperty("Typeve_code") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Typeve_code")) : -1;
        this.etat = soapObject.getProperty("Etas_code") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Etas_code")) : -1;
        this.notes = soapObject.getPropertySafelyAsString("Sean_notes");
        // Boolean.valueOf is true only for the text "true" in any letter case; any other text
        // gives false.
        this.creneau = soapObject.getProperty("Sean_hcreno") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Sean_hcreno")) : false;
        this.creneauMin = soapObject.getPropertySafelyAsString("Sean_hdmini");
        this.creneauMax = soapObject.getPropertySafelyAsString("Sean_hfmaxi");
        this.date = soapObject.getPropertySafelyAsString("Date");
        this.datePlan = soapObject.getPropertySafelyAsString("DatePlanifiee");
        this.duree = soapObject.getPropertySafelyAsString("Sean_duree");
        this.dureePlan = soapObject.getPropertySafelyAsString("Sean_duplan");
        this.nbkm = soapObject.getProperty("Sean_nbkm") != null ? Double.parseDouble(soapObject.getPropertySafelyAsString("Sean_nbkm")) : 0.0;
        this.nbkmPlan = soapObject.getProperty("Sean_kmplan") != null ? Double.parseDouble(soapObject.getPropertySafelyAsString("Sean_kmplan")) : 0.0;
        this.tempsTransport = soapObject.getPropertySafelyAsString("Sean_ttrans");
        this.tempsTransportPlan = soapObject.getPropertySafelyAsString("Sean_trplan");
        this.gpsDebut = soapObject.getPropertySafelyAsString("GpsDebut");
        this.gpsFin = soapObject.getPropertySafelyAsString("GpsFin");
        this.userId = soapObject.getPropertySafelyAsString("Pers_indi_code");
        this.maladeId = soapObject.getPropertySafelyAsString("Indi_code");
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
        this.typePersonnelSeance = soapObject.getProperty("TypePersonnelSeance") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("TypePersonnelSeance")) : -1;
        this.enCours = soapObject.getProperty("EnCours") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("EnCours")) : false;
        // This property and those read after "Details" are checked with hasProperty first, then
        // tested for null before parsing.
        this.previousEventId = soapObject.hasProperty("previousEventId") && soapObject.getProperty("previousEventId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("previousEventId")) : 0;
        // Runs after id has been parsed, so both hold the same value, -1 included.
        this.idBeforeUpdate = id;
        this.userLibelle = soapObject.getPropertySafelyAsString("UserLibelle");
        // When "Details" is absent, the cast gets null and the details list keeps its initial
        // empty value.
        SoapObject soapDetails = (SoapObject) soapObject.getProperty("Details");
        if (soapDetails != null) {
            details = new SoapEntityList<Detail>(Detail.class).fromSoapObject(soapDetails);
        }
        this.warning = soapObject.hasProperty("Warning") && soapObject.getProperty("Warning") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Warning")) : false;
        this.vehicp = soapObject.hasProperty("Vehicp") && soapObject.getProperty("Vehicp") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("Vehicp")) : false;
        this.tourneeId = soapObject.hasProperty("TourneeId") && soapObject.getProperty("TourneeId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("TourneeId")) : 0;
        this.dateSeanceId = soapObject.hasProperty("DateSeanceId") && soapObject.getProperty("DateSeanceId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("DateSeanceId")) : 0;
        this.seanceLiberale = soapObject.hasProperty("SeanceLiberale") && soapObject.getProperty("SeanceLiberale") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("SeanceLiberale")) : false;
        this.cleAuService = soapObject.hasProperty("CleAuService") && soapObject.getProperty("CleAuService") != null ? Boolean.valueOf(soapObject.getPropertySafelyAsString("CleAuService")) : false;
        this.vehiculeUtilise = soapObject.getPropertySafelyAsString("VehiculeUtilise");
        // Gives null rather than 0 when "SeanceLiee" is absent or null.
        this.seanceLiee = soapObject.hasProperty("SeanceLiee") && soapObject.getProperty("SeanceLiee") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("SeanceLiee")) : null;
    }

    /**
     * Does not use this instance's state; it only lets generic SOAP list code build new events
     * through the factory interface.
     */
    @Override
    public Evenement create(SoapObject dto) {
        return new Evenement(dto);
    }

    /**
     * Two events are equal when id, planningId and serviceId all match; every other field is
     * ignored. For example, the same id and service in two different plannings are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Evenement that = (Evenement) o;

        if (id != that.id) return false;
        if (planningId != that.planningId) return false;
        return serviceId.equals(that.serviceId);

    }

    /**
     * Built from the same three fields as equals, so equal events hash alike. For example, id 5
     * and planningId 2 give 31 * (31 * 5 + serviceId.hashCode()) + 2.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + serviceId.hashCode();
        result = 31 * result + planningId;
        return result;
    }

    /**
     * The write order here must mirror the Parcel constructor exactly. Booleans are written as the
     * bytes 1 or 0, and nouveauxDetails is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.serviceId);
        dest.writeInt(this.planningId);
        dest.writeInt(this.typeEvenementId);
        dest.writeInt(this.etat);
        dest.writeString(this.notes);
        dest.writeByte((byte) (this.creneau ? 1 : 0));
        dest.writeString(this.creneauMin);
        dest.writeString(this.creneauMax);
        dest.writeString(this.date);
        dest.writeString(this.datePlan);
        dest.writeString(this.duree);
        dest.writeString(this.dureePlan);
        dest.writeDouble(this.nbkm);
        dest.writeDouble(this.nbkmPlan);
        dest.writeString(this.tempsTransport);
        dest.writeString(this.tempsTransportPlan);
        dest.writeString(this.gpsDebut);
        dest.writeString(this.gpsFin);
        dest.writeString(this.userId);
        dest.writeString(this.maladeId);
        dest.writeList(this.details);
        dest.writeString(this.libelle);
        dest.writeInt(this.typePersonnelSeance);
        dest.writeByte((byte) (this.enCours ? 1 : 0));
        dest.writeInt(this.previousEventId);
        dest.writeParcelable(this.typeEvenement, flags);
        dest.writeInt(this.idBeforeUpdate);
        dest.writeParcelable(this.service, flags);
        dest.writeString(this.userLibelle);
        dest.writeByte((byte) (this.warning ? 1 : 0));
        dest.writeByte((byte) (this.vehicp ? 1 : 0));
        dest.writeByte((byte) (this.isStartedByBeacon ? 1 : 0));
        dest.writeInt(this.tourneeId);
        dest.writeInt(this.dateSeanceId);
        dest.writeByte((byte) (this.seanceLiberale ? 1 : 0));
        dest.writeByte((byte) (this.cleAuService ? 1 : 0));
        dest.writeString(this.vehiculeUtilise);
        dest.writeValue(this.seanceLiee);
    }

    /**
     * Orders events by their date strings. Any exception while parsing or setting the calendars
     * sends the comparison to the fallback branch. A null parse result also lands there, because
     * Calendar.setTime throws on null.
     */
    @Override
    public int compareTo(Evenement other) {
        try {
            Calendar me = Calendar.getInstance();
            Calendar you = Calendar.getInstance();

            Date meDate = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
            Date youDate = DateUtils.parseDate(other.getDate(), "yyyy-MM-dd HH:mm:ss");

            me.setTime(meDate);
            you.setTime(youDate);
            // Equal millisecond values return 0, so events at the same instant count as equal even
            // when their ids differ.
            if (me.getTimeInMillis() == you.getTimeInMillis())
                return 0;
            else if (me.getTimeInMillis() > you.getTimeInMillis())
                return 1;
            else
                return -1;
        } catch (Exception ex) {
            // Unparseable dates sort after parseable ones and compare equal among themselves.
            Long meTime = parseTime(this.date);
            // For example, when this date cannot be parsed and the other one can, meTime is null
            // and the method returns 1, placing this event last.
            Long youTime = parseTime(other.getDate());
            if (meTime == null && youTime == null)
                return 0;
            if (meTime == null)
                return 1;
            if (youTime == null)
                return -1;
            return meTime > youTime ? 1 : (meTime < youTime ? -1 : 0);
        }
    }

    /**
     * Returns the epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" string, or null when parsing
     * returns null or throws.
     */
    private static Long parseTime(String value) {
        try {
            Date d = DateUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
            return d != null ? d.getTime() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses the date with the same pattern that compareTo and isValid use.
     */
    public Date getDatetime() {
        return DateUtils.parseDate(this.getDate(), "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An event is valid only when every check below passes. Fields left at their -1 SOAP defaults
     * fail the positive-value checks. For example, a missing "Typeve_code" gives typeEvenementId
     * -1, so the result is false.
     */
    @Override
    public boolean isValid() {
        //serviceId valide
        if (StringUtils.isEmpty(this.getServiceId())) {
            return false;
        }

        if (StringUtils.isEmpty(this.getLibelle())) {
            return false;
        }

        //date valide
        if (StringUtils.isEmpty(this.getDate()) || !DateUtils.isValidDate(this.getDate(), "yyyy-MM-dd HH:mm:ss")) {
            return false;
        }

        //Type d'évenement valide
        if (this.getTypeEvenementId() <= 0) {
            return false;
        }

        //Typer de personnel valide
        if (this.getTypePersonnelSeance() <= 0) {
            return false;
        }

        //Etat valide
        if (this.getEtat() <= 0) {
            return false;
        }

        return true;
    }

    /**
     * The text must parse as a number; empty or non-numeric text makes Double.parseDouble throw
     * NumberFormatException out of this method. Worked cases: "150" gives ERROR_VALIDITY_KM; "0"
     * with a service requiring kilometres gives ERROR_PREFERENCE_KM; "0" with a null service gives
     * NO_ERROR; "12.5" gives NO_ERROR.
     */
    public static ERRORS checkKilometrage(Service service, TextView editTextKM) {
        // A null service leaves kilometres optional, so zero is accepted.
        boolean mustHaveKM = false;
        if (service != null) {
            mustHaveKM = service.isKmObligatoire();
        }

        // The bounds 0 and 100 are both inclusive.
        boolean isValid = isKmValid(editTextKM.getText().toString(), 0, 100);
        ERRORS error = ERRORS.NO_ERROR;

        if (isValid) {
            // Any text whose parsed value is zero, such as "0", "0.0" or "0.00", fails the
            // mandatory check.
            if (mustHaveKM) {
                if (Double.parseDouble(editTextKM.getText().toString()) == 0)
                    error = ERRORS.ERROR_PREFERENCE_KM;
            }
        } else {
            error = ERRORS.ERROR_VALIDITY_KM;
        }

        return error;
    }

    /**
     * Returns true when min <= value <= max, so 100 passes while 100.5 and any negative value
     * fail.
     */
    private static boolean isKmValid(String km, int kmMini, int kmMaxi) {
        double v = Double.parseDouble(km);
        if (v < kmMini || v > kmMaxi) {
            return false;
        }

        return true;
    }

    /**
     * TRAITEMENT keeps the details whose type is in TypeSoin.getTypesTraitement(), and SOIN keeps
     * the others. Both skip a detail that Detail's equals already finds in the results, so the
     * original order is kept without duplicates.
     */
    public List<Detail> getDetailsByType(TypeDetail typeDetail) {
        List<Detail> detailList = getDetails();
        List<Detail> results = new ArrayList<>();

        switch (typeDetail) {
            case TRAITEMENT:
                for (Detail detail : detailList) {
                    if (TypeSoin.getTypesTraitement().contains(detail.getTypesoin())) {
                        if (!results.contains(detail)) {
                            results.add(detail);
                        }
                    }
                }
                break;
            case SOIN:
                for (Detail detail : detailList) {
                    if (!TypeSoin.getTypesTraitement().contains(detail.getTypesoin())) {
                        if (!results.contains(detail)) {
                            results.add(detail);
                        }
                    }
                }
                break;
            default:
                // Returns the event's own list object rather than a filtered copy, so changes made
                // to it reach this event.
                return detailList;
        }

        return results;
    }
}
