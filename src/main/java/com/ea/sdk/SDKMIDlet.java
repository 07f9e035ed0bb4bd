/*
 * Runs the MIDlet's lifecycle and a single game-loop thread. The first startApp builds the
 * full-screen canvas, records its size and starts a thread on run(); later startApp calls resume
 * instead. run() initialises once, starts a PauseMonitor thread, and then repeats a frame of
 * input, controller update and synchronous repaint, sleeping to fill a 41 ms slot. When running is
 * cleared, the loop saves, sets loopEnded, and either returns to a waiting destroyApp or calls
 * destroyApp itself.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MainCanvas;
import unnamed.PauseMonitor;
import unnamed.Font;
import unnamed.SoundPlayer;

public class SDKMIDlet extends MIDlet implements Runnable {

    public static final long frameSleepLimit = 41 * 50L;

    public static SDKMIDlet instance;

    /**
     * Static so requestStop and isRunning can reach it without the instance; clearing it ends the
     * loop after the current frame.
     */
    private static volatile boolean running = false;
    /**
     * Set by the loop thread only after saveAll has finished; destroyApp spins on it.
     */
    private volatile boolean loopEnded = false;
    /**
     * Tells run() that destroyApp stopped the loop, so the loop must not call destroyApp back.
     */
    private volatile boolean destroyRequested = false;

    private MainCanvas canvas = null;
    private int canvasWidth;
    private int canvasHeight;

    public volatile boolean paused;
    private long pauseStartMillis;
    /**
     * Sum of all pause spans; subtracting it from the wall clock gives a game clock that stands
     * still while paused.
     */
    public volatile long totalPausedMillis;
    private boolean started;

    public SDKMIDlet() {
        System.currentTimeMillis();
        paused = false;
        pauseStartMillis = 0;
        totalPausedMillis = 0;
        started = false;
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null && running) {
            // Set before running is cleared so the loop's exit path already sees it.
            destroyRequested = true;
            running = false;
            while (!loopEnded) {
                // Wait until MIDlet's thread has ended
                Thread.yield();
            }
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (canvas != null) {
            this.pause();
        }
    }

    protected void startApp(){
        if (canvas == null) {
            Font.register(this);
            canvas = new MainCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            new Thread(this).start();
        } else {
            this.resume();
        }
    }

    public final void resume() {
        if (paused) {
            // Paused at 10000 and resumed at 12500 adds 2500 ms.
            totalPausedMillis += System.currentTimeMillis() - pauseStartMillis;
            MainCanvas.lockInput(0);
            GameScreen.onResume();
            paused = false;
        }
    }

    public final void pause() {
        if (!paused) {
            pauseStartMillis = System.currentTimeMillis();
            // onPause is only called once the canvas has a controller.
            if (canvas.controller != null) {
                GameScreen.onPause();
            }
            paused = true;
            SoundPlayer.getInstance().stopSound();
        }
    }

    public void run() {
        // Guards the one-time setup, since the canvas is initialised on this thread rather than in
        // startApp.
        if (!started) {
            started = true;
            canvas.init();
            running = true;
            new Thread(new PauseMonitor()).start();
            loopEnded = false;
            destroyRequested = false;
        }

        long frameStart;

        while (running) {
            // While paused, nothing is updated or drawn; the flag is polled every 500 ms.
            if (paused) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {}
                continue;
            }

            frameStart = System.currentTimeMillis();
            final long frameSkipLimit = frameStart + 41;

            if (canvas.getWidth() != canvasWidth || canvas.getHeight() != canvasHeight) {
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                GameScreen.onSizeChanged(canvasWidth, canvasHeight);
            }

            canvas.updateInput();

            // This is a game clock, not a frame gap: frameStart 50000 with 3000 ms paused passes
            // 47000.
            long delta = frameStart - totalPausedMillis;

            // An exception from update is printed and the loop goes on to the next frame.
            try {
                canvas.controller.update(delta);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            canvas.repaint();
            // Blocks until painting is done, so drawing time counts against the frame slot.
            canvas.serviceRepaints();

            // Start 1000 gives a limit of 1041; at 1030 it sleeps 11 ms, and after an overrun it
            // still sleeps 1 ms.
            long sleepTime = frameSkipLimit - System.currentTimeMillis();
            if (sleepTime < 1) {
                sleepTime = 1;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {}
        }
        GameScreen.saveAll();
        loopEnded = true;
        // When requestStop ended the loop, destroyApp finds running false, skips its wait and
        // calls notifyDestroyed.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    public static void requestStop() {
        running = false;
    }

    public static String readProperty(String name) {
        return instance.getAppProperty(name);
    }

    public static boolean isRunning() {
        return running;
    }
    
}
