package com.JalreTec.mohadaratislamia2;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The Android host's managed dialogs (showDialog / dismissDialog / removeDialog), which both
 * screens' track info uses. Robolectric's ShadowActivity keeps them its own way: a dialog is
 * prepared only when first created, removeDialog leaves it showing, and a recreate loses it. This
 * shadow hands those calls back to Android's own Activity code. It is set for every test in
 * robolectric.properties: Robolectric reuses one sandbox for all test classes, and a per-class
 * Activity shadow clashes with the shadows it has already cached for the screens.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Framework.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    /** Activity's own code, past the shadow. */
    @ForType(value = Activity.class, direct = true)
    interface Framework {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
