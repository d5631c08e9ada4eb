// Stand-in for the AdsMogo mediation SDK (not the real SDK): the host's interstitial core, which
// counts clicks and takes what an interstitial adapter reports.
package com.adsmogo.interstitial;

import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.List;

public class AdsMogoInterstitialCore extends AdsMogoCore {
	private final List<String> reports = new ArrayList<String>();

	/** Takes one report of an adapter: "ready", "failed", "show" or "close". */
	public void report(String what) {
		reports.add(what);
		L.d("AdsMOGO host", "interstitial " + what);
	}

	public List<String> getReports() {
		return reports;
	}
}
