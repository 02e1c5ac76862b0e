/*
 * Gives each PendingIntent a process-wide request code from an atomic counter, so callers on
 * several threads never get the same number; the first call returns 1001.
 */
package nl.Peldanix.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that each one is distinct from the others.
 */
public final class RequestCodes {

    /**
     * Starts above the small fixed request codes the screens use.
     */
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * @return a request code not handed out before in this process
     */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
