package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Mobi'Soins
 * Constant Type format
 */
public class TypeConstante extends Validatable implements Parcelable, SoapObjectFactory<TypeConstante> {
	/**
	 * Missing SOAP values give -1 for id and typeAssocieId, and 0 or 0.0 for the other numbers.
	 * Code must tell "absent" apart from a real value on that basis.
	 */
	private int id;
	private String libelle;
	private double minValue;
	private double maxValue;
	private double normalValue;
	private String unite;
	private int typeAssocieId;
	private int typeGraph;
	private int nbDecimal;
	private boolean asurv;
	/**
	 * These three strings are stored exactly as received. No parsing into numbers happens in this
	 * class.
	 */
	private String taMaximales;
	private String taMinimales;
	private String taNormales;
	
	/**
	 * Get the id
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Set the id
	 * 
	 * @param value The id
	 */
	public void setId(int value) {
		this.id = value;
	}
	
	/**
	 * Get the label
	 * 
	 * @return the label
	 */
	public String getLibelle() {
		return libelle;
	}
	
	/**
	 * Set the label
	 * 
	 * @param value The label
	 */
	public void setLibelle(String value) {
		this.libelle = value;
	}
	
	/**
	 * Get the minimal value
	 * 
	 * @return the minimal value
	 */
	public double getMinValue() {
		return minValue;
	}
	
	/**
	 * Set the minimal value
	 * 
	 * @param value The minimal value
	 */
	public void setMinValue(double value) {
		this.minValue = value;
	}
	
	/**
	 * Get the maximal value
	 * 
	 * @return the maximal value
	 */
	public double getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Set the maximal value
	 * 
	 * @param value The maximal value
	 */
	public void setMaxValue(double value) {
		this.maxValue = value;
	}
	
	/**
	 * Get the normal value
	 * 
	 * @return the normal value
	 */
	public double getNormalValue() {
		return normalValue;
	}
	
	/**
	 * Set the normal value
	 * 
	 * @param value The normal value 
	 */
	public void setNormalValue(double value) {
		this.normalValue = value;
	}
	
	/**
	 * Get the unit
	 * 
	 * @return The unit
	 */
	public String getUnite() {
		return unite;
	}
	
	/**
	 * Set the unit
	 * 
	 * @param value The unit
	 */
	public void setUnite(String value) {
		this.unite = value;
	}
	
	/**
	 * Get the associate constant type id
	 * 
	 * @return the associate constant type id
	 */
	public int getTypeAssocieId() {
		return typeAssocieId;
	}
	
	/**
	 * Set the associate constant type id
	 * 
	 * @param value The associate constant type id
	 */
	public void setTypeAssocieId(int value) {
		this.typeAssocieId = value;
	}
	
	/**
	 * Get the graph type
	 * 
	 * @return the graph type
	 */
	public int getTypeGraph() {
		return typeGraph;
	}
	
	/**
	 * Set the graph type
	 * 
	 * @param value The graph type
	 */
	public void setTypeGraph(int value) {
		this.typeGraph = value;
	}
	
	/**
	 * Get the number of decimals
	 * 
	 * @return the number of decimals
	 */
	public int getNbDecimal() {
		return nbDecimal;
	}
	
	/**
	 * Set the number of decimals
	 * 
	 * @param value The number of decimals
	 */
	public void setNbDecimal(int value) {
		this.nbDecimal = value;
	}
	
	/**
	 * Get the asurv flag
	 * 
	 * @return the asurv flag
	 */
	public boolean isAsurv() {
		return asurv;
	}
	
	/**
	 * Set the asurv flag
	 * 
	 * @param value The asurv flag
	 */
	public void setAsurv(boolean value) {
		this.asurv = value;
	}
	
	/**
	 * Get the maximal values list
	 * 
	 * @return the maximal values list
	 */
	public String getTaMaximales() {
		return taMaximales;
	}
	
	/**
	 * Set the maximal values list
	 * 
	 * @param value The maximal values list
	 */
	public void setTaMaximales(String value) {
		this.taMaximales = value;
	}
	
	/**
	 * Get the minimal values list
	 * 
	 * @return the minimal values list
	 */
	public String getTaMinimales() {
		return taMinimales;
	}
	
	/**
	 * Set the minimal values list
	 * 
	 * @param value The minimal values list
	 */
	public void setTaMinimales(String value) {
		this.taMinimales = value;
	}
	
	/**
	 * Get the normal values list
	 * 
	 * @return the normal values list
	 */
	public String getTaNormales() {
		return taNormales;
	}
	
	/**
	 * Set the normal values list
	 * 
	 * @param value The normal values list
	 */
	public void setTaNormales(String value) {
		this.taNormales = value;
	}
	
	/**
	 * Empty constructor
	 */
	public TypeConstante() {
		
	}
	
	/**
	 * Constructor with every parameter
	 * 
	 * @param id The id
	 * @param libelle The libelle
	 * @param minValue The minimal value
	 * @param maxValue The maximal value
	 * @param normalValue The normal value
	 * @param unite The unit
	 * @param typeAssocieId The associate constant type id
	 * @param typeGraph The graph type
	 * @param nbDecimal The number of decimals
	 * @param asurv The asurv flag
	 * @param taMaximales The maximal values list
	 * @param taMinimales The minimal values list
	 * @param taNormales The normal values list
	 */
	public TypeConstante(int id, String libelle, double minValue, double maxValue,
			double normalValue, String unite, int typeAssocieId, int typeGraph,
			int nbDecimal, boolean asurv, String taMaximales, String taMinimales, String taNormales) {
		this.id = id;
		this.libelle = libelle;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.normalValue = normalValue;
		this.unite = unite;
		this.typeAssocieId = typeAssocieId;
		this.typeGraph = typeGraph;
		this.nbDecimal = nbDecimal;
		this.asurv = asurv;
		this.taMaximales = taMaximales;
		this.taMinimales = taMinimales;
		this.taNormales = taNormales;
	}
	
	/**
	 * Constructor using SoapObject instance
	 * 
	 * @param type The SoapObject instance
	 */
	public TypeConstante(SoapObject type) {
		// A present but non-numeric value throws NumberFormatException. Double.parseDouble takes
		// "." as decimal separator whatever the locale, so "36,5" throws while "36.5" gives 36.5.
		this.id = type.getPropertySafely("Csttyp_code", null) != null ? Integer.parseInt(type.getPropertySafelyAsString("Csttyp_code")) : -1;
		this.libelle = type.getPropertySafelyAsString("Csttyp_libelle");
		this.minValue = type.getPropertySafely("Csttyp_min", null) != null ? Double.parseDouble(type.getPropertySafelyAsString("Csttyp_min")) : 0.0;
		this.maxValue = type.getPropertySafely("Csttyp_max", null) != null ? Double.parseDouble(type.getPropertySafelyAsString("Csttyp_max")) : 0.0;
		this.normalValue = type.getPropertySafely("Csttyp_norm", null) != null ? Double.parseDouble(type.getPropertySafelyAsString("Csttyp_norm")) : 0.0;
		this.unite = type.getPropertySafelyAsString("Csttyp_unite");
		// -1 marks "no associated type", unlike the 0 defaults used for graph type and decimals.
		this.typeAssocieId = type.getPropertySafely("TypeConstanteAssocie", null) != null ? Integer.parseInt(type.getPropertySafelyAsString("TypeConstanteAssocie")) : -1;
		this.typeGraph = type.getPropertySafely("Csttyp_graph", null) != null ? Integer.parseInt(type.getPropertySafelyAsString("Csttyp_graph")) : 0;
		this.nbDecimal = type.getPropertySafely("Csttyp_nbdeci", null) != null ? Integer.parseInt(type.getPropertySafelyAsString("Csttyp_nbdeci")) : 0;
		// Only "true", in any case, gives true. Any other text or an absent property gives false.
		this.asurv = type.getPropertySafely("Csttyp_asurv", null) != null ? Boolean.valueOf(type.getPropertySafelyAsString("Csttyp_asurv")) : false;
		this.taMaximales = type.getPropertySafelyAsString("Maximales");
		this.taMinimales = type.getPropertySafelyAsString("Minimales");
		this.taNormales = type.getPropertySafelyAsString("Normales");
	}
	
	/**
	 * Constructor used by Parcel
	 * 
	 * @param input The Parcel instance
	 */
	public TypeConstante(Parcel input) {
		// Reads must follow the order and types of writeToParcel exactly: int, string, three
		// doubles, string, three ints, byte, three strings.
		this.id = input.readInt();
		this.libelle = input.readString();
		this.minValue = input.readDouble();
		this.maxValue = input.readDouble();
		this.normalValue = input.readDouble();
		this.unite = input.readString();
		this.typeAssocieId = input.readInt();
		this.typeGraph = input.readInt();
		this.nbDecimal = input.readInt();
		this.asurv = input.readByte() != 0;
		this.taMaximales = input.readString();
		this.taMinimales = input.readString();
		this.taNormales = input.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel output, int flag) {
		// Write order must match the Parcel constructor. Reordering here without changing it there
		// silently shifts every later field.
		output.writeInt(this.id);
		output.writeString(this.libelle);
		output.writeDouble(this.minValue);
		output.writeDouble(this.maxValue);
		output.writeDouble(this.normalValue);
		output.writeString(this.unite);
		output.writeInt(this.typeAssocieId);
		output.writeInt(this.typeGraph);
		output.writeInt(this.nbDecimal);
		output.writeByte((byte) (this.asurv ? 1 : 0));
		output.writeString(this.taMaximales);
		output.writeString(this.taMinimales);
		output.writeString(this.taNormales);
	}
	
	public static final Creator<TypeConstante> CREATOR = new Creator<TypeConstante>() {
		
		@Override
		public TypeConstante[] newArray(int size) {
			return new TypeConstante[size];
		}
		
		@Override
		public TypeConstante createFromParcel(Parcel input) {
			return new TypeConstante(input);
		}
	};
	
	@Override
	public TypeConstante create(SoapObject soap) {
		return new TypeConstante(soap);
	}
	
	/**
	 * Equality uses the id alone. Two instances with the same id are equal even if label, bounds
	 * or unit differ.
	 */
	@Override
	public boolean equals(Object other) {
		// Variables
		boolean result = true;
		
		// Entry tests
		if (other == null) {
			return false;
		} else if (!(other instanceof TypeConstante)) {
			return false;
		}
		
		// Objects casting
		TypeConstante typeConst = (TypeConstante) other;
		
		// Comparisons
		if (this.getId() != typeConst.getId()) {
			result = false;
		}
		
		// Return
		return result;
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}
	
}
