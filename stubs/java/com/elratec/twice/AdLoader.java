/*
 * Stand-in for the ad service. Ads are a remote service that is not rebuilt here:
 * this class only lets the screens run. It shows nothing, hides the ad container
 * and never contacts anything.
 */
package com.elratec.twice;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container; the stand-in just hides it. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Would refresh ads after the activity restarts; nothing to do here. */
    public static void onActivityRestart() {
    }
}
