package com.teltator.mobisoins.entities;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.utils.DateUtils;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.ksoap2.serialization.SoapObject;

/**
 * Cette classe représente le fichier qui contient la date de la dernière synchronisation et les derniers identifiants
 * des tables synchronisées
 */

public class DbMarker implements SoapObjectFactory<DbMarker>, Serializable {
    /**
     * Stays null until updateLastSynchro or setLastSynchro runs, because no constructor sets it.
     * updateLastSynchro writes it as "yyyy-MM-dd HH:mm:ss".
     */
    private String lastSynchro;
    private int    nacate;
    private int    natuso;
    private int    typeve;
    private int    csttyp;
    private int    cibl;
    private int    dstd;
    private int    acti;
    private int    resu;
    private int    pema;
    private int    typerso;
    private int    tfev;

    public String getLastSynchro() {
        return lastSynchro;
    }

    public void setLastSynchro(String lastSynchro) {
        this.lastSynchro = lastSynchro;
    }

    public int getNacate() {
        return nacate;
    }

    public void setNacate(int nacate) {
        this.nacate = nacate;
    }

    public int getNatuso() {
        return natuso;
    }

    public void setNatuso(int natuso) {
        this.natuso = natuso;
    }

    public int getTypeve() {
        return typeve;
    }

    public void setTypeve(int typeve) {
        this.typeve = typeve;
    }

    public int getCsttyp() {
        return csttyp;
    }

    public void setCsttyp(int csttyp) {
        this.csttyp = csttyp;
    }

    public int getCibl() {
        return cibl;
    }

    public void setCibl(int cibl) {
        this.cibl = cibl;
    }

    public int getDstd() {
        return dstd;
    }

    public void setDstd(int dstd) {
        this.dstd = dstd;
    }

    public int getActi() {
        return acti;
    }

    public void setActi(int acti) {
        this.acti = acti;
    }

    public int getResu() {
        return resu;
    }

    public void setResu(int resu) {
        this.resu = resu;
    }

    public int getPema() {
        return pema;
    }

    public void setPema(int pema) {
        this.pema = pema;
    }

    public int getTyperso() {
        return typerso;
    }

    public void setTyperso(int typerso) {
        this.typerso = typerso;
    }

    public int getTfev() {
        return tfev;
    }

    public void setTfev(int tfev) {
        this.tfev = tfev;
    }

    /**
     * Every counter starts at 0, the same value Java gives to int fields. A 0 here means nothing
     * has been recorded for that table yet.
     */
    public DbMarker() {
        this.nacate  = 0;
        this.natuso  = 0;
        this.typeve  = 0;
        this.csttyp  = 0;
        this.cibl    = 0;
        this.dstd    = 0;
        this.acti    = 0;
        this.resu    = 0;
        this.pema    = 0;
        this.typerso = 0;
        this.tfev    = 0;
    }

    /**
     * Construit un nouveau DbMarker à partir d'autres identifiants de table
     *
     * @param nacate       L'identifiant le plus élevé du type d'intervention
     * @param natuso       L'identifiant le plus élevé du type d'évènement de transmission
     * @param typeve       L'identifiant le plus élevé des évènements
     */
    public DbMarker(int nacate,
                    int natuso,
                    int typeve) {
        // Each longer constructor adds one trailing field. Fields a constructor does not take stay
        // at 0; here csttyp through tfev are 0.
        this.nacate  = nacate;
        this.natuso  = natuso;
        this.typeve  = typeve;
    }

    /**
     * Construit un nouveau DbMarker à partir d'autres identifiants de table
     *
     * @param nacate       L'identifiant le plus élevé du type d'intervention
     * @param natuso       L'identifiant le plus élevé du type d'évènement de transmission
     * @param typeve       L'identifiant le plus élevé des évènements
     * @param csttyp       L'identifiant le plus élevé du type de constante
     * @param cibl         L'identifiant le plus élevé des transmissions ciblées
     * @param dstd         L'identifiant le plus élevé des données nursing
     * @param acti         L'identifiant le plus élevé des réalisations
     * @param resu         L'identifiant le plus élevé des résultats
     */
    public DbMarker(int nacate,
                    int natuso,
                    int typeve,
                    int csttyp,
                    int cibl,
                    int dstd,
                    int acti,
                    int resu) {
        this.nacate  = nacate;
        this.natuso  = natuso;
        this.typeve  = typeve;
        this.csttyp  = csttyp;
        this.cibl    = cibl;
        this.dstd    = dstd;
        this.acti    = acti;
        this.resu    = resu;
    }

    /**
     * Construit un nouveau DbMarker à partir d'autres identifiants de table
     *
     * @param nacate       L'identifiant le plus élevé du type d'intervention
     * @param natuso       L'identifiant le plus élevé du type d'évènement de transmission
     * @param typeve       L'identifiant le plus élevé des évènements
     * @param csttyp       L'identifiant le plus élevé du type de constante
     * @param cibl         L'identifiant le plus élevé des transmissions ciblées
     * @param dstd         L'identifiant le plus élevé des données nursing
     * @param acti         L'identifiant le plus élevé des réalisations
     * @param resu         L'identifiant le plus élevé des résultats
     * @param pema         L'identifiant le plus élevé des consommables
     */
    public DbMarker(int nacate,
                    int natuso,
                    int typeve,
                    int csttyp,
                    int cibl,
                    int dstd,
                    int acti,
                    int resu,
                    int pema) {
        this.nacate  = nacate;
        this.natuso  = natuso;
        this.typeve  = typeve;
        this.csttyp  = csttyp;
        this.cibl    = cibl;
        this.dstd    = dstd;
        this.acti    = acti;
        this.resu    = resu;
        this.pema    = pema;
    }

    /**
     * Construit un nouveau DbMarker à partir d'autres identifiants de table
     *
     * @param nacate       L'identifiant le plus élevé du type d'intervention
     * @param natuso       L'identifiant le plus élevé du type d'évènement de transmission
     * @param typeve       L'identifiant le plus élevé des évènements
     * @param csttyp       L'identifiant le plus élevé du type de constante
     * @param cibl         L'identifiant le plus élevé des transmissions ciblées
     * @param dstd         L'identifiant le plus élevé des données nursing
     * @param acti         L'identifiant le plus élevé des réalisations
     * @param resu         L'identifiant le plus élevé des résultats
     * @param pema         L'identifiant le plus élevé des consommables
     * @param typerso      L'identifiant le plus élevé des type de données de surveillance
     */
    public DbMarker(int nacate,
                    int natuso,
                    int typeve,
                    int csttyp,
                    int cibl,
                    int dstd,
                    int acti,
                    int resu,
                    int pema,
                    int typerso) {
        this.nacate  = nacate;
        this.natuso  = natuso;
        this.typeve  = typeve;
        this.csttyp  = csttyp;
        this.cibl    = cibl;
        this.dstd    = dstd;
        this.acti    = acti;
        this.resu    = resu;
        this.pema    = pema;
        this.typerso = typerso;
    }

    /**
     * Construit un nouveau DbMarker à partir d'autres identifiants de table
     *
     * @param nacate       L'identifiant le plus élevé du type d'intervention
     * @param natuso       L'identifiant le plus élevé du type d'évènement de transmission
     * @param typeve       L'identifiant le plus élevé des évènements
     * @param csttyp       L'identifiant le plus élevé du type de constante
     * @param cibl         L'identifiant le plus élevé des transmissions ciblées
     * @param dstd         L'identifiant le plus élevé des données nursing
     * @param acti         L'identifiant le plus élevé des réalisations
     * @param resu         L'identifiant le plus élevé des résultats
     * @param pema         L'identifiant le plus élevé des consommables
     * @param typerso      L'identifiant le plus élevé des type de données de surveillance
     * @param tfev         L'identifiant le plus élevé des évaluations
     */
    public DbMarker(int nacate,
                    int natuso,
                    int typeve,
                    int csttyp,
                    int cibl,
                    int dstd,
                    int acti,
                    int resu,
                    int pema,
                    int typerso,
                    int tfev) {
        this.nacate  = nacate;
        this.natuso  = natuso;
        this.typeve  = typeve;
        this.csttyp  = csttyp;
        this.cibl    = cibl;
        this.dstd    = dstd;
        this.acti    = acti;
        this.resu    = resu;
        this.pema    = pema;
        this.typerso = typerso;
        this.tfev    = tfev;
    }

    /**
     * Construit un nouveau DbMarker à partir d'un SoapObject
     *
     * @param so          Le SoapObject retourné suite à l'appel d'une méthode web
     */
    public DbMarker(SoapObject so) {
        // Each marker is optional. When it is absent or null the field keeps its default of 0. A
        // present but non-integer value makes Integer.parseInt throw and aborts construction.
        if(so.hasProperty("Marker_nacate") && so.getProperty("Marker_nacate") != null) {
            this.nacate  = Integer.parseInt(so.getPropertySafelyAsString("Marker_nacate"));
        }

        if(so.hasProperty("Marker_natuso") && so.getProperty("Marker_natuso") != null) {
            this.natuso  = Integer.parseInt(so.getPropertySafelyAsString("Marker_natuso"));
        }

        if(so.hasProperty("Marker_typeve") && so.getProperty("Marker_typeve") != null) {
            this.typeve  = Integer.parseInt(so.getPropertySafelyAsString("Marker_typeve"));
        }

        if(so.hasProperty("Marker_csttyp") && so.getProperty("Marker_csttyp") != null) {
            this.csttyp  = Integer.parseInt(so.getPropertySafelyAsString("Marker_csttyp"));
        }

        if(so.hasProperty("Marker_cibl") && so.getProperty("Marker_cibl") != null) {
            this.cibl    = Integer.parseInt(so.getPropertySafelyAsString("Marker_cibl"));
        }

        if(so.hasProperty("Marker_dstd") && so.getProperty("Marker_dstd") != null) {
            this.dstd    = Integer.parseInt(so.getPropertySafelyAsString("Marker_dstd"));
        }

        if(so.hasProperty("Marker_acti") && so.getProperty("Marker_acti") != null) {
            this.acti    = Integer.parseInt(so.getPropertySafelyAsString("Marker_acti"));
        }

        if(so.hasProperty("Marker_resu") && so.getProperty("Marker_resu") != null) {
            this.resu    = Integer.parseInt(so.getPropertySafelyAsString("Marker_resu"));
        }

        if(so.hasProperty("Marker_pema") && so.getProperty("Marker_pema") != null) {
            this.pema    = Integer.parseInt(so.getPropertySafelyAsString("Marker_pema"));
        }

        if(so.hasProperty("Marker_typerso") && so.getProperty("Marker_typerso") != null) {
            this.typerso = Integer.parseInt(so.getPropertySafelyAsString("Marker_typerso"));
        }

        if(so.hasProperty("Marker_tfev") && so.getProperty("Marker_tfev") != null) {
            this.tfev    = Integer.parseInt(so.getPropertySafelyAsString("Marker_tfev"));
        }
    }

    @Override
    public DbMarker create(SoapObject source) {
        return new DbMarker(source);
    }

    /**
     * Met à jour la date de dernière synchronisation avec la date et l'heure courante
     */
    public void updateLastSynchro() {
        // Uses the device's current time in its default time zone. The format matches the date
        // pattern that Constante parses.
        setLastSynchro(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Applique les préférences du service à un DBMarker
     *
     * @param marker       Le DBMarker
     * @param service      Le service à l'origine des préférences
     * @return DbMarker
     */
    public static DbMarker applyServicePreferencesToMarker(DbMarker marker, Service service) {
        // A null marker gives back a brand new all-zero marker, and the service preferences are
        // not applied to it, even when service is non-null.
        if(marker == null) {
            return new DbMarker();
        }

        // A null service returns the marker untouched. Otherwise the given marker is changed in
        // place, each table the service disables is set to -1, and the same instance is returned.
        // nacate, natuso, typeve and typerso are never changed here.
        if(service != null) {
            // cibl is kept while either the transmissions option or the narrative transmissions
            // option is on. It is set to -1 only when both are off.
            if(!service.isTransmissions() && !service.isTransmissionsNarratives()) {
                marker.setCibl(-1);
            }

            // dstd, acti and resu depend only on isTransmissions, so narrative transmissions alone
            // do not keep them.
            if(!service.isTransmissions()) {
                marker.setDstd(-1);
                marker.setActi(-1);
                marker.setResu(-1);
            }

            if(!service.isConstantes()) {
                marker.setCsttyp(-1);
            }

            if(!service.isConsommables()) {
                marker.setPema(-1);
            }

            if(!service.isEvaluations()) {
                marker.setTfev(-1);
            }
        }

        return marker;
    }
}
