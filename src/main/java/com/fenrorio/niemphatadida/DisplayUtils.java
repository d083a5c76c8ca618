package com.fenrorio.niemphatadida;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the display and of the user's choice.
 */
public final class DisplayUtils {

    /**
     * Default shared preference that turns the fitting of grid columns to a view's width on or off.
     */
    public static final String ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    /**
     * Whether grids fit their column count to their width; on unless set off.
     */
    public static boolean hasAdaptiveColumns(Context context) {
        // Gives true when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_COLUMNS, true);
    }

    /**
     * The screen's width in pixels in its natural portrait orientation: the shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The same in either orientation: 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
