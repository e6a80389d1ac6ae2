/*
 * Checks how the track list's grid picks its column count on a large landscape screen and on a
 * normal-size one. Each test builds the activity under a configuration qualifier, idles the main
 * looper so layout completes, and reads the span count of the list's GridLayoutManager; the
 * activity is destroyed after each test.
 */
package com.talnerix.lagu.didikempot.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private ActivityController<Audioplayer_1585098503_2bf6ada48b> controller;

    private Audioplayer_1585098503_2bf6ada48b laidOutScreen() {
        controller = Robolectric.buildActivity(Audioplayer_1585098503_2bf6ada48b.class).setup();
        // The list has no width until layout has run, and the span count is checked against that
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void closeScreen() {
        // unregisters its receiver from the static LocalBroadcastManager
        controller.destroy();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void largeScreenFitsColumnsNearestTheIdealWidth() {
        Audioplayer_1585098503_2bf6ada48b screen = laidOutScreen();
        // The list fills the screen's full width.
        assertEquals(1280, screen.trackList.getWidth());
        assertTrue(DisplayUtils.isLargeScreen(screen));
        // The ideal column is the portrait width (800) over the minimum 2 columns: 1280 / 3 is nearest.
        assertEquals(800, DisplayUtils.getScreenWidth(screen));
        // With an ideal column of 800 / 2 = 400, three columns of 1280 / 3 ≈ 427 are 27 off, while
        // two columns of 640 and four of 320 are farther, so the span is 3.
        assertEquals(3, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land")
    public void smallScreenKeepsTheMinimumColumns() {
        Audioplayer_1585098503_2bf6ada48b screen = laidOutScreen();
        // On a normal-size screen the large-screen fitting is not applied; 360, the shorter side,
        // is reported as the screen width and the span stays at MIN_COLUMNS.
        assertFalse(DisplayUtils.isLargeScreen(screen));
        assertEquals(360, DisplayUtils.getScreenWidth(screen));
        assertEquals(Audioplayer_1585098503_2bf6ada48b.MIN_COLUMNS, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
    }
}
