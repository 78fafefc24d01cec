/*
 * Sorts Android TelephonyManager network type codes into the generations 2G, 3G and 4G, or
 * TYPE_UNKNOWN for anything else. getNetworkType is the only logic: a switch over the platform
 * constants imported above, so it takes the raw int the telephony API reports and returns the
 * matching bucket.
 */
package com.teltator.mobisoins.entities.enumerations;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

/**
 * Enumération servant à identifier le type de réseau du téléphone
 */
public enum NetworkType {

    /**
     * Fallback bucket, returned for every code the switch does not list.
     */
    TYPE_UNKNOWN,
    TYPE_2G,
    TYPE_3G,
    TYPE_4G;

    //region Méthodes métier

    /**
     * Récupère le type associé à l'ID du réseau de téléphonie mobile
     * @param networkType   ID du réseau de téléphonie mobile
     * @return              type du réseau de téléphonie
     */
    public static NetworkType getNetworkType(int networkType) {
        // Each case groups several imported constants that fall through to a single return, so
        // adding a radio technology only means adding its constant to the matching case list.
        switch (networkType) {
            case NETWORK_TYPE_GPRS: case NETWORK_TYPE_EDGE: case NETWORK_TYPE_CDMA: case NETWORK_TYPE_1xRTT: case NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case NETWORK_TYPE_UMTS: case NETWORK_TYPE_EVDO_0: case NETWORK_TYPE_EVDO_A: case NETWORK_TYPE_HSDPA: case NETWORK_TYPE_HSUPA: case NETWORK_TYPE_HSPA: case NETWORK_TYPE_EVDO_B: case NETWORK_TYPE_EHRPD: case NETWORK_TYPE_HSPAP:
                return TYPE_3G;
            // LTE is the only code that leads to TYPE_4G.
            case NETWORK_TYPE_LTE:
                return TYPE_4G;
            // Any value not listed above lands here, including codes the platform may add later,
            // so callers always get a non-null result.
            default:
                return TYPE_UNKNOWN;
        }
    }

    //endregion

}
