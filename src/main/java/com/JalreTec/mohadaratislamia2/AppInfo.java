package com.JalreTec.mohadaratislamia2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme and name the manifest gives the app and its screens.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme of the activity as declared in the manifest, or the application's theme when the
     * activity has none of its own or the context is not an activity.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's theme below.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The application label from the manifest. The label is the same for every theme, so themeId
     * does not change the answer.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
