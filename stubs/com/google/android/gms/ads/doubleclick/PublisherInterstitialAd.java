/* Stand-in for Google's ad SDK class, which can't be had here: PlayStream only declares a field of it. */
package com.google.android.gms.ads.doubleclick;

public class PublisherInterstitialAd {
}
