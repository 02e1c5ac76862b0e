/*
 * Wraps TypedArray lookups of single theme attributes. Each method obtains a one-entry array,
 * reads index 0 with a fallback, and recycles the array in finally so it is returned even when the
 * read throws. resolveTheme builds a separate theme that the two text colour getters can then
 * read.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and style references from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour the context's theme gives the attribute, or 0 (transparent) when it
     *         gives none
     */
    public static int getAttrColor(Context context, int attr) {
        // Reads through the context's current theme; with a one-element array the value sits at
        // index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A value that is not a colour or colour state list makes getColor throw, and recycle
            // still runs.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return the resource id (such as a style) the context's theme gives the attribute, or 0
     *         when the attribute is not set
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // getResourceId gives 0 both for an unset attribute and for a value that is not a
            // reference, such as a literal colour.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return a copy of the context's theme with the style themeResId applied on top, as a
     *         theme overlay is applied to a view
     */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        // newTheme starts empty, so setTo copies the context's theme first; applyStyle then
        // changes only the copy.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style's values replace those already set by the copied theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return the theme's android:textColorPrimary, or black when it sets none
     */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        // With black as the fallback, a theme without the attribute reads as dark text.
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the theme's android:textColorSecondary, or fallbackColor when it sets none
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * A colour state list gives its default colour.
     */
    private static int getThemeColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.hasValue(0) ? values.getColor(0, fallbackColor) : fallbackColor;
        } finally {
            values.recycle();
        }
    }
}
