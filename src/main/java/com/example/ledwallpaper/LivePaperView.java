/*
 * Draws one frame per call. It locks the holder's canvas, initializes the model at the surface
 * size if it is flagged, advances the model, then paints black, the scaled LED bitmap and the dot
 * overlay, and posts the canvas. Both methods are synchronized, so they never run the model's
 * update at the same time on one view.
 */
package com.example.ledwallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

public class LivePaperView extends LivePaperSurfaceView {
    Paint paint;
    SurfaceHolder mHolder;
    Context context;

    public LivePaperView(Context context, SurfaceHolder surfaceHolder, LivePaperModel model) {
        super(context, surfaceHolder, model);
        mHolder = surfaceHolder;
        this.context = context;
    }

    @Override
    protected synchronized void doDraw(Canvas canvas) {
        try {
            if (canvas == null) {
                // The field passed by the loop is never assigned, so each frame locks its own
                // canvas.
                canvas = mHolder.lockCanvas();
            }
            if (canvas != null) {
                if (!getModel().isInitialized()) {
                    // Must precede update(), which draws with the bitmaps and canvases created
                    // here.
                    getModel().initialize(getRect().width(), getRect().height());
                    paint = new Paint();
                    paint.setColor(Color.WHITE);
                }

                getModel().update();

                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(getModel().getScaledBitmap(), getModel().getBitmapStartPosition(), 0, null);
                // The overlay goes on top, so each stretched LED cell is shaped by one dot.
                canvas.drawBitmap(getModel().getOverlay(), 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also after a failed frame, or every later lockCanvas fails.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected synchronized void upDateTime() {
        getModel().update();
    }
}
