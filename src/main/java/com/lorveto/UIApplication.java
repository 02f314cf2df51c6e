/*
 * On process start, opens the preferences file shared across the app, reads the unlock counter,
 * starts the image loader and scans the ringtones asset folder into a list of items. Everything
 * lives in static fields, so other classes read them directly and need onCreate to have run first.
 * Calling onCreate again rebuilds the list from the counter saved at that moment.
 */
package com.lorveto;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the list of bundled ringtones once per process and holds the state the activities and
 * AlarmReceiver share.
 */
public class UIApplication extends Application {
    public static final int MELODIES_COUNT = 20;
    /**
     * Index of the first locked ringtone; it is also the unlock counter's starting value.
     */
    public static final int FIRST_LOCKED_INDEX = 10;
    public static int NATIVE_ADS_ROWS_SKIPPER = 8;

    public static SharedPreferences prefs;
    /**
     * One Editor is shared by every caller; each write in the shown code ends with its own apply
     * or commit.
     */
    public static SharedPreferences.Editor editor;
    public static int brojac;
    public static ArrayList<RingtoneItem> listOfRingtones;
    public static Typeface customTitle;
    public static Typeface customRest;
    public static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = prefs.edit();
        // Same default as AlarmReceiver, so the rows unlocked here match what the chain unlocks.
        brojac = prefs.getInt("Brojac", FIRST_LOCKED_INDEX);

        customTitle = Typeface.DEFAULT_BOLD;
        customRest = Typeface.DEFAULT;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        listOfRingtones = new ArrayList<>();
        try {
            String[] names = getAssets().list("ringtones");
            // Sorting by name fixes the order, so a row's list index, and with it the lock cutoff,
            // follows the file names.
            Arrays.sort(names);
            for (String name : names) {
                String resource = "ringtones/" + name;
                AssetFileDescriptor afd = getAssets().openFd(resource);
                // Integer division truncates: an 8044-byte file gives 7 KB, which the list shows
                // as "7KB - Size".
                long sizeKB = afd.getLength() / 1024;
                afd.close();
                // With brojac 10, indices 0 to 9 are unlocked and 10 to 19 locked. A saved counter
                // of 20 unlocks all 20 rows.
                RingtoneItem.State state = listOfRingtones.size() < brojac ? RingtoneItem.State.UNLOCKED : RingtoneItem.State.LOCKED;
                listOfRingtones.add(new RingtoneItem(name, resource, sizeKB, state));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Titles longer than maxLength are cut to maxLength and followed by an ellipsis. Null, empty
     * and short titles are returned unchanged.
     */
    public static String formatTitleText(String title, int maxLength) {
        String formatedText = title;

        // Worked example: "Pop Tone 01" with maxLength 5 gives "Pop T" plus the ellipsis
        // character, six characters in all.
        if (title != null && !title.equalsIgnoreCase("") && title.length() > maxLength) {
            formatedText = title.subSequence(0, maxLength) + "\u2026";
        }
        return formatedText;
    }
}
