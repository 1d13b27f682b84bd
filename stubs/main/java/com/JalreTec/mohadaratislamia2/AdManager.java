// Stand-in (stubs/): the ad service; it shows no ad, and an interstitial's action runs at once.
package com.JalreTec.mohadaratislamia2;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens were built against. No ad network is reached and no ad
 * is shown: content ads leave their container untouched, and an interstitial's action runs at once
 * as if the ad had been closed. Compiled with the app.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would fill adLayout with a content ad. Shows nothing here.
     */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reload the ads on screen. Nothing to reload here.
     */
    public static void refresh() {
    }

    /**
     * Would show an interstitial first and run action once it closes. Runs action at once.
     */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        action.run();
    }
}
