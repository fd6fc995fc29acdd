/*
 * A wallpaper service. Each onCreateEngine call builds a new engine and keeps the latest one in a
 * field. The engine copies settings from the shared-preferences file into a LivePaperModel and
 * constructs a LivePaperView, which adds itself as a callback on the engine's surface holder and
 * draws the model from its own thread. Any preference change reapplies every setting and calls
 * reInitialize, so the next frame rebuilds the bitmaps. Apart from the two booleans, settings are
 * stored as strings, so a value that Integer.valueOf or Color.parseColor cannot parse throws.
 */
package com.example.ledwallpaper;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class LivePaperService extends WallpaperService {

    private static final String PREFERENCE_COLOR = "color";
    private static final String PREFERENCE_CONTRAST = "contrast";
    private static final String PREFERENCE_NUM_DOTS_PER_MOVE = "numDots";
    private static final String PREFERENCE_SMALL_LEDS = "smallLeds";
    private static final String PREFERENCE_TEXT = "text";
    private static final String PREFERENCE_TYPEFACE = "typeFace";
    private static final String PREFERENCE_WAIT = "wait";
    /**
     * The same file name is used by the settings activity, which is how its edits reach this
     * listener.
     */
    public static final String PREFERENCES = "com.example.ledwallpaper.LivePaper";

    private LivePaperEngine livePaperEngine;
    private boolean isFirstTime = true;

    @Override
    public Engine onCreateEngine() {
        livePaperEngine = new LivePaperEngine();
        return livePaperEngine;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        isFirstTime = false;
    }

    public class LivePaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences prefs;
        private LivePaperModel model;

        LivePaperEngine() {
            super();
            Log.d("Devon", "LivePaperEngine");
            SurfaceHolder surfaceHolder = this.getSurfaceHolder();
            prefs = LivePaperService.this.getSharedPreferences(LivePaperService.PREFERENCES, MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            model = new LivePaperModel(LivePaperService.this.getApplicationContext());
            configureFromPrefs();
            // The view is not stored. It stays reachable through the callback it adds to the
            // holder.
            new LivePaperView(LivePaperService.this.getApplicationContext(), surfaceHolder, model);
        }

        private void configureFromPrefs() {
            model.setLedText(prefs.getString(PREFERENCE_TEXT, "Bright Studio"), true);
            model.setColor(Color.parseColor(prefs.getString(PREFERENCE_COLOR, "#FF0000")));
            model.setNumDotsPerMove(Integer.valueOf(prefs.getString(PREFERENCE_NUM_DOTS_PER_MOVE, "1")));
            // Only a style number is stored, and defaultFromStyle returns the default family in
            // that style.
            model.setTypeface(Typeface.defaultFromStyle(Integer.valueOf(prefs.getString(PREFERENCE_TYPEFACE, String.valueOf(Typeface.MONOSPACE.getStyle())))));
            model.setSmallLeds(prefs.getBoolean(PREFERENCE_SMALL_LEDS, false));
            model.setContrast(prefs.getBoolean(PREFERENCE_CONTRAST, false));
            model.setWait(Integer.valueOf(prefs.getString(PREFERENCE_WAIT, "0")));
            // Comes last, so the rebuild on the next frame sees all the new values.
            model.reInitialize();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            configureFromPrefs();
        }

        @Override
        public void onDestroy() {
            // Matches the registration made in the constructor.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }
    }


}
