/*
 * Stand-in for the ad CMS library's loading screen, which no registry serves. It covers the start
 * interstitial, and none exists here, so it shows nothing.
 */
package utilities;

import android.app.Activity;

public class LoadingManager {
    private static final LoadingManager INSTANCE = new LoadingManager();

    public static LoadingManager getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity, String actionID) {
    }

    public void cmsStarted(Activity activity, String actionID, boolean showLoading) {
    }

    public void startInterstitialAvaiableForActionID() {
    }

    public void startInterstitialUnavaiableForActionID() {
    }
}
