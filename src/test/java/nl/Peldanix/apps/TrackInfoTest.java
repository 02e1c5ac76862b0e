/*
 * Tests the track-info flow on both screens. openTrackInfo long-presses a row and picks the menu
 * item, showTrackInfo settles until the info dialog replaces the progress dialog, and section
 * reads each part of that dialog by its id names. Metadata for asset and remote tracks is fed
 * through ShadowMediaMetadataRetriever keyed by DataSource, while live-stream status comes from
 * the stub server or from a hand-made socket. The ManagedDialogs shadow routes showDialog and
 * removeDialog back to Activity's own code, so dialogs survive recreate as they do on a device.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import nl.Peldanix.apps.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Track info (job 6) and its restart (job 11) on both screens: the row's context menu item, the
 * progress dialog, then the info dialog for an asset, a remote file and the stub server's live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Most tests loop over both screens within a single test, sharing one host.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio343658.class, Audio453097.class);
    /**
     * The expected info texts join their lines with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host with the stub server is made per test; the remote and live rows need the
        // server.
        host = new AppHost().withServer();
        // Robolectric names a descriptor by its object; the assets all lie in the one resource
        // apk, so their offset in it names them as the file would on a device.
        DataSource.setFileDescriptorTransform((fd, offset) -> "resources.ap_@" + offset);
    }

    @After
    public void tearDown() {
        // host stays null if constructing the AppHost or starting its server throws in setUp.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = host.open(cls);
            // row returns the first row whose item has the given type.
            int row = row(screen, AudioItem.Type.ASSET);
            // The asset's descriptor goes through the transform set in setUp, so the metadata is
            // keyed the way the screen's own open of that asset will be.
            tag(assetSource(screen, item(screen, row)), "Tag Artist");
            assertTags(showTrackInfo(screen, row), item(screen, row));
        }
    }

    @Test
    public void remoteFileShowsTheTagsOfItsUrl() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = host.open(cls);
            int row = row(screen, AudioItem.Type.REMOTE);
            // A remote track's metadata is keyed by its URI string.
            tag(DataSource.toDataSource(item(screen, row).uri), "Tag Artist");
            assertTags(showTrackInfo(screen, row), item(screen, row));
        }
    }

    @Test
    public void liveStreamShowsTheServersListenersAtThatMoment() throws Exception {
        List<InputStream> listeners = new ArrayList<>();
        try {
            for (Class<? extends Activity> cls : SCREENS) {
                // Each stream connection stays open as a listener; reading one byte makes sure the
                // server has accepted it before the status is fetched.
                InputStream listener = new URL(host.server.getBaseUrl() + "/stream").openStream();
                listeners.add(listener);
                listener.read();
                // Listeners from earlier screens stay open, so the first screen expects 1 and the
                // second 2.
                int count = listeners.size();

                Activity screen = host.open(cls);
                int row = row(screen, AudioItem.Type.LIVE_STREAM);
                Dialog info = showTrackInfo(screen, row);
                // The title section holds the item's title, a blank line, and the stream's current
                // title.
                assertEquals(item(screen, row).title + NL + NL + "jingle", section(info, "title"));
                // Listeners and peak both equal count, while unique, max and bitrate stay fixed.
                assertEquals("Stream is online" + NL + "Listeners: " + count + " (1 unique)" + NL + "Peak listeners: " + count
                        + NL + "Max listeners: 32" + NL + "Bitrate: 16 kbps", section(info, "shoutcast"));
                assertEquals(item(screen, row).description, section(info, "description"));
                // A live stream shows no tag sections.
                assertNull(section(info, "artist"));
            }
        } finally {
            for (InputStream listener : listeners) {
                listener.close();
            }
        }
    }

    @Test
    public void restartKeepsTheOpenDialogItsTextsAndScrollPosition() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // The controller is kept so that the same screen can be recreated twice.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls);
            Activity screen = host.open(controller);
            int row = row(screen, AudioItem.Type.ASSET);
            // Tags long enough to scroll
            StringBuilder artist = new StringBuilder("Tag Artist");
            // Sixty extra lines make the artist text taller than the dialog, so it can scroll.
            for (int i = 0; i < 60; i++) {
                artist.append(NL).append("and band ").append(i);
            }
            tag(assetSource(screen, item(screen, row)), artist.toString());

            // A restart while the fetch runs keeps the progress dialog and fetches again
            openTrackInfo(screen, row);
            controller.recreate();
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(artist.toString(), section(info, "artist"));

            ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
            // Scrolling and checking at once shows the position was set before the restart, so a
            // later mismatch comes from restoring it.
            scroll.scrollTo(0, 120);
            assertEquals(120, scroll.getScrollY());
            controller.recreate();
            host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            // The restored dialog is a new object, yet each of the six sections must match the old
            // one; each assertion is labelled with its section name.
            assertNotSame(info, restored);
            assertTrue(restored.isShowing());
            for (String name : new String[] {"title", "artist", "album", "year", "shoutcast", "description"}) {
                assertEquals(name, section(info, name), section(restored, name));
            }
            assertEquals(120, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @Test
    public void statusPageIsReadFieldByField() {
        // The seven fields are current listeners, status, peak, max, unique, bitrate and then the
        // title: 3 becomes currentListeners and 1 becomes status. The title keeps its commas, and
        // &amp; is decoded.
        StreamMetadata status = StreamMetadata.parse("<html><body>3,1,7,32,2,128,Song, Part 1 &amp; 2</body></html>");
        assertEquals(Arrays.asList(1, 3, 7, 32, 2, 128), Arrays.asList(status.status, status.currentListeners,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
        assertEquals("Song, Part 1 & 2", status.getTitle());
        // An empty seventh field gives an empty title rather than null.
        assertEquals("", StreamMetadata.parse("0,0,0,32,0,0,").getTitle());

        // Text without the seven comma-separated fields, or with a number field that does not
        // parse, yields null.
        assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
        assertNull(StreamMetadata.parse("3,1,7,32,2,128"));
        assertNull(StreamMetadata.parse("3,1,seven,32,2,128,Song"));
    }

    @Test
    public void failedFetchesShowTheTrackAloneAndAFailedPageIsNotFetchedAgain() throws Exception {
        List<Activity> screens = openScreens();
        // With the server stopped, the first round's status fetches fail.
        host.server.stop();
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // The server is back, but the page that failed is not asked for again
                host.server.start();
            }
            for (Activity screen : screens) {
                int row = row(screen, AudioItem.Type.LIVE_STREAM);
                assertTrackAlone(showTrackInfo(screen, row), item(screen, row));
            }
        }

        for (Activity screen : screens) {
            int row = row(screen, AudioItem.Type.ASSET);
            AudioItem track = item(screen, row);
            // The item in the adapter is changed to name an asset that does not exist, so reading
            // its tags fails and only the title and description remain.
            track.uri = "missing.mp3";
            assertTrackAlone(showTrackInfo(screen, row), track);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        List<Activity> screens = openScreens();
        host.server.stop();
        // A status page that answers only once the progress dialog is cancelled
        try (ServerSocket server = new ServerSocket()) {
            // The stub's port has just been freed, so the address is reused; accept gives up after
            // 15 seconds.
            server.setReuseAddress(true);
            server.setSoTimeout(15000);
            // Binding to the stub's default port makes the screen's status fetch connect to this
            // socket.
            server.bind(new InetSocketAddress("localhost", StubServer.DEFAULT_PORT));
            for (Activity screen : screens) {
                ProgressDialog progress = openTrackInfo(screen, row(screen, AudioItem.Type.LIVE_STREAM));
                try (Socket fetch = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream(), "UTF-8"));
                    // Reads request lines up to the blank line that ends the headers, so the fetch
                    // is known to be waiting for its answer.
                    while (!request.readLine().isEmpty()) {
                        // the request's lines
                    }
                    // The dialog is cancelled while the fetch still waits for its response.
                    progress.cancel();
                    host.settle();
                    // The late answer is a valid status page, so only the cancel can keep an info
                    // dialog from appearing.
                    fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1,1,1,32,1,16,Late song".getBytes("UTF-8"));
                }
                finishFetches();
                // The latest dialog is still the cancelled progress dialog, so no info dialog was
                // shown for the late answer.
                assertSame(progress, ShadowDialog.getLatestDialog());
                assertFalse(progress.isShowing());
            }
        }
    }

    /** Waits until the tasks on AsyncTask's threads are done, then lets the screen take their results. */
    private void finishFetches() {
        // The cast relies on AsyncTask's shared executor being a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 seconds; a timeout is not an error here, and the
        // assertions that follow catch an unfinished fetch.
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            AppHost.sleep(20);
        }
        host.settle();
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the progress dialog. */
    private ProgressDialog openTrackInfo(Activity screen, int row) {
        AppHost.rowTitles(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt takes a child index, which equals the adapter position only while the list
        // shows its first row at the top.
        assertTrue(list.getChildAt(row).performLongClick());
        // The long press opens the context menu as an AlertDialog whose list items are the
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title, and the click goes through the shadow's clickOnItem.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    /** The info dialog, once the fetch that the progress dialog started is done. */
    private Dialog showTrackInfo(Activity screen, int row) {
        openTrackInfo(screen, row);
        // Settling lets the fetch finish and the info dialog replace the progress dialog.
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private List<Activity> openScreens() {
        List<Activity> screens = new ArrayList<>();
        for (Class<? extends Activity> cls : SCREENS) {
            screens.add(host.open(cls));
        }
        return screens;
    }

    private static int row(Activity screen, AudioItem.Type type) {
        // The rows are scanned in adapter order; a screen without that type fails the test.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            if (item(screen, i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    private static AudioItem item(Activity screen, int row) {
        // The adapter is cast to TrackListAdapter to reach its items.
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static DataSource assetSource(Activity screen, AudioItem track) throws Exception {
        // The asset is opened under audio/ with the track's uri as its name; the descriptor's
        // offset and length identify it through the transform in setUp.
        try (AssetFileDescriptor fd = screen.getAssets().openFd("audio/" + track.uri)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** What a device's MediaMetadataRetriever would read from the file. */
    private static void tag(DataSource source, String artist) {
        // The four keys set here are the ones assertTags reads back.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void assertTags(Dialog info, AudioItem track) {
        // The title section only has to contain the tag's title, since other text such as the
        // item's title may stand with it.
        assertTrue(section(info, "title"), section(info, "title").contains("Tag Title"));
        assertEquals("Tag Artist", section(info, "artist"));
        assertEquals("Tag Album", section(info, "album"));
        assertEquals("1999", section(info, "year"));
        // Tagged files show no stream status.
        assertNull(section(info, "shoutcast"));
        assertEquals(track.description, section(info, "description"));
    }

    private static void assertTrackAlone(Dialog info, AudioItem track) {
        assertEquals(track.title, section(info, "title"));
        assertEquals(track.description, section(info, "description"));
        for (String name : new String[] {"artist", "album", "year", "shoutcast"}) {
            assertNull(name, section(info, name));
        }
    }

    /** The text of a section of the info dialog, null when the section is hidden. */
    private static String section(Dialog info, String name) {
        // Each section is found by its id names, name plus _text and name plus _heading, in the
        // app's package.
        TextView text = (TextView) info.findViewById(id(info, name + "_text"));
        View heading = info.findViewById(id(info, name + "_heading"));
        if (heading != null) {
            // A heading, where one exists, must be shown or hidden together with its text.
            assertEquals(name, text.getVisibility(), heading.getVisibility());
        }
        // A section that is not visible reads as null, which the callers use to assert that it is
        // hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static int id(Dialog info, String name) {
        return info.getContext().getResources().getIdentifier(name, "id", "nl.Peldanix.apps");
    }

    /**
     * Android's own managed dialogs. Robolectric's ShadowActivity keeps them in a map of its own,
     * which neither prepares a dialog that is shown again, nor closes a removed one, nor keeps them
     * across a restart.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's real showDialog, bypassing the shadow's own map, so the dialog is
            // prepared and managed by Activity itself.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
