/*
 * Stand-in for the ad CMS library's entry point, which no registry serves. It gives a placeholder
 * banner and native ad, and no interstitial ever loads, so the app goes on as it does without one.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

public class CMSMain {
    public static void startCMS(boolean fromServer, boolean crossPromotion) {
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        FrameLayout banner = new FrameLayout(activity);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.DKGRAY);
        banner.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        return banner;
    }

    public static CMSAd getNativeAdForActionID(Context context, String actionID) {
        return new CMSAd(actionID);
    }

    public static void nativeAdUsed(Context context, String adID) {
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }
}
