package com.dalnetor.lumba;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The example of computeSpanCount: reference width 1200 and base 3 make columns of about 400,
     * which five columns come closest to at a width of 1920.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
    public void landscapeFitsTheColumnsToTheReferenceWidth() {
        assertEquals(5, spanCountAfterLayout(ViewGroup.LayoutParams.MATCH_PARENT, false));
        // Attached again, as when the page holding it is shown again, the grid keeps the count.
        assertEquals(5, spanCountAfterLayout(ViewGroup.LayoutParams.MATCH_PARENT, true));
    }

    /**
     * As wide as in landscape, where the count would become 5.
     */
    @Test
    @Config(qualifiers = "w1200dp-h1920dp-port-mdpi")
    public void portraitKeepsTheCount() {
        assertEquals(3, spanCountAfterLayout(1920, false));
    }

    private static int spanCountAfterLayout(int width, boolean reattach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        if (reattach) {
            ViewGroup parent = (ViewGroup) grid.getParent();
            parent.removeView(grid);
            parent.addView(grid);
            ShadowLooper.idleMainLooper();
        }
        return manager.getSpanCount();
    }
}
