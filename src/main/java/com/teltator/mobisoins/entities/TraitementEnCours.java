package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Traitements en cours
 */
@Deprecated
public class TraitementEnCours extends Validatable implements Parcelable, SoapObjectFactory<TraitementEnCours> {
    /**
     * Id
     */
    private int id;
    /**
     * Id du malade
     */
    private String maladeId;
    /**
     * Libellé
     */
    private String libelle;
    /**
     * Date ordonnance
     */
    private String dateOrdonnance;
    /**
     * Date début
     */
    private String dateDebut;
    /**
     * Date fin
     */
    private String dateFin;
    /**
     * Date de renouvellement
     */
    private String dateRenouvellement;
    /**
     * Prescripteur
     */
    private String prescripteur;
    /**
     * Mode d'administration
     */
    private String modeAdministration;
    /**
     * Remarques
     */
    private String remarques;
    /**
     * Dosage
     */
    private String dosage;
    /**
     * Affiche la posologie
     */
    private boolean affichagePosologie;
    /**
     * Posologie
     */
    private String posologie;
    /**
     * Nombre de comprimés
     */
    private String nbComprimes;
    /**
     * Nombre de comprimés le matin
     */
    private String nbMatin;
    /**
     * Nombre de comprimés le midi
     */
    private String nbMidi;
    /**
     * Nombre de comprimés l'après-midi
     */
    private String nbApresMidi;
    /**
     * Nombre de comprimés le soir
     */
    private String nbSoir;
    /**
     * Nombre de comprimés le coucher
     */
    private String nbCoucher;
    /**
     * Condition particulière
     */
    private String conditionParticuliere;

    /**
     * Récupère l'identifiant
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Change l'Id
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Récupère l'Id du malade
     * @return
     */
    public String getMaladeId() {
        return maladeId;
    }

    /**
     * Change l'Id du malade
     * @param maladeId
     */
    public void setMaladeId(String maladeId) {
        this.maladeId = maladeId;
    }

    /**
     * Récupère le libellé
     * @return
     */
    public String getLibelle() {
        return libelle;
    }

    /**
     * Change le libellé
     * @param libelle
     */
    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    /**
     * Récupère la date de l'ordonnance
     * @return
     */
    public String getDateOrdonnance() {
        return dateOrdonnance;
    }

    /**
     * Change la date de l'ordonnance
     * @param dateOrdonnance
     */
    public void setDateOrdonnance(String dateOrdonnance) {
        this.dateOrdonnance = dateOrdonnance;
    }

    /**
     * Récupère la date de début
     * @return
     */
    public String getDateDebut() {
        return dateDebut;
    }

    /**
     * Change la date de début
     * @param dateDebut
     */
    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    /**
     * Récupère la date de fin
     * @return
     */
    public String getDateFin() {
        return dateFin;
    }

    /**
     * Change la date de fin
     * @param dateFin
     */
    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }

    /**
     * Récupère la date de renouvellement
     * @return
     */
    public String getDateRenouvellement() {
        return dateRenouvellement;
    }

    /**
     * Change la date de renouvellement
     * @param dateRenouvellement
     */
    public void setDateRenouvellement(String dateRenouvellement) {
        this.dateRenouvellement = dateRenouvellement;
    }

    /**
     * Récupère le prescripteur
     * @return
     */
    public String getPrescripteur() {
        return prescripteur;
    }

    /**
     * Change le prescripteur
     * @param prescripteur
     */
    public void setPrescripteur(String prescripteur) {
        this.prescripteur = prescripteur;
    }

    /**
     * Récupère le mode d'administration
     * @return
     */
    public String getModeAdministration() {
        return modeAdministration;
    }

    /**
     * Change le mode d'administration
     * @param modeAdministration
     */
    public void setModeAdministration(String modeAdministration) {
        this.modeAdministration = modeAdministration;
    }

    /**
     * Récupère les remarques
     * @return
     */
    public String getRemarques() {
        return remarques;
    }

    /**
     * Change les remarques
     * @param remarques
     */
    public void setRemarques(String remarques) {
        this.remarques = remarques;
    }

    /**
     * Récupère le dosage
     * @return
     */
    public String getDosage() {
        return dosage;
    }

    /**
     * Change le dosage
     * @param dosage
     */
    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    /**
     * Détermine si on doit afficher la posologie
     * @return true si on doit afficher la posologie, false sinon
     */
    public boolean isAffichagePosologie() {
        return affichagePosologie;
    }

    /**
     * Active/désactive l'affichage de la posologie
     * @param affichagePosologie
     */
    public void setAffichagePosologie(boolean affichagePosologie) {
        this.affichagePosologie = affichagePosologie;
    }

    /**
     * Récupère la posologie
     * @return
     */
    public String getPosologie() {
        return posologie;
    }

    /**
     * Change la posologie
     * @param posologie
     */
    public void setPosologie(String posologie) {
        this.posologie = posologie;
    }

    /**
     * Récupère le nombre de comprimés
     * @return
     */
    public String getNbComprimes() {
        return nbComprimes;
    }

    /**
     * Change le nombre de comprimés
     * @param nbComprimes
     */
    public void setNbComprimes(String nbComprimes) {
        this.nbComprimes = nbComprimes;
    }

    /**
     * Récupère le nombre de comprimés le matin
     * @return
     */
    public String getNbMatin() {
        return nbMatin;
    }

    /**
     * Change le nombre de comprimés
     * @param nbMatin
     */
    public void setNbMatin(String nbMatin) {
        this.nbMatin = nbMatin;
    }

    /**
     * Récupère le nombre de comprimés le midi
     * @return
     */
    public String getNbMidi() {
        return nbMidi;
    }

    /**
     * Change le nombre de comprimés
     * @param nbMidi
     */
    public void setNbMidi(String nbMidi) {
        this.nbMidi = nbMidi;
    }

    /**
     * Récupère le nombre de comprimés l'après-midi
     * @return
     */
    public String getNbApresMidi() {
        return nbApresMidi;
    }

    /**
     * Change le nombre de comprimés
     * @param nbApresMidi
     */
    public void setNbApresMidi(String nbApresMidi) {
        this.nbApresMidi = nbApresMidi;
    }

    /**
     * Récupère le nombre de comprimés le soir
     * @return
     */
    public String getNbSoir() {
        return nbSoir;
    }

    /**
     * Change le nombre de comprimés
     * @param nbSoir
     */
    public void setNbSoir(String nbSoir) {
        this.nbSoir = nbSoir;
    }

    /**
     * Récupère le nombre de comprimés la nuit
     * @return
     */
    public String getNbCoucher() {
        return nbCoucher;
    }

    /**
     * Change le nombre de comprimés
     * @param nbCoucher
     */
    public void setNbCoucher(String nbCoucher) {
        this.nbCoucher = nbCoucher;
    }

    /**
     * Récupère les conditions particulières
     * @return
     */
    public String getConditionParticuliere() {
        return conditionParticuliere;
    }

    /**
     * Change les conditions particulière
     * @param conditionParticuliere
     */
    public void setConditionParticuliere(String conditionParticuliere) {
        this.conditionParticuliere = conditionParticuliere;
    }

    public TraitementEnCours() {

    }

    /**
     * Constructeur
     * @param instance
     */
    public TraitementEnCours(SoapObject instance) {
        // A missing Id becomes -1. A present but non-numeric value makes parseInt throw.
        this.id = instance.getProperty("Id") != null ? Integer.parseInt(instance.getPropertySafelyAsString("Id")) : -1;
        this.maladeId = instance.getPropertySafelyAsString("MaladeId");
        this.libelle = instance.getPropertySafelyAsString("Libelle");
        this.dateOrdonnance = instance.getPropertySafelyAsString("DateOrdonnance");
        this.dateDebut = instance.getPropertySafelyAsString("DateDebut");
        this.dateFin = instance.getPropertySafelyAsString("DateFin");
        this.dateRenouvellement = instance.getPropertySafelyAsString("DateRenouvellement");
        this.prescripteur = instance.getPropertySafelyAsString("Prescripteur");
        this.modeAdministration = instance.getPropertySafelyAsString("ModeAdministration");
        this.remarques = instance.getPropertySafelyAsString("Remarques");
        this.dosage = instance.getPropertySafelyAsString("Dosage");
        // Only "true", in any case, gives true. A missing field or any other text gives false.
        this.affichagePosologie = instance.getProperty("AffichagePosologie") != null ? Boolean.valueOf(instance.getPropertySafelyAsString("AffichagePosologie")) : false;
        this.posologie = instance.getPropertySafelyAsString("Posologie");
        this.nbComprimes = instance.getPropertySafelyAsString("NbComprimes");
        this.nbMatin = instance.getPropertySafelyAsString("NbMatin");
        this.nbMidi = instance.getPropertySafelyAsString("NbMidi");
        this.nbApresMidi = instance.getPropertySafelyAsString("NbApresMidi");
        this.nbSoir = instance.getPropertySafelyAsString("NbSoir");
        this.nbCoucher = instance.getPropertySafelyAsString("NbCoucher");
        this.conditionParticuliere = instance.getPropertySafelyAsString("ConditionParticuliere");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Création à partir du Parcel
     * @param p
     */
    public TraitementEnCours(Parcel p) {
        // Read order must mirror writeToParcel exactly, all twenty fields from id to
        // conditionParticuliere.
        this.id = p.readInt();
        this.maladeId = p.readString();
        this.libelle = p.readString();
        this.dateOrdonnance = p.readString();
        this.dateDebut = p.readString();
        this.dateFin = p.readString();
        this.dateRenouvellement = p.readString();
        this.prescripteur = p.readString();
        this.modeAdministration = p.readString();
        this.remarques = p.readString();
        this.dosage = p.readString();
        this.affichagePosologie = p.readByte() != 0;
        this.posologie = p.readString();
        this.nbComprimes = p.readString();
        this.nbMatin = p.readString();
        this.nbMidi = p.readString();
        this.nbApresMidi = p.readString();
        this.nbSoir = p.readString();
        this.nbCoucher = p.readString();
        this.conditionParticuliere = p.readString();
    }

    @Override
    public TraitementEnCours create(SoapObject instance) {
        return new TraitementEnCours(instance);
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Order must match the Parcel constructor. The boolean is written as a byte, 1 or 0.
        dest.writeInt(this.id);
        dest.writeString(this.maladeId);
        dest.writeString(this.libelle);
        dest.writeString(this.dateOrdonnance);
        dest.writeString(this.dateDebut);
        dest.writeString(this.dateFin);
        dest.writeString(this.dateRenouvellement);
        dest.writeString(this.prescripteur);
        dest.writeString(this.modeAdministration);
        dest.writeString(this.remarques);
        dest.writeString(this.dosage);
        dest.writeByte((byte) (this.affichagePosologie ? 1 : 0));
        dest.writeString(this.posologie);
        dest.writeString(this.nbComprimes);
        dest.writeString(this.nbMatin);
        dest.writeString(this.nbMidi);
        dest.writeString(this.nbApresMidi);
        dest.writeString(this.nbSoir);
        dest.writeString(this.nbCoucher);
        dest.writeString(this.conditionParticuliere);
    }

    public static Parcelable.Creator<TraitementEnCours> CREATOR= new Parcelable.Creator<TraitementEnCours>() {
        @Override
        public TraitementEnCours createFromParcel(Parcel in) {
            return new TraitementEnCours(in);
        }

        @Override
        public TraitementEnCours[] newArray(int size) {
            return new TraitementEnCours[size];
        }
    };

    /**
     * Récupère le libellé complet
     * @return
     */
    public String getCompleteLibelle() {
        // Builds "libelle (mode - posologie)". The bracket part appears only when the
        // administration mode is non-empty and posology display is on; otherwise the label alone
        // is returned. With libelle L, mode M and posologie P the result is "L (M - P)", each part
        // passed through capitalize. With an empty posologie it is "L (M)".
        String libelle = StringUtils.capitalize(this.getLibelle());
        String infos = "";
        if (!StringUtils.isEmpty(this.getModeAdministration()) && this.isAffichagePosologie()) {
            if (!StringUtils.isEmpty(this.getModeAdministration())) {
                infos = "(" + StringUtils.capitalize(this.getModeAdministration());
            }
            if (this.isAffichagePosologie() && !TextUtils.isEmpty(this.getPosologie())) {
                infos += " - " + StringUtils.capitalize(this.getPosologie());
            }
            infos += ")";
        }
        // infos stays empty when the outer condition fails, so no trailing space is added to the
        // label.
        if (!StringUtils.isBlank(infos)) {
            libelle = String.format("%s %s", libelle, infos);
        }
        return libelle;
    }

    /**
     * Récupère les autres informations du traitement
     * @return
     */
    public String getInfos() {
        // Example: ordonnance d1, fin d2 and prescripteur X give "A partir du d1 jusqu'au d2 par
        // X", with each date formatted by formatDateOnly.
        String infos = "";
        String date = "";
        // The prescription date wins over the start date; the start date is used only when the
        // prescription date is empty.
        if (!StringUtils.isEmpty(this.getDateOrdonnance())) {
            date = DateUtils.formatDateOnly(this.getDateOrdonnance());
        }
        else if (!StringUtils.isEmpty(this.getDateDebut())) {
            date = DateUtils.formatDateOnly(this.getDateDebut());
        }
        if (!StringUtils.isBlank(date)) {
            infos = "A partir du " + date;
        }
        // "Jusqu'au" is capitalized only when it opens the text.
        if (!StringUtils.isEmpty(this.getDateFin())) {
            if (!StringUtils.isBlank(infos)) {
                infos += " jusqu'au ";
            }
            else {
                infos += "Jusqu'au ";
            }
            infos += DateUtils.formatDateOnly(this.getDateFin());
        }
        if (!StringUtils.isEmpty(this.getPrescripteur())) {
            // Appended even when no date was found, so the result then starts with a space: " par
            // X".
            infos += " par " + this.getPrescripteur();
        }
        return infos;
    }

    /**
     * Récupère la posologie complète
     * @return
     */
    public String getPosologieComplete() {
        // Rewrites the counts part of the posologie. Example: posologie "2 cp [...]" with NbMatin
        // "1" and NbSoir "2" gives "2 cp [1 le matin, 2 le soir]". Moments with a count of 0 are
        // left out.
        String posologie = this.getPosologie();
        // Any exception leaves the posologie as received. A null posologie returns null, and one
        // without "[" makes substring throw, so it is returned unchanged.
        try {
            String qte = posologie.substring(0, posologie.indexOf("["));
            int matin = this.getIntValue(this.getNbMatin());
            int midi = this.getIntValue(this.getNbMidi());
            int apresMidi = this.getIntValue(this.getNbApresMidi());
            int soir = this.getIntValue(this.getNbSoir());
            int coucher = this.getIntValue(this.getNbCoucher());
            List<String> parties = new ArrayList<>();
            if (matin > 0) {
                parties.add(String.format("%d le matin", matin));
            }
            if (midi > 0) {
                parties.add(String.format("%d le midi", midi));
            }
            if (apresMidi > 0) {
                parties.add(String.format("%d l'après-midi", apresMidi));
            }
            if (soir > 0) {
                parties.add(String.format("%d le soir", soir));
            }
            if (coucher > 0) {
                parties.add(String.format("%d la nuit", coucher));
            }
            // When every count is 0 or unreadable, the original text is kept, brackets included.
            if (parties.size() > 0) {
                String result = StringUtils.join(parties, ", ");
                posologie = String.format("%s [%s]", qte.trim(), result);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return posologie;
    }

    // Convertit une chaine de caractères en entier
    private int getIntValue(String s) {
        // Anything but a non-empty run of digits gives 0, so "1.5", "-1" and " 2" all become 0. A
        // digit string beyond the int range still makes parseInt throw.
        int result = 0;
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            result = Integer.parseInt(s);
        }
        return result;
    }
}
