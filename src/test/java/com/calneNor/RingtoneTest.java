/*
 * Checks setting a track as ringtone, notification or alarm sound, both from the Audio556024
 * screen's context menu and through SetRingtoneService directly. Before each test a StandInServer
 * serves stubs/media on port 8765 and the screen is launched. External storage is also marked
 * mounted, and a local receiver records the service's RINGTONE_SET and ERROR broadcasts in order.
 * Helpers act for the user and the system: choose picks a menu entry, clickLatestDialog presses a
 * dialog button, and allowWriteSettings and answerStoragePermission set or answer permissions.
 * assertDefault and assertNoDefaults then inspect the result through RingtoneManager and the media
 * store.
 */
package com.calneNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calneNor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The single storage permission; granting it and answering the request both use this array.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names with the service prefix removed, kept in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AndroidHost host;
    private Audio556024 activity;

    private StandInServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() throws IOException {
        server = StandInServer.start(8765, new File("stubs/media"));
        host = new AndroidHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.calneNor");
        activity = Robolectric.buildActivity(Audio556024.class, launch).setup().get();
        host.runUntilIdle(5000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.calneNor.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.calneNor.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.calneNor.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /**
     * The menu group picks the kind of sound and the item id picks the track index; the tests show
     * group 1 for ringtone, 2 for notification and 3 for alarm. For example, choose(3, 0) sets the
     * first track, Intro, as the alarm.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.runUntilIdle(5000);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package, using MODE_ERRORED when the
        // permission is refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.runUntilIdle(5000);
    }

    /** The type's default is a media-store sound of that kind: a copy of the track in the type's folder. */
    private void assertDefault(int type, String kindColumn, String folder, String original) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, kindColumn }, null, null, null)) {
            // The row must exist. Column 0 is the copy's path, whose folder must be the type's
            // folder; column 1 is the kind flag, which must be 1. The copy's bytes must equal the
            // source track's bytes.
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(folder, copy.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(Files.readAllBytes(Paths.get(original)), Files.readAllBytes(copy.toPath()));
        }
    }

    /** The system's permission screen answers the app's last request. */
    private void answerStoragePermission(int result) {
        // Takes the activity that the permission request started and returns a result that names
        // the storage permission with the given grant value.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        host.runUntilIdle(5000);
    }

    private void assertNoDefaults() {
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void setsTheAssetTrackAsEachKindOfSound() throws Exception {
        // Storage is granted up front, so no permission step interrupts the three choices.
        shadowOf(app).grantPermissions(STORAGE);
        // Track 0 is shipped as this asset, so it is the file that every copy must match.
        String intro = "src/main/assets/intro.wav";
        choose(1, 0);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, intro);
        choose(2, 0);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, intro);
        choose(3, 0);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, intro);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    /** Remote files come over HTTP (any free port, so that other runs' servers do not matter). */
    @Test
    public void downloadsARemoteFileAndReportsAFailedOne() throws Exception {
        // Port 0 lets the system pick a free port. This local server hides the field of the same
        // name, whose server keeps running on 8765 until the After method.
        StandInServer server = StandInServer.start(0, new File("stubs/media"));
        try {
            // missing.wav goes first, so the first reply is ERROR; song.wav then gives
            // RINGTONE_SET, and that order is asserted.
            for (String file : new String[] { "missing.wav", "song.wav" }) {
                Intent intent = new Intent(app, SetRingtoneService.class);
                intent.putExtra("com.calneNor.SetRingtoneService.AUDIO_ITEM", new AudioItem(
                        "http://127.0.0.1:" + server.getPort() + "/" + file, "Song", "", AudioItem.TrackType.FILE));
                intent.putExtra("com.calneNor.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
                app.startService(intent);
                host.runUntilIdle(5000);
            }
        } finally {
            server.stop();
        }
        assertEquals("[ERROR, RINGTONE_SET]", broadcasts.toString());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "stubs/media/song.wav");
    }

    @Test
    public void asksForTheSettingsScreenAndResumesOnReturn() throws Exception {
        // WRITE_SETTINGS is refused while storage is granted, so the settings step is the only
        // thing that blocks the alarm.
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(STORAGE);
        choose(3, 0);
        // The dialog's positive button opens the system settings screen with request code 50, and
        // no default is set yet.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNoDefaults();

        allowWriteSettings(true);
        // Returning from settings with the op allowed completes the pending alarm choice without
        // choosing it again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.runUntilIdle(5000);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, "src/main/assets/intro.wav");
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndRingtonesWithoutPhone() {
        shadowOf(app).grantPermissions(STORAGE);
        // Track 2 is the live stream, which is refused with a toast naming the ringtone kind.
        choose(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // With no phone, the menu for track 0 lacks group 1, giving the groups 6, 2, 3, 4. A
        // ringtone choice is still refused, with the unable_to_set_ringtone_on_wifi toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.populateContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals("[6, 2, 3, 4]", groups.toString());
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm choice is refused with the no-external-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the refusals sets a default or sends a broadcast.
        assertNoDefaults();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void storagePermissionDeniedOrExplainedFirst() throws Exception {
        // Storage is not granted in this test, so the notification choice requests it with request
        // code 2.
        choose(2, 0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNoDefaults();

        // Once a rationale is due, the alarm choice first shows an explaining dialog. Its negative
        // button makes no new request, so the last code stays 2; the positive button requests
        // again with code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        choose(3, 0);
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        choose(3, 0);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting the permission before sending the answer keeps the app's permission state in
        // line with the answer; the alarm is then set from Intro.
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, "src/main/assets/intro.wav");
    }
}
