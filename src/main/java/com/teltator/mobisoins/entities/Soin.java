/*
 * Describes one kind of care act: a numeric id, a label, a type code, a category id and optional
 * cotation data made of a personnel calculation type, its label and a coefficient. An instance is
 * built from explicit values, from a SOAP response or from a Parcel. The SOAP constructor stores
 * -1 for missing numeric codes and leaves the cotation values null when absent, which makes
 * getLibelleWithCotation return the plain label. Sorting uses the capitalized label ignoring case,
 * while equality and hashing use only the id.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.utils.StringUtils;

import java.text.DecimalFormat;

import org.ksoap2.serialization.SoapObject;

/**
 * Care-act record, filled from SOAP, parcelled between components and sorted by label.
 */
public class Soin extends Validatable implements Parcelable, SoapObjectFactory<Soin>, Comparable<Soin> {
    private int id;

    private String libelle;

    private int natuqiTyper;

    private boolean soinInf;

    private int categorieId;

    private Integer typePersonnelCalculActe;

    private String libelleCalculActe;

    private Double coefficientCotation;

    /**
     * Filled only by the setter or the Parcel constructor; the SOAP and value constructors leave
     * it null.
     */
    private CategorieSoin categorieSoin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLibelle() {
        return StringUtils.capitalize(libelle);
    }

    /**
     * With a calculation type set, the label gets the calculation label and the coefficient,
     * formatted with "#.##" to at most two decimals and no trailing zeros: label "Injection",
     * calculation label "K" and coefficient 1.5 give "Injection [K 1.5]", and 2.0 prints as "2".
     * The coefficient is formatted whenever the type is non-null, so both are expected to be set
     * together.
     */
    public String getLibelleWithCotation() {
        if (this.getTypePersonnelCalculActe() != null) {
            return String.format("%s [%s %s]", this.getLibelle(), this.getLibelleCalculActe(), new DecimalFormat("#.##").format(this.getCoefficientCotation()));
        }
        return this.getLibelle();
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public int getNatuqiTyper() {
        return natuqiTyper;
    }

    public void setNatuqiTyper(int natuqiTyper) {
        this.natuqiTyper = natuqiTyper;
    }

    /**
     * Derived from natuqiTyper on each call, not read from the soinInf field: a type of 1 gives
     * true, and the SOAP default -1 gives false.
     */
    public boolean isSoinInf() {
        return this.getNatuqiTyper() == 1;
    }

    public void setSoinInf(boolean soinInf) {
        this.soinInf = soinInf;
    }

    public int getCategorieId() {
        return categorieId;
    }

    public void setCategorieId(int categorieId) {
        this.categorieId = categorieId;
    }

    public Integer getTypePersonnelCalculActe() {
        return typePersonnelCalculActe;
    }

    public void setTypePersonnelCalculActe(Integer typePersonnelCalculActe) {
        this.typePersonnelCalculActe = typePersonnelCalculActe;
    }

    public String getLibelleCalculActe() {
        return libelleCalculActe;
    }

    public void setLibelleCalculActe(String libelleCalculActe) {
        this.libelleCalculActe = libelleCalculActe;
    }

    public Double getCoefficientCotation() {
        return coefficientCotation;
    }

    public void setCoefficientCotation(Double coefficientCotation) {
        this.coefficientCotation = coefficientCotation;
    }

    public CategorieSoin getCategorieSoin() {
        return categorieSoin;
    }

    public void setCategorieSoin(CategorieSoin categorieSoin) {
        this.categorieSoin = categorieSoin;
    }

    public Soin() {
    }

    /**
     * Computes soinInf from the type code and leaves the cotation values and the category object
     * null.
     */
    public Soin(int id, String libelle, int natuqiTyper, int categorieId) {
        this.id = id;
        this.libelle = libelle;
        this.natuqiTyper = natuqiTyper;
        this.soinInf = this.natuqiTyper == 1;
        this.categorieId = categorieId;
    }

    public Soin(SoapObject soapObject) {
        // A missing code becomes -1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        this.id = soapObject.getProperty("Natuso_code") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Natuso_code")) : -1;
        this.libelle = soapObject.getPropertySafelyAsString("Natuso_libe");
        this.natuqiTyper = soapObject.getProperty("Natuqi_typer") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Natuqi_typer")) : -1;
        this.soinInf = this.natuqiTyper == 1;
        this.categorieId = soapObject.getProperty("Nacate_code") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Nacate_code")) : -1;
        // Both cotation values stay null unless present and non-null, and a null calculation type
        // turns the cotation suffix off in getLibelleWithCotation.
        this.typePersonnelCalculActe = soapObject.hasProperty("Vcal_typer") && soapObject.getProperty("Vcal_typer") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Vcal_typer")) : null;
        this.libelleCalculActe = soapObject.getPropertySafelyAsString("Vcal_libe");
        this.coefficientCotation = soapObject.hasProperty("Cota_coeff") && soapObject.getProperty("Cota_coeff") != null ? Double.parseDouble(soapObject.getPropertySafelyAsString("Cota_coeff")) : null;
    }

    public Soin(Parcel parcel) {
        this.id = parcel.readInt();
        this.libelle = parcel.readString();
        this.natuqiTyper = parcel.readInt();
        this.soinInf = parcel.readByte() != 0;
        this.categorieId = parcel.readInt();
        // readValue restores the null or the boxed value written by writeValue, which readInt and
        // readDouble could not do.
        this.typePersonnelCalculActe = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.libelleCalculActe = parcel.readString();
        this.coefficientCotation = (Double) parcel.readValue(Double.class.getClassLoader());
        this.categorieSoin = parcel.readParcelable(CategorieSoin.class.getClassLoader());
    }

    @Override
    public Soin create(SoapObject soapObject) {
        return new Soin(soapObject);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.libelle);
        dest.writeInt(this.natuqiTyper);
        dest.writeByte((byte) (this.soinInf ? 1 : 0));
        dest.writeInt(this.categorieId);
        dest.writeValue(this.typePersonnelCalculActe);
        dest.writeString(this.libelleCalculActe);
        dest.writeValue(this.coefficientCotation);
        // Written last, so the Parcel constructor must read it last.
        dest.writeParcelable(this.categorieSoin, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Soin> CREATOR = new Creator<Soin>() {
        @Override
        public Soin createFromParcel(Parcel source) {
            return new Soin(source);
        }

        @Override
        public Soin[] newArray(int size) {
            return new Soin[size];
        }
    };

    @Override
    public int compareTo(Soin another) {
        // Compares the capitalized labels ignoring case, so "abc" and "ABC" compare as 0.
        return this.getLibelle().compareToIgnoreCase(another.getLibelle());
    }

    @Override
    public int hashCode() {
        // Uses the id alone, matching equals.
        return id;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so null returns false; two instances with the same id are
        // equal whatever their labels.
        if (object != null && object instanceof Soin) {
            Soin other = (Soin) object;

            return this.getId() == other.getId();
        }
        return false;
    }
}
