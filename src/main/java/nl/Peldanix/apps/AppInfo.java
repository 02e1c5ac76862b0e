/*
 * Turns a string resource id into the app's name. It tries the resource first and falls back to
 * the label that the PackageManager loads for the application.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, as the share texts use it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the string resource id of the application label, or 0 when the label is not a
     *         resource
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId a string resource id, such as the one getNameResId returns; 0 (or an id that
     *              is not found) gives the application label
     * @return the app's name
     */
    public static String getName(Context context, int resId) {
        if (resId != 0) {
            try {
                // An id that no longer exists throws NotFoundException, which is caught so the
                // label is used instead.
                return context.getString(resId);
            } catch (Resources.NotFoundException e) {
                // Fall back to the label below
            }
        }

        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Gives an empty string rather than null, so callers can put the result straight into
        // text.
        return label != null ? label.toString() : "";
    }
}
