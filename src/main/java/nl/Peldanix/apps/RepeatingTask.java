/*
 * Repeats a Runnable every half second on the main looper. start posts a self-rescheduling loop,
 * and stop clears the flag and removes any pending post, so the task only ever runs from the main
 * handler.
 */
package nl.Peldanix.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(). The screens use it to
 * blink the time text while the player is paused.
 */
public class RepeatingTask {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // If task.run itself calls stop, the next line still posts the loop once more, and
            // this check makes that extra run end without calling the task.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task at once and then every period. A second start while running does nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The loop is posted rather than called directly, so even the first run happens on the
            // main thread.
            handler.post(loop);
        }
    }

    /**
     * Removes the pending run. Safe to call when not running.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
