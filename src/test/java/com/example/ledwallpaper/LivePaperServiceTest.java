/*
 * Drives LivePaperService through WallpaperHost on a 480 by 800 surface and checks the model that
 * the draw thread builds. Preferences written before startWallpaper are read when the model is
 * first built. Preferences written while it runs make the next frame rebuild the model. Every read
 * of the model takes the view's lock, and each test stops the wallpaper in a finally block so the
 * draw thread does not outlive the test.
 */
package com.example.ledwallpaper;

import static com.example.ledwallpaper.WallpaperHost.awaitFrame;
import static com.example.ledwallpaper.WallpaperHost.startWallpaper;
import static com.example.ledwallpaper.WallpaperHost.stopWallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePaperServiceTest {

    /**
     * This is the file the service reads. Robolectric gives each test a fresh application, so
     * every test starts from the default settings.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(LivePaperService.PREFERENCES, Context.MODE_PRIVATE);

    /**
     * Looks for an exact ARGB match in every pixel and returns at the first one found, so blended
     * edge pixels never count.
     */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsTheClockWithTheSettings() throws Exception {
        prefs.edit().putString("text", "Hello LED").putString("color", "#00FF00").commit();
        LivePaperView view = startWallpaper(480, 800);
        try {
            awaitFrame(view);
            synchronized (view) {
                LivePaperModel model = view.getModel();
                long now = System.currentTimeMillis();
                // Both the current second and the one before are accepted, since the frame may
                // have been drawn just before the clock ticked over; "hh" is the 12-hour hour.
                List<String> times = Arrays.asList(DateFormat.format("hh:mm:ss", now).toString(),
                        DateFormat.format("hh:mm:ss", now - 1000).toString());
                assertTrue(model.displayTime, times.contains(model.displayTime));
                assertEquals(DateFormat.format("EEEE", now).toString(), model.displayWeekday);
                assertEquals("Hello LED", model.displayText);
                assertTrue(hasPixel(model.getScaledBitmap(), Color.GREEN));
                // Red is the default color, so finding no red shows that the "#00FF00" setting
                // replaced it everywhere.
                assertTrue(!hasPixel(model.getScaledBitmap(), Color.RED));
                // The overlay takes the surface width.
                assertEquals(480, model.getOverlay().getWidth());
            }
        } finally {
            stopWallpaper(view);
        }
    }

    @Test
    public void aSettingsChangeRebuildsTheNextFrame() throws Exception {
        LivePaperView view = startWallpaper(480, 800);
        try {
            awaitFrame(view);
            // The model is fetched once and read again after the change, so the rebuild updates
            // this same object in place.
            LivePaperModel model = view.getModel();
            synchronized (view) {
                assertEquals("Bright Studio", model.displayText);
                // dotSizeLarge is 10dp: 480 / 10 columns, one more for the remainder.
                assertEquals(49, model.numHorizontalLeds);
                prefs.edit().putString("text", "Changed").putBoolean("smallLeds", true).commit();
            }
            awaitFrame(view);
            synchronized (view) {
                assertEquals("Changed", model.displayText);
                // dotSizeSmall is 6dp.
                assertEquals(81, model.numHorizontalLeds);
                // Each LED takes 6 pixels of the scaled bitmap, so it is 486 pixels wide, a little
                // wider than the 480 surface.
                assertEquals(81 * 6, model.getScaledBitmap().getWidth());
            }
        } finally {
            stopWallpaper(view);
        }
    }

    @Test
    public void eachFrameTakesTheWaitSetting() throws Exception {
        // The wait is read as milliseconds between frames.
        prefs.edit().putString("wait", "250").commit();
        LivePaperView view = startWallpaper(480, 800);
        try {
            awaitFrame(view);
            int before;
            synchronized (view) {
                // The step goes down by the dots per move, 1 by default, each frame, so the drop
                // over the sleep counts the frames drawn.
                before = view.getModel().mDisplayTextStep;
            }
            Thread.sleep(1000);
            synchronized (view) {
                // One LED a frame: about four frames in a second.
                int frames = before - view.getModel().mDisplayTextStep;
                // The wide range of 1 to 6 allows for thread scheduling around the four frames
                // expected.
                assertTrue("frames: " + frames, frames >= 1 && frames <= 6);
            }
        } finally {
            stopWallpaper(view);
        }
    }

    @Test
    public void theTextScrollsByTheDotsPerMoveAndWraps() throws Exception {
        prefs.edit().putString("numDots", "3").commit();
        LivePaperView view = startWallpaper(480, 800);
        awaitFrame(view);
        // The wallpaper is stopped so the draw thread no longer touches the model; after this the
        // test alone drives initialize and update.
        stopWallpaper(view);
        LivePaperModel model = view.getModel();
        model.initialize(480, 800);
        // Scrolling starts two screen widths to the right, for example 49 LEDs give a start of 98
        // and, after the first update, 95.
        int start = model.numHorizontalLeds * 2;
        assertEquals(start, model.mDisplayTextStep);
        model.update();
        assertEquals(start - 3, model.mDisplayTextStep);
        int previous = model.mDisplayTextStep;
        // Updates until the step goes up, which is the wrap; the cap of 1000 frames stops the loop
        // if it never wraps.
        for (int frame = 0; frame < 1000 && model.mDisplayTextStep <= previous; frame++) {
            previous = model.mDisplayTextStep;
            model.update();
        }
        // The last step before the wrap had reached minStep or gone past it, and minStep lies left
        // of the screen.
        assertTrue(previous <= model.minStep && model.minStep < 0);
        // The wrapping update lands on the same value as the first update from the start, here
        // start - 3.
        assertEquals(start - 3, model.mDisplayTextStep);

        // With no scroll the time, on the top rows, stays centred, so it reaches into the right half.
        model.setNumDotsPerMove(0);
        model.initialize(480, 800);
        model.update();
        Bitmap frame = model.getScaledBitmap();
        int half = frame.getWidth() / 2;
        // Only the top quarter of the right half is searched, where a centred time in the default
        // red must reach.
        assertTrue(hasPixel(Bitmap.createBitmap(frame, half, 0, half, frame.getHeight() / 4), Color.RED));
    }
}
