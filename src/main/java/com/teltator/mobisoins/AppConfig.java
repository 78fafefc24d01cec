/*
 * Holds fixed app-wide settings: the French locale, the device time zone read once at class load,
 * the support contact list and the APK download URLs.
 */
package com.teltator.mobisoins;

import java.util.Locale;
import java.util.TimeZone;

public final class AppConfig {
	public static final Locale locale = Locale.FRANCE;
	public static final TimeZone timeZone = TimeZone.getDefault();
	
	//contacts
	public static final String[] supportEmails = {"support@mobisoins.example"};

	
	//APK
	public static final String apkUrl = String.format("https://%s/apk", "downloads.example");
	public static final String latestVersionUrl = String.format("%s/%s", apkUrl, "latest-mobisoins.json");
}
