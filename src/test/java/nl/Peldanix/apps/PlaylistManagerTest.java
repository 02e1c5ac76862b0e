/*
 * Checks the screens' playlist managers against a stub HTTP server. The cases cover loading a
 * fresh save, expanding the feed entry into its episodes when the save is missing or old, saving
 * on stop, refreshing with the toolbar spinner, cancelling, and the JSON round trip. Each test
 * gets a new AppHost and loops over both screens in SCREENS, so files written in the app's files
 * directory during one pass can affect the next. A manager's progress is read from the STATUS
 * value in that screen's shared preferences. expanded derives the expected rows from the screen's
 * title array.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.Peldanix.apps.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9 on both screens: the saved playlist is loaded when fresh, expanded (the podcast feed
 * turned into its episodes) when not, saved on stop and refreshed from the options menu with a
 * spinner, all through the screens' playlist managers and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SCREENS = {"Audio343658", "Audio453097"};
    /**
     * The episode titles the stub feed is expected to expand into, in order.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode 1: The first tone",
            "Episode 2: The second tone", "Episode 3: The third tone");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstRunExpandsAndSavesAndSecondRunLoadsTheSaveWithoutFetching() throws Exception {
        host.withServer();
        for (String name : SCREENS) {
            ActivityController<? extends Activity> first = controller(name);
            Activity a = open(first);
            // The first run expands the feed, reaches status SAVED and writes a file whose titles
            // match the rows shown.
            assertEquals(expanded(a, name, EPISODES), AppHost.rowTitles(a));
            assertEquals("SAVED", status(name));
            assertEquals(AppHost.rowTitles(a), titles(read(name).toPlaylist(host.app)));
            // Destroying the screen and waiting on workers lets its save finish before the next
            // screen, or the close below, begins.
            first.pause().stop().destroy();
            host.settleWorkers();
        }
        // The second loop must get the episodes from the saved file alone.
        host.close(); // a fetch now would leave the episodes out
        for (String name : SCREENS) {
            Activity a = open(controller(name));
            assertEquals(expanded(a, name, EPISODES), AppHost.rowTitles(a));
        }
    }

    @Test
    public void aSaveUpToADayOldIsLoadedAndAnOlderOneIsExpandedAgain() throws Exception {
        host.withServer();
        Playlist old = new Playlist.PlaylistExpander("old", "old")
                .addTracks(new String[] {"track1.mp3"}, new String[] {"Old"}, null, null).build();
        for (String name : SCREENS) {
            // 23 and 25 hours lie on either side of the one-day limit.
            for (long hours : new long[] {23, 25}) {
                new Playlist.PlaylistLoader(old).write(host.app, file(name));
                File saved = new File(host.app.getFilesDir(), file(name));
                // Backdates the save by rewriting its savedAt; for 25 hours that is now minus
                // 90000000 ms. The regex only matches the saved text spelled with one space after
                // the colon.
                String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).replaceAll(
                        "\"savedAt\": \\d+", "\"savedAt\": " + (System.currentTimeMillis() - hours * 3600000L));
                Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));

                ActivityController<? extends Activity> c = controller(name);
                Activity a = open(c);
                // A 23-hour save is loaded as is (just Old); a 25-hour save is expanded again from
                // the feed.
                assertEquals(hours < 24 ? Arrays.asList("Old") : expanded(a, name, EPISODES), AppHost.rowTitles(a));
                c.pause().stop().destroy();
                host.settleWorkers();
            }
        }
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerRunningUntilDone() throws Exception {
        File folder = temp.newFolder("stub");
        // Copies the stub resources so edits to feed.xml never touch the checked-in files.
        for (File f : new File("src/test/resources/stub").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        }
        File feed = new File(folder, "feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Uses the same server placeholder as the stub feed and reuses episode3.mp3 as its
        // enclosure.
        String fourth = "<item><title>Episode 4: The fourth tone</title><description>Four.</description>"
                + "<enclosure url=\"${server}/files/episode3.mp3\" type=\"audio/mpeg\"/></item>";

        for (String name : SCREENS) {
            // Rewritten from the original text on every pass, so the fifth episode added in the
            // previous pass is dropped again.
            Files.write(feed.toPath(), xml.replace("</channel>", fourth + "</channel>").getBytes(StandardCharsets.UTF_8));
            host.close();
            host.withServer();
            ActivityController<? extends Activity> c = controller(name);
            Activity a = open(c);
            host.close(); // the feed gains a fourth episode
            // The server is restarted on the edited copy at the same port so the refresh below
            // fetches the longer feed.
            host.server = new StubServer(folder, StubServer.DEFAULT_PORT);
            host.server.start();

            MenuItem refresh = refreshItem(a);
            assertTrue(a.onOptionsItemSelected(refresh));
            // The expanded action view is the spinner; it must be running right after the item is
            // selected and collapse once the workers finish.
            assertTrue(refresh.isActionViewExpanded());
            host.settleWorkers();
            List<String> four = new ArrayList<>(EPISODES);
            four.add("Episode 4: The fourth tone");
            assertEquals(expanded(a, name, four), AppHost.rowTitles(a));
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(AppHost.rowTitles(a), titles(read(name).toPlaylist(host.app)));

            // Refreshed while the player plays this list and the screen is then left, the player
            // gets the new episode from the playlist manager
            Files.write(feed.toPath(), xml.replace("</channel>", fourth + fourth.replace('4', '5') + "</channel>")
                    .getBytes(StandardCharsets.UTF_8));
            ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
            host.settle();
            // Refreshing while this list plays, then stopping the screen, must pass the new
            // episode on to the player's own playlist.
            assertTrue(a.onOptionsItemSelected(refresh));
            c.pause().stop();
            host.settleWorkers();
            four.add("Episode 5: The fourth tone");
            assertEquals(expanded(a, name, four), titles(host.service(AudioService.class).getPlaylist()));
        }
    }

    @Test
    public void stoppingTheScreenSavesItsPlaylistWithTheCurrentTrack() throws Exception {
        host.withServer();
        for (String name : SCREENS) {
            ActivityController<? extends Activity> c = controller(name);
            Activity a = open(c);
            List<String> rows = AppHost.rowTitles(a);
            ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
            host.settle();
            // The save is deleted first, so a file present after the stop can only have been
            // written by the stop.
            assertTrue(new File(host.app.getFilesDir(), file(name)).delete());

            c.pause().stop();
            host.settleWorkers();
            Playlist saved = read(name).toPlaylist(host.app);
            assertEquals(rows, titles(saved));
            // Index 1 is the row clicked above.
            assertEquals(1, saved.getCurrentIndex());
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesThePlainEntries() throws Exception {
        for (String name : SCREENS) {
            Activity a = open(controller(name));
            // No server runs here, so the fetch fails: the feed entry is dropped, no episodes
            // replace it, and the spinner must not be left running.
            assertEquals(expanded(a, name, new ArrayList<String>()), AppHost.rowTitles(a));
            assertFalse(refreshItem(a).isActionViewExpanded());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        for (String name : SCREENS) {
            // Listens on the stub server's port with a backlog of 1, so the test decides when the
            // feed request is answered.
            try (ServerSocket feedServer = new ServerSocket(StubServer.DEFAULT_PORT, 1, InetAddress.getByName("localhost"))) {
                // accept gives up after 10 s with a timeout exception instead of hanging the test.
                feedServer.setSoTimeout(10000);
                Activity a = host.open(controller(name));
                // Up to 50 settles for the manager to report EXPANDING.
                for (int i = 0; i < 50 && !"EXPANDING".equals(status(name)); i++) {
                    host.settle();
                }
                // The expander waits for the feed while the manager is sent CANCEL
                try (Socket fetch = feedServer.accept()) {
                    assertTrue(refreshItem(a).isActionViewExpanded());
                    // CANCEL goes in while the feed request is still open.
                    host.app.startService(new Intent("nl.Peldanix.apps." + name + ".PlaylistManager.action.CANCEL",
                            null, host.app, Class.forName("nl.Peldanix.apps." + name + "_PlaylistManager")));
                    host.settle();
                    byte[] body = new String(Files.readAllBytes(new File("src/test/resources/stub/feed.xml").toPath()),
                            StandardCharsets.UTF_8).replace("${server}", "http://localhost:8765").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = fetch.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    host.settleWorkers();
                }
                // Cancelled mid-expansion, the screen must show no rows, no save may be written
                // and the spinner must stop.
                assertEquals("CANCELLED_EXPANDING", status(name));
                assertEquals(new ArrayList<String>(), AppHost.rowTitles(a));
                assertFalse(new File(host.app.getFilesDir(), file(name)).exists());
                assertFalse(refreshItem(a).isActionViewExpanded());
            }
        }
    }

    @Test
    public void theFileRoundTripKeepsTracksModesIndexAndTimeAndBadFilesFail() throws Exception {
        // The arguments are files, titles, descriptions (only the first track has one) and types
        // given as text.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                new String[] {"track1.mp3", "http://localhost:8765/files/remote1.mp3"},
                new String[] {"One", "Two"}, new String[] {"First"}, new String[] {"asset", "remote"}).build();
        playlist.getItem(1).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(host.app, "list.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(host.app, "list.json");
        Playlist back = reader.toPlaylist(host.app);
        assertTrue(back.isSamePlaylist(playlist));
        assertEquals(Arrays.asList("One", "Two"), titles(back));
        assertEquals("First", back.getItem(0).description);
        assertEquals(AudioItem.Type.ASSET, back.getItem(0).type);
        assertEquals(AudioItem.Type.REMOTE, back.getItem(1).type);
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
        // savedAt survives the round trip and lies within a minute of now.
        assertEquals(writer.savedAt, reader.savedAt);
        assertTrue(Math.abs(System.currentTimeMillis() - reader.savedAt) < 60000);

        // A truncated JSON array, so reading it must fail on parsing rather than on opening the
        // file.
        Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "[1,".getBytes(StandardCharsets.UTF_8));
        for (String fileName : new String[] {"missing.json", "bad.json"}) {
            Playlist.PlaylistLoader failing = new Playlist.PlaylistLoader();
            try {
                failing.read(host.app, fileName);
                fail(fileName);
            } catch (IOException e) {
                // Only the missing file gives a FileNotFoundException; the bad one gives some
                // other IOException.
                assertEquals(fileName.equals("missing.json"), e instanceof FileNotFoundException);
            }
            // After a failed read the loader reports failure and yields no playlist.
            assertTrue(failing.isFailed());
            assertNull(failing.toPlaylist(host.app));
        }
    }

    private static ActivityController<? extends Activity> controller(String name) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName("nl.Peldanix.apps." + name).asSubclass(Activity.class));
    }

    /** Opens the screen and waits until its playlist manager is done. */
    private Activity open(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = host.open(controller);
        // Waits for the manager's workers, where PlaybackTest polls the row count instead.
        host.settleWorkers();
        return activity;
    }

    private static String file(String name) {
        return name + "_playlist.json";
    }

    private String status(String name) {
        // Mode 0 is private; the result is null until the manager has written a status.
        return host.app.getSharedPreferences("nl.Peldanix.apps." + name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Playlist.PlaylistLoader read(String name) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(host.app, file(name));
        return loader;
    }

    /** The screen's titles without the feed entry (the last), then the episodes. */
    private static List<String> expanded(Activity a, String name, List<String> episodes) {
        // Looks up the array named after the screen, such as Audio343658_track_titles; its last
        // entry is taken to be the feed entry.
        int id = a.getResources().getIdentifier(name + "_track_titles", "array", a.getPackageName());
        List<String> rows = new ArrayList<>(Arrays.asList(a.getResources().getStringArray(id)));
        rows.remove(rows.size() - 1);
        rows.addAll(episodes);
        return rows;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static MenuItem refreshItem(Activity a) {
        // Read from the toolbar's own menu, so the action-view state checked is the one the screen
        // shows.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }
}
