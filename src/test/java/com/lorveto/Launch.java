/*
 * Prints the main screen instead of asserting. It resolves the launcher activity through the
 * package manager, runs it through setup, then writes the title, each laid-out list row and the
 * volume bar to standard output. Rows without a ringtone title view print as ad slots, and rows
 * drawn with alpha below one print as locked.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part of a start: opens the manifest's launcher activity as a phone's launcher does
 * (UIApplication is created first) and prints what the main screen shows, on a screen tall
 * enough for the whole list.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Launch {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity, so a
        // wrong manifest entry fails here.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

        System.out.println(((TextView) activity.findViewById(R.id.txtTitle)).getText());
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // getChildCount counts only rows the RecyclerView has laid out, which is why the screen
        // has to be tall enough for the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.txtRingtoneTitle);
            TextView size = row.findViewById(R.id.txtRingtoneSize);
            if (title == null) {
                System.out.println("  [ad slot]");
            } else {
                // Alpha below 1 is the only sign of a locked row here; the list draws locked rows
                // at 0.5.
                System.out.println("  " + title.getText() + " | " + size.getText() + (row.getAlpha() < 1 ? " | locked" : ""));
            }
        }
        SeekBar volume = activity.findViewById(R.id.seekBar);
        System.out.println("Volume " + volume.getProgress() + "/" + volume.getMax());
    }
}
