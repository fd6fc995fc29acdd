/*
 * Plays the host's part for the other tests through static helpers. startFeed points the app at a
 * loopback feed, openSettings opens the settings screen and waits for its feed request to finish,
 * and startWallpaper attaches a drawable surface to a new engine and fires the surface callbacks.
 * awaitFrame and stopWallpaper then bracket every read of the model. The run test chains these
 * calls and prints what the dialog and the wallpaper showed.
 */
package com.example.ledwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;
import com.example.psdk.FeedServer;
import com.example.psdk.PromotionDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Android plays on a device: opens the settings screen as the wallpaper
 * picker's settings button does, and runs LivePaperService as the live wallpaper on a surface.
 * The feed server is the stand-in of stubs/. Run: mvn -B test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    /** Starts the feed stand-in on loopback, serving the given feed file, and points the app at it. */
    public static FeedServer startFeed(Path feedFile) throws IOException {
        // Port 0 lets the system choose a free port, so getUrl reads back the one actually bound.
        FeedServer server = new FeedServer(feedFile);
        // A system property lasts for the whole JVM, so later openSettings calls use this URL,
        // even after the server stops, until another startFeed replaces it.
        System.setProperty("funify.url", server.getUrl());
        return server;
    }

    /** Opens the settings screen and lets its feed request, if it made one, come back. */
    public static LivePaperConfig openSettings() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so any feed
        // request has been started before the wait below.
        LivePaperConfig config = Robolectric.buildActivity(LivePaperConfig.class).setup().get();
        // AsyncTask runs its tasks one after another: once this one runs, the request is done and
        // its result is posted to the main thread.
        CountDownLatch requestDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(requestDone::countDown);
        // On timeout await just returns, and the caller goes on to its own checks.
        requestDone.await(20, TimeUnit.SECONDS);
        // Runs the result that the request posted to the main thread, so a dialog is showing by
        // the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    /** Sets the wallpaper running as Android does: an engine, its surface, and the surface callbacks. */
    public static LivePaperView startWallpaper(int width, int height) {
        LivePaperService service = Robolectric.setupService(LivePaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // An ImageReader supplies a real Surface, which in native graphics mode can be locked and
        // drawn on.
        holder.mSurface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
        holder.setSurfaceFrameSize(width, height);
        // Drawing is switched on by reflection because no public call here sets the engine's flag.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        // Each callback is told the surface exists and then its size, in the order Android uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        // The view is taken to be the first callback registered on the holder.
        return (LivePaperView) holder.getCallbacks()[0];
    }

    /** Waits until the draw thread has built the model and drawn a frame with it. */
    public static void awaitFrame(LivePaperView view) throws InterruptedException {
        // Polls 200 times, 50 ms apart, for up to 10 seconds, and releases the lock between polls
        // so the draw thread can take it.
        for (int i = 0; i < 200; i++) {
            synchronized (view) {
                if (view.getModel().isInitialized()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the wallpaper drew no frame");
    }

    public static void stopWallpaper(LivePaperView view) {
        view.surfaceDestroyed(view.holder);
    }

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, the project root under Maven.
        FeedServer feed = startFeed(Paths.get("stubs/feed.json"));
        try {
            openSettings();
            PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
            System.out.println("Promotion dialog:");
            System.out.println("  name:      " + dialog.nameTextView.getText());
            System.out.println("  followers: " + dialog.followerCountView.getText());
            System.out.println("  message:   " + dialog.msgTextView.getText());
            System.out.println("  date:      " + dialog.pubDateTextView.getText());
        } finally {
            feed.stop();
        }

        LivePaperView view = startWallpaper(480, 800);
        awaitFrame(view);
        // Three seconds let the text scroll before the frame is saved.
        Thread.sleep(3000);
        synchronized (view) {
            LivePaperModel model = view.getModel();
            System.out.println("Wallpaper:");
            System.out.println("  time:    " + model.displayTime);
            System.out.println("  weekday: " + model.displayWeekday);
            System.out.println("  date:    " + model.displayDate);
            System.out.println("  text:    " + model.displayText);
            // Maven creates target/, so the PNG lands next to the build output.
            try (OutputStream out = new FileOutputStream("target/wallpaper.png")) {
                model.getScaledBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        stopWallpaper(view);
        System.out.println("  frame written to target/wallpaper.png");
    }
}
