/*
 * Shows a one-time star-rating dialog. show() keeps a call counter in the shared preferences and
 * opens the window only when that count equals showOnActionNumber. The Rate button sends ratings
 * at or above minStarsForStore to this package's store page and lower ones to a mail intent. It
 * also saves a rated flag, which makes every later show() return at once.
 */
package com.lorveto;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

/**
 * Asks for a star rating once, on the configured action number. A rating at or above
 * minStarsForStore opens the app's store page, a lower one a feedback mail.
 */
public class RaterDialog extends Dialog {
    private final int showOnActionNumber;
    private final int minStarsForStore;
    private final String feedbackMail;
    private final RatingBar ratingBar;

    public RaterDialog(Context context, String title, int theme, int showOnActionNumber, int minStarsForStore, String feedbackMail, boolean cancelable) {
        super(context, theme);
        this.showOnActionNumber = showOnActionNumber;
        this.minStarsForStore = minStarsForStore;
        this.feedbackMail = feedbackMail;

        // A null title removes the title bar. requestWindowFeature has to run before the
        // setContentView call below, because Android refuses feature requests once content is set.
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        setCancelable(cancelable);
        setContentView(R.layout.rater_dialog);
        // Looked up only after setContentView, because before it the layout is not inflated and
        // the lookup finds nothing.
        ratingBar = findViewById(R.id.ratingBar);
        findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate();
            }
        });
    }

    /**
     * Counts every call; the dialog really opens only on the configured action number and never
     * once the user has rated.
     */
    @Override
    public void show() {
        if (UIApplication.prefs.getBoolean("raterRated", false)) return;

        // Worked example with showOnActionNumber 3: calls 1 and 2 only save the counter, and call
        // 3 opens the dialog. Calls 4, 5 and on keep saving larger numbers that never match again.
        int actionNumber = UIApplication.prefs.getInt("raterActionCounter", 0) + 1;
        UIApplication.editor.putInt("raterActionCounter", actionNumber).apply();
        if (actionNumber == showOnActionNumber) {
            super.show();
        }
    }

    private void rate() {
        Intent intent;
        // getRating returns a float, which is compared with the int threshold. With
        // minStarsForStore 4, a rating of 4.0 goes to the store and 3.5 goes to mail.
        if (ratingBar.getRating() >= minStarsForStore) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
        }
        // The flag is saved before startActivity, so it is set even when the launch below throws.
        UIApplication.editor.putBoolean("raterRated", true).apply();
        dismiss();
        // Any exception from startActivity is swallowed, for example when no app handles the
        // market or mailto URI. By then the dialog is already dismissed.
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }
}
