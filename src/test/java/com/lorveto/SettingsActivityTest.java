/*
 * Robolectric tests for the per-ringtone settings screen, which is opened with an extra naming the
 * bundled file. Two in-test content providers stand in for MediaStore and Contacts, so each test
 * can read back what the activity inserted or updated. The tests cover setting the ringtone,
 * notification and alarm sounds, and the write-settings and storage permission flows. They also
 * cover assigning a contact's ringtone, the share and store links, the rater dialog and the ad
 * callbacks. Helpers grant permissions, set the write-settings app-op, and tap views or dialog
 * buttons, draining the main looper after each step.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered fresh before every test, so rows never carry over between tests.
     */
    private MediaStoreProvider mediaStore;

    /**
     * The host's MediaStore as the app was written for: rows with file paths, found by title.
     * Robolectric's own refuses the app's values (a file path, "audio/*").
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory rows; each gets a 1-based _id equal to its position and the volume it was
         * inserted under.
         */
        final List<ContentValues> rows = new ArrayList<>();
        boolean refuseInserts;

        private List<ContentValues> volume(Uri uri) {
            List<ContentValues> found = new ArrayList<>();
            for (ContentValues row : rows) {
                // The first path segment is the volume name, "external" for EXTERNAL_CONTENT_URI,
                // and only rows from that volume match.
                if (row.getAsString("volume").equals(uri.getPathSegments().get(0))) found.add(row);
            }
            return found;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null is how a test makes the store refuse a row.
            if (refuseInserts) return null;
            ContentValues row = new ContentValues(values);
            // The id is size + 1 before adding, and the returned URI appends the size after
            // adding, so both equal 1 for the first row.
            row.put("_id", rows.size() + 1);
            row.put("volume", uri.getPathSegments().get(0));
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = 0;
            for (ContentValues row : volume(uri)) {
                // Counts rows whose title equals selectionArgs[0], ignoring the selection text and
                // leaving values unchanged. Two stored rows with the same title return 2.
                if (row.getAsString("title").equals(selectionArgs[0])) count++;
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title", "_id"});
            // Ignores projection, selection and sort, so the caller gets every row of the volume
            // in insertion order with title and _id and must pick by title itself.
            for (ContentValues row : volume(uri)) cursor.addRow(new Object[]{row.get("title"), row.get("_id")});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The host's contacts: one contact, Alice, whose row records what the app writes. */
    public static class ContactsProvider extends ContentProvider {
        Uri updatedUri;
        ContentValues updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Values follow the caller's projection order. The projection must name exactly three
            // columns, or MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7, "Alice", 1});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Keeps only the last update, for the tests to read back.
            updatedUri = uri;
            updated = values;
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private SettingsActivity start() {
        // The extra names the bundled file that every test acts on.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", "Pop Tone 01.wav");
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void allowWriteSettings(int mode) {
        // MODE_ERRORED makes the activity ask for the modify-settings screen, and MODE_ALLOWED
        // lets it go on, as the permission test shows.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the looper so work posted by the click runs before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String ringtoneSetting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    private static void assertRequested(Activity activity, String permission, int requestCode) {
        // Only the first permission of the most recent request is checked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        assertEquals(requestCode, request.requestCode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = start();

        tap(activity, R.id.rlSetAsRingtone);
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
        File copy = new File(activity.getExternalFilesDir(null), "Pop Tone 01.wav");
        // The copy in the external files folder holds the asset's full 8044 bytes.
        assertEquals(8044, copy.length());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertEquals("Pop Ringtones", row.getAsString("artist"));
        // The expected URI is built from the row's volume and id 1.
        String uri = "content://media/" + row.getAsString("volume") + "/audio/media/1";
        assertEquals(uri, ringtoneSetting(Settings.System.RINGTONE));

        tap(activity, R.id.rlSetAsNotification);
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(uri, ringtoneSetting(Settings.System.NOTIFICATION_SOUND));
        tap(activity, R.id.rlSetAsAlarm);
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(uri, ringtoneSetting(Settings.System.ALARM_ALERT));
        // Notification and alarm reuse the row created for the ringtone, so there is still one
        // row.
        assertEquals(1, mediaStore.rows.size());
    }

    @Test
    public void aRefusedMediaStoreRowShowsTheError() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A refused insert must show the error and leave the ringtone setting unwritten.
        mediaStore.refuseInserts = true;
        tap(start(), R.id.rlSetAsRingtone);

        assertEquals(app.getString(R.string.error_setting_ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneSetting(Settings.System.RINGTONE));
    }

    @Test
    public void asksToModifySettingsThenForStorageBeforeSetting() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        SettingsActivity activity = start();
        tap(activity, R.id.rlSetAsRingtone);
        assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickYes();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from the system screen with the app-op now allowed moves the activity on to
        // the storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertRequested(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission results itself, so the test calls the callback
        // with the grant.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageAsksAgainOrSendsToAppSettingsAndResumesThere() {
        SettingsActivity activity = start();
        tap(activity, R.id.rlSetAsRingtone);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // With the rationale flag true, a denial shows an explanation whose Yes asks again. With
        // false, the dialog sends the user to the app details screen instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, denied);
        assertEquals(app.getString(R.string.permission_storage_ringtone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        clickYes();
        // Reference inequality proves a new request was made, not the first one seen again.
        assertTrue(first != shadowOf(activity).getLastRequestedPermission());
        assertRequested(activity, storage[0], SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, denied);
        assertEquals(app.getString(R.string.permission_storage_ringtone_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickYes();
        ShadowActivity.IntentForResult appSettings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.intent.getAction());

        grant(storage[0]);
        // Returning from app details with storage granted resumes the pending ringtone set.
        shadowOf(activity).receiveResult(appSettings.intent, Activity.RESULT_OK, null);
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAContactsRingtone() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        SettingsActivity activity = start();

        tap(activity, R.id.rlSetAsContact);
        assertRequested(activity, Manifest.permission.WRITE_CONTACTS, SettingsActivity.REQUEST_WRITE_CONTACTS_CODE);
        grant(Manifest.permission.WRITE_CONTACTS);
        // After this grant the activity opens the contact picker itself.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.intent.getType());
        Uri alice = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // The picked URI carries id 7, the id in the provider's single row.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(alice));

        assertEquals(alice, contacts.updatedUri);
        // The contact's custom ringtone is the media row URI, created by the storage step before
        // the picker.
        assertEquals("content://media/" + mediaStore.rows.get(0).getAsString("volume") + "/audio/media/1", contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        // The toast joins two strings around the title without extension and the contact's display
        // name.
        assertEquals(app.getString(R.string.successfully_assign_to_1) + " Pop Tone 01 " + app.getString(R.string.successfully_assign_to_2) + " Alice", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTitleStoredTwiceIsStillFoundForTheDefaultAndForAContact() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues stored = new ContentValues();
        stored.put("title", "Pop Tone 01");
        // Two rows with the title the activity looks up, ids 1 and 2, so the lookup finds a
        // duplicate.
        mediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, stored);
        mediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, stored);
        SettingsActivity activity = start();

        tap(activity, R.id.rlSetAsRingtone);
        assertEquals("'Pop Tone 01' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
        // The first match, id 1, is used, and no new file row is needed.
        assertEquals("content://media/external/audio/media/1", ringtoneSetting(Settings.System.RINGTONE));

        // WRITE_CONTACTS was granted up front, so the tap goes straight to the picker.
        tap(activity, R.id.rlSetAsContact);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("content://media/external/audio/media/1", contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void sharesTheStoreLinkOpensMoreAppsAndThePrivacyPolicy() {
        SettingsActivity activity = start();
        tap(activity, R.id.rlShareApp);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the store web link built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        tap(activity, R.id.rlMoreApps);
        assertEquals("market://search?q=pub:Example Apps", shadowOf(activity).getNextStartedActivity().getDataString());

        tap(activity, R.id.txtPrivacyPolicy);
        assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsFallsBackToTheWebThenToAnError() {
        SettingsActivity activity = start();
        // checkActivities(true) makes startActivity throw when nothing resolves. The market link
        // and the web link both fail here, so the error toast shows.
        shadowOf(app).checkActivities(true);
        tap(activity, R.id.rlMoreApps);
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Apps"));
        // Registering a browser only for the web search link lets the fallback succeed on the
        // second tap.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(activity, R.id.rlMoreApps);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Sets the ringtone three times: one new row, then the same row found twice. */
    private SettingsActivity setRingtoneThreeTimes() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = start();
        tap(activity, R.id.rlSetAsRingtone);
        tap(activity, R.id.rlSetAsRingtone);
        // Two sets leave the dialog closed; the third reaches the configured action number.
        assertFalse(activity.raterDialog.isShowing());
        tap(activity, R.id.rlSetAsRingtone);
        return activity;
    }

    private void rate(SettingsActivity activity, int stars) {
        ((RatingBar) activity.raterDialog.findViewById(R.id.ratingBar)).setRating(stars);
        activity.raterDialog.findViewById(R.id.btnRate).performClick();
        // rate() dismisses the dialog before starting anything.
        assertFalse(activity.raterDialog.isShowing());
    }

    @Test
    public void raterShowsOnTheConfiguredActionAndClosesWhenTheCmsRestarts() {
        SettingsActivity activity = setRingtoneThreeTimes();
        assertTrue(activity.raterDialog.isShowing());

        // A CMS start closes an open rater dialog.
        activity.cmsStarted();
        assertFalse(activity.raterDialog.isShowing());
    }

    @Test
    public void highRatingOpensTheStorePage() {
        SettingsActivity activity = setRingtoneThreeTimes();
        rate(activity, 4);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void lowRatingOpensAFeedbackMail() {
        SettingsActivity activity = setRingtoneThreeTimes();
        rate(activity, 2);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
    }

    @Test
    public void bannerNativeRowAndBack() {
        SettingsActivity activity = start();
        RelativeLayout holder = activity.findViewById(R.id.rlAdViewHolder);
        activity.bannerAvaiableForActionID(app.getString(R.string.cms_bannerActionID));
        activity.bannerAvaiableForActionID(app.getString(R.string.cms_bannerActionID));
        // Two banner callbacks still leave one view in the holder.
        assertEquals(1, holder.getChildCount());
        activity.bannerUnavaibleForActionID(app.getString(R.string.cms_bannerActionID));
        assertEquals(android.view.View.GONE, holder.getVisibility());

        LinearLayout content = activity.findViewById(R.id.llContent);
        int rows = content.getChildCount();
        activity.nativeAvaiableForActionID(app.getString(R.string.cms_native));
        activity.nativeAvaiableForActionID(app.getString(R.string.cms_native));
        // A second native callback adds nothing. The one row goes at index rows / 2, for example
        // index 3 of 6.
        assertEquals(rows + 1, content.getChildCount());
        assertEquals("first_native_tag", content.getChildAt(rows / 2).getTag());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        SettingsActivity other = start();
        // Hiding the set-ringtone interstitial keeps the screen open; hiding the back-press
        // interstitial finishes it.
        other.takeoverADhiddenForActionID(app.getString(R.string.cms_interstitialOnSetRingtoneID));
        assertFalse(other.isFinishing());
        other.takeoverADhiddenForActionID(app.getString(R.string.cms_interstitialOnSettingsBackPressedID));
        assertTrue(other.isFinishing());
    }
}
