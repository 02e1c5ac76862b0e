/*
 * Names the states of a playlist manager's last request. Loading ends in FRESH, STALE, NOT_FOUND,
 * ERROR_LOADING or CANCELLED_LOADING, and expanding and saving each have their own running, done
 * and error states. Because the names are stored and read back with valueOf, renaming a constant
 * makes an already stored name throw.
 */
package nl.Peldanix.apps;

/**
 * The state of a playlist manager's last request. The managers keep it in their shared
 * preferences and send it in their broadcasts by name(), and the activities read it back with
 * valueOf.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    LOADING,
    /** The saved playlist was read and is young enough. */
    FRESH,
    /** The saved playlist was read but is older than the maximum age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
