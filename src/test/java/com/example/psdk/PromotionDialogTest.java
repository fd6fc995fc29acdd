/*
 * Tests the promotion dialog that the settings screen opens from the feed. Each test points the
 * app at a FeedServer on loopback, opens the settings, and reads the latest dialog. The tests
 * cover the first item and its tap, an empty feed, failed fetches, and rotation through the cached
 * feed until the fetch timestamp is a day old. The cache and timestamp live in TFPreferences and
 * are written by earlier opens within the same test.
 */
package com.example.psdk;

import static com.example.ledwallpaper.WallpaperHost.openSettings;
import static com.example.ledwallpaper.WallpaperHost.startFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PromotionDialogTest {

    private static final Path FEED = Paths.get("stubs/feed.json");

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Opening the settings waits for the request and the posted result, so a dialog is already
     * showing here.
     */
    private static PromotionDialog openAndGetDialog() throws Exception {
        openSettings();
        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showsTheFirstItemAndATapOpensTheStore() throws Exception {
        FeedServer feed = startFeed(FEED);
        try {
            PromotionDialog dialog = openAndGetDialog();
            // The feed file holds "Tom &amp; Jerry Fans", as the replace below shows, so the
            // entity is decoded before display.
            assertEquals("Tom & Jerry Fans", dialog.nameTextView.getText().toString());
            assertEquals("1520", dialog.followerCountView.getText().toString());
            assertEquals("Cats & mice: the chase goes on", dialog.msgTextView.getText().toString());
            assertTrue(dialog.pubDateTextView.getText().toString()
                    .matches("\\d\\d-\\w{3}-2025 \\d\\d:\\d\\d (AM|PM)"));
            // The first item has no image, so its view is removed from the layout.
            assertEquals(View.GONE, dialog.itemImageView.getVisibility());

            // A tap on the item opens a view intent for the app-store entry and closes the dialog.
            dialog.findViewById(R.id.parentLayout).performClick();
            Intent intent = shadowOf(context).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().endsWith("id=com.fun.thefunify"));
            assertFalse(dialog.isShowing());
        } finally {
            feed.stop();
        }
    }

    @Test
    public void anEmptyFeedLeavesTheDialogHidden() throws Exception {
        Path empty = Files.createTempFile("feed", ".json");
        // An empty array gives an empty feedReturn, and no dialog is made from it.
        Files.writeString(empty, "[]");
        FeedServer feed = startFeed(empty);
        try {
            openSettings();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            feed.stop();
            Files.delete(empty);
        }
    }

    @Test
    public void aFailedFetchShowsNothingAndTheNextOpenFetchesAgain() throws Exception {
        // The request runs on the calling thread, so a crash in it fails the test as it ends the app.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Path broken = Files.createTempFile("feed", ".json");
        // The server answers unparseable JSON with status 400.
        Files.writeString(broken, "not a feed");
        FeedServer feed = startFeed(broken);
        // The first open meets a stopped server; the second meets a 400 answer. Neither may show a
        // dialog or crash.
        feed.stop();
        openSettings();
        feed = startFeed(broken);
        try {
            openSettings();
        } finally {
            feed.stop();
            Files.delete(broken);
        }
        assertNull(ShadowDialog.getLatestDialog());

        // A good feed after the failures still shows the first item, so neither failure left a
        // cache or a timestamp that blocks the fetch.
        feed = startFeed(FEED);
        try {
            assertEquals("Tom & Jerry Fans", openAndGetDialog().nameTextView.getText().toString());
        } finally {
            feed.stop();
        }
    }

    @Test
    public void theCachedFeedServesTheNextItemForADay() throws Exception {
        FeedServer feed = startFeed(FEED);
        assertEquals("Tom & Jerry Fans", openAndGetDialog().nameTextView.getText().toString());
        feed.stop();

        PromotionDialog second = openAndGetDialog();
        assertEquals("Night Sky", second.nameTextView.getText().toString());
        assertEquals("Tonight's full moon", second.msgTextView.getText().toString());
        assertEquals(View.VISIBLE, second.itemImageView.getVisibility());
        PromotionDialog third = openAndGetDialog();
        assertEquals("Bright Studio", third.nameTextView.getText().toString());
        // A count of 0 leaves the layout's own text.
        assertEquals("0", third.followerCountView.getText().toString());
        // The fourth open wraps back to the first item, so the cache holds three items.
        assertEquals("Tom & Jerry Fans", openAndGetDialog().nameTextView.getText().toString());

        // After 24 hours the feed is fetched again and shows its first item, where the cache would
        // have shown the second.
        long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        // Sets the last fetch 25 hours back, past the 24-hour limit.
        TFPreferences.putLong(context, "lastTimeStamp", dayAndHourAgo);
        Path changed = Files.createTempFile("feed", ".json");
        // Only the first item's name changes, so "Fresh" can only come from a new fetch.
        Files.writeString(changed, Files.readString(FEED).replace("Tom &amp; Jerry Fans", "Fresh"));
        feed = startFeed(changed);
        try {
            assertEquals("Fresh", openAndGetDialog().nameTextView.getText().toString());
            // A new fetch stores a new timestamp.
            assertTrue(TFPreferences.getLong(context, "lastTimeStamp") > dayAndHourAgo);
        } finally {
            feed.stop();
            Files.delete(changed);
        }
    }
}
