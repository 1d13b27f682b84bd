package com.JalreTec.mohadaratislamia2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate has the subclass set its layout through setContentView(),
 * then sets up the action bar: shown unless isToolbarEnabled() is false, with Up when the screen
 * is a detail screen or a parent screen is reachable. Once the subclass has built its views, the
 * toolbar colours are worked out from the theme's toolbar_theme and handed to
 * onToolbarSwatchReady. The remaining hooks have defaults a screen may override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the swatch reaches views it has already built. The
     * delayed ad load is posted to run after the first layout.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int foregroundColor = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            backgroundColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
            foregroundColor = ThemeUtils.getContrastColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, foregroundColor);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The subclass calls setContentView(int) with its layout here.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once from onPostCreate with the toolbar's background colour and a colour that
     * stands out on it. Both are -1 when the theme has no toolbar_theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * True for a screen that shows one item of another screen. It always gets Up, which closes
     * it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the screen colours its window itself. This base sets no window colour either way.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether Up leads to a parent screen. Screens answer through ParentResolver.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to, first found first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Runs once after the screen's first layout. Screens load their content ads again here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the subclass's onCreateOptionsMenu(Menu). The preferences entry stays only when
     * showPreferences is true, because only then does the screen handle it. Returns true so the
     * menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return true;
    }

    /**
     * Up opens the first reachable parent screen, brought back to the top of its task, and closes
     * this one. Without a parent it only closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = ParentResolver.findParent(this);
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds a screen's parent among the class names its getParentClassNamesArray() gives.
     */
    public static class ParentResolver {

        /**
         * True when one of the names loads as a class other than the activity's own. style names
         * the caller's navigation style; the screens pass "material", and it does not change the
         * answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parentClass = Class.forName(name);
                    if (parentClass != activity.getClass()) {
                        return parentClass;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }
}
