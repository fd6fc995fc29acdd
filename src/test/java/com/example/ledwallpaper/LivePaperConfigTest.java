/*
 * Checks that the settings screen, LivePaperConfig, writes into the same preferences file that
 * LivePaperService reads. One test starts the wallpaper, edits two preferences on the open screen
 * and waits for a frame that shows them in the model. The other test checks the defaults each
 * preference stores and that every listed choice parses the way the engine parses it. The network
 * is switched off before each test, and the first test then expects that no promotion dialog was
 * shown.
 */
package com.example.ledwallpaper;

import static com.example.ledwallpaper.WallpaperHost.awaitFrame;
import static com.example.ledwallpaper.WallpaperHost.openSettings;
import static com.example.ledwallpaper.WallpaperHost.startWallpaper;
import static com.example.ledwallpaper.WallpaperHost.stopWallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.raltanor.clock.live.wallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The android.preference classes used here are deprecated, hence the suppression.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePaperConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * No active network is reported, so the settings screen shows no promotion dialog; the first
     * test checks this at its end.
     */
    @Before
    public void switchTheNetworkOff() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void changesReachTheRunningWallpaper() throws Exception {
        LivePaperConfig config = openSettings();
        LivePaperView view = startWallpaper(480, 800);
        try {
            awaitFrame(view);
            // The preferences are changed while the view's lock is held, the same lock that every
            // read of the model in these tests takes, so a change never falls in the middle of a
            // read.
            synchronized (view) {
                ((EditTextPreference) config.findPreference("text")).setText("From settings");
                ((ListPreference) config.findPreference("color")).setValue("#0000FF");
            }
            // The change leaves the model uninitialized until the draw thread rebuilds it, so this
            // waits for the frame built with the new values.
            awaitFrame(view);
            synchronized (view) {
                assertEquals("From settings", view.getModel().displayText);
                // "#0000FF" parses to 0xFF0000FF, which is Color.BLUE.
                assertEquals(Color.BLUE, view.getModel().color);
            }
        } finally {
            stopWallpaper(view);
        }
        // There is no network, so no feed arrived and no dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theScreenHoldsEverySettingOfTheServiceFile() throws Exception {
        LivePaperConfig config = openSettings();
        PreferenceScreen screen = config.getPreferenceScreen();
        // The six preferences are text, color, wait, numDots, smallLeds and contrast, the keys
        // checked below.
        assertEquals(6, screen.getPreferenceCount());

        // Each preference writes its default under the key that the engine reads.
        SharedPreferences prefs = context.getSharedPreferences(LivePaperService.PREFERENCES, Context.MODE_PRIVATE);
        assertEquals("Bright Studio", prefs.getString("text", null));
        assertEquals("#FF0000", prefs.getString("color", null));
        // List choices are stored as strings, so the wait and the dots per move are kept as "0"
        // and "1", not as ints.
        assertEquals("0", prefs.getString("wait", null));
        assertEquals("1", prefs.getString("numDots", null));
        assertTrue(prefs.contains("smallLeds") && prefs.contains("contrast"));

        // Every choice is a value that configureFromPrefs can read.
        for (String color : context.getResources().getStringArray(R.array.colorValues)) {
            // parseColor throws IllegalArgumentException on a value it can't read, and that fails
            // the test.
            Color.parseColor(color);
        }
        for (String wait : context.getResources().getStringArray(R.array.speedValues)) {
            // Integer.valueOf throws NumberFormatException on non-numeric text; a wait must also
            // be zero or more.
            assertTrue(Integer.valueOf(wait) >= 0);
        }
        for (String numDots : context.getResources().getStringArray(R.array.numDotValues)) {
            // At least one dot per move is required of every listed choice.
            assertTrue(Integer.valueOf(numDots) >= 1);
        }
    }
}
