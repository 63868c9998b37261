// Stand-in for the Tappx ad SDK, which no registry serves: the banner calls do nothing.
package com.tappx;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class TAPPXAdBanner {
    public static void Destroy(PublisherAdView adView) {
    }

    public static void Resume(PublisherAdView adView) {
    }

    public static void Pause(PublisherAdView adView) {
    }
}
