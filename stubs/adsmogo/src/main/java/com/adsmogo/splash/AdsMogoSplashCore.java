// Stand-in for the AdsMogo mediation SDK (not the real SDK): the host's splash core, which counts clicks.
package com.adsmogo.splash;

import com.adsmogo.controller.AdsMogoCore;

public class AdsMogoSplashCore extends AdsMogoCore {
}
