// Stands in for InterstitialAd of Google Play services ads (com.google.android.gms.ads). A small,
// plain stand-in for the ad service, which is not used here: the app only declares a field of this
// type, so the class is empty.
package com.google.android.gms.ads;

public class InterstitialAd {
}
