/*
 * Stand-in for the ad CMS library's native ad, which no registry serves: a placeholder with an
 * empty icon link, so the image loader shows its empty-URI image and fetches nothing.
 */
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import com.kovacnicaCmsLibrary.CMSActivity;

import java.util.List;

public class CMSAd {
    private final String adID;

    public CMSAd(String adID) {
        this.adID = adID;
    }

    public String getName() {
        return "Ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdID() {
        return adID;
    }

    public String iconLink() {
        return "";
    }

    /**
     * A click on any registered view tells the activity, as the ad network would.
     */
    public void registerViewForInteraction(final Activity activity, View root, List<View> views) {
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof CMSActivity) {
                        ((CMSActivity) activity).nativeDidClick(adID);
                    }
                }
            });
        }
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }
}
