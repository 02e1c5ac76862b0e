/*
 * Opens each screen, or only the one named by the screen system property, through an AppHost with
 * the stub server running, and prints its title and rows. It checks that the rows begin with the
 * screen's own title array and that the feed adds exactly three rows, then lays the window out at
 * 480 by 800 and writes it as a PNG under target. An empty property selects both screens in turn.
 */
package nl.Peldanix.apps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens a screen (system property screen, default both) with its
 * services and the stub server, prints its title and rows, and draws its window to
 * target/&lt;screen&gt;.png. It also checks that the rows come from the screen's own arrays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensEachScreenWithItsOwnTracks() throws Exception {
        // The server is started before any screen opens, so the feed rows can load.
        host = new AppHost().withServer();
        String screen = System.getProperty("screen", "");
        for (String name : new String[] {"Audio343658", "Audio453097"}) {
            if (screen.isEmpty() || screen.equals(name)) {
                show(name);
            }
        }
    }

    private void show(String name) throws Exception {
        Class<? extends Activity> cls = Class.forName("nl.Peldanix.apps." + name).asSubclass(Activity.class);
        Activity activity = host.open(cls);
        List<String> rows = AppHost.rowTitles(activity);
        System.out.println(name + ": " + activity.getTitle());
        for (String row : rows) {
            System.out.println("  " + row);
        }

        // The array is found by a name built from the class name, for example
        // Audio343658_track_titles for the first screen.
        int titlesId = activity.getResources().getIdentifier(name + "_track_titles", "array", activity.getPackageName());
        List<String> expected = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(titlesId)));
        expected.remove(expected.size() - 1); // the feed entry stands for its episodes
        // The rows must start with those titles in the same order.
        assertEquals(expected, rows.subList(0, expected.size()));
        // The feed must add exactly three rows after the screen's own titles.
        assertEquals(3, rows.size() - expected.size());

        View window = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 480 by 800 makes the decor view fill the bitmap of
        // the same size drawn below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist in the working directory.
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  window drawn to " + png.getPath());
    }
}
