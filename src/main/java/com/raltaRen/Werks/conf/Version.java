/*
 * Holds fixed release constants for the program and exposes them through static getters; the full
 * version string joins the short number, the build count and the build date.
 */
package com.raltaRen.Werks.conf;

public class Version {

	private static final int build = 6080;

	private static final String ver_str = "3.4.6 (Build " + build + ")";

	private static final String short_ver_str = "3.4.6";

	private static final String date = "Sun Jan 31 08:30:37 CST 2016";

	public static int getBuildNumber() {
		return build;
	}

	public static String getVersionDate() {
		return date;
	}

	public static String getVersionString() {
		return ver_str + " (" + date + ")";
	}

	public static String getShortVersionString() {
		return short_ver_str;
	}
}
