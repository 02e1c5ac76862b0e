/*
 * Exercises playback end to end under Robolectric. OnEachScreen runs every case once per screen
 * class: it opens activities through AppHost, drives them with view clicks, seek-bar calls and
 * menu items, then checks both the AudioService state and what the controls show. setUp gives each
 * case a fresh AppHost and an empty play-position cache. tearDown destroys every controller
 * recorded in opened before closing the host. Rules checks Playlist ordering, repeat bounds and
 * TimeFormat directly, with no screen. The static helpers at the bottom serve both nested classes.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback (issue 3): AudioService plays the screen's list and the controls follow it, on both
 * screens; then the rules the controls rest on (play order, repeat, bounds, time format).
 */
@RunWith(Enclosed.class)
public class PlaybackTest {

    /**
     * Parameterized so each case runs with one screen as the subject and the other as a screen
     * that may take the player first.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class OnEachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Each row holds the display name used in test names and file names, the screen under
            // test and the other screen; the two rows swap roles so both directions are covered.
            return Arrays.asList(new Object[][] {
                    {"Audio343658", Audio343658.class, Audio453097.class},
                    {"Audio453097", Audio453097.class, Audio343658.class}});
        }

        /**
         * The screen's simple class name; autoplayAfterADownloadWaitsForItsList builds the save
         * file name, the manager's action prefix and its class name from it.
         */
        private final String name;
        private final Class<? extends Activity> screen;
        private final Class<? extends Activity> otherScreen;
        private AppHost host;
        private AudioService service;
        /**
         * Every controller opened through open is recorded here so tearDown can destroy it; a test
         * that destroys one itself must remove it, or it would be torn down twice.
         */
        private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

        public OnEachScreen(String name, Class<? extends Activity> screen, Class<? extends Activity> otherScreen) {
            this.name = name;
            this.screen = screen;
            this.otherScreen = otherScreen;
        }

        @Before
        public void setUp() {
            // Kept play positions live in a static cache map; start each test without any.
            AudioCacheService.registerCache("audio_cache.dat", null);
            host = new AppHost();
            service = host.service(AudioService.class);
        }

        @After
        public void tearDown() {
            // LocalBroadcastManager outlives the test: stopped screens leave no receivers behind.
            for (ActivityController<? extends Activity> c : opened) {
                // ActivityController needs the lifecycle stepped in this order; destroying stopped
                // screens is what unregisters their receivers.
                c.pause().stop().destroy();
            }
            // The host is closed only after all screens are gone, so no screen is still running
            // when it shuts down.
            host.close();
        }

        /** Job 2: a tapped row plays and the controls follow; AutoPlayTrack; blinking while paused. */
        @Test
        public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
            // The AutoPlayTrack extra set to 0 means opening the screen alone should start the
            // first row, with no tap.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                    new Intent(host.app, screen).putExtra("AutoPlayTrack", 0));
            Activity a = open(c);
            List<String> rows = AppHost.rowTitles(a);
            assertEquals(rows.get(0), service.getCurrentItem().title);
            assertTrue(service.isPlaying());

            tapRow(a, 1);
            assertEquals(rows.get(1), service.getCurrentItem().title);
            assertTrue(AppHost.player(service).isPlaying());
            assertEquals(rows.get(1), text(a, R.id.track_title));
            assertShowing(a, R.id.pause, R.id.play);
            // 2:00 is the m:ss form of a two-minute length, so the total reflects the duration of
            // the track now playing.
            assertEquals("2:00", text(a, R.id.time_total));

            click(a, R.id.pause);
            assertTrue(service.isPaused());
            assertShowing(a, R.id.play, R.id.pause);
            View time = a.findViewById(R.id.time_current);
            int shown = time.getVisibility();
            // Comparing before and after, rather than expecting a fixed state, keeps the check
            // independent of the blink phase: half a second of main-looper time must flip the
            // view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown != time.getVisibility());

            // A stopped screen shows the time and blinks no more; started again, it blinks on
            c.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // After stop the blinking has ended with the time left VISIBLE, not frozen hidden.
            assertEquals(View.VISIBLE, time.getVisibility());
            c.start().resume();
            host.settle();
            shown = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown != time.getVisibility());

            // A restart (rotation) leaves the stopped player stopped: the launch intent's autoplay
            // is done once
            click(a, R.id.stop);
            // recreate rebuilds the activity with the same launch intent, AutoPlayTrack still
            // included, so the stopped check below proves autoplay does not run a second time.
            c.recreate();
            // c.get() is the new activity after recreate; a still refers to the old one, which
            // must not be waited on.
            await(() -> AppHost.rowTitles(c.get()).size() >= 3);
            host.settle();
            assertTrue(service.isStopped());
        }

        /** Job 3: next/previous move the list's own selection until play hands the list to the player. */
        @Test
        public void controlsWorkWithAndWithoutThePlayerOnThisList() throws Exception {
            // The other screen plays first, so this screen opens with the player holding a list
            // that is not its own.
            Activity other = open(otherScreen);
            tapRow(other, 0);
            String otherTrack = service.getCurrentItem().title;

            Activity a = open(screen);
            List<String> rows = AppHost.rowTitles(a);
            // With no selection the first next selects row 0 and the second row 1, which is why
            // play later starts rows.get(1); until then the player keeps the other screen's track
            // and the title shows no_track.
            click(a, R.id.next);
            click(a, R.id.next);
            assertEquals(otherTrack, service.getCurrentItem().title);
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));

            click(a, R.id.play);
            assertEquals(rows.get(1), service.getCurrentItem().title);
            assertTrue(service.isPlaying());
            click(a, R.id.next);
            assertEquals(rows.get(2), service.getCurrentItem().title);
            assertEquals(rows.get(2), text(a, R.id.track_title));
            click(a, R.id.prev);
            assertEquals(rows.get(1), service.getCurrentItem().title);

            click(a, R.id.pause);
            assertShowing(a, R.id.play, R.id.pause);
            click(a, R.id.play); // resumes the paused track
            assertShowing(a, R.id.pause, R.id.play);
            assertEquals(rows.get(1), service.getCurrentItem().title);

            click(a, R.id.stop);
            assertTrue(service.isStopped());
            assertShowing(a, R.id.play, R.id.pause);
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
            click(a, R.id.play);
            assertTrue(service.isPlaying());
            // The options-menu stop item must act like the stop button; the menu comes from the
            // optionsMenu helper.
            a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop));
            host.settle();
            assertTrue(service.isStopped());
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        }

        /** Job 4: the seek bar seeks and shows the time; a track left and played again resumes there. */
        @Test
        public void seekBarSeeksAndTheTrackKeepsItsPlace() throws Exception {
            Activity a = open(screen);
            tapRow(a, 1);
            SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
            bar.setProgress(30000);
            // setProgress by itself reports fromUser as false, so the listener is called by hand
            // with true, as a user drag would do.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
            host.settle();
            // Integer division turns 30000 ms into 30 s and absorbs any sub-second drift in the
            // shadow player's position.
            assertEquals(30, AppHost.player(service).getCurrentPosition() / 1000);
            assertEquals("0:30", text(a, R.id.time_current));

            // Switching away shows the new track at 0:00; coming back to row 1 must restore the
            // kept 30 s position, not restart it.
            tapRow(a, 0);
            assertEquals("0:00", text(a, R.id.time_current));
            tapRow(a, 1);
            assertEquals(30, service.getCurrentPosition() / 1000);
            assertEquals("0:30", text(a, R.id.time_current));
        }

        /** Job 5: the buttons and submenus set shuffle and repeat, for the player and the next build. */
        @Test
        public void shuffleAndRepeatReachThePlayerAndOutliveTheScreen() throws Exception {
            // Kept as a controller so this screen can be destroyed partway through, to prove that
            // the modes outlive it.
            ActivityController<? extends Activity> first = Robolectric.buildActivity(screen);
            Activity a = open(first);
            List<String> rows = AppHost.rowTitles(a);
            tapRow(a, 0);

            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

            // At the end of a track ONE_TRACK plays it again
            finishTrack();
            assertEquals(rows.get(0), service.getCurrentItem().title);
            assertTrue(service.isPlaying());

            a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.repeat_mode_all));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

            // Removed from opened because it is destroyed here; the second screen must then read
            // shuffle and repeat back from the player.
            first.pause().stop().destroy();
            opened.remove(first);
            host.settle();
            Activity again = open(screen);
            Menu menu = optionsMenu(again);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

            again.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
            // The repeat button steps from ALL_TRACKS to OFF here, announced by the repeat_is_off
            // toast.
            click(again, R.id.indicator_repeat);
            assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());

            // With OFF the end of a track moves on to the next row
            tapRow(again, 0);
            finishTrack();
            // rows came from the first screen; the rebuilt screen shows the same list, so OFF
            // moving on yields its second row.
            assertEquals(rows.get(1), service.getCurrentItem().title);
        }

        /** A track the player cannot open: the error shows in the title and the play button is back. */
        @Test
        public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
            Activity a = open(screen);
            RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
            TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
            int row = 0;
            // Scans for the first downloadable row. There is no bound, so the screen's list must
            // hold at least one such row.
            while (!adapter.getItem(row).isDownloadable()) {
                row++;
            }
            // Registering an IOException for that row's data source makes the shadow player fail
            // when it opens that track.
            ShadowMediaPlayer.addException(DataSource.toDataSource(adapter.getItem(row).uri), new IOException("gone"));
            tapRow(a, row);
            assertTrue(service.isStopped());
            assertEquals("Unable to play " + adapter.getItem(row).title, text(a, R.id.track_title));
            assertShowing(a, R.id.play, R.id.pause);
        }

        /** The PLAY a finished download sends: the service loads that list first, then plays the track. */
        @Test
        public void autoplayAfterADownloadWaitsForItsList() throws Exception {
            Activity a = open(screen);
            List<String> rows = AppHost.rowTitles(a);
            // For example Audio343658_playlist.json, the file this screen's playlist manager
            // writes.
            File saved = host.app.getFileStreamPath(name + "_playlist.json");
            // Waiting for the save gives the LOAD intent below a file to read.
            await(() -> saved.exists());
            // The other screen takes the player so that PLAY names a list the service does not
            // hold and has to load it first.
            tapRow(open(otherScreen), 0);

            // For Audio343658 the prefix is nl.Peldanix.apps.Audio343658.PlaylistManager. and the
            // manager class is nl.Peldanix.apps.Audio343658_PlaylistManager.
            String prefix = "nl.Peldanix.apps." + name + ".PlaylistManager.";
            Intent load = new Intent(prefix + "action.LOAD", null, host.app, Class.forName("nl.Peldanix.apps." + name + "_PlaylistManager"))
                    .putExtra("nl.Peldanix.apps.PlaylistManager.extra.FILENAME", name + "_playlist.json")
                    .putExtra("nl.Peldanix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            // name.substring(5) drops the first five characters, so Audio343658 ends the playlist
            // id with 343658; index 2 and its title name the third row.
            Intent play = new Intent("nl.Peldanix.apps.audio.action.PLAY", null, host.app, AudioService.class)
                    .putExtra("nl.Peldanix.apps.extra.TRACK_INDEX", 2)
                    .putExtra("nl.Peldanix.apps.extra.PLAYLIST_ID", name + "/playlist_818562_266178_" + name.substring(5))
                    .putExtra("nl.Peldanix.apps.extra.PLAYLIST_MANAGER_PREFIX", prefix)
                    .putExtra("nl.Peldanix.apps.extra.TITLE", rows.get(2))
                    .putExtra("nl.Peldanix.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
            // Request codes 1 and 2 keep the two pending intents separate; the PLAY intent carries
            // the LOAD one for the service to fire.
            PendingIntent.getService(host.app, 2, play, 0).send();
            String track = rows.get(2);
            // Loading runs on a worker thread, so the title is polled instead of being asserted
            // straight after send.
            await(() -> track.equals(service.getCurrentItem().title));
            assertEquals(rows.get(2), service.getCurrentItem().title);
            assertTrue(service.isPlaying());
            assertEquals(rows.get(2), text(a, R.id.track_title));
        }

        /** Opens a screen and waits for its list: the playlist manager builds it on a worker thread. */
        private Activity open(ActivityController<? extends Activity> controller) {
            Activity a = host.open(controller);
            opened.add(controller);
            // Three rows is the minimum the tests index into (rows 0 to 2).
            await(() -> AppHost.rowTitles(a).size() >= 3);
            return a;
        }

        /** Settles until the condition holds (worker threads are not part of settle), for up to 20 s. */
        private void await(BooleanSupplier condition) {
            // Gives up silently after 20 s; a condition that never holds surfaces as the failure
            // of the assertion that follows.
            for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
                host.settle();
            }
        }

        private Activity open(Class<? extends Activity> cls) {
            return open(Robolectric.buildActivity(cls));
        }

        private void finishTrack() {
            // Advances main-looper time one second past AppHost.TRACK_MS so the current track
            // reaches its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS + 1000));
            host.settle();
        }

        private void tapRow(Activity a, int row) {
            // Without a layout, findViewHolderForAdapterPosition would find no holder for the row.
            AppHost.rowTitles(a); // lays the list out
            RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            host.settle();
        }

        private void click(Activity a, int id) {
            // performClick returns false when the view has no click listener, so a control that is
            // not wired fails the test here.
            assertTrue(a.findViewById(id).performClick());
            host.settle();
        }
    }

    /** The rules of the play order, repeat mode, list bounds and time format. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        /**
         * Builds n tracks named track0.mp3, track1.mp3 and so on, with the file names also used as
         * titles; 0 gives an empty list.
         */
        private static Playlist playlist(int tracks) {
            String[] files = new String[tracks];
            for (int i = 0; i < tracks; i++) {
                files[i] = "track" + i + ".mp3";
            }
            return new Playlist.PlaylistExpander("id", "title").addTracks(files, files, null, null).build();
        }

        @Test
        public void shuffleStartsAtTheCurrentTrackAndPlaysEachTrackOnce() {
            Playlist p = playlist(6);
            p.setCurrentIndex(3);
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            p.shuffle();
            List<Integer> played = new ArrayList<>();
            played.add(p.getCurrentIndex());
            // The loop ends when next returns false, which happens here at the end of the shuffled
            // order while repeat mode is not set.
            while (p.next(Playlist.Trigger.MANUAL)) {
                played.add(p.getCurrentIndex());
            }
            assertEquals(6, played.size());
            // Six entries that are all distinct means each of the six tracks played exactly once.
            assertEquals(6, new HashSet<>(played).size());
            assertEquals(Integer.valueOf(3), played.get(0));
            // A copy must keep the shuffled order, not reshuffle it.
            assertTrue(p.copy().hasSameOrder(p));

            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // With ALL_TRACKS, next past the last shuffled track wraps to the order's start, track
            // 3; previous from there returns to the last one played.
            assertTrue(p.next(Playlist.Trigger.MANUAL));
            assertEquals(3, p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(played.get(5), Integer.valueOf(p.getCurrentIndex()));
        }

        /** At the ends of the list the repeat mode decides; ONE_TRACK repeats only at a track's end. */
        @Test
        public void repeatModeDecidesAtTheEndsOfTheList() {
            Playlist p = playlist(3);
            // A fresh playlist has no current track, so next selects index 0, and previous from 0
            // has nowhere to go.
            assertTrue(p.next(Playlist.Trigger.MANUAL)); // no current track: the first
            assertEquals(0, p.getCurrentIndex());
            assertFalse(p.previous());
            p.setCurrentIndex(2);
            // With repeat off, an automatic next at the last index fails and leaves the index at
            // 2.
            assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
            assertEquals(2, p.getCurrentIndex());

            p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // ONE_TRACK replays index 2 when the track ends on its own, but a manual next at the
            // end still fails.
            assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
            assertEquals(2, p.getCurrentIndex());
            assertFalse(p.next(Playlist.Trigger.MANUAL));

            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // ALL_TRACKS wraps both ways: next goes from 2 to 0, previous from 0 back to 2.
            assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
            assertEquals(0, p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(2, p.getCurrentIndex());
            // An empty list can move in neither direction, whatever the trigger.
            assertFalse(playlist(0).next(Playlist.Trigger.MANUAL));
            assertFalse(playlist(0).previous());
        }

        @Test
        public void timeFormatShowsMinutesAndSecondsAndHoursFromAnHourOn() {
            // Negative input shows 0:00, and 999 ms truncates to 0 s instead of rounding up.
            assertEquals("0:00", TimeFormat.format(-1));
            assertEquals("0:00", TimeFormat.format(999));
            assertEquals("0:30", TimeFormat.format(30000));
            // 185000 ms is 3 min 5 s, with the seconds padded to two digits.
            assertEquals("3:05", TimeFormat.format(185000));
            // 3599999 ms is the last value below an hour, so it still has no hours field; 3723000
            // ms is 1 h 2 min 3 s.
            assertEquals("59:59", TimeFormat.format(3599999));
            assertEquals("1:02:03", TimeFormat.format(3723000));
        }
    }

    static Menu optionsMenu(Activity a) {
        // A PopupMenu supplies an empty Menu for the activity to fill; onPrepareOptionsMenu runs
        // after onCreateOptionsMenu so checked states set there show up.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertShowing(Activity a, int shown, int hidden) {
        assertEquals(View.VISIBLE, a.findViewById(shown).getVisibility());
        // The hidden control must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, a.findViewById(hidden).getVisibility());
    }
}
