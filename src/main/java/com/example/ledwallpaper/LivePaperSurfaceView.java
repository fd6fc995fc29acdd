/*
 * A surface-callback base class that runs the drawing loop for a surface holder it does not own.
 * surfaceCreated starts a fresh AndroidThread, which calls doDraw repeatedly and paces the frames
 * by the model's wait setting. surfaceChanged marks the model for re-initialization.
 * surfaceDestroyed stops the thread and joins it, so no frame draws after the surface is gone.
 */
package com.example.ledwallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class LivePaperSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {

    class AndroidThread extends Thread {
        /**
         * volatile so the loop sees the flag cleared from the thread that calls
         * requestExitAndWait.
         */
        private volatile boolean running = true;
        public void requestExitAndWait() {
            running = false;
            try {
                // Blocks the caller until the current frame and any sleep end. An interrupt is
                // ignored.
                join();
            } catch (InterruptedException e) {
            }
        }
        public void run() {
            while (running) {
                start = System.currentTimeMillis();
                doDraw(canvas);
                end = System.currentTimeMillis();
                // Each frame takes the "wait" setting's milliseconds, drawing time included.
                frameTime = end - start;
                // For example, wait 50 ms with a 12 ms frame sleeps 38 ms. A wait of 0, or a slow
                // frame, gives no sleep.
                sleepTime = model.getWait() - frameTime;
                if (sleepTime > 0) {
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    Canvas canvas;


    LivePaperModel model;
    long start, end, frameTime, sleepTime;

    SurfaceHolder holder;
    AndroidThread thread;

    public LivePaperSurfaceView(Context context, SurfaceHolder surfaceHolder, LivePaperModel model) {
        super(context);
        Log.d("Devon", "LivePaperSurfaceView");
        this.model = model;
        holder = surfaceHolder;
        holder.addCallback(this);
        // This thread is never started; surfaceCreated replaces it with a new one before starting.
        thread = new AndroidThread();
    }

    protected abstract void doDraw(Canvas canvas);
    protected abstract void upDateTime();

    public void doDraw() {
    }

    public LivePaperModel getModel() {
        return model;
    }

    public Rect getRect() {
        return holder.getSurfaceFrame();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        model.reInitialize();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Devon", "SurfaceCreated");
        thread = new AndroidThread();
        thread.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.requestExitAndWait();
        thread = null;
    }
}
