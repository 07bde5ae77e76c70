/*
 * Drives the main screen's long-press menu under Robolectric to check how a track becomes the
 * default ringtone, notification or alarm sound, and when the app refuses. Each test builds the
 * screen through ServiceHost, which hands started intents to their services. It picks menu items
 * with choose, then reads back the Settings.System value and the MediaStore row it points at. A
 * LocalBroadcastManager receiver registered in setUp collects the set and error broadcasts in
 * arrival order, so tests wait on the outcomes list and compare it whole.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own ServiceHost, with it a
     * fresh LocalBroadcastManager, and an empty outcomes list.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Holds the actions of the set and error broadcasts, appended by the receiver from setUp;
     * tests wait for its size to grow.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Set by startScreen, which must run before choose or any dialog check that uses it.
     */
    private Audio512872 activity;

    @Before
    public void setUp() {
        // Each test starts where every kind can be set: storage mounted for writing, a GSM phone
        // so the ringtone item is offered, and write-settings allowed; tests undo one of these to
        // see the refusal it causes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        setCanWrite(true);
        // The filter takes both outcome actions; adding CATEGORY_DEFAULT lets broadcasts carrying
        // that category match too, and ones with no category match anyway.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the manager delivers on the main looper, which happens while
                // ServiceHost.await idles it.
                RingtoneTest.this.outcomes.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachSoundItemMakesTheAssetRowTheDefaultOfItsType() throws Exception {
        // With the storage permission granted up front, a pick goes straight to the service
        // without a permission request.
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startScreen();
        // The bytes of row 0's asset, which every default file must equal.
        byte[] asset = this.host.app.getAssets().open("morning.mp3").readAllBytes();
        // Each entry holds the menu item title, the Settings.System key it changes, the folder the
        // file must land in, and the MediaStore flag column that must read 1.
        Object[][] kinds = {
                {R.string.audio_context_menu_ringtone, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {R.string.audio_context_menu_notification_sound, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] kind : kinds) {
            // Waiting for exactly one more outcome than now ties each wait to this pick: for the
            // second kind, with one outcome already in, done is 2.
            int done = this.outcomes.size() + 1;
            assertTrue(choose(0, (Integer) kind[0]));
            String setting = (String) kind[1];
            // the outcome is broadcast once the default is set
            this.host.await(() -> this.outcomes.size() == done, 10000);

            // the default points at a MediaStore row of that kind in its folder, whose file is the track
            Uri sound = Uri.parse(Settings.System.getString(this.host.app.getContentResolver(), setting));
            // Only the kind's flag column is queried, so getInt(0) reads that flag.
            try (Cursor row = this.host.app.getContentResolver().query(sound, new String[]{(String) kind[3]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
            // Only the parent folder's name is compared, e.g. the ringtone file must sit in a
            // folder named Environment.DIRECTORY_RINGTONES.
            assertEquals(kind[2], soundFile(setting).getParentFile().getName());
            assertArrayEquals(asset, soundOf(setting));
        }
        // Three set broadcasts and no error; a single error anywhere would make the lists differ.
        assertEquals(Collections.nCopies(3, SetRingtoneService.BROADCAST_RINGTONE_SET), this.outcomes);
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedAndARefusalSetsNothing() {
        // Without write-settings access, the screen must ask for it before anything else.
        setCanWrite(false);
        startScreen();
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        // the write-settings request leads to the settings screen
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling lets the click's handler start the settings screen before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The test expects code 50 for the settings request; the result below is sent back with
        // the same intent.
        assertEquals(50, settings.requestCode);

        // coming back with the setting allowed goes on to the storage permission
        setCanWrite(true);
        // Access is allowed just before the result arrives; the result itself carries code 0.
        shadowOf(this.activity).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        // The test expects the storage request under code 2.
        assertEquals(2, request.requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, a refusal; the last check shows nothing was set
        // after it.
        this.activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{-1});

        // with a rationale the dialog comes first, and its cancel button asks for nothing
        shadowOf(this.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        // button2 is the negative button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same request object as before shows no new permission request was made after the
        // cancel.
        assertSame(request, shadowOf(this.activity).getLastRequestedPermission());
        // No SetRingtoneService intent was recorded in either branch.
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void liveRowsUnmountedStorageAndRingtonesWithoutTelephonySetNothing() {
        // Storage is granted, so each refusal below comes from the row or the device state, not
        // from a permission request.
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startScreen();
        // Row 4 is a live stream; the toast names the kind of sound that could not be set.
        assertTrue(choose(4, R.string.audio_context_menu_alarm_sound));
        assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no writable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        assertEquals(this.activity.getString(R.string.unable_to_set_no_external_storage, this.activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone type, the menu leaves out the ringtone item, so choose finds nothing,
        // dismisses the menu and returns false.
        shadowOf(this.host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        // None of the three refusals started the service.
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void urlTracksComeFromTheServerOrTheCacheAndAFailedCopyBroadcastsError() throws Exception {
        // Different lengths make it plain which source each default came from.
        byte[] served = {1, 2, 3};
        byte[] cached = {4, 5, 6, 7};
        // Port 0 lets the system pick a free port, read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /tone.mp3 exists; any other path gets a 404, and -1 sends no response body.
            boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
            if (found) {
                exchange.getResponseBody().write(served);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the cache holds a download the server no longer has
        AudioCacheMap cache = new AudioCacheMap(null);
        String cachedPath = cache.createPath(base + "/cached.mp3");
        new File(cachedPath).getParentFile().mkdirs();
        Files.write(new File(cachedPath).toPath(), cached);
        cache.setPath(base + "/cached.mp3", cachedPath);
        cache.setDownloaded(base + "/cached.mp3", true);
        // The finally block clears this map entry, so later tests start without it.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            List<byte[]> sounds = new ArrayList<>();
            // Three URLs: one only on the server, one only in the cache, one in neither.
            for (String name : new String[]{"/tone.mp3", "/cached.mp3", "/gone.mp3"}) {
                // Starts SetRingtoneService directly, without the screen; each run is checked
                // through the notification-sound setting.
                Intent intent = new Intent(this.host.app, SetRingtoneService.class);
                intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(base + name, name, "", AudioItem.Type.RECORDED));
                intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
                intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 2);
                int before = this.outcomes.size();
                this.host.app.startService(intent);
                // await hands the intent to onStartCommand and stops at the first new outcome,
                // success or error.
                this.host.await(() -> this.outcomes.size() > before, 10000);
                // Read after every run, so the third entry shows what the default held after the
                // failed copy.
                sounds.add(soundOf(Settings.System.NOTIFICATION_SOUND));
            }
            assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
                    SetRingtoneService.BROADCAST_ERROR), this.outcomes);
            assertArrayEquals(served, sounds.get(0));
            // The server has no cached.mp3, so four bytes here prove the copy came from the cache.
            assertArrayEquals(cached, sounds.get(1));
            // the failure left the default alone
            assertArrayEquals(cached, sounds.get(2));
        } finally {
            // Clears the shared map and stops the server even when an assertion fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            server.stop(0);
        }
    }

    private void startScreen() {
        // Binds are served before the activity is built, since it binds while starting.
        this.host.serveAppBinds();
        this.activity = Robolectric.buildActivity(Audio512872.class).setup().get();
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Waits for the five playlist rows; rows 0 and 4 used by the tests are among them.
        this.host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5), 30000);
    }

    /** Long-presses the row and picks the titled item from its context menu; false when the menu lacks it. */
    private boolean choose(int position, int title) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Scrolling takes effect on a later layout pass; 100 ms of looper time lets the holder for
        // the position exist before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Idling lets the long press show the context menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title text, so the menu's order does not matter.
            if (this.activity.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // The unmatched menu is closed so it does not stay open.
        menu.dismiss();
        return false;
    }

    /** Takes the started intents, telling whether one was for SetRingtoneService. */
    private boolean ringtoneServiceStarted() {
        boolean started = false;
        Intent intent;
        // Each call removes one recorded intent, so the queue is drained and a later call sees
        // only newer starts.
        while ((intent = shadowOf(this.host.app).getNextStartedService()) != null) {
            started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    private void setCanWrite(boolean allowed) {
        // Write-settings access is read from the AppOpsManager mode for this app's uid and
        // package; MODE_ERRORED refuses it.
        shadowOf(this.host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The file of the MediaStore row the default sound setting points at. */
    private File soundFile(String setting) {
        Uri sound = Uri.parse(Settings.System.getString(this.host.app.getContentResolver(), setting));
        // DATA holds the file's path on storage.
        try (Cursor row = this.host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return new File(row.getString(0));
        }
    }

    private byte[] soundOf(String setting) throws Exception {
        return Files.readAllBytes(soundFile(setting).toPath());
    }
}
