package com.fenrorio.niemphatadida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls on the real RecyclerView and the framework's preference. In landscape the
 * display is 470 by 320 px, so a list as wide as the screen fits 4 columns of about 320 / 3 px.
 */
@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {

    /**
     * Lays out a grid as the activity's whole content and returns the column count that its
     * manager ends with. StartApp calls this too.
     */
    static int columnsOfAScreenWideGrid(Activity activity, int columns) {
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        activity.setContentView(grid);
        // The count is read only after the main looper has idled and the layout it runs has
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void gridFitsItsColumnsToItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 320 / 3 is about 106 px per column, and 470 / 106 is 4.4, so 4 columns fit.
        assertEquals(4, columnsOfAScreenWideGrid(activity, 3));
        // Attached again, the grid fits from the count that it was given, not from the fitted one.
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView grid = (RecyclerView) content.getChildAt(0);
        content.removeView(grid);
        content.addView(grid);
        // Without this idle, the span count would still be the one from before the grid was
        // attached again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void gridKeepsTheGivenCountWhenFittingIsOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Turned off before the grid is built, so the given 3 is kept rather than the fitted 4.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(DisplayUtils.ADAPTIVE_COLUMNS, false).commit();
        assertEquals(3, columnsOfAScreenWideGrid(activity, 3));
    }

    /**
     * Whether a long checkbox title may run over more than one line. StartApp calls this too.
     */
    static boolean titleWraps(Activity activity) {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download over mobile data as well as over Wi-Fi");
        // With no view to reuse, the preference creates and binds a fresh view; the FrameLayout
        // only serves as its parent.
        View view = preference.getView(null, new FrameLayout(activity));
        return ((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1;
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        assertTrue(titleWraps(Robolectric.buildActivity(Activity.class).setup().get()));
    }
}
