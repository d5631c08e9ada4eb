// Stand-in for the AdsMogo mediation SDK (not the real SDK): the host's banner core, which counts clicks.
package com.adsmogo.controller;

import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

public class AdsMogoCore {
	private int clicks;

	public void countClick(Ration ration) {
		clicks++;
		L.d("AdsMOGO host", getClass().getSimpleName() + " click count: " + clicks);
	}

	public int getClickCount() {
		return clicks;
	}
}
