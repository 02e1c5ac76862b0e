/*
 * Drives each of the two audio screens through sharing a track and setting it as a system sound,
 * running every test once per row of screens(). Each test opens the screen through an AppHost and
 * registers a local receiver that collects the ringtone service's broadcasts into results. It then
 * picks context or options menu items and answers the dialogs and permission requests in the order
 * the screen raises them. Assertions read the started share intents, the copied file on public
 * external storage, the content resolver's last insert and the default sound stored by
 * RingtoneManager. The helpers call host.settle after each step so that work the screen queued
 * runs before the next check.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 and 8 on both screens: share a row and what plays, and set a row as ringtone,
 * notification or alarm sound through the write-settings and storage permission steps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareAndSoundTest {
    /**
     * The one runtime permission the screens ask for before copying a track; answerStorageRequest
     * checks that the request holds exactly this permission and nothing else.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The URI the remote row's item carries: share texts for that row append it, and the playing
     * item reports it once the remote row is clicked.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote1.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Two entries, so every test below runs twice, once against each screen.
        return Arrays.asList(new Object[][] {
                {Audio343658.class, "Morning Bell", "track1.mp3", "Remote Tone", "Peldanix Radio (live)"},
                {Audio453097.class, "Evening Chime", "track4.mp3", "Chime from Afar", "Night Radio (live)"}});
    }

    @ParameterizedRobolectricTestRunner.Parameter(0)
    public Class<? extends Activity> screen;
    @ParameterizedRobolectricTestRunner.Parameter(1)
    public String row1;
    /**
     * File name of row1's track under src/main/assets/audio; setRow1As expects the copy to keep
     * this name and compares its bytes with this file.
     */
    @ParameterizedRobolectricTestRunner.Parameter(2)
    public String row1Asset;
    @ParameterizedRobolectricTestRunner.Parameter(3)
    public String remoteRow;
    /**
     * The live-stream row: open() waits for it as well as row1, and
     * refusesALiveStreamAndMissingStorage expects it to be rejected as a sound.
     */
    @ParameterizedRobolectricTestRunner.Parameter(4)
    public String liveRow;
    /**
     * Filled by the receiver registered in open(); awaitResult demands exactly one entry, so a
     * test that sets a second sound clears it first.
     */
    private final List<Intent> results = new ArrayList<>();
    private AppHost host;
    private Activity activity;

    @Before
    public void setUp() {
        // Storage is reported mounted before each test, so the screen's storage check passes
        // unless a test removes it as refusesALiveStreamAndMissingStorage does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process knows no downloads; the static registry outlives a test under Robolectric
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A fresh host per test, closed in tearDown.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the host is closed after a failing test
        // too.
        host.close();
    }

    /** Opens the screen and listens, as the screen does, for the ringtone service's result. */
    private void open() {
        activity = host.open(screen);
        // The rows fill in on worker threads, so selecting from a menu before both titles appear
        // would find no row.
        await(() -> AppHost.rowTitles(activity).containsAll(Arrays.asList(row1, liveRow)));
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter matches only intents whose categories it all lists, so adding the
        // default category keeps broadcasts that carry it from being dropped; intents without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void sharesARowFromItsContextMenu() {
        open();
        // sharedText consumes the next started intent, so each check reads the share this
        // selection started, not an earlier one.
        select(row1, R.string.audio_context_menu_share);
        // An asset track shares only the prefix and its title, with no URI.
        assertEquals("Listening to " + row1, sharedText());

        // A remote track adds its URI
        select(remoteRow, R.string.audio_context_menu_share);
        assertEquals("Listening to " + remoteRow + " " + REMOTE, sharedText());
    }

    @Test
    public void sharesWhatPlaysFromTheOptionsMenu() {
        open();
        // The item is taken from the toolbar's real menu, so it carries the id the screen's
        // onOptionsItemSelected switches on.
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        // Nothing played yet: the app name
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Peldanix Audio", sharedText());

        // Clicking the row starts playback in AudioService; the settle lets the service start
        // before isPlaying is read.
        row(row1).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to " + row1, sharedText());

        // A remote track adds its URI
        row(remoteRow).performClick();
        host.settle();
        // This confirms that the service now holds the remote item, so the URI in the share text
        // below comes from what plays rather than from the row.
        assertEquals(REMOTE, host.service(AudioService.class).getCurrentItem().uri);
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to " + remoteRow + " " + REMOTE, sharedText());
    }

    @Test
    public void setsRow1AsRingtone() throws Exception {
        // The three sound tests differ only in the menu item, the RingtoneManager type, the public
        // directory the copy lands in and the media-store flag column that marks its kind.
        setRow1As(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void setsRow1AsNotificationSound() throws Exception {
        setRow1As(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void setsRow1AsAlarm() throws Exception {
        setRow1As(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /**
     * The user picks the sound, allows settings writes on the settings screen, reads the storage
     * rationale and grants storage; the default sound of that kind is then the copied track.
     */
    private void setRow1As(int menuTitle, int type, String directory, String kindColumn) throws Exception {
        open();
        // Write settings are refused before the selection, so the screen has to ask for them first
        // and open the settings screen.
        allowWriteSettings(false);
        // With the rationale flag set, the screen shows its own explanation dialog before the
        // system storage request; the answer call below expects that dialog's message.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(row1, menuTitle);

        // allowOnSettingsScreen confirms the write-settings dialog, grants the op, returns from
        // the settings screen and hands back the intent that opened it.
        ShadowActivity.IntentForResult settings = allowOnSettingsScreen(true);
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals(Uri.parse("package:nl.Peldanix.apps"), settings.intent.getData());
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // The copy runs on the service's worker thread, so the test waits for its single success
        // broadcast before looking at files.
        awaitResult(SetRingtoneService.ACTION_RINGTONE_SET);

        // The copy must sit in the public directory for this kind of sound under the asset's own
        // name; for the alarm case that is the alarms directory plus row1Asset.
        File copied = new File(Environment.getExternalStoragePublicDirectory(directory), row1Asset);
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio", row1Asset).toPath()),
                Files.readAllBytes(copied.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert is the media-store entry the screen made for the copy.
        ContentValues entry = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(copied.getPath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        // The column for this kind, such as IS_ALARM for the alarm case, must be true in that
        // entry.
        assertTrue(entry.getAsBoolean(kindColumn));
        // Robolectric's media store hands back no uri for the entry, so the file's own is set
        assertEquals(Uri.fromFile(copied), RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void setsADownloadedRemoteTrackButNotOneNotDownloaded() throws Exception {
        // The stub server is needed here because the remote track is downloaded halfway through
        // the test.
        host.withServer();
        open();
        // Both permissions are granted up front so that no dialog comes between the selection and
        // the service's answer.
        grantAll();
        select(remoteRow, R.string.audio_context_menu_notification_sound);
        // A remote track that is not yet downloaded makes the service broadcast an error, and no
        // success, instead of copying.
        awaitResult(SetRingtoneService.ACTION_ERROR);
        assertEquals(activity.getString(R.string.set_ringtone_error_not_downloaded),
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // After the error, no notification sound is stored.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // Cleared because awaitResult below expects exactly one broadcast, and the earlier error
        // is still in the list.
        results.clear();
        select(remoteRow, R.string.audio_context_menu_download);
        String downloaded = activity.getString(R.string.track_status_downloaded);
        // The download runs in the background; the test waits until the row's status text equals
        // the downloaded string.
        await(() -> downloaded.contentEquals(status(remoteRow)));
        select(remoteRow, R.string.audio_context_menu_notification_sound);
        awaitResult(SetRingtoneService.ACTION_RINGTONE_SET);
        File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "remote1.mp3");
        // The copied notification sound must equal byte for byte the file the stub server serves
        // for the remote track.
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/stub/remote1.mp3").toPath()),
                Files.readAllBytes(copied.toPath()));
        assertEquals(Uri.fromFile(copied),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        open();
        grantAll();
        select(liveRow, R.string.audio_context_menu_alarm_sound);
        // The live stream is refused with a toast before any service is started.
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Storage is removed after both permissions are granted, so only the screen's storage
        // check can stop this selection.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(row1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound on.", ShadowToast.getTextOfLatestToast());
        // ringtoneServiceStarted scans the intents the host delivered, so this proves that neither
        // refusal reached SetRingtoneService.
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void offersAndSetsARingtoneOnlyWithVoiceTelephony() {
        open();
        grantAll();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With the shadow's default phone type, the ringtone item is offered.
        MenuItem ringtone = menuItem(row1, R.string.audio_context_menu_ringtone);
        assertNotNull(ringtone);

        // Once the phone type is PHONE_TYPE_NONE, a freshly built context menu leaves the ringtone
        // item out.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(row1, R.string.audio_context_menu_ringtone));
        // A ringtone chosen from a menu built before the phone went away
        activity.onContextItemSelected(ringtone);
        host.settle();
        assertEquals("This device has no phone, so it can't use a ringtone.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void deniedPermissionsSetNothing() {
        open();
        allowWriteSettings(false);
        select(row1, R.string.audio_context_menu_alarm_sound);
        // Refusing the write-settings dialog must not open the settings screen.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Back from the settings screen without the permission: no storage step
        select(row1, R.string.audio_context_menu_alarm_sound);
        // The result comes back as RESULT_OK while the op stays errored, so the screen has to read
        // the op mode rather than the result code.
        allowOnSettingsScreen(false);
        // No permission request at all has been made in this test, so this proves that the storage
        // step was skipped.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage refused
        select(row1, R.string.audio_context_menu_alarm_sound);
        allowOnSettingsScreen(true);
        // Storage is refused at the system dialog after write settings were allowed.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(ringtoneServiceStarted());
        // Nothing is stored as the default alarm sound after any of the three refusals.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    /** Answers the write-settings dialog with OK and comes back from the settings screen. */
    private ShadowActivity.IntentForResult allowOnSettingsScreen(boolean allow) {
        // The dialog is always answered with OK; allow only decides what the settings screen
        // leaves behind.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The returned code is checked against a fixed value; receiveResult below looks the code
        // up from this same intent, so the screen gets back the code it started the settings
        // screen with.
        assertEquals(50, settings.requestCode);
        // The op mode is changed before the result arrives, as if the user had toggled it on the
        // settings screen, so the screen sees the new mode when it resumes.
        allowWriteSettings(allow);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        return settings;
    }

    /** The system's storage permission dialog, answered. */
    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must name the storage permission and nothing else.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow only on a yes keeps a later permission check by the screen
            // consistent with the answer it receives.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // The result is delivered as the system would deliver it, with the request's own code and
        // a single result entry.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        host.settle();
    }

    private void grantAll() {
        // Both steps are allowed in advance, so the screen goes straight to the service without
        // any dialog.
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings are an app op for this uid and package; MODE_ERRORED stands for refusal
        // and MODE_ALLOWED for permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Clicks a button of the open confirm dialog after checking its message. */
    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is compared first, so clicking a button on the wrong dialog fails here
        // rather than later.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    /** Runs until the ringtone service, on its worker thread, has broadcast its one result. */
    private void awaitResult(String action) {
        // Settles until any broadcast arrives, with the 30-second cap enforced by await.
        await(() -> !results.isEmpty());
        // One selection must give exactly one broadcast, never both a success and an error.
        assertEquals(1, results.size());
        assertEquals(action, results.get(0).getAction());
    }

    /** Settles until the condition holds (the feed fetch and the services run on worker threads). */
    private void await(java.util.function.BooleanSupplier condition) {
        // Gives up after 30 seconds; the failure message lists the rows present, which helps when
        // a row never appears.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; rows " + AppHost.rowTitles(activity), System.currentTimeMillis() < end);
            host.settle();
        }
    }

    private boolean ringtoneServiceStarted() {
        // Matches on the class-name suffix of every intent the host delivered, so any start of the
        // service counts.
        return host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().endsWith(".SetRingtoneService"));
    }

    private View row(String title) {
        // The index in the row titles is taken as the adapter position; a title that is missing
        // fails with the current list in the message.
        int position = AppHost.rowTitles(activity).indexOf(title);
        assertTrue(title + " in " + AppHost.rowTitles(activity), position >= 0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private CharSequence status(String title) {
        return ((TextView) row(title).findViewById(R.id.row_status)).getText();
    }

    /** The item of the row's context menu, built as a long press builds it; null when not offered. */
    private MenuItem menuItem(String title, int itemTitle) {
        // A fresh menu is built on every call, so it reflects the current state, such as the phone
        // type in offersAndSetsARingtoneOnlyWithVoiceTelephony.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their visible title, as the user picks them, rather than by id.
            if (activity.getString(itemTitle).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(String title, int itemTitle) {
        activity.onContextItemSelected(menuItem(title, itemTitle));
        // Settles so the dialog, toast, started activity or service the item triggers is in place
        // for the next check.
        host.settle();
    }

    private String sharedText() {
        // The next started activity is consumed, so successive calls read successive shares.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
