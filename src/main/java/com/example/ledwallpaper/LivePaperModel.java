/*
 * Draws a dot-matrix LED clock. Time, date, weekday and a scrolling message are drawn onto a small
 * bitmap at 4 pixels per LED, which is then stretched onto a bitmap at dotSize pixels per LED. The
 * view draws a fixed overlay of dot images over that bitmap. The setters only store settings.
 * initialize(width, height) must run before update(), because it creates the bitmaps, canvases,
 * text paint and overlay that update() draws with. reInitialize() only clears the flag, so the
 * view runs initialize again on its next frame.
 */
package com.example.ledwallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;

import com.raltanor.clock.live.wallpaper.R;

import java.util.Date;

public class LivePaperModel {
    int bitmapStartPosition;
    /**
     * Low-resolution source: 4 pixels per LED in each direction.
     */
    Bitmap bitmapToScale;
    Canvas toScaleCanvas;
    Bitmap scaledBitmap;
    Canvas scaledBitmapCanvas;
    Bitmap overlay;
    Paint.FontMetricsInt metrics;
    /**
     * Surface size divided by dotSize, plus one, so the grid covers the whole surface.
     */
    int numHorizontalLeds, numVerticalLeds;
    Paint text;

    private Boolean contrast;
    private int dotSize;
    private int height;
    private int width;
    int color = 0;
    private Context context;

    Paint darkColor = new Paint(),
            highlightColor = new Paint(),
            holeColor = new Paint();
    String displayDate = "",
            displayTime = "",
            displayWeekday = "";
    private boolean initialized = false;
    String ledText = "";
    /**
     * Leftmost x the message reaches before wrapping: minus half its width, measured at the time
     * text size. For example, a 200 px message gives -100.
     */
    int minStep = 0;
    Paint notSoDarkColor = new Paint();
    Paint notSoLightColor = new Paint();
    int numDotsPerMove = 0;
    Paint opaqueColor = new Paint();
    private int textStep = 0, dateStep = 0;
    private Typeface typeface = Typeface.MONOSPACE;
    private int wait = 0;
    String displayText = "";
    float mTimeTextSize = 0.0f,
            mDateTextSize = 0.0f,
            mDayTextSize = 0.0f,
            mDisplayTextSize = 0.0f;
    /**
     * Current x of the scrolling message on bitmapToScale. update() moves it left by
     * numDotsPerMove on each call.
     */
    int mDisplayTextStep = 0;
    boolean flag = false;

    public LivePaperModel(Context c) {
        context = c;
    }

    /**
     * Each ring is drawn twice: first with the XOR hole paint to clear it, then with a tinted
     * paint. The int size is compared with a float dimension, so the extra highlight points appear
     * only when that dimension is a whole number equal to size.
     */
    private Bitmap createDotBasedOnSize(int size) {
        Log.d("Devon", "createDotBasedOnSize");
        Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(dot);
        c.drawRect(0, 0, size, size, opaqueColor);
        c.drawCircle(size / 2, size / 2, size / 2 - 1, holeColor);
        c.drawCircle(size / 2, size / 2, size / 2 - 1, darkColor);
        c.drawCircle(size / 2, size / 2, size / 2 - 2, holeColor);
        c.drawCircle(size / 2, size / 2, size / 2 - 2, notSoDarkColor);

        if (size == context.getResources().getDimension(R.dimen.dotSizeLarge)) {
            c.drawCircle(size / 2, size / 2, size / 2 - 3, holeColor);
            c.drawCircle(size / 2, size / 2, size / 2 - 3, notSoLightColor);
            c.drawPoint(size / 2 + 1, size / 2 - 3, highlightColor);
            c.drawPoint(size / 2, size / 2 + 2, highlightColor);
            c.drawPoint(size / 2 - 2, size / 2 + 2, highlightColor);
            c.drawPoint(size / 2 - 3, size / 2 + 1, highlightColor);
        }

        c.drawCircle(size / 2, size / 2, size / 2 - 3, holeColor);
        c.drawCircle(size / 2, size / 2, size / 2 - 3, notSoLightColor);
        c.drawPoint(size / 2 + 1, size / 2 - 1, highlightColor);

        return dot;
    }

    private Bitmap createOverlayImage(int d, Bitmap dot) {
        // The overlay is surface-sized, not LED-grid-sized. Dots are tiled from 0 every d pixels,
        // so the last column or row may be clipped. For example, width 1080 and d 12 give 90
        // columns.
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(overlay);

        for (int i = 0; i < width; i += d) {
            for (int j = 0; j < height; j += d) {
                c.drawBitmap(dot, i, j, null);
            }
        }
        // The dot is recycled here, so callers must not use it afterwards.
        dot.recycle();
        return overlay;
    }

    private void parseText(String newText, boolean majorTextChange) {
        // Only a major change replaces the message. Time, weekday and date are refreshed on every
        // call.
        if (majorTextChange)
            displayText = newText;
        Date now = new Date();
        //Current Time
        displayTime = (String) DateFormat.format("hh:mm:ss", now.getTime());

        //Current Week Day
        displayWeekday = (String) DateFormat.format("EEEE", now.getTime());
        //Current Date
        displayDate = DateFormat.getMediumDateFormat(context).format(System.currentTimeMillis());
    }

    /**
     * Reads the current color, so setColor must be called before initialize for the tint to apply.
     */
    private void setupOverlayColors() {
        Log.d("Devon", "setupOverlayColors");
        highlightColor.setColor(Color.WHITE);
        highlightColor.setStyle(Paint.Style.FILL);
        highlightColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        // setAlpha comes after setColor because setColor replaces the alpha along with the RGB.
        highlightColor.setAlpha(192);

        notSoLightColor.setColor(color);
        notSoLightColor.setStyle(Paint.Style.FILL);
        notSoLightColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        notSoLightColor.setAlpha(16);

        notSoDarkColor.setColor(Color.RED);
        notSoLightColor.setStyle(Paint.Style.FILL);
        notSoDarkColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        notSoDarkColor.setAlpha(128);

        darkColor.setColor(Color.BLACK);
        darkColor.setStyle(Paint.Style.FILL);
        darkColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        darkColor.setAlpha(160);

        holeColor.setColor(Color.BLACK);
        holeColor.setStyle(Paint.Style.FILL);
        holeColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        opaqueColor.setStyle(Paint.Style.FILL);
        opaqueColor.setColor(Color.TRANSPARENT);
    }

    /**
     * The font metrics are taken at the time text size and are reused to position every line, even
     * after update() changes the text size.
     */
    private void setupText() {
        mTimeTextSize = 23.0f;
        mDayTextSize = 10.0f;
        mDisplayTextSize = 10.0f;
        mDateTextSize = 13.0f;

        text = new Paint();
        text.setAntiAlias(false);
        text.setFilterBitmap(false);
        text.setDither(true);
        text.setColor(color);
        text.setAlpha(255);
        text.setTypeface(typeface);
        text.setTextAlign(Paint.Align.LEFT);
        text.setFakeBoldText(true);
        text.setTextSize(mTimeTextSize);
        metrics = text.getFontMetricsInt();
    }

    public float getBitmapStartPosition() {
        return bitmapStartPosition;
    }

    public Bitmap getOverlay() {
        return overlay;
    }

    public Bitmap getScaledBitmap() {
        return scaledBitmap;
    }

    public int getWait() {
        return wait;
    }

    /**
     * Example: a 1080x1920 surface with dotSize 12 gives 91x161 LEDs, a 1092x1932 scaled bitmap
     * and a 364x644 source bitmap, so each source pixel is stretched 3 times. It divides by
     * dotSize, so setSmallLeds must have run first.
     */
    public void initialize(int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        numHorizontalLeds = surfaceWidth / dotSize;
        numVerticalLeds = surfaceHeight / dotSize;

        //Because of integer division, one row and one column might be missed so we add 1 more LED to make sure we get all screen
        ++numHorizontalLeds;
        ++numVerticalLeds;

        setupText();
        // With scrolling on, the message starts at twice the LED count, which is half the source
        // width; for example 182 of 364. With scrolling off, the static lines sit at x 0.
        if (numDotsPerMove > 0) {
            textStep = numHorizontalLeds;
            dateStep = numHorizontalLeds;
            mDisplayTextStep = numHorizontalLeds * 2;
        } else {
            textStep = 0;
            dateStep = 0;
        }

        scaledBitmap = Bitmap.createBitmap(numHorizontalLeds * dotSize, numVerticalLeds * dotSize, Bitmap.Config.RGB_565);
        bitmapToScale = Bitmap.createBitmap(numHorizontalLeds * 4, numVerticalLeds * 4, Bitmap.Config.RGB_565);

        toScaleCanvas = new Canvas(bitmapToScale);
        toScaleCanvas.drawColor(Color.TRANSPARENT);
        // These lines show only until update(), which clears the canvas to black and redraws every
        // line.
        toScaleCanvas.drawText(displayTime, textStep / 4, numVerticalLeds, text);
        toScaleCanvas.drawText(displayWeekday, textStep / 2, (numVerticalLeds-metrics.bottom)*2, text);
        toScaleCanvas.drawText(displayText, textStep, (numVerticalLeds-metrics.bottom)*4, text);
        toScaleCanvas.drawText(displayDate, dateStep, (numVerticalLeds-metrics.bottom)*3, text);

        scaledBitmapCanvas = new Canvas(scaledBitmap);
        scaledBitmapCanvas.drawColor(Color.WHITE);
        scaledBitmapCanvas.drawBitmap(bitmapToScale, new Rect(0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight()), new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), null);
        //maximum text move step. Text goes off screen for a bit to the left.
        minStep = -(int) text.measureText(displayText) / 2;
        setupOverlayColors();

        // Both the dot and the overlay are rebuilt on each initialize. The dot is recycled inside
        // createOverlayImage.
        Bitmap dot = createDotBasedOnSize(dotSize);
        overlay = createOverlayImage(dotSize, dot);

        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reInitialize() {
        initialized = false;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setContrast(Boolean value) {
        this.contrast = value;
    }

    public void setLedText(String text, boolean majorTextChange) {
        this.ledText = text;
        parseText(ledText, majorTextChange);
    }

    public void setNumDotsPerMove(int numDotsPerMove) {
        this.numDotsPerMove = numDotsPerMove;
    }

    public void setSmallLeds(boolean smallLeds) {
        // The dimension is truncated to whole pixels.
        this.dotSize = (int) context.getResources().getDimension(smallLeds ? R.dimen.dotSizeSmall : R.dimen.dotSizeLarge);
    }

    public void setTypeface(Typeface tf) {
        this.typeface = tf;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public void update() {

        // The wrap check comes before the step. With 91 LEDs, 1 dot per move and minStep -100, the
        // x goes 181, 180 and so on down to -100, then resets to 182 and steps to 181 again.
        if (mDisplayTextStep <= minStep) {
            mDisplayTextStep = numHorizontalLeds * 2;
        }

        mDisplayTextStep -= numDotsPerMove;

        // An empty text with no major change refreshes the clock strings and keeps the message.
        setLedText("", false);

        toScaleCanvas.drawColor(Color.BLACK);
        text.setTextSize(mTimeTextSize);
        text.setFakeBoldText(true);
        // Centres within the bitmap width, whether or not the text scrolls.
        toScaleCanvas.drawText(displayTime, (bitmapToScale.getWidth() - (int) text.measureText(displayTime)) / 2, numVerticalLeds, text);

        text.setTextSize(mDateTextSize);
        text.setFakeBoldText(false);
        int dateWidth = (int) text.measureText(displayDate);
        // Every line's y uses the metrics from the time size captured in setupText.
        toScaleCanvas.drawText(displayDate, (bitmapToScale.getWidth() - dateWidth) / 2, (numVerticalLeds-metrics.bottom)*2, text);


        text.setTextSize(mDayTextSize);
        text.setFakeBoldText(false);
        // Right-aligns the weekday with the end of the centred date line, measured at the date size.
        toScaleCanvas.drawText(displayWeekday, ((bitmapToScale.getWidth() - dateWidth) / 2) + dateWidth - (int) text.measureText(displayWeekday), numVerticalLeds+(metrics.bottom*2), text);

        text.setTextSize(mDisplayTextSize);
        text.setFakeBoldText(false);
        toScaleCanvas.drawText(displayText, mDisplayTextStep, (numVerticalLeds-metrics.bottom)*3, text);


        // Stretches the whole source bitmap over the whole scaled bitmap.
        scaledBitmapCanvas.drawBitmap(bitmapToScale, new Rect(0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight()), new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), null);
    }
}
