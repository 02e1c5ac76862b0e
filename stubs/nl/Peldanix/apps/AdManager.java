/*
 * Static-only helper with a private constructor; it loads and keeps nothing.
 */
package nl.Peldanix.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's SDK, which can't be had here. It shows no ads: the screens'
 * ad area (contentAdLayout) is hidden instead.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load an ad into {@code adLayout}; hides the layout instead.
     */
    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would forget the loaded ads; there are none.
     */
    public static void reset() {
    }
}
