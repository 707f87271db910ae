/*
 * Stand-in for the AdBuddiz ad SDK, which can't be had here. There is no ad network: cacheAds
 * caches one ad once a publisher key is set, and showAd logs that it was shown and uses it up.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public final class AdBuddiz {
    private static String publisherKey;
    private static boolean adCached;

    public static void setPublisherKey(String key) {
        publisherKey = key;
    }

    public static void cacheAds(Activity activity) {
        adCached = publisherKey != null;
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return adCached;
    }

    public static void showAd(Activity activity) {
        if (adCached) {
            adCached = false;
            Log.i("AdBuddiz", "ad shown on " + activity.getClass().getSimpleName());
        }
    }
}
