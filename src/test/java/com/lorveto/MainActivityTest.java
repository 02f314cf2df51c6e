/*
 * Robolectric tests for the main screen. They cover the ringtone list with its ad slots and locked
 * rows, playback through the static MainActivity.mMediaPlayer, and the volume bar tied to the
 * music stream. They also cover the first-launch tutorial and alarm, the ad callbacks and
 * lifecycle handling. Posted work and playback time move only when idle is called, so each step
 * idles before asserting; start, idle and row are package-level so AlarmReceiverTest can reuse
 * them.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The host's media framework: each file plays for one second, named by its offset in the apk.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each file descriptor turns into a string holding its offset, which lets the playback
        // test name the expected source from the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 50 ms lets the posted list layout and binding run before a test reads rows.
        idle(50);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // findViewHolderForAdapterPosition returns null for positions not laid out. The tall
        // screen qualifier keeps all 23 positions on screen, so this never dereferences null in
        // these tests.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int imageOf(View row, int id) {
        // getCreatedFromResId reports which drawable resource the ImageView shows, telling the
        // play icon from the stop icon.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTitleRowsAdSlotsLockedRowsAndVolume() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        MainActivity activity = start();

        assertEquals("POP RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // 20 ringtones plus 3 ad slots make 23 adapter items.
        assertEquals(23, ((RecyclerView) activity.findViewById(R.id.rintoneList)).getAdapter().getItemCount());
        int ringtone = 0;
        for (int position = 0; position < 23; position++) {
            TextView title = row(activity, position).findViewById(R.id.txtRingtoneTitle);
            // Slots sit at 2, 11 and 20: two ringtones, a slot, then 8 ringtones between each
            // later pair of slots (2 + 1 + 8 = 11, 11 + 1 + 8 = 20).
            if (position == 2 || position == 11 || position == 20) {
                assertNull(title);
                continue;
            }
            ringtone++;
            assertEquals(String.format("Pop Tone %02d", ringtone), title.getText().toString());
            // Every bundled file rounds down to 7 KB.
            assertEquals("7KB - Size", ((TextView) row(activity, position).findViewById(R.id.txtRingtoneSize)).getText().toString());
            // The first 10 ringtones match the default counter of 10 and are fully opaque;
            // ringtones 11 to 20 are dimmed.
            assertEquals(ringtone <= 10 ? 1f : 0.5f, row(activity, position).getAlpha(), 0f);
        }
        // The bar's progress starts from the music stream volume set to 6 before launch.
        assertEquals(6, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void sixteenRingtonesGiveTwoAdSlots() {
        // Dropping indices 16 to 19 leaves 16 ringtones. With slots at 2 and 11 that makes 18
        // items, and position 20 no longer exists.
        UIApplication.listOfRingtones.subList(16, 20).clear();
        MainActivity activity = start();
        assertEquals(18, ((RecyclerView) activity.findViewById(R.id.rintoneList)).getAdapter().getItemCount());
        assertNull(row(activity, 11).findViewById(R.id.txtRingtoneTitle));
    }

    @Test
    public void firstLaunchSchedulesTheAlarmAndTheTutorialShowsOnTwoLaunches() {
        start();
        // The tutorial toast is expected within the 4000 ms idled here.
        idle(4000);
        assertEquals(app.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        start();
        idle(4000);
        start();
        idle(4000);
        // Three launches give two toasts, so the tutorial appears on the first two launches only.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapPlaysTheBundledFileShowsProgressAndTapAgainStops() throws Exception {
        MainActivity activity = start();
        row(activity, 0).performClick();
        idle(500);

        // openFd gives the file's start offset inside the APK. Only that offset is read after
        // closing, to build the same string the setUp transform produces.
        AssetFileDescriptor file = app.getAssets().openFd("ringtones/Pop Tone 01.wav");
        file.close();
        assertEquals(DataSource.toDataSource("offset " + file.getStartOffset()), shadowOf(MainActivity.mMediaPlayer).getDataSource());
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_stop_selector, imageOf(row(activity, 0), R.id.btnPlay));
        // After 500 ms of the 1000 ms melody the row's progress bar has moved; the test checks
        // only a lower bound.
        assertTrue(((ProgressBar) row(activity, 0).findViewById(R.id.ringtoneProgress)).getProgress() >= 30);

        row(activity, 0).performClick();
        idle(50);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_selector, imageOf(row(activity, 0), R.id.btnPlay));
    }

    @Test
    public void theEndOfTheMelodyResetsTheRow() {
        MainActivity activity = start();
        row(activity, 1).performClick();
        // 1500 ms passes the 1000 ms duration, so completion fires and resets the playing position
        // and the row.
        idle(1500);

        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertEquals(R.drawable.btn_play_selector, imageOf(row(activity, 1), R.id.btnPlay));
        assertEquals(0, ((ProgressBar) row(activity, 1).findViewById(R.id.ringtoneProgress)).getProgress());
    }

    @Test
    public void lockedRowToastsAndPlaysNothing() {
        MainActivity activity = start();
        // Position 12 is the first locked ringtone.
        row(activity, 12).performClick();
        idle(50);

        assertEquals(app.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);

        // A holder that showed an unlocked row is recycled for a locked one.
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // Builds a holder by hand and binds it to unlocked row 0, then to locked row 12. Tapping
        // settings afterwards must start nothing, so a rebind has to replace what the unlocked
        // bind set.
        CustomListAdapter.ItemHolder holder = MainActivity.customAdapter.onCreateViewHolder(list, MainActivity.customAdapter.getItemViewType(0));
        MainActivity.customAdapter.onBindViewHolder(holder, 0);
        MainActivity.customAdapter.onBindViewHolder(holder, 12);
        holder.itemView.findViewById(R.id.btnSettings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void volumeBarAndMusicVolumeFollowEachOther() {
        MainActivity activity = start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar);

        bar.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // notifyChange on the music volume URI is what wakes the activity's content observer; the
        // bar then follows the new volume of 4.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        idle(50);
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void settingsButtonOpensSettingsForThatRingtoneAndStopsPlayback() {
        MainActivity activity = start();
        row(activity, 0).performClick();
        idle(50);
        // Settings is opened while row 0 plays, and the player must be stopped afterwards.
        row(activity, 0).findViewById(R.id.btnSettings).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the file name with its extension, which SettingsActivity uses to find
        // the asset.
        assertEquals("Pop Tone 01.wav", started.getStringExtra("ringtoneNameWithExtension"));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void bannerIsPlacedOnceAndRemoved() {
        MainActivity activity = start();
        RelativeLayout holder = activity.findViewById(R.id.rlAdViewHolder);
        activity.bannerAvaiableForActionID(app.getString(R.string.cms_bannerActionID));
        // A repeated banner callback must not add a second view; one child remains.
        activity.bannerAvaiableForActionID(app.getString(R.string.cms_bannerActionID));
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());

        activity.bannerUnavaibleForActionID(app.getString(R.string.cms_bannerActionID));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void nativeAdsFillTheThreeSlots() {
        MainActivity activity = start();
        activity.nativeAvaiableForActionID(app.getString(R.string.cms_native));
        idle(300);

        // One native callback fills all three slots, each showing the ad title "Ad".
        for (int position : new int[]{2, 11, 20}) {
            TextView adTitle = row(activity, position).findViewById(R.id.txtAppTitle);
            assertEquals("Ad", adTitle.getText().toString());
        }
    }

    @Test
    public void backExitsWithoutAnExitAdAndAHiddenExitAdFinishes() {
        MainActivity activity = start();
        // With no exit ad loaded, back finishes directly. Hiding the exit ad also finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = start();
        other.takeoverADhiddenForActionID(app.getString(R.string.cms_app_exit));
        assertTrue(other.isFinishing());
    }

    @Test
    public void playerPausesUnderAFullScreenAdAndResumes() {
        MainActivity activity = start();
        row(activity, 0).performClick();
        // A full-screen ad pauses playback, and hiding it resumes playback without finishing the
        // activity.
        activity.takeoverADdisplayedForActionID(app.getString(R.string.cms_interstitialOnSetRingtoneID));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());

        activity.takeoverADhiddenForActionID(app.getString(R.string.cms_interstitialOnSetRingtoneID));
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingPausesComingBackResumesAndFinishingReleases() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(50);
        row(controller.get(), 0).performClick();

        // Pausing and stopping pauses playback, and coming back resumes it. Stopping while
        // finishing releases the player and clears the static field.
        controller.pause().stop();
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        controller.restart().start().resume();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());

        controller.get().finish();
        controller.pause().stop();
        assertNull(MainActivity.mMediaPlayer);
    }

    @Test
    public void recreatingReleasesTheOldPlayerAndDestroyingUnregistersTheVolumeObserver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(50);
        row(controller.get(), 0).performClick();
        MediaPlayer playing = MainActivity.mMediaPlayer;

        // Recreating ends the old player's lifecycle (State.END). Destroying removes the settings
        // observer registered for the volume.
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        controller.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
