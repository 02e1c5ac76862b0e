/*
 * Maps the stored "player_type" preference string onto a PlayerType, with STREAM as the default
 * when the value is absent or unusable.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the PlayerType named by the "player_type" preference, or STREAM when it is missing
     * or names no constant.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The null default lets a missing key skip valueOf, which throws NullPointerException for
        // null rather than the IllegalArgumentException caught below.
        String value = prefs.getString(KEY_PLAYER_TYPE, null);
        if (value != null) {
            // valueOf needs the exact, case-sensitive constant name, so a stored "stream" in lower
            // case also throws and ends in STREAM.
            try {
                return PlayerType.valueOf(value);
            }
            catch (IllegalArgumentException e) {
                // Unknown name; fall back to the default below
            }
        }
        return PlayerType.STREAM;
    }
}
