// Stand-in for the AdsMogo mediation SDK (not the real SDK): its log, printed to standard output.
package com.adsmogo.util;

public class L {
	public static void d(String tag, String msg) {
		System.out.println("D/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		System.out.println("E/" + tag + ": " + msg);
	}

	public static void d_developer(String tag, String msg) {
		System.out.println("D/" + tag + " (developer): " + msg);
	}
}
