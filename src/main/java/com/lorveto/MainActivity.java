/*
 * Shows a full-screen list of ringtones with a volume slider, mixes ad slots into the list, and
 * reacts to ad callbacks from its CMS base class. onCreate runs init, which starts the CMS, resets
 * the shared MediaPlayer, handles first-run setup and wires the list and slider.
 * prepareNativeElementsInList then builds mData with EmptyItem placeholders every few rows.
 * Native-ad callbacks swap those placeholders for NativeAdItem rows, and onStop may swap them
 * back. Lifecycle and takeover-ad callbacks pause and resume the player through the isPlayerPaused
 * flag, and the player, adapter and playing position are static, so they outlive a single activity
 * instance.
 */
package com.lorveto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;

import java.io.File;
import java.util.ArrayList;

import utilities.LoadingManager;

public class MainActivity extends CMSActivity {
    /**
     * Sentinel for mPlayingPosition meaning no row is playing; init sets it on every create.
     */
    public static final int NOT_PLAYING = -1;

    /**
     * Static, so one player is shared across activity instances; init releases any earlier one
     * before creating a new one, and onStop or onDestroy release it when the activity is
     * finishing.
     */
    public static MediaPlayer mMediaPlayer;
    public static int mPlayingPosition;
    public static String currentPlayingRingtoneID;
    /**
     * onResume clears this back to false each time the activity returns to the foreground.
     */
    public static boolean isLockedForSettingsPressed;
    public static CustomListAdapter customAdapter;


    SeekBar volumeSeekbar = null;
    AudioManager audioManager = null;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    RecyclerView listOfRingtones;

    /**
     * True between onResume and onStop.
     */
    boolean isInActivity;
    /**
     * Set only when this activity itself paused a playing player (in onStop or for a takeover ad),
     * so onResume and takeoverADhiddenForActionID restart that playback and not one the user
     * stopped.
     */
    boolean isPlayerPaused = false;

    /**
     * Rows shown by the adapter: ringtone objects interleaved with EmptyItem or NativeAdItem
     * slots; after init it is changed in place, never reassigned.
     */
    ArrayList<Object> mData = new ArrayList<>();
    RelativeLayout rlAdViewHolder;

    /**
     * Set while a delayed placeholder swap is pending, so repeated native callbacks don't queue a
     * second swap.
     */
    boolean nativeInProgress = false;
    /**
     * Count of ad slots prepareNativeElementsInList inserted; checkIfNativeAdded compares filled
     * slots against it.
     */
    int numOfNativesExpected = 0;

    ProgressDialog dialog;
    SettingsContentObserver mSettingsContentObserver;

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no network.
     */
    private static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hardware volume keys then control the music stream, the same stream the slider reads and
        // sets.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);


        // Registers these device hashes with the ad SDK as test devices, which are served test
        // ads.
        AdSettings.addTestDevice("0dc746ccdd450e33f3b9e12dacf08d9a");
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("2bef9a477e82cb8c8c4efe4d92743eaf");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
        AdSettings.addTestDevice("d139dc96b63e9869dca0112f087f1ff7");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");

        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");

        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");

        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

        AdSettings.addTestDevice("29d5a0aac366290e7476a240c3e883ef");


        // init must run first: it creates the adapter that prepareNativeElementsInList notifies,
        // and it fills the mData list that the latter rebuilds.
        init();

        prepareNativeElementsInList();

    }

    void init(){

        boolean isCMSFromServer = getString(R.string.CMSfromServer).equalsIgnoreCase("YES");
        boolean isCrossPromotion = getString(R.string.crossPromotion).equalsIgnoreCase("YES");
        // Each flag is on only when its string resource equals YES, ignoring case; any other value
        // counts as off.
        CMSMain.startCMS(isCMSFromServer, isCrossPromotion);
        LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));

        settings = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = settings.edit();

        // Any previous player is released and a fresh one is created on every onCreate, with
        // nothing marked as playing.
        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mPlayingPosition = NOT_PLAYING;

        // Saved as versionCode; the alarm block below runs again when a stored versionCode is
        // lower than this.
        int version = 1;

        boolean isPrviPut = settings.getBoolean("PrviPut",true);

        // Trace: on a fresh install PrviPut is absent and defaults to true, so the alarm starts
        // and PrviPut false and versionCode 1 are saved; on the next launch PrviPut is false and 1
        // < 1 fails, so the block is skipped.
        if (isPrviPut || (settings.getInt("versionCode",1) < version && UIApplication.brojac <= UIApplication.MELODIES_COUNT-1)) {
            AlarmService alarm = new AlarmService(this);
            alarm.startAlarm();
            editor.putInt("versionCode",version);
            editor.putBoolean("PrviPut",false);
            editor.apply();
        }

        // Counters 0 and 1 pass and are bumped to 1 and 2, so the tutorial toast shows on the
        // first two launches only; saving before the timer counts a launch even if the toast never
        // appears.
        int numOfTimesShown =  settings.getInt("tutorialCounter",0);
        if (numOfTimesShown < 2){
            editor.putInt("tutorialCounter",numOfTimesShown+1).apply();

            // Used only as a 4-second delay: onTick does nothing and the toast appears in
            // onFinish.
            new CountDownTimer(4000,1000){

                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    Toast toast = Toast.makeText(MainActivity.this,getString(R.string.txt_tutorial),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }.start();

        }

        rlAdViewHolder = findViewById(R.id.rlAdViewHolder);

        TextView txtAppTitle = findViewById(R.id.txtTitle);
        txtAppTitle.setText(getString(R.string.app_name).toUpperCase());
        txtAppTitle.setTypeface(UIApplication.customTitle);

        listOfRingtones = findViewById(R.id.rintoneList);
        // Copies the global list so edits to mData leave UIApplication.listOfRingtones untouched;
        // clone is shallow, so the ringtone objects themselves are shared.
        mData = (ArrayList<Object>) UIApplication.listOfRingtones.clone();
        customAdapter = new CustomListAdapter(this,listOfRingtones,mData);

        listOfRingtones.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) listOfRingtones.getItemAnimator()).setSupportsChangeAnimations(false);

        listOfRingtones.setAdapter(customAdapter);
        listOfRingtones.setHasFixedSize(true);


        try {
            //set the seekbar progress to current volume
            volumeSeekbar = findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The slider range matches the stream's volume steps, so each progress value maps
            // one-to-one to a volume index.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                    // Fires for programmatic setProgress too, such as the observer's, then writes
                    // the same level back; flag 0 shows no system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            progress, 0);
                }
            });
        }catch (Exception e){
            // Any failure here leaves the slider unbound, but the activity still continues.
            e.printStackTrace();
        }

        // Keep the seekbar in sync with volume changes made in system settings
        mSettingsContentObserver = new SettingsContentObserver(getApplicationContext(), new Handler());
        // With notifyForDescendants true, any change under system settings, not only volume,
        // triggers onChange; onDestroy unregisters this from the same application context.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    /**
     * Counts NativeAdItem rows; e.g. with 3 expected slots and all 3 filled it returns true, which
     * makes nativeAvaiableForActionID ignore further callbacks.
     */
    private boolean checkIfNativeAdded(){
        int numOfAdds = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof  CustomListAdapter.NativeAdItem){
                numOfAdds ++;
            }
        }

        return  (numOfAdds == numOfNativesExpected);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Acts only for the native action ID, and only when some slot is still empty and no swap
        // is pending.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native)) && !checkIfNativeAdded() && !nativeInProgress){
            nativeInProgress = true;

            if (customAdapter != null){

                // After 250 ms every EmptyItem becomes a NativeAdItem in one pass, then the list
                // redraws and the pending flag clears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < mData.size(); i++) {
                            if (mData.get(i) instanceof CustomListAdapter.EmptyItem) {
                                mData.set(i, new CustomListAdapter.NativeAdItem());
                            }
                        }
                        if (customAdapter != null) {
                            customAdapter.notifyDataSetChanged();
                        }
                        nativeInProgress = false;
                    }
                },250);


            }
        }
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);

        // Redraws every row after the base class has handled the click.
        if (customAdapter != null){
            customAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {

        if (actionID.equalsIgnoreCase(getString(R.string.cms_bannerActionID))) {
            // The CMS banner view for this ID, or null when there is none; only a non-null view
            // replaces the holder's content, and any earlier banner is removed first.
            ViewGroup parent = CMSMain.bannerViewForActionID(this, actionID);
            if (parent != null) {
                rlAdViewHolder.setVisibility(View.VISIBLE);
                rlAdViewHolder.removeAllViews();
                rlAdViewHolder.addView(parent);
            }
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);

        if (rlAdViewHolder != null) {
            // The null check covers a call arriving before init has looked up the holder.
            rlAdViewHolder.setVisibility(View.GONE);
        }
    }

    //Settings volume change receiver
    public class SettingsContentObserver extends ContentObserver {
        /**
         * Obtained from the given context; onChange reads the current music volume through it.
         */
        private AudioManager audioManager;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes this observer causes itself are not delivered to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Delivered through the Handler created in init on the main thread, so it can set the
            // slider; setting progress fires onProgressChanged, which writes the same volume back.
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Reverses the native swap: after 100 ms every NativeAdItem returns to EmptyItem, so
     * checkIfNativeAdded is false again and the next native callback can refill the slots.
     */
    private void removeNativeAds() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i) instanceof CustomListAdapter.NativeAdItem) {
                        mData.set(i, new CustomListAdapter.EmptyItem());
                    }
                }

                if (customAdapter != null) {
                    customAdapter.notifyDataSetChanged();
                }

                nativeInProgress = false;
            }
        }, 100);

    }

    /**
     * Layout: two ringtones, a slot, then a slot after each full group of NATIVE_ADS_ROWS_SKIPPER
     * ringtones, then leftovers with no trailing slot. E.g. 20 ringtones give (20-2)/8 = 2 groups
     * and 2 leftovers, so 3 slots, 23 rows and numOfNativesExpected 3. The list must hold at least
     * two ringtones, or the first get throws.
     */
    private void prepareNativeElementsInList() {
        numOfNativesExpected = 0;

        int index = 0;
        // Cleared and refilled in place, so the list object handed to the adapter in init stays
        // the same.
        mData.clear();
        //Dodavnje prvih dve pesme
        for (int i = 0; i < 2; i++) {
            mData.add(UIApplication.listOfRingtones.get(index++));
        }

        //Dodavanje nativnog oglasa
        numOfNativesExpected++;
        mData.add(new CustomListAdapter.EmptyItem());


        // Sets the shared skipper to 8 on every call, overriding any value held in UIApplication.
        UIApplication.NATIVE_ADS_ROWS_SKIPPER = 8;


        int numberOfNativesToAdd = (UIApplication.listOfRingtones.size() - index) / UIApplication.NATIVE_ADS_ROWS_SKIPPER;
        for (int i = 0; i < numberOfNativesToAdd; i++) {
            for (int j = 0; j < UIApplication.NATIVE_ADS_ROWS_SKIPPER; j++) {
                mData.add(UIApplication.listOfRingtones.get(index++));
            }
            numOfNativesExpected++;
            mData.add(new CustomListAdapter.EmptyItem());

        }
        //ostatak
        for (int j = index; j < UIApplication.listOfRingtones.size(); j++) {
            mData.add(UIApplication.listOfRingtones.get(index++));
        }

        if (customAdapter != null) {
            customAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void cmsStarted(){
        super.cmsStarted();
        boolean isShow = getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES");
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start),isShow);
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID){
        // Whether or not the interstitial was available, both callbacks tell LoadingManager the
        // outcome and then start KPNMain.
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID){
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        isInActivity = true;
        isLockedForSettingsPressed = false;

        //play media plater that was paused
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && isPlayerPaused) {
            isPlayerPaused = false;

            mMediaPlayer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isInActivity = false;

        //stop media player if we are leaving the app
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // When finishing, the player is released and the static reference cleared; otherwise
            // it is paused and flagged so onResume can resume it.
            if (isFinishing()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }else{
                mMediaPlayer.pause();
                isPlayerPaused = true;
            }
        }

        // Ads are swapped out only when the activity is going to the background rather than
        // closing, and only when the CMS asks for it.
        if (!isFinishing() && CMSMain.shouldRemoveNativeAd()) {
            removeNativeAds();
        }
    }

    @Override
    public void onBackPressed() {

        // When an exit ad is shown, the activity closes later in takeoverADhiddenForActionID
        // rather than here.
        if(!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))){
            super.onBackPressed();
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);

        // The exit ad was closed, so finish the activity that onBackPressed kept open.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))){
           finish();
        }

        // Resumes playback that takeoverADdisplayedForActionID paused.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && isPlayerPaused) {
            isPlayerPaused = false;
            mMediaPlayer.start();
        }

    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID) {
        super.takeoverADdisplayedForActionID(actionID);

        // Pausing while a takeover ad is shown keeps audio from playing under it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPlayerPaused = true;
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in init.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        // onStop releases only a playing player; a paused or finished one is released here.
        if (isFinishing() && mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private static boolean checkFsWritable() {
        // Make sure the DCIM directory exists (creating it if needed) and is writable.
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        // Returns false if the directory can't be created; otherwise reports whether it is
        // writable.
        return directory.canWrite();
    }

}
