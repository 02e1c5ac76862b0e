/*
 * Keeps one instance of each service class in services, so the binder handed to bindService in the
 * constructor and every onStartCommand reach the same object. Screens are opened through open,
 * which settles afterwards. settle drains the main looper and Robolectric's started-service queue,
 * passing each intent to deliver until both stay quiet. settleWorkers also idles the
 * IntentServices' own loopers and repeats settle until no new intent is delivered. withServer is
 * optional, and close only stops a server that withServer started.
 */
package nl.Peldanix.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.Peldanix.apps.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the screens and the app's services in Robolectric the way Android joins them: bound
 * services answer bindService, started intents reach the service they name, and the main looper
 * and the worker threads run until the app is idle. MediaPlayer's media info is supplied as a
 * device would (two-minute tracks).
 */
final class AppHost {
    /**
     * Duration in milliseconds (120000 = two minutes) that the constructor's provider reports for
     * every data source, whatever its path or URL.
     */
    static final int TRACK_MS = 120000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service() and never cleared, so it holds the only instance per class. State
     * set through a binder is therefore visible to started intents and to tests.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every intent actually passed to a service, in order. settleWorkers uses its size to tell
     * whether a round produced new work.
     */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;
    StubServer server;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        // onBind runs here, once per host, on the cached instance, so every later bindService for
        // AudioService gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class)));
    }

    /** Starts the stub server on the port the resource arrays name. */
    AppHost withServer() throws Exception {
        server = new StubServer(new File("src/test/resources/stub"), StubServer.DEFAULT_PORT);
        server.start();
        return this;
    }

    void close() {
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(Robolectric.buildActivity(cls));
    }

    <T extends Activity> T open(ActivityController<T> controller) {
        // setup drives the screen to resumed. Settling afterwards lets intents started during
        // creation reach their services before the caller inspects the screen.
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    /** Hands every started intent to its service and runs until nothing is left to do. */
    void settle() {
        // Zero means the app is not yet known to be idle; otherwise it holds the time the current
        // quiet spell began. A started intent resets it.
        long idleSince = 0;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                idleSince = 0;
                continue;
            }
            if (idleSince == 0) {
                idleSince = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - idleSince > 400) {
                return;
            }
            sleep(20);
        }
    }

    void deliver(Intent intent) {
        // Robolectric lists bindService intents with the started ones; binding starts nothing.
        if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                : intent.getAction().equals("nl.Peldanix.apps.audio.action.START")) {
            return;
        }
        delivered.add(intent);
        try {
            // The intent must name a component. Its class is loaded by name and must be a Service,
            // and an unknown name fails the test.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Laying the list out at a fixed 480 by 4000 px makes it create children for the rows that
        // fit in that height. Titles come back in child order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static MediaPlayer player(AudioService service) throws Exception {
        // Reads AudioService's private field named player by reflection, so renaming that field
        // breaks this helper.
        java.lang.reflect.Field f = AudioService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(service);
    }

    /**
     * settle(), repeated until the IntentServices' worker threads (the playlist managers) have
     * nothing left to do either: their queued work runs to its end before each settle.
     */
    void settleWorkers() throws Exception {
        java.lang.reflect.Field looperField = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        int before;
        do {
            // A round that delivers nothing new ends the loop. For example, if a worker's finished
            // job starts one intent, delivered grows from 3 to 4 and another round follows. The
            // loop copies the map's values because settle can create services.
            before = delivered.size();
            for (Service s : new ArrayList<>(services.values())) {
                if (s instanceof android.app.IntentService) {
                    shadowOf((Looper) looperField.get(s)).idle();
                }
            }
            settle();
        } while (delivered.size() != before);
    }
}
