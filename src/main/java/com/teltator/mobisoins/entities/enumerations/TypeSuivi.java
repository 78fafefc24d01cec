/*
 * Lists the follow-up categories and converts them to and from numeric discipline codes.
 * getRealName gives a lowercase label. getRealDiscCode gives the discipline code, which is not the
 * same as the enum id (MEDECIN has id 0 but code 2). The two static overloads do the reverse
 * mapping. One takes the user and service to decide the infirmier case, the other reads it from an
 * Entretien. A round trip does not always give back the starting value: INFIRMIER and AUTRES both
 * produce 5, and 5 maps back to INFIRMIER only under an extra condition.
 */
package com.teltator.mobisoins.entities.enumerations;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.entities.Entretien;
import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.libs.WsVersion;

/**
 * Liste des types de suivi
 */
public enum TypeSuivi {
    MEDECIN(0),
    INFIRMIER(1),
    AUTRES(2),
    SOCIAL(3),
    PSY(4),
    PREADMISSION(5),
    DIETETIQUE(8);


    private int id;


    TypeSuivi(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    /**
     * Returns an empty string for AUTRES. INFIRMIER, SOCIAL and PSY reuse the constant name, for
     * example "infirmier".
     */
    public final String getRealName() {
        String s;
        switch (this) {
            case MEDECIN:
                s = "médical";
                break;
            case INFIRMIER:
                s = name();
                break;
            case AUTRES:
                s = "";
                break;
            case SOCIAL:
                s = name();
                break;
            case PSY:
                s = name();
                break;
            case DIETETIQUE:
                s = "diététique";
                break;
            case PREADMISSION:
                s = "préadmission";
                break;
            default:
                s = name();
        }
        // Lowercasing uses the application locale rather than the device default, so accented and
        // ASCII labels convert consistently.
        return s.toLowerCase(AppConfig.locale);
    }

    /**
     * Examples: MEDECIN gives 2, SOCIAL 3, PSY 4, INFIRMIER and AUTRES both give 5, and DIETETIQUE
     * gives 8.
     */
    public final int getRealDiscCode() {
        int res;
        switch (this) {
            case MEDECIN:
                res = 2;
                break;
            case INFIRMIER:
            case AUTRES:
                res = 5;
                break;
            case SOCIAL:
                res = 3;
                break;
            case PSY:
                res = 4;
                break;
            case DIETETIQUE:
                res = 8;
                break;
            case PREADMISSION:
                // Code 13 seulement si la version des web services le permet
                if (WsVersion.instance != null && WsVersion.isAtLeast("1.81.2.0")) {
                    // Otherwise preadmission falls back to code 0; both values are read back as
                    // PREADMISSION.
                    res = 13;
                } else
                    res = 0;
                break;
            default:
                res = -1;
        }
        return res;
    }

    /**
     * Unknown codes stay AUTRES. For code 5, a null user or a null service also leaves AUTRES.
     */
    public static TypeSuivi getTypeSuiviFromCodeDiscipline(int codeDiscipline, Personnel utilisateur, Service serviceAccueillant) {
        TypeSuivi res = AUTRES;
        switch (codeDiscipline) {
            case 2:
                res = MEDECIN;
                break;
            case 5:
                if (utilisateur != null && serviceAccueillant != null) {
                    // Only users whose personnel group in the hosting service equals the IDE group
                    // are classed as INFIRMIER; other staff on code 5 stay AUTRES.
                    if (utilisateur.getTypePersonnelGroupe(serviceAccueillant) == TypePersonnel.getGroupIDE())
                        res = INFIRMIER;
                }
                break;
            case 3:
                res = SOCIAL;
                break;
            case 4:
                res = PSY;
                break;
            // Accepts both codes getRealDiscCode can produce for PREADMISSION, whatever the web
            // service version.
            case 13:
            case 0:
                res = PREADMISSION;
                break;
            case 8:
                res = DIETETIQUE;
                break;
        }
        return res;
    }

    /**
     * Cette méthode est une copie de la version utilisant le code discipline et les droits
     * utilisateurs, mais en utilisant les informations déjà propres à l'entretien pour déterminer
     * la catégorie de cet entretien.
     *
     * @param entretien l'entretien à analyser.
     */
    public static TypeSuivi getTypeSuiviFromCodeDiscipline(Entretien entretien) {
        // entretien must be non-null, since its discipline code is read right away.
        TypeSuivi res = AUTRES;
        int codeDiscipline = entretien.getDiscCode();
        switch (codeDiscipline) {
            case 2:
                res = MEDECIN;
                break;
            case 5:
                // Suivi infirmier seulement si l'entretien est marqué comme tel
                if (entretien.isSuiviInfirmier())
                    res = INFIRMIER;
                break;
            case 3:
                res = SOCIAL;
                break;
            case 4:
                res = PSY;
                break;
            case 13:
            case 0:
                res = PREADMISSION;
                break;
            case 8:
                res = DIETETIQUE;
                break;
        }
        return res;
    }

}
