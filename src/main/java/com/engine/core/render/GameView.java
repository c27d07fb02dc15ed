package com.engine.core.render;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.f.core.Engine;
import com.f.a.touch.TouchDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Core rendering surface for the engine.
 * <p>
 * Extends Android's {@link GLSurfaceView} to provide:
 * <ul>
 *   <li>OpenGL ES 2.0 rendering via {@link GameRenderer}.</li>
 *   <li>A touch event dispatcher delegating to {@link TouchDispatcher}.</li>
 *   <li>FPS control via {@link #setFPS(int)}.</li>
 *   <li>Suspend / resume helpers.</li>
 *   <li>Script execution entry point via {@link #executeScript(String)}.</li>
 * </ul>
 * </p>
 */
public class GameView extends GLSurfaceView {

    private GameRenderer renderer;

    // Timer driving requestRender() after the FPS has been set explicitly
    private Timer refreshTimer;

    // True while the render loop is active (not paused)
    private boolean rendering;

    // Saved render-mode constant restored after a pause/resume cycle
    private int savedRenderMode;

    /**
     * Creates a new GameView and wires up the OpenGL ES 2.0 context.
     *
     * @param activity   The hosting Activity, stored in {@link Engine#context}.
     * @param readyCb    Callback invoked once rendering is ready to begin.
     */
    public GameView(Activity activity, ReadyCallback readyCb) {
        super(activity);
        // GLSurfaceView needs the client version set before setRenderer, otherwise the context is
        // not created as ES 2.0.
        setEGLContextClientVersion(2);
        renderer = new GameRenderer(readyCb);
        setRenderer(renderer);
        setFocusableInTouchMode(true);
        setFocusable(true);
        Engine.context = activity;
        // The display refresh rate is truncated, so 59.94 becomes 59. This value is the baseline
        // that setFPS compares against.
        Engine.frameRate = (int) activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        Engine.gameView = this;
        rendering = true;
        savedRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        setRenderMode(savedRenderMode);
    }

    /**
     * Passes a JavaScript snippet to the renderer, which evaluates it
     * immediately on the calling thread.
     *
     * @param scriptContent JavaScript source text to evaluate.
     */
    public void executeScript(String scriptContent) {
        renderer.executeScript(scriptContent);
    }

    /**
     * Suspends the render loop and waits for the renderer to acknowledge the
     * state change before returning.
     */
    public void pauseRendering() {
        if (!Engine.isExiting && rendering && Engine.pauseRequest == 0) {
            rendering = false;
            // Only the single requested frame runs, and that frame processes pauseRequest = 1.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            Engine.pauseRequest = 1;
            // pauseCount is cleared so that this frame is not skipped at the top of onDrawFrame.
            Engine.pauseCount = 0;
            requestRender();

            // Block until the renderer has finished acknowledging the pause
            while (Engine.pauseRequest != 0) {
                try {
                    Thread.sleep(20);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Signals the renderer to resume the render loop.
     * Returns immediately; the renderer acknowledges on the next frame.
     */
    public void resumeRendering() {
        if (!Engine.isExiting && Engine.pauseRequest == 0) {
            // The next frame sees this value, takes the V8 lock again and runs the resume hook.
            // This method does not wait for it.
            Engine.pauseRequest = 2;
            setRenderMode(savedRenderMode);
            rendering = true;
            Engine.pauseCount = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone, so the timer that setFPS started stops with it.
        if (refreshTimer != null) refreshTimer.cancel();
    }

    /** Key events are not handled. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** Key events are not handled. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Dispatches the touch event to the {@link TouchDispatcher}.
     *
     * @return {@code true} if the event was accepted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return TouchDispatcher.getInstance().onTouchEvent(motionEvent);
    }

    /**
     * Sets the desired render rate.
     * <p>
     * If {@code fps} differs from the current rate by at least 5, the render
     * mode is switched to {@link GLSurfaceView#RENDERMODE_WHEN_DIRTY} and a
     * {@link Timer} drives {@link #requestRender()} at the requested interval.
     * </p>
     *
     * @param fps desired frame rate in frames per second.
     */
    public void setFPS(int fps) {
        // Requests within 5 of the current rate are ignored: at 60, a call with 58 does nothing.
        // fps must be between 1 and 1000, or the period 1000 / fps is either a division by zero or
        // 0 ms, which Timer rejects. For example, 30 gives 33 ms, about 30.3 frames per second.
        if (Math.abs(Engine.frameRate - fps) < 5) return;

        Engine.frameRate = fps;
        // The mode is saved so that resumeRendering restores timer-driven rendering rather than
        // continuous rendering.
        savedRenderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
        setRenderMode(savedRenderMode);
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer keeps running while paused and only skips the render requests.
                if (!rendering) return;
                requestRender();
            }
        }, 0, 1000 / fps);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
        // If the design resolution has not been set explicitly, derive it
        // from the actual surface dimensions.
        if (Engine.designWidth == 0 || Engine.designHeight == 0) {
            Engine.setDesignSize(getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Pausing before super lets the handshake frame run while the surface still exists, so the
        // V8 lock is released on the GL thread.
        pauseRendering();
        super.surfaceDestroyed(surfaceHolder);
    }
}
