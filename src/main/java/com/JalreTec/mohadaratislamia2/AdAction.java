package com.JalreTec.mohadaratislamia2;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen's intent when run. Handed to AdManager.runWithInterstitial, so the next screen
 * opens once the ad is done.
 */
public class AdAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public AdAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
