/*
 * Tells callers whether shared storage can be read and written by comparing its state with
 * MEDIA_MOUNTED; a read-only mount does not match and so counts as unavailable.
 */
package nl.Peldanix.apps;

import android.os.Environment;

/**
 * Questions about the device's storage.
 */
public final class DeviceState {
    private DeviceState() {
    }

    /**
     * @return true when the shared (external) storage is mounted for reading and writing
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
