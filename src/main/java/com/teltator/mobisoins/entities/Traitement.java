package com.teltator.mobisoins.entities;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;

import org.ksoap2.serialization.SoapObject;

/**
 * Traitement de référence (table "Traitements" : id, libelle)
 */
public class Traitement extends Validatable implements SoapObjectFactory<Traitement> {

	private int id;
	public int getId() { return id; }
	public void setId(int value) { this.id = value; }
	private String libelle;
	public String getLibelle() { return libelle; }
	public void setLibelle(String value) { this.libelle = value; }

	public Traitement() {
	}

	/**
	 * @param object L'object SOAP associé
	 */
	public Traitement(SoapObject object) {
		// An absent Id becomes -1. A non-numeric id throws NumberFormatException.
		this.id = object.hasProperty("Id") && object.getProperty("Id") != null ? Integer.parseInt(object.getPropertySafelyAsString("Id")) : -1;
		this.libelle = object.getPropertySafelyAsString("Libelle");
	}

	@Override
	public Traitement create(SoapObject object) {
		return new Traitement(object);
	}
}
