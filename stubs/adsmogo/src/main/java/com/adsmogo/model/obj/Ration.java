// Stand-in for the AdsMogo mediation SDK (not the real SDK): a network's entry in the host's config.
package com.adsmogo.model.obj;

public class Ration {
	/** The network's key; for these adapters JSON holding "appKey". */
	public String key;
}
