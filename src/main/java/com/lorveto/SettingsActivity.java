package com.lorveto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import utilities.LoadingManager;

/**
 * One onClick serves the six settings rows and the privacy policy text; the view ids registered in
 * onCreate must match the switch cases there.
 */
public class SettingsActivity extends CMSActivity implements View.OnClickListener {

    /**
     * Banner container: filled and shown in bannerAvaiableForActionID, hidden in
     * bannerUnavaibleForActionID.
     */
    RelativeLayout rlAdViewHolder;
    /**
     * Vertical list of settings rows; the native ad view is inserted into its middle and later
     * found again by tag to be removed.
     */
    LinearLayout llContent;
    /**
     * True once rlFirstNative sits in llContent; it blocks a second insertion and is reset only by
     * removeNativeAd.
     */
    private boolean isNativeAdAddedToList;
    /**
     * Tag set on the inserted native view; removeNativeAd compares child tags to it ignoring case
     * to find that view.
     */
    final String FIRST_NATIVE_TAG = "first_native_tag";
    /**
     * The one inflated native ad view; refreshNativeAd rebinds it with each newer ad instead of
     * inflating again while it is in the list.
     */
    View rlFirstNative;
    LayoutInflater mInflater;
    /**
     * Image options for the native ad icon, built once in onCreate and passed to every
     * displayImage call in bindNativeAdToView.
     */
    DisplayImageOptions options;

    /**
     * Asset file name read from the intent extra; it is the asset name under "ringtones", the file
     * name in the external files directory, and, with its last four characters dropped, the
     * MediaStore TITLE ("bell.mp3" gives "bell"). It stays null when the intent has no extras.
     */
    String ringtoneNameWithExtension;
    /**
     * Created once in onCreate; shown only after a ringtone is set through an existing MediaStore
     * row and no interstitial was displayed, and dismissed in cmsStarted.
     */
    RaterDialog raterDialog;
    ScrollView scrollView;
    TextView txtPrivacyPolicy;

    /**
     * Each code serves both a permission request and the activity result of the matching system
     * screen: 102 for storage and the app details screen, 101 for contacts and the app details
     * screen, 103 for the write-settings screen. onRequestPermissionsResult and onActivityResult
     * branch on these values.
     */
    final static int REQUEST_EXTERNAL_STORAGE_CODE = 102, REQUEST_WRITE_CONTACTS_CODE = 101, REQUEST_WRITE_SETTINGS_CODE = 103;
    /**
     * Starts as RingtoneType.RINGTONE and is overwritten on every button tap.
     */
    int currentRingtoneType=RingtoneType.RINGTONE.getValue();

    //Alert builder for notifications
    AlertDialog.Builder builder;
    /**
     * The most recently shown permission dialog, kept only so cmsStarted can dismiss it if it is
     * still open.
     */
    AlertDialog mAlertDialog;

    public SettingsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because every findViewById below reads from it.
        setContentView(R.layout.activity_settings);

        //Instance objects
        this.rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
        this.llContent = findViewById(R.id.llContent);
        scrollView = findViewById(R.id.scrollView);
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);

        // Built once and reused for every later show; the number of actions before it appears
        // comes from the showRaterDialogOnActionNumber integer resource.
        this.raterDialog = new RaterDialog(this, null, 0, getResources().getInteger(R.integer.showRaterDialogOnActionNumber), 4, getString(R.string.feedbackMail), true);


        // Only screens at most 800 pixels tall get shorter rows; taller screens keep the heights
        // from the layout file.
        if (UIApplication.screenHeight <= 800) {
            //Make settings buttons smaller for smaller screens
            final RelativeLayout rlContent = findViewById(R.id.rlContent);
            final RelativeLayout rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
            final RelativeLayout rlHeader = findViewById(R.id.rlHeader);
            final RelativeLayout rlTitle = findViewById(R.id.rlTitle);
            final RelativeLayout rlVolume = findViewById(R.id.rlVolume);
            ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
            // The heights are assigned inside a global layout callback, which removes itself at
            // the end so the resizing runs once, after the first layout pass.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlHeader.getLayoutParams();

                    int listItemSize;
                    // Heights 481 to 800 give 80 pixel rows, 480 or less gives 50; for example a
                    // 720 tall screen gets 80 and a 480 tall screen gets 50. The value is a raw
                    // pixel height, not dp.
                    if (UIApplication.screenHeight > 480 && UIApplication.screenHeight <= 800) {
                        listItemSize = 80;
                    } else {
                        listItemSize = 50;
                        //smallest smartphones
                    }

                    ((LinearLayout.LayoutParams) findViewById(R.id.rlSetAsRingtone).getLayoutParams()).height = listItemSize;
                    ((LinearLayout.LayoutParams) findViewById(R.id.rlSetAsContact).getLayoutParams()).height = listItemSize;
                    ((LinearLayout.LayoutParams) findViewById(R.id.rlSetAsNotification).getLayoutParams()).height = listItemSize;
                    ((LinearLayout.LayoutParams) findViewById(R.id.rlSetAsAlarm).getLayoutParams()).height = listItemSize;
                    ((LinearLayout.LayoutParams) findViewById(R.id.rlShareApp).getLayoutParams()).height = listItemSize;
                    ((LinearLayout.LayoutParams) findViewById(R.id.rlMoreApps).getLayoutParams()).height = listItemSize;
                    ViewTreeObserver obs = rlAdViewHolder.getViewTreeObserver();
                    // The listener must be removed or it would run after every layout pass; API 16
                    // added removeOnGlobalLayoutListener, and older versions only have the
                    // deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        //For this methods minimum is 16
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        //For this method maximum is 15
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        //To be able to inflate layout into view
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The launcher icon is shown while loading, for an empty URI and on failure, and caching
        // in memory and on disk lets repeated binds of the same icon reuse the image.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
                .showImageOnFail(R.drawable.ic_launcher) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        //Get received parameters
        Intent intent = this.getIntent();
        // Without extras ringtoneNameWithExtension stays null, and the ringtone actions read it
        // later.
        if (intent != null) {
            if (intent.getExtras() != null) {
                ringtoneNameWithExtension = intent.getExtras().getString("ringtoneNameWithExtension");

            }
        }


        TextView txtTitle = findViewById(R.id.txtTitle);
        // The app name is uppercased with the default locale before the custom title typeface is
        // applied.
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);

        txtPrivacyPolicy.setText(R.string.privacyPolicyText);
        // OR-ing the underline flag into the current paint flags keeps any flags already set on
        // the text.
        txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyPolicy.setTextColor(getResources().getColor(R.color.privacyPolicyTextColorSettings));

        // Each row title gets the custom title typeface in italic; the ids here are the text
        // views, not the clickable rows.
        int[] arrayOfSettingsButtonsTitlesRefs = new int[]{R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtShareApp, R.id.txtSetAsAlarm, R.id.txtMoreApps};
        for (int item : arrayOfSettingsButtonsTitlesRefs) {
            TextView txtSettingsTitle = findViewById(item);
            txtSettingsTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
        }

        //Adding events to buttons
        int[] arrayOfSettingsButtonsRefs = new int[]{R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps, R.id.txtPrivacyPolicy};
        // Registers this activity as click handler on each row and on the privacy text; a new row
        // needs its id added here and a case in onClick.
        for (int item : arrayOfSettingsButtonsRefs) findViewById(item).setOnClickListener(this);

    }

    @Override
    public void bannerAvaiableForActionID(String targetAction) {
        // Reacts only to the banner action id from resources; banners for other actions are
        // ignored here.
        if (targetAction.equalsIgnoreCase(getString(R.string.cms_bannerActionID))) {
            ViewGroup banner = CMSMain.bannerViewForActionID(this, targetAction);
            // Old views are removed before adding, so the holder never contains more than one
            // banner.
            if (banner != null) {
                if (this.rlAdViewHolder != null) {
                    this.rlAdViewHolder.setVisibility(View.VISIBLE);
                    this.rlAdViewHolder.removeAllViews();
                    this.rlAdViewHolder.addView(banner);
                }
            }
        }
    }


    @Override
    public void bannerUnavaibleForActionID(String targetAction) {
        // Unlike the available callback, this hides the holder for any action id.
        super.bannerUnavaibleForActionID(targetAction);
        if (this.rlAdViewHolder != null) {
            this.rlAdViewHolder.setVisibility(View.GONE);
        }
    }


    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // Whether the loading screen shows after a restart comes from a string resource compared
        // to "YES" ignoring case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"));

        // Any open permission dialog and the rater dialog are dismissed when the CMS starts.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (this.raterDialog != null && this.raterDialog.isShowing()) {
            this.raterDialog.dismiss();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The native ad is removed only when the screen is stopping without finishing and CMSMain
        // asks for it; because removal resets isNativeAdAddedToList, the next
        // nativeAvaiableForActionID inserts a fresh ad.
        if (!this.isFinishing() && CMSMain.shouldRemoveNativeAd())
            removeNativeAd();
    }


    @Override
    public void startInterstitialAvaiableForActionID(String targetAction) {
        super.startInterstitialAvaiableForActionID(targetAction);
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        // Both the available and the unavailable outcome tell LoadingManager and then call
        // KPNMain.INSTANCE.start, so it runs whichever way the start interstitial resolves.
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String targetAction) {
        super.startInterstitialUnavaiableForActionID(targetAction);
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    //-------------------------------------------------   NATIVE ADS CODE -----------------------------------------------------
    //Native ad loaded and ready
    @Override
    public void nativeAvaiableForActionID(String targetAction) {
        // Only the native action id from resources counts, and an ad is inserted only while none
        // is in the list; later ads arrive through nativeDidClick.
        if (targetAction.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (isNativeAdAddedToList == false) {
                refreshNativeAd();
            }
        }
    }

    @Override
    public void nativeDidClick(String targetAction) {
        super.nativeDidClick(targetAction);
        // After a click the list gets whatever ad CMSMain returns now, reusing the existing view
        // when one is present.
        refreshNativeAd();
    }

    //Remove native ad from settings screen
    private void removeNativeAd() {
        // Cleared first so the next refreshNativeAd inflates and inserts a new view.
        this.isNativeAdAddedToList = false;

        //Remove fist native ad
        for (int i = 0; i < this.llContent.getChildCount(); i++) {
            // Children are matched by their tag rather than by reference to rlFirstNative.
            Object tag = this.llContent.getChildAt(i).getTag();
            if (tag != null)
                if (((String) tag).equalsIgnoreCase(FIRST_NATIVE_TAG))
                    this.llContent.removeViewAt(i);
        }
    }

    //Update list with new native ad if its avaiable
    private void refreshNativeAd() {
        // A null ad or an ad without an icon link leaves the list unchanged.
        CMSAd nativeAd = CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native));
        if (nativeAd != null && nativeAd.iconLink() != null) {

            //Check if first native is used
            if (this.isNativeAdAddedToList == false) {
                // Inflated without a parent; llContent supplies the layout params when the view is
                // added.
                this.rlFirstNative = mInflater.inflate(R.layout.native_ad_item, null);
                rlFirstNative.setTag(FIRST_NATIVE_TAG);
                // The view goes in at childCount / 2; with six children that is index 3, between
                // the third and fourth row.
                bindNativeAdToView(nativeAd, this.rlFirstNative);
                //get middle of settings list
                this.llContent.addView(this.rlFirstNative, this.llContent.getChildCount() / 2);
                this.isNativeAdAddedToList = true;
            }
            // On later refreshes, when the view is already in the list, only this rebinding
            // happens.
            bindNativeAdToView(nativeAd, this.rlFirstNative);
        }
    }

    //Responsible for showing native ad into layout native_ad_item.xml view
    void bindNativeAdToView(CMSAd nativeAd, View nativeAdHolder) {
        ((TextView) nativeAdHolder.findViewById(R.id.txtAppTitle)).setText(UIApplication.formatTitleText(nativeAd.getName(), 20));
        ((TextView) nativeAdHolder.findViewById(R.id.txtActionButtonTitle)).setText(nativeAd.getCallToAction());
        // The icon loads asynchronously using the shared options, so the placeholder shows until
        // it arrives.
        ImageLoader.getInstance().displayImage(nativeAd.iconLink(), ((ImageView) nativeAdHolder.findViewById(R.id.imgAppIcon)), this.options);

        // The icon, call to action and title are the views registered as clickable for the ad,
        // with rlLinkItemRoot passed as the ad's root view.
        ArrayList<View> listOfViewsToRegister = new ArrayList<>();
        listOfViewsToRegister.add(nativeAdHolder.findViewById(R.id.imgAppIcon));
        listOfViewsToRegister.add(nativeAdHolder.findViewById(R.id.txtActionButtonTitle));
        listOfViewsToRegister.add(nativeAdHolder.findViewById(R.id.txtAppTitle));

        nativeAd.registerViewForInteraction(this, nativeAdHolder.findViewById(R.id.rlLinkItemRoot), listOfViewsToRegister);

        // The ad may supply an extra view that must be shown; the holder is emptied first so
        // repeated binds of the same view do not stack copies.
        View mustView = nativeAd.mustIncludeView(this);
        RelativeLayout rlMustViewHolder = nativeAdHolder.findViewById(R.id.rlMustViewHolder);
        if (rlMustViewHolder != null) {
            if (rlMustViewHolder.getChildCount() > 0)
                rlMustViewHolder.removeAllViews();
        }

        // The container is made visible even when the ad gives no extra view.
        nativeAdHolder.findViewById(R.id.mustIncludeContainerL).setVisibility(View.VISIBLE);
        if (mustView != null) rlMustViewHolder.addView(mustView);
    }

    //-------------------------------------------------------------------------------------------------------


    @Override
    public void onClick(View v) {
        // The four ringtone rows differ only in the RingtoneType value passed on; the other cases
        // launch intents directly.
        switch (v.getId()) {
            case R.id.rlSetAsRingtone:
                // The enum values map to RINGTONE 0, NOTIFICATION 1, ALARM 2 and CONTACT 3.
                // setRingtoneFromExternalStorage compares against these values.
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;
            case R.id.rlSetAsContact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;
            case R.id.rlSetAsNotification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;
            case R.id.rlSetAsAlarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;
            case R.id.rlShareApp:
                // Shares a plain text store link built from this app's package name; a failure to
                // open the chooser shows a toast.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.share_txt)));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rlMoreApps:
                // Tries the store app's search scheme first; if no app handles it, the same intent
                // is retried with the web search address, and a second failure shows a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    try {
                        //if google play app is not installed
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
                        startActivity(intent);
                    } catch (Exception ex1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.txtPrivacyPolicy:
                // An empty URL resource does nothing, and a failure to open the browser is ignored
                // without any message.
                String url = getString(R.string.privacyPolicyUrl);
                if (url != null) {
                    if (url.length() > 0) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * Entry point for all four ringtone actions and the re-entry point after permission grants.
     * The type is stored first so the permission callbacks can resume with it; when
     * checkPermissionAndRun returns false a dialog or request is already pending and this call
     * ends, and the callback calls back in later.
     */
    void setRingtoneFromExternalStorage(int ringtoneType) {
        currentRingtoneType=ringtoneType;
        if(checkPermissionAndRun()){
            try {
                // doCopy copies only when the file is missing, so re-entering after a permission
                // grant does not copy again; a copy failure ends the call with nothing set.
                doCopy(ringtoneNameWithExtension);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Need the WRITE_CONTACTS permission
            if(currentRingtoneType==RingtoneType.CONTACT.getValue() && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)!= PackageManager.PERMISSION_GRANTED){
                // The contact path stops here; a grant in onRequestPermissionsResult calls this
                // method again, which then reaches the contact picker.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        REQUEST_WRITE_CONTACTS_CODE);
            }
            else{
            // The default TYPE_RINGTONE stays only if ringtoneType is not one of the three system
            // types, and that case never reaches setActualDefaultRingtoneUri.
            int ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
            String success = "";
            // Drops the last four characters as the extension, so "tone.ogg" gives the title
            // "tone"; this title is the key for the MediaStore lookups below.
            String ringtoneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);

            //FIND AND SET RINGTONE when ringtoneType is set for one the three options
            if (ringtoneType >= RingtoneType.RINGTONE.getValue() && ringtoneType <= RingtoneType.ALARM.getValue()) {
                // Same location doCopy writes to, so the MediaStore row points at the copied file.
                File k = new File(getExternalFilesDir(null), ringtoneNameWithExtension);
                ContentValues values = new ContentValues();

                // DATA holds the absolute file path, SIZE the copied file's length, and ARTIST the
                // app name.
                values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());

                values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.MediaColumns.SIZE, k.length());
                values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                // Only the success message and the RingtoneManager type depend on the chosen
                // button; everything written to MediaStore is the same for all three.
                if (ringtoneType == RingtoneType.RINGTONE.getValue()) {
                    success = "'" + ringtoneTitle + "' " + getString(R.string.successfully_set_ringtone);
                    ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;

                } else if (ringtoneType == RingtoneType.NOTIFICATION.getValue()) {
                    success = "'" + ringtoneTitle + "' " + getString(R.string.successfully_set_notification);
                    ringtoneManagerType = RingtoneManager.TYPE_NOTIFICATION;

                } else if (ringtoneType == RingtoneType.ALARM.getValue()) {
                    success = "'" + ringtoneTitle + "' " + getString(R.string.successfully_set_alarm);
                    ringtoneManagerType = RingtoneManager.TYPE_ALARM;
                }

                //Set as ringtone - notification - alarm
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                // All three flags are set whichever type was chosen.
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);

                // MediaStore picks the internal or external audio table from the file path prefix;
                // this is the first table tried for an insert.
                Uri uriForPath = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
                ContentResolver mCr = getContentResolver();
                int br;
                int brEx;
                try {
                    // Rows whose TITLE equals the ringtone title are updated in both tables; the
                    // counts decide between inserting a new row and reusing an existing one, and
                    // any exception counts as no match in either table.
                    br = getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{ringtoneTitle});
                    brEx = getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{ringtoneTitle});
                }
                catch (Exception ex) {
                    br = 0;
                    brEx = 0;
                }

                // No matching row anywhere: insert into the path-derived table, then internal,
                // then external, stopping at the first that returns a URI.
                if (brEx <= 0 && br <= 0) {
                    //Create new ringtone
                    //newUri      Example       content://media/external/audio/media/32
                    Uri newUri = mCr.insert(uriForPath, values);
                    if (newUri == null) {
                        //second test
                        newUri = mCr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                        if (newUri == null) {
                            newUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }


                    if (newUri != null) {
                        //CREATED NEW URI - SET AS RINGTONE
                        //-----------------------------------------------------------------------------------------
                        try {
                            // Changing the default sound needs the write-settings permission that
                            // checkPermissionAndRun checked; any Throwable here shows the error
                            // toast instead.
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    SettingsActivity.this
                                    , ringtoneManagerType,
                                    newUri);

                            Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();

                            //Show interstitial when ringtone is set
                            CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                        } catch (Throwable ex) {
                            Log.d("RINGTONES", "catch exception");
                            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }
                        //-----------------------------------------------------------------------------------------
                        //ALL DONE
                    } else {
                        // All three insert attempts returned null, so nothing was set.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //TESTING FOR _ID
                    try {
                        // An existing row was updated, so its id is looked up to build the URI
                        // given to RingtoneManager.
                        Uri partialUri = null;
                        Uri finalSuccessfulUri = null;
                        Cursor rCursor = null;
                        // External is preferred when it matched a row. Internal is used only when
                        // external matched none and internal did.
                        if (brEx > 0) {
                            // External is queried when it matched; the base URI chosen here must
                            // be the same table so the id appended below points at the right row.
                            rCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                            partialUri = Uri.parse("content://media/external/audio/media");
                        } else {
                            if (br > 0) {
                                rCursor = this.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                                partialUri = Uri.parse("content://media/internal/audio/media");
                            }
                        }

                        // Every row of the table is read and titles are compared in Java; the
                        // first row whose title matches wins.
                        rCursor.moveToFirst();
                        while (!rCursor.isAfterLast()) {
                            String ringtoneName = rCursor.getString(rCursor.getColumnIndex("TITLE"));
                            // The match ignores case, so a stored "Bell" matches the title "bell".
                            int compare = ringtoneTitle.compareToIgnoreCase(ringtoneName);
                            if (compare == 0) {
                                int id = rCursor.getInt(rCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                                // The row id becomes the last path segment, so id 32 gives the
                                // base URI followed by "/32".
                                finalSuccessfulUri = Uri.withAppendedPath(partialUri, "" + id);
                                break;
                            }
                            rCursor.moveToNext();
                        }
                        rCursor.close();
                        if (finalSuccessfulUri != null) {
                            // Same default-setting call as the insert path, using the found row's
                            // URI.
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    this,
                                    ringtoneManagerType,
                                    finalSuccessfulUri);
                            Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
                            //Show interstitial when ringtone is set, otherwise the rater dialog
                            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_interstitialOnSetRingtoneID)))
                                if (this.raterDialog != null)
                                    this.raterDialog.show();
                        } else {
                            // The update matched but the scan found no row with the title, so
                            // nothing was set.
                            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Throwable ex) {
                        Log.d("RINGTONES", "catch exception");
                        // Any failure in the lookup or in setting the default ends with the same
                        // error toast.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }

                }
            } else if (ringtoneType == RingtoneType.CONTACT.getValue()) {
                //SET AS CONTACT
                Intent contactIntent = new Intent(Intent.ACTION_PICK);
                // Opens the contacts picker; the chosen contact comes back in onActivityResult
                // under request code 73729, where the ringtone is written to the contact.
                contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(contactIntent, 73729);
            }
            }
        }
    }

    //##############################################################################################

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array means the request was cancelled, and then nothing happens.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            //PERMISION CODE-------------------------------------------------------------------------------------------------------------------------------
            if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                // Each request asks for one permission, so only the first result is checked; a
                // grant resumes the flow with the stored type.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission was denied, trying to ask for permission again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        //Display alert about why permission is needed
                        this.builder = new AlertDialog.Builder(this);
                        // When the system still allows asking, the dialog explains why storage is
                        // needed; "yes" re-requests, and "no" or cancelling shows an interstitial
                        // instead.
                        this.builder.setTitle(getString(R.string.permission_denied));
                        this.builder.setMessage(getString(R.string.permission_storage_ringtone));
                        this.builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Again asking for permission to show default Android permission dialog
                                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        this.builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        // Kept in mAlertDialog so cmsStarted can dismiss it.
                        mAlertDialog = this.builder.show();
                    } else {
                        //User chose not to be asked again.
                        //Display alert with link to 'Application info' to grant permission manually
                        this.builder = new AlertDialog.Builder(this);
                        // The user chose not to be asked again, so the only route is the app
                        // details screen where the permission is granted by hand.
                        this.builder.setTitle(getString(R.string.permission_denied));
                        this.builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                        this.builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // startApplicationInfoOfPackageName
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                i.setData(uri);
                                // Started with the storage code, so onActivityResult re-checks the
                                // permission on return and resumes if it is now granted.
                                startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        this.builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = this.builder.show();
                    }
                }
            }

            //CONTACTS CODE-------------------------------------------------------------------------------------------------------------------------------
            if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {
                // A grant re-enters setRingtoneFromExternalStorage, which passes the contacts
                // check this time and starts the picker.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromExternalStorage (currentRingtoneType);
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission was denied, trying to ask for permission again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_CONTACTS)) {
                        //Display alert about why contact permission is needed
                        this.builder = new AlertDialog.Builder(this);
                        // Same rationale dialog as for storage, re-requesting WRITE_CONTACTS on
                        // "yes".
                        this.builder.setTitle(getString(R.string.permission_denied));
                        this.builder.setMessage(getString(R.string.permission_write_contacts));
                        this.builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Again asking for permission to show default Android permission dialog
                                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        this.builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = this.builder.show();
                    } else {
                        //User chose not to be asked again.
                        //Display alert with link to 'Application info' to grant permission manually
                        this.builder = new AlertDialog.Builder(this);
                        // Same app details route as for storage, but the result returns under the
                        // contacts code.
                        this.builder.setTitle(getString(R.string.permission_denied));
                        this.builder.setMessage(getString(R.string.permission_write_contacts_settings));
                        this.builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // startApplicationInfoOfPackageName
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                i.setData(uri);
                                // onActivityResult has no case for the contacts code, so returning
                                // from this screen does not resume the flow; the user taps the row
                                // again.
                                startActivityForResult(i, REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        this.builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = this.builder.show();
                    }
                }
            }
        }
    }

    //##########################################################################################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from both system settings screens and from the contact picker arrive here.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_CODE: {
                // Returning from the app details screen resumes only if storage is now granted;
                // otherwise nothing happens.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                break;
            }
            case REQUEST_WRITE_SETTINGS_CODE:{
                // Re-runs the permission chain: a still-missing write-settings grant reopens its
                // dialog, and a missing storage grant starts the storage request whose result
                // resumes the flow.
                checkPermissionAndRun();
                break;
            }
            // Contact picked for the ringtone
            case 73729: {
                // Only a picked contact is handled; cancelling the picker does nothing.
                if (resultCode == RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        String ringtoneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
                        // The picked contact's id is the last path segment of the returned URI and
                        // is written as RAW_CONTACT_ID below.
                        String contactId = contactData.getLastPathSegment();

                        String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER,};

                        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                        // Queries the single picked contact for its id and display name;
                        // moveToFirst positions the cursor on that row.
                        Cursor localCursor = getContentResolver().query(contactData, PROJECTION, null, null, sortOrder);
                        localCursor.moveToFirst();
                        // The values match those written in setRingtoneFromExternalStorage, so a
                        // contact ringtone row has the same flags as a system one.
                        File k = new File(getExternalFilesDir(null), ringtoneNameWithExtension);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, k.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);

                        Uri uriForPath = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
                        ContentResolver mCr = getContentResolver();
                        int br;
                        int brEx;
                        try {
                            // Both tables are updated here too, external first; the counts choose
                            // between insert and lookup as before.
                            brEx = getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{ringtoneTitle});
                            br = getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{ringtoneTitle});
                        }
                        catch (Exception ex) {
                            br = 0;
                            brEx = 0;
                        }

                        // Unlike setRingtoneFromExternalStorage, the insert here tries only the
                        // path-derived table.
                        if (brEx <= 0 && br <= 0) {
                            Uri newUri = mCr.insert(uriForPath, values);

                            String contactIdAssignSound = null;
                            String contactDisplayName = null;

                            contactIdAssignSound = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            contactDisplayName = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                            // The contact row is addressed by its _ID under the contacts URI, and
                            // CUSTOM_RINGTONE receives the new sound URI as a string.
                            Uri localUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactIdAssignSound);
                            ContentValues localContentValues = new ContentValues();
                            localContentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                            localContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());

                            // br is reused as the count of updated contact rows; a failed update
                            // leaves it at 0 and the error toast shows.
                            br = 0;
                            try {
                                br = getContentResolver().update(localUri, localContentValues, null, null);
                            } catch (Exception e) {
                            }

                            if (br > 0) {
                                // The toast names the ringtone title and the contact's display
                                // name.
                                Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle + " " + getString(R.string.successfully_assign_to_2) + " " + contactDisplayName, Toast.LENGTH_SHORT).show();
                                //Show smart interstial in 1s
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs one second later on the handler's thread, after the
                                        // success toast has appeared.
                                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Existing row: the same full-table title scan as in
                            // setRingtoneFromExternalStorage finds its id.
                            Uri partialUri = null;
                            Uri finalSuccessfulUri = null;
                            Cursor rCursor = null;
                            if (brEx > 0) {
                                rCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                partialUri = Uri.parse("content://media/external/audio/media");
                            } else {
                                if (br > 0) {
                                    rCursor = this.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                                    partialUri = Uri.parse("content://media/internal/audio/media");
                                }
                            }
                            rCursor.moveToFirst();
                            while (!rCursor.isAfterLast()) {
                                String ringtoneName = rCursor.getString(rCursor.getColumnIndex("TITLE"));
                                int compare = ringtoneTitle.compareToIgnoreCase(ringtoneName);
                                if (compare == 0) {
                                    int id = rCursor.getInt(rCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                                    finalSuccessfulUri = Uri.withAppendedPath(partialUri, "" + id);
                                    break;
                                }
                                rCursor.moveToNext();
                            }
                            rCursor.close();

                            if (finalSuccessfulUri != null) {
                                String contactIdAssignSound = null;
                                String contactDisplayName = "";
                                // Reset so that an exception before the update leaves 0 and leads
                                // to the error toast.
                                br = 0;
                                try {
                                    contactIdAssignSound = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                                    contactDisplayName = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                                    Uri localUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactIdAssignSound);
                                    ContentValues localContentValues = new ContentValues();
                                    localContentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                                    localContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, finalSuccessfulUri.toString());

                                    // Writes the found sound's URI as the contact's custom
                                    // ringtone.
                                    br = getContentResolver().update(localUri, localContentValues, null, null);
                                } catch (Exception e) {
                                }
                                if (br > 0) {
                                    Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle + " " + getString(R.string.successfully_assign_to_2) + " " + contactDisplayName, Toast.LENGTH_SHORT).show();
                                    //Show smart interstial in 1s
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                                        }
                                    }, 1000);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // No row title matched, so the contact is left unchanged.
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        }
                        localCursor.close();
                    } catch (Exception ex) {
                        // Any exception in the contact flow, including missing result data, ends
                        // with the contact error toast.
                        Log.d("on onActivityResult: ", ex.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        }
    }

    //##########################################################################################

    private boolean checkPermissionAndRun(){
        // Returns true only when write-settings and storage are both granted; otherwise a dialog
        // or request has been started and the caller must wait for its callback.
        boolean canImportRingtones=false;
        if(checkSystemWritePermission()) {
            // Storage is checked only after write-settings passes, so the two prompts never appear
            // together.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXTERNAL_STORAGE_CODE);
            } else {
                canImportRingtones = true;
            }
        }
        return canImportRingtones;
    }

    /**
     * Below API 23 it returns true without a check; from API 23 it returns
     * Settings.System.canWrite, and when that is false it also shows a dialog and returns false at
     * once, since the dialog does not block.
     */
    private boolean checkSystemWritePermission(){
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if(!retVal){

                this.builder = new AlertDialog.Builder(this);
                this.builder.setTitle(getString(R.string.permission_denied));
                this.builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                this.builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Open system screen to allow modifying system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings screen for this app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The return is handled under REQUEST_WRITE_SETTINGS_CODE in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                this.builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Declining or cancelling shows the ringtone interstitial instead.
                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                    }
                });
                this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                    }
                });
                mAlertDialog = this.builder.show();

            }
        }
        return retVal;
    }
    //##########################################################################################

    @Override
    public void onBackPressed() {

        //Show interstitial on back pressed in options
        if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_interstitialOnSettingsBackPressedID)))
            super.onBackPressed();
    }


    //##############################################################################################
    // Close the screen once the back-pressed interstitial is hidden

    @Override
    public void takeoverADhiddenForActionID(String targetAction) {
        super.takeoverADhiddenForActionID(targetAction);
        // Only the back-pressed interstitial closes the screen; hiding other takeover ads leaves
        // it open.
        if (targetAction.equalsIgnoreCase(getString(R.string.cms_interstitialOnSettingsBackPressedID)))
            finish();
    }



    //Copy ringtone from assets to app external files dir
    private void doCopy(String fileName) throws IOException {
        //Checks whether file is in external storage
        File existingFile = new File(getExternalFilesDir(null) + File.separator + fileName);
        // Copying happens only when no file of this name exists; an existing file is reused
        // without comparing it to the asset.
        if (existingFile == null || !existingFile.exists()) {
            AssetManager am = getAssets();
            try {
                // Assets are read from the "ringtones" folder, so the name must match an asset
                // there exactly.
                InputStream in = am.open("ringtones" + File.separator + fileName);
                copyAndClose(in, new FileOutputStream(getExternalFilesDir(null) + File.separator + fileName));
            } catch (IOException ioe) {
                // A partial copy is removed and the failure rethrown, so the caller stops before
                // the MediaStore step.
                Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
                // A partially written file is deleted so the next attempt copies again instead of
                // reusing it.
                existingFile.delete();
                throw ioe;
            }
        }
    }

    /**
     * The numeric values are part of the contract. onClick passes them, and
     * setRingtoneFromExternalStorage compares against them.
     */
    public enum RingtoneType {
        /**
         * RINGTONE, NOTIFICATION and ALARM must stay 0 to 2 and CONTACT outside that range,
         * because setRingtoneFromExternalStorage tests the range to pick the system path.
         */
        RINGTONE(0), NOTIFICATION(1), ALARM(2), CONTACT(3);
        private final int ringtoneType;

        private RingtoneType(int value) {
            ringtoneType = value;
        }

        public int getValue() {
            return ringtoneType;
        }
    }

    /**
     * Closes 'output', ignoring any IOException. Does nothing if 'output' is null.
     *
     * @param output
     */
    public static void closeQuietly(OutputStream output) {
        // Close errors are swallowed, so callers cannot tell whether buffered data reached the
        // stream.
        if (output != null) {
            try {
                output.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    /**
     * Closes 'input', ignoring any IOException. Does nothing if 'input' is null.
     *
     * @param input
     */
    public static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }


    /**
     * Copies 'in' to 'out'. Neither stream is closed.
     *
     * @param in
     * @param out
     * @throws IOException
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 1024-byte chunks and writes only the bytes read; a 2500-byte asset is copied as
        // 1024, 1024 and 452 bytes before read returns -1.
        byte[] buffer = new byte[1024];
        while (true) {
            int c = in.read(buffer);
            if (c == -1) {
                break;
            }
            out.write(buffer, 0, c);
        }
    }

    /**
     * Copies 'in' to 'out' and then closes both streams, ignoring any exceptions on close.
     *
     * @param in
     * @param out
     * @throws IOException
     */
    public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        // Input is closed before output, and close errors are swallowed, so only errors from copy
        // reach the caller.
        copy(in, out);
        closeQuietly(in);
        closeQuietly(out);
    }

}
