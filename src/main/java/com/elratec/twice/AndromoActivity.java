/*
 * Builds every screen in a fixed order: onCreate sets the subclass layout, installs the toolbar as
 * action bar when the subclass enables it, and posts onDelayedAdLoad one second ahead on the main
 * thread. onDestroy cancels that post. After onCreate, onPostCreate hands the theme colour to
 * onToolbarSwatchReady. Pressing up asks ParentHelper for the first name in
 * getParentClassNamesArray that is a declared activity of this package and a loadable class,
 * starts that screen and finishes this one.
 */
package com.elratec.twice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and colours, up
 * navigation to the parent screens named by getParentClassNamesArray, and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000L;
    /**
     * Created with the thread that builds the activity, so the delayed callback runs on that
     * thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable instance, so onDestroy removes exactly the callback that onCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colour and the colour of its title, or -1 to take it from the toolbar theme. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below finds nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass that disables it, keeps the default action
        // bar, and the up arrow is not turned on here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // If the screen is destroyed within the second, onDestroy removes this post, so
        // onDelayedAdLoad never runs after teardown.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    /** The swatch is ready once the screen has built its views in onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Uses the same conditions as onCreate; -1 leaves the title colour to the toolbar theme.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a pending ad load cannot fire during teardown.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        // getSupportActionBar is null when no toolbar was installed; the window title is still
        // set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * An overload that ignores the inflater and the flag and gives the framework's default answer
     * for the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up item is handled here; with no reachable parent it falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP reuses the parent if it is already in the task and drops the screens
                // above it; finish removes this screen in either case.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the first parent screen of an activity that is another screen of this app.
     */
    public static class ParentHelper {
        /**
         * Array order sets priority. Example: [own class, NotDeclared, Home] skips the own class,
         * fails on NotDeclared and returns Home. A null array or no match gives null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // The screen's own name is skipped, so up never leads back to itself.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a name that is not declared
                    // as an activity of this package; only a declared name is then loaded as a
                    // class.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return Class.forName(name);
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }

        /** The style names the navigation look; every style navigates up the same way. */
        boolean isParentReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }
}
