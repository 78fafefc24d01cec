/*
 * Simple id and label pair for a patient list entry, filled directly or from a SoapObject's
 * lowercase "id" and "libelle" properties, and rendered by toString as "[id - libelle]".
 */
package com.teltator.mobisoins.entities;

import com.teltator.mobisoins.libs.SoapObjectFactory;

import org.ksoap2.serialization.SoapObject;

public class ListePatientsItem implements SoapObjectFactory<ListePatientsItem>
{
    public String id;
    public String libelle;

    public ListePatientsItem()
    {

    }

    public ListePatientsItem(String Id, String Libelle)
    {
        this.id = Id;
        this.libelle = Libelle;
    }

    /**
     * Both properties must be present and non-null, since toString is called on each property
     * value.
     */
    public ListePatientsItem(SoapObject soapObject)
    {
        this.id = soapObject.getProperty("id").toString();
        this.libelle =soapObject.getProperty("libelle").toString();
    }

    @Override
    public ListePatientsItem create(SoapObject soapObject)
    {
        return new ListePatientsItem(soapObject);
    }

    @Override
    public String toString()
    {
        return  String.format("[%s - %s]", this.id, this.libelle);
    }
}
