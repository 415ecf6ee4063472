package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob adapter class that names AdMob's own network extras (ad services are not
 * rebuilt here).
 */
public class AdMobAdapter {
}
