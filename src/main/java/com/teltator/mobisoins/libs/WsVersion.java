/*
 * Parses a dotted web service version into static major, minor, build and revision numbers, and
 * compares other versions with it. Building an instance stores the string in shared static state
 * and parses it, so isAtLeast, isBelow and toString follow the version set last. Missing parts
 * read as 0.
 */
package com.teltator.mobisoins.libs;

import android.text.TextUtils;

public final class WsVersion {

	public static WsVersion	instance;

	public static String	currentVersion;

	private static int		major;

	public static int		minor;

	public static int		build;

	public static int		revision;

	public static final class VersionPart {
		public static final int	MAJOR		= 1;

		public static final int	MINOR		= 2;

		public static final int	BUILD		= 3;

		public static final int	REVISION	= 4;

		private static final int[] VALUES   = new int[] { MAJOR, MINOR, BUILD, REVISION };

		protected VersionPart() {
		}
	}

	public WsVersion(String version) {
		WsVersion.currentVersion = version;
		parseVersion();
	}

	public static void parseVersion() {
		if (TextUtils.isEmpty(currentVersion)) return;

		String[] parts = currentVersion.split("\\."); //$NON-NLS-1$
		major = partAt(parts, VersionPart.MAJOR);
		minor = partAt(parts, VersionPart.MINOR);
		build = partAt(parts, VersionPart.BUILD);
		revision = partAt(parts, VersionPart.REVISION);
	}

	/**
	 * Part numbers start at 1: for "2.5", MINOR (2) reads parts[1] = 5, and BUILD (3) gives 0
	 * because there are only two parts.
	 */
	private static int partAt(String[] parts, int part) {
		if (parts.length < part) return 0;
		return Integer.parseInt(parts[part - 1]);
	}

	public static int getPart(String version, int part) {
		if (TextUtils.isEmpty(version)) return 0;
		String[] parts = version.split("\\."); //$NON-NLS-1$
		return partAt(parts, part);
	}

	/**
	 * An empty argument gives false, so isBelow returns true for it.
	 */
	public static boolean isAtLeast(String version) {
		if (TextUtils.isEmpty(version)) return false;
		return WsVersion.compareVersions(WsVersion.currentVersion, version) >= 0;
	}

	public static boolean isBelow(String version) {
		return !isAtLeast(version);
	}

	/**
	 * Skips leading parts that are equal as text, then compares the first differing part as a
	 * number: "1.2.10" against "1.2.9" gives 1. When one version is a prefix of the other, the
	 * longer one wins, so "1.2" against "1.2.0" gives -1.
	 */
	private static int compareVersions(String v1, String v2) {
		String[] a1 = v1.split("\\."); //$NON-NLS-1$
		String[] a2 = v2.split("\\."); //$NON-NLS-1$

		int i = 0;
		for ( ; i < a1.length && i < a2.length; i++) {
			String p1 = a1[i];
			String p2 = a2[i];

			if (!p1.equals(p2)) break;
		}

		if (i < a1.length && i < a2.length) {
			Integer i1 = Integer.valueOf(a1[i]);
			Integer i2 = Integer.valueOf(a2[i]);

			return Integer.signum(i1.compareTo(i2));
		} else {
			return Integer.signum(a1.length - a2.length);
		}
	}

	@Override
	public final String toString() {
		return String.format("WsVersion %d.%d.%d.%d", major, minor, build, revision); //$NON-NLS-1$
	}

}
