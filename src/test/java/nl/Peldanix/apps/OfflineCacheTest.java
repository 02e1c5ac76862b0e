/*
 * Two suites run under Enclosed. OnEachScreen runs every test once per screen class, each time
 * with a fresh stub server serving 3000 seeded random bytes as the remote track, a fresh AppHost
 * and a reset LocalBroadcastManager. Tests drive rows through hand-built context menus whose items
 * are picked by group, and await repeats settle until the screen shows the wanted status. reopen
 * rebuilds the screen, optionally with new services to mimic a new process. CacheFile checks
 * AudioCacheMap on its own: writing a map, reading it back and merging it.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.Peldanix.apps.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

/**
 * Offline cache (issue 7): download, download and play, cancel, delete and rewind from a row's
 * context menu, the rows' status and the cache file kept across a restart, on both screens; then
 * the cache file's format and merge rules.
 */
@RunWith(Enclosed.class)
public class OfflineCacheTest {
    /**
     * File name handed to registerCache in setUp and again after a simulated restart.
     */
    static final String CACHE = "audio_cache.dat";
    /**
     * serveRemote answers this path on StubServer.DEFAULT_PORT, so the host and port here must
     * stay in step with that constant.
     */
    static final String REMOTE = "http://localhost:8765/files/remote1.mp3";

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class OnEachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // The first element is what the {0} pattern puts in each test's name; the second
            // reaches the constructor as screen.
            return Arrays.asList(new Object[][] {{"Audio343658", Audio343658.class}, {"Audio453097", Audio453097.class}});
        }

        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();
        private final Class<? extends Activity> screen;
        private AppHost host;
        private ActivityController<? extends Activity> controller;
        private Activity activity;
        private StubServer stub;
        private HttpServer own;
        /**
         * Released only in tearDown. Until then serveRemote's handler waits 20 ms before each
         * chunk, and the release ends any response still being sent.
         */
        private final CountDownLatch release = new CountDownLatch(1);
        /**
         * Filled in setUp from a Random seeded with 7, so every run serves the same bytes and the
         * downloaded copy can be compared byte for byte.
         */
        private byte[] remoteBytes = new byte[3000];

        public OnEachScreen(String name, Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Before
        public void setUp() throws Exception {
            // Downloads land under the external files folder, so external storage is reported
            // mounted before any screen opens.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AudioCacheService.registerCache(CACHE, null);
            // The support library's LocalBroadcastManager is a static one: without a new one the
            // services of earlier tests would still receive this test's broadcasts.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            new Random(7).nextBytes(remoteBytes);
            File served = tmp.newFolder("served");
            // Each test serves from its own temporary folder. Deleting this file is how a test
            // makes the server fail the request.
            Files.write(new File(served, "remote1.mp3").toPath(), remoteBytes);
            stub = new StubServer(served, StubServer.DEFAULT_PORT);
            stub.start();
            // A new host brings new service instances, so nothing carries over from the previous
            // parameter run.
            host = new AppHost();
        }

        @After
        public void tearDown() {
            // Released first so that a slow serveRemote handler stops writing before its server is
            // stopped with no grace delay.
            release.countDown();
            if (own != null) {
                own.stop(0);
            }
            stub.stop();
        }

        /** Job: download writes the file under the cache folder; the row shows it, also after a restart. */
        @Test
        public void downloadKeepsTheFileAndTheMarkAcrossARestart() throws Exception {
            open();
            // Picks the download item on the remote row.
            choose(12, remoteRow());
            awaitStatus(R.string.track_status_downloaded);
            File file = cachedFile();
            assertEquals(new File(host.app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
            // The cached copy must equal the served bytes exactly.
            assertTrue(Arrays.equals(remoteBytes, Files.readAllBytes(file.toPath())));

            // A full restart, so the downloaded mark can only come back from the cache file on
            // disk.
            reopen(true);
            assertEquals(status(R.string.track_status_downloaded), statusOf(remoteRow()));
            // The delete item is offered only for a downloaded track.
            assertTrue(menu(remoteRow(), -1).contains(19));
        }

        /**
         * Job: download and play ends with the player playing the downloaded file; on a track
         * already downloaded it plays at once, and the cache service leaves the foreground.
         */
        @Test
        public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
            open();
            AudioService player = host.service(AudioService.class);
            // Round one downloads and then plays; round two finds the file cached and plays at
            // once. The stop item between rounds returns the player to stopped, so round two
            // starts from the same state.
            for (int round = 0; round < 2; round++) {
                choose(11, remoteRow());
                await(() -> player.isPlaying());
                assertEquals(REMOTE, player.getCurrentItem().uri);
                assertFalse(player.isStreaming());
                // Comparing the player's data source with the cached path shows it plays the local
                // copy, not the URL.
                assertEquals(DataSource.toDataSource(cachedFile().getPath()), shadowOf(AppHost.player(player)).getDataSource());
                assertTrue(shadowOf(cacheService()).isForegroundStopped());
                choose(17, remoteRow());
                assertTrue(player.isStopped());
            }
        }

        /** Job: cancelling a download in flight leaves no file, no partial file and no mark. */
        @Test
        public void cancellingADownloadInFlightLeavesNoFile() throws Exception {
            open();
            // 1000000 bytes at 100 per 20 ms take about 200 s, so the download is still running
            // when cancel is picked.
            serveRemote("audio/mpeg", 1000000);
            // Cancel is not offered before a download starts.
            assertFalse(menu(remoteRow(), -1).contains(13));
            choose(12, remoteRow());
            awaitStatus(R.string.track_status_downloading);
            choose(13, remoteRow());
            awaitStatus(R.string.track_status_cancelled);
            // An empty folder also rules out a partial file left under another name.
            assertEquals(new ArrayList<File>(), cacheFolderFiles());
            assertFalse(menu(remoteRow(), -1).contains(13) || menu(remoteRow(), -1).contains(19));
        }

        /** Job: delete removes the file and the mark, also without a network. */
        @Test
        public void deleteRemovesTheFileAndTheMark() throws Exception {
            open();
            choose(12, remoteRow());
            awaitStatus(R.string.track_status_downloaded);
            File file = cachedFile();
            // With no active network, delete must still work offline.
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            choose(19, remoteRow());
            // Status id 0 stands for an empty status text.
            awaitStatus(0);
            assertFalse(file.exists());
            assertFalse(cacheService().isCached(REMOTE) || menu(remoteRow(), -1).contains(19));
        }

        /** Job: rewind sets a row's kept position to 0, so it plays from the start. */
        @Test
        public void rewindPlaysARowFromItsStart() throws Exception {
            open();
            AudioService player = host.service(AudioService.class);
            tapRow(0);
            // Seeks 30 s into the first track's 120 s. Tapping row 1 then makes the cache service
            // keep row 0's position, which is checked to within 1 s.
            player.seekTo(30000);
            host.settle();
            tapRow(1);
            String first = adapter().getItem(0).uri;
            assertEquals(30000, cacheService().getItem(first).progress, 1000);
            // Rewind on row 0 must reset its kept position to exactly 0.
            choose(18, 0);
            assertEquals(0, cacheService().getItem(first).progress);
            tapRow(0);
            assertEquals(0, AppHost.player(player).getCurrentPosition(), 1000);
        }

        /** Job: the status sync shows the player's state and drops a mark whose file has gone. */
        @Test
        public void statusSyncFollowsThePlayerAndTheFiles() throws Exception {
            open();
            choose(12, remoteRow());
            awaitStatus(R.string.track_status_downloaded);
            // Removes the file behind the service's back, so only the status sync can notice it
            // and drop the mark.
            assertTrue(cachedFile().delete());
            tapRow(0);

            // The screen is rebuilt with the same services, so row 0 still plays and the sync runs
            // as the screen opens.
            reopen(false);
            assertEquals(status(R.string.track_status_playing), statusOf(0));
            assertEquals("", statusOf(remoteRow()));
            assertFalse(cacheService().isCached(REMOTE) || menu(remoteRow(), -1).contains(19));
        }

        /** Job: with the screen open, a row's status follows play, next, pause and stop; a rebuild keeps it. */
        @Test
        public void rowStatusFollowsThePlayerWhileTheScreenIsOpen() throws Exception {
            open();
            tapRow(0);
            assertEquals(status(R.string.track_status_playing), statusOf(0));
            // Next moves the playing status to row 1 and clears row 0.
            activity.findViewById(R.id.next).performClick();
            host.settle();
            assertEquals(status(R.string.track_status_playing), statusOf(1));
            assertEquals("", statusOf(0));
            activity.findViewById(R.id.pause).performClick();
            host.settle();
            assertEquals(status(R.string.track_status_paused), statusOf(1));
            activity.findViewById(R.id.stop).performClick();
            host.settle();
            assertEquals("", statusOf(1));
            // The rebuilt screen must not bring back the status that stop cleared.
            reopen(false);
            assertEquals("", statusOf(1));
        }

        /** The screen's own older cache file is merged into the shared one and then removed. */
        @Test
        public void theScreensOldCacheFileIsMergedIn() throws Exception {
            // The older per-screen file lives in the app's files folder and is named after the
            // screen class.
            File old = host.app.getFileStreamPath(screen.getSimpleName() + "_cache.dat");
            // A real file in the cache folder keeps the merged mark from being dropped as missing.
            File download = new File(new AudioCacheMap(null).getCacheDir(), "remote1.mp3");
            download.getParentFile().mkdirs();
            Files.write(download.toPath(), remoteBytes);
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(REMOTE, download.getPath());
            map.setCached(REMOTE, true);
            map.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
            // Written before the screen opens, because the merge happens while it starts.
            map.writeFile(old);

            open();
            assertEquals(status(R.string.track_status_downloaded), statusOf(remoteRow()));
            assertFalse(old.exists());
            assertTrue(cacheService().isCached(REMOTE));
        }

        /** A failed download (404) and a refused one (an HTML page) end in an error and leave no file. */
        @Test
        public void failedAndRefusedDownloadsLeaveNoFile() throws Exception {
            open();
            final List<String> errors = new ArrayList<>();
            // Adding the default category lets error broadcasts that carry that category still
            // match the filter.
            IntentFilter downloadErrors = new IntentFilter("nl.Peldanix.apps.FileDownloader.broadcast.ERROR");
            downloadErrors.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra("nl.Peldanix.apps.extra.ERROR_MESSAGE"));
                }
            }, downloadErrors);
            // Without the served file the stub answers with an error, a 404 as the later assertion
            // expects.
            new File(tmp.getRoot(), "served/remote1.mp3").delete();
            choose(12, remoteRow());
            awaitStatus(R.string.track_status_error);
            assertEquals(new ArrayList<File>(), cacheFolderFiles());

            // An HTML type with a small body: this download should be refused on its type.
            serveRemote("text/html; charset=utf-8", 100);
            choose(12, remoteRow());
            // Waits for the second error broadcast rather than the row status, which already shows
            // an error from the first attempt.
            await(() -> errors.size() == 2);
            assertEquals(status(R.string.track_status_error), statusOf(remoteRow()));
            assertTrue(errors.get(0), errors.get(0).contains("404"));
            assertTrue(errors.get(1), errors.get(1).contains("text/html"));
            assertEquals(new ArrayList<File>(), cacheFolderFiles());
            assertFalse(cacheService().isCached(REMOTE));
        }

        private void open() throws Exception {
            controller = Robolectric.buildActivity(screen);
            activity = host.open(controller);
            // The playlist managers' work must finish before tests look at the rows.
            host.settleWorkers();
        }

        /**
         * Builds the screen again. With restart its services end too and every map in memory is
         * forgotten, as in a new process.
         */
        private void reopen(boolean restart) throws Exception {
            // Tears the old screen down through the normal lifecycle before building a new one.
            controller.pause().stop().destroy();
            if (restart) {
                for (Service service : host.services.values()) {
                    // Each service's onDestroy runs and settle delivers whatever that starts. The
                    // new host then builds new instances, so only what reached disk survives.
                    service.onDestroy();
                }
                host.settle();
                AudioCacheService.registerCache(CACHE, null);
                host = new AppHost();
            }
            open();
        }

        /** Answers the remote file's URL in the stub server's place: the type given, 100 bytes every 20 ms. */
        private void serveRemote(final String type, final int length) throws IOException {
            // The stub must release the port before this server binds it.
            stub.stop();
            own = HttpServer.create(new InetSocketAddress("localhost", StubServer.DEFAULT_PORT), 0);
            own.createContext("/files/remote1.mp3", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The fixed length is announced up front, so the client sees a short body if the
                // release cuts the loop off.
                exchange.sendResponseHeaders(200, length);
                try (OutputStream body = exchange.getResponseBody()) {
                    // Each round waits 20 ms for the release, then writes 100 zero bytes. For
                    // example, length 100 gives one chunk after about 20 ms, and length 1000000
                    // gives 10000 chunks.
                    for (int sent = 0; sent < length && !release.await(20, TimeUnit.MILLISECONDS); sent += 100) {
                        body.write(new byte[100]);
                        body.flush();
                    }
                }
                catch (IOException | InterruptedException e) {
                    // The client hung up, or the test has ended
                }
            });
            own.start();
        }

        private AudioCacheService cacheService() {
            return host.service(AudioCacheService.class);
        }

        private TrackListAdapter adapter() {
            return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        }

        private int remoteRow() {
            // Looks the remote track up by URI on every call, since its position depends on the
            // screen's list. A missing row fails the test.
            for (int i = 0; i < adapter().getItemCount(); i++) {
                if (REMOTE.equals(adapter().getItem(i).uri)) {
                    return i;
                }
            }
            throw new AssertionError("no remote row");
        }

        private File cachedFile() {
            return new File(cacheService().getCachedPath(REMOTE));
        }

        private List<File> cacheFolderFiles() {
            File[] files = new File(new AudioCacheMap(null).getCacheDir()).listFiles();
            // A missing cache folder counts as empty.
            return files == null ? new ArrayList<File>() : Arrays.asList(files);
        }

        private View row(int position) {
            // Called only to lay the list out, so that a view holder exists for the position.
            AppHost.rowTitles(activity);
            return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
        }

        private String statusOf(int position) {
            return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
        }

        private String status(int id) {
            return id == 0 ? "" : activity.getString(id);
        }

        private void tapRow(int position) {
            row(position).performClick();
            host.settle();
        }

        /** Picks the item of a group in the row's context menu; the group must be offered. */
        private void choose(int group, int position) throws Exception {
            // The returned groups are not needed here; menu itself asserts that the group is
            // offered and picks it.
            menu(position, group);
        }

        /**
         * Builds the row's context menu as Android does on a long press and returns its items'
         * groups; picks the item of group pick, unless that is -1.
         */
        private List<Integer> menu(int position, int pick) throws Exception {
            // Android's internal menu builder, made by reflection with the screen as its context.
            // createContextMenu then fills it as a long press would.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(activity);
            row(position).createContextMenu(menu);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            if (pick != -1) {
                assertTrue(groups + " lacks " + pick, groups.contains(pick));
                // The first item of the group goes straight to the screen's selection handler, and
                // then the app settles.
                activity.onContextItemSelected(menu.getItem(groups.indexOf(pick)));
                host.settle();
            }
            return groups;
        }

        private void awaitStatus(int id) {
            await(() -> status(id).equals(statusOf(remoteRow())));
        }

        /**
         * Each failed check runs a settle, which itself takes at least 400 ms. The 15 s limit is
         * checked only between settles, so one settle can overrun it.
         */
        private void await(BooleanSupplier condition) {
            long end = System.currentTimeMillis() + 15000;
            while (!condition.getAsBoolean()) {
                assertTrue("timed out; the remote row shows '" + statusOf(remoteRow()) + "'", System.currentTimeMillis() < end);
                host.settle();
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class CacheFile {
        /**
         * A map read back from its file keeps every field (a download in flight comes back
         * queued); merged into an older map its set fields win, and a cached file it replaces is
         * deleted.
         */
        @Test
        public void roundTripAndMerge() throws Exception {
            // init with the application runs before any map is built or asked for its cache
            // folder.
            AudioCacheMap.init(RuntimeEnvironment.getApplication());
            AudioCacheMap newer = new AudioCacheMap(null);
            File dir = new File(newer.getCacheDir());
            dir.mkdirs();
            newer.setPath(REMOTE, dir + "/new.mp3");
            newer.setCached(REMOTE, true);
            newer.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
            // A second key left mid-download, which must come back queued with its progress.
            newer.setStatus("http://h/b.mp3", CacheItem.CacheStatus.DOWNLOADING);
            newer.setProgress("http://h/b.mp3", 1234);
            newer.writeFile(new File(dir, "test.dat"));
            // A fresh map filled only from the file, so the merge that follows also tests the
            // round trip.
            AudioCacheMap read = new AudioCacheMap(null);
            read.readFile(new File(dir, "test.dat"));

            File old = new File(dir, "old.mp3");
            Files.write(old.toPath(), new byte[] {1});
            AudioCacheMap older = new AudioCacheMap(null);
            // The older entry has a different path and progress 500 but no status or cached mark.
            // Newer sets no progress, so 500 must survive the merge.
            older.setPath(REMOTE, old.getPath());
            older.setProgress(REMOTE, 500);
            final List<String> deleted = new ArrayList<>();
            // Records each deletion as its path followed by the success flag.
            older.deleteListener = (key, path, success) -> deleted.add(path + " " + success);
            older.merge(read);

            CacheItem item = older.getItem(REMOTE);
            assertTrue(item.downloaded);
            assertEquals(dir + "/new.mp3", item.filePath);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            assertEquals(500, item.progress);
            assertEquals(CacheItem.CacheStatus.QUEUED, older.getStatus("http://h/b.mp3"));
            assertEquals(1234, older.getItem("http://h/b.mp3").progress);
            // Exactly one deletion: the old file that new.mp3 replaced, deleted successfully.
            assertEquals(Arrays.asList(old.getPath() + " true"), deleted);
            assertFalse(old.exists());
        }
    }
}
