// Stand-in for the AdsMogo mediation SDK (not the real SDK): the host's config for one ad slot.
package com.adsmogo.controller.adsmogoconfigsource;

public class AdsMogoConfigCenter {
	private final int adType;
	private final int adSize;

	/** adType: 2 banner, 128 interstitial; adSize: the config's banner size, 0 to 3. */
	public AdsMogoConfigCenter(int adType, int adSize) {
		this.adType = adType;
		this.adSize = adSize;
	}

	public int getAdType() {
		return adType;
	}

	public int getAdSize() {
		return adSize;
	}
}
