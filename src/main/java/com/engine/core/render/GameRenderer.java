package com.engine.core.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.engine.script.ScriptBridge;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TextNode;
import com.media.player.AudioPlayer;
import com.f.a.font.Resource;
import com.f.core.Engine;
import com.f.a.storage.AssetReader;
import com.f.a.storage.AsyncSaver;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.TimedCallback;
import com.network.CallbackTask;
import com.f.a.touch.TouchDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main {@link GLSurfaceView.Renderer Renderer} implementation responsible for
 * driving the OpenGL ES rendering pipeline each frame.
 * <p>
 * On every frame {@link #onDrawFrame} will:
 * <ol>
 *   <li>Handle pause/resume state transitions.</li>
 *   <li>Flush the touch event queue.</li>
 *   <li>Run queued sprite callbacks and remove destroyed sprites.</li>
 *   <li>Advance entities, effects, the task sequence and layers one time-step.</li>
 *   <li>Issue OpenGL draw calls for the layers.</li>
 *   <li>Run the JavaScript main loop and queued script callbacks.</li>
 *   <li>Remove finished audio players and completed save operations.</li>
 * </ol>
 * </p>
 * <p>
 * Performance profiling counters are maintained in {@link #timings} and surfaced
 * in the developer HUD when {@code Engine.isDebuggerOpen} is {@code true}.
 * </p>
 */
public class GameRenderer implements GLSurfaceView.Renderer {

    private ReadyCallback readyCallback;

    // Script runtime, created when the surface is created
    private V8 jsRuntime;

    // Optional on-screen FPS/HUD overlay; null when not active
    private TextNode overlay;

    /** True when {@link #fpsTimer}/{@link #overlay} are initialised. */
    private boolean profiling;

    /** Timestamp used to compute per-segment frame time deltas. */
    private long lastTime;

    /** Fires every 1 000 ms to update the FPS text on the HUD overlay. */
    private Timer fpsTimer;

    /** Set by {@link #fpsTimer} to signal that the HUD text should be refreshed. */
    private boolean fpsDue;

    /**
     * Cumulative millisecond profiling counters.
     * <ul>
     *   <li>[0] FPS counter</li>
     *   <li>[1] swap buffer</li>
     *   <li>[2] exit</li>
     *   <li>[3] interrupt</li>
     *   <li>[4] touch</li>
     *   <li>[5] action call back</li>
     *   <li>[6] global update</li>
     *   <li>[7] global draw</li>
     *   <li>[8] js main loop</li>
     *   <li>[9] destroy obj</li>
     *   <li>[10] audio call back</li>
     *   <li>[11] save call back</li>
     *   <li>[12] update texture</li>
     *   <li>[13] update debug info</li>
     * </ul>
     */
    private int[] timings;

    /**
     * Template string for the HUD overlay, formatted as {@code label: %index}.
     * The numeric placeholders {@code %1}…{@code %N} correspond to entries in
     * {@link #timings}.
     */
    private String fpsFormat;

    /** Staging list used by {@link #updateTimers()} during timer cleanup. */
    private List<TimedCallback> readyList;

    /**
     * The constructor touches no GL or V8 state, so it can run before a surface exists; the
     * runtime is created later in onSurfaceCreated.
     */
    public GameRenderer(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
        lastTime = 0;
        readyList = new ArrayList<TimedCallback>();
        profiling = false;
        fpsDue = false;

        // index list [0..13]: FPS counter / swap buffer / exit / interrupt /
        // touch / action callback / global update / global draw / js main /
        // destroy obj / audio callback / save callback / update texture / update debug
        timings = new int[14 + 1];

        fpsFormat = "FPS: %1\n" +
                    "swap buffer: %2\n" +
                    "exit: %3\n" +
                    "interrupt: %4\n" +
                    "touch: %5\n" +
                    "action call back: %6\n" +
                    "global update: %7\n" +
                    "global draw: %8\n" +
                    "js main loop: %9\n" +
                    "destroy obj: %10\n" +
                    "audio call back: %11\n" +
                    "save call back: %12\n" +
                    "update texture: %13\n" +
                    "update debug: %14";
    }

    /**
     * Calls the optional JavaScript pause/resume hook ({@link Engine#visibleChangeCallback})
     * when a pause or resume has been requested.
     *
     * @return {@code true} if a pause or resume was handled and the rest of the
     *         frame should be skipped
     */
    private boolean dispatchPauseState() {
        // pauseRequest works as a handshake with GameView: 0 means nothing is pending, 1 means a
        // pause was requested, and 2 means a resume was requested.
        if (Engine.pauseRequest == 0) return false;

        // The lock has to be held again before the hook below calls into the runtime.
        if (Engine.pauseRequest == 2) {
            /* Resuming — reacquire the V8 lock */
            jsRuntime.getLocker().acquire();
        }

        V8Function callback = Engine.visibleChangeCallback;
        if (callback != null) {
            // The hook gets true when pausing and false when resuming; its argument array is
            // released after the call.
            V8Array args = new V8Array(jsRuntime).push(Engine.pauseRequest == 1);
            callback.call(callback, args);
            args.release();
        }

        // The lock is released only after the hook has run, so the pause hook still runs while the
        // lock is held. Raising pauseCount makes onDrawFrame return at its first line until
        // resumeRendering sets it back to 0.
        if (Engine.pauseRequest == 1) {
            /* Pausing — release the V8 lock and stop processing frames */
            jsRuntime.getLocker().release();
            Engine.pauseCount++;
        }

        /* Signal to GameView.pauseRendering() that the handshake is complete */
        Engine.pauseRequest = 0;
        return true;
    }

    /** Stops and destroys the HUD overlay and its timer. */
    private void stopHud() {
        if (fpsTimer != null) {
            fpsTimer.cancel();
            fpsTimer = null;
        }
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
    }

    /**
     * Drains the queue of destroyed sprites ({@link Engine#destroyedSprites}) and
     * removes each sprite from the layer manager.
     */
    private void removeDestroyedSprites() {
        if (Engine.destroyedSprites != null && Engine.destroyedSprites.size() > 0) {
            for (int i = 0; i < Engine.destroyedSprites.size(); ++i) {
                SpriteNode sprite = Engine.destroyedSprites.get(i);
                Engine.layers.detach(sprite);
            }
            Engine.destroyedSprites.clear();
        }
    }

    /** Clears the colour buffer, sets the GL viewport and draws the layers. */
    private void drawFrame() {
        // When the layers report nothing to draw, the clear and viewport steps are skipped as
        // well.
        if (!Engine.layers.isEnabled()) return;

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Viewport sizes are truncated to whole pixels, for example 640 * 1.5 = 960 and 333 * 1.5
        // = 499.
        GLES20.glViewport(Engine.offsetX, Engine.offsetY,
                          (int) (Engine.scaledWidth * Engine.scale),
                          (int) (Engine.scaledHeight * Engine.scale));

        Engine.layers.drawAll();
    }

    /**
     * Advances the simulation by one time-step: updates entities, effects,
     * the sequencer, and all layer animations.
     */
    private void updateWorld() {
        updateTimers();
        updateLoadingFonts();
        updateSequence();
        Engine.layers.updateAll();
    }

    /** Creates and starts the 1-second HUD refresh timer. */
    private void startHud() {
        // The timer thread only raises fpsDue. The text itself is rebuilt on the GL thread in
        // updateHud, and the first refresh fires immediately because the delay is 0.
        overlay = new TextNode(false, false);
        overlay.setFontMetrics(24, 0);
        overlay.setTextColor(0xffff0000);
        fpsTimer = new Timer();
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fpsDue = true;
            }
        }, 0, 1000);
    }

    /**
     * Calls {@link SpriteNode#notifyIdle()} on all queued sprites and clears
     * the queue.
     */
    private void notifyIdleSprites() {
        if (Engine.idleSprites != null && Engine.idleSprites.size() > 0) {
            for (int i = 0; i < Engine.idleSprites.size(); ++i) {
                SpriteNode sprite = Engine.idleSprites.get(i);
                sprite.notifyIdle();
            }
            Engine.idleSprites.clear();
        }
    }

    /**
     * Drains the script callback queue and invokes each callback with the
     * live V8 runtime.
     */
    private void runScripts() {
        if (Engine.scriptCallbacks == null) return;

        // The count is taken once, so callbacks queued while these run wait until the next frame.
        // remove(0) keeps them in FIFO order.
        int count = Engine.scriptCallbacks.size();
        for (int i = 0; i < count; ++i) {
            Engine.scriptCallbacks.remove(0).invoke(jsRuntime);
        }
    }

    /**
     * Collects finished audio players from {@link Engine#audioPlayers},
     * removes them and then calls {@code finish()} on each one.
     */
    private void finishAudioPlayers() {
        if (Engine.audioPlayers == null || Engine.audioPlayers.size() <= 0) return;

        List<AudioPlayer> finished = null;
        int i, count;

        for (i = 0; i < Engine.audioPlayers.size(); ++i) {
            AudioPlayer player = Engine.audioPlayers.get(i);
            if (!player.isCompleted()) continue;

            // The list is created only when something has finished, so frames with nothing
            // finished allocate nothing.
            if (finished == null) finished = new ArrayList<AudioPlayer>();
            finished.add(player);
        }
        if (finished == null) return;

        // Every finished player is unlinked before any finish() runs, so finish() may change
        // audioPlayers without disturbing this pass.
        count = finished.size();
        for (i = 0; i < count; ++i) {
            AudioPlayer player = finished.get(i);
            Engine.audioPlayers.remove(player);
        }
        for (i = 0; i < count; ++i) {
            finished.get(i).finish();
        }
    }

    /** Shows or hides the FPS HUD overlay based on {@link Engine#isDebuggerOpen}. */
    private void updateHud() {
        if (Engine.isDebuggerOpen && !profiling) {
            profiling = true;
            startHud();
        } else if (!Engine.isDebuggerOpen && profiling) {
            profiling = false;
            stopHud();
        }

        if (overlay == null) return;

        if (fpsDue) {
            fpsDue = false;
            String text = fpsFormat;
            // Placeholders are replaced from the highest index down, so "%14" becomes its number
            // before "%1" is tried; in ascending order "%1" would also match inside "%10".."%14".
            // Each counter is reset after it is shown, so every figure is the total for the last
            // second, and timings[0] counted frames, so it reads as FPS.
            for (int i = timings.length - 1; i >= 0; --i) {
                // The pattern is "%" plus digits, with no regex metacharacters, so replaceAll
                // matches it literally.
                text = text.replaceAll("%" + (i + 1), "" + timings[i]);
                timings[i] = 0;
            }
            overlay.setText(text);
        }

        overlay.update();
        overlay.draw();
    }

    /**
     * Updates the loading fonts and removes those that have reported
     * that they are loaded.
     */
    private void updateLoadingFonts() {
        if (Engine.loadingFonts == null) return;
        // The update pass uses the size from before it starts. The removal pass reads the size
        // again on each step and advances i only when nothing was removed at i.
        int count = Engine.loadingFonts.size();
        if (count <= 0) return;

        int i;
        for (i = 0; i < count; ++i) {
            Resource res = Engine.loadingFonts.get(i);
            if (res != null) res.update();
        }
        for (i = 0; i < Engine.loadingFonts.size(); ) {
            if (Engine.loadingFonts.get(i).isLoaded()) {
                Engine.loadingFonts.remove(i);
                continue;
            }
            ++i;
        }
    }

    /**
     * Drives the sequential task queue.  Only the task at the head of
     * {@link Engine#nativeTasks} is ticked each frame; when it finishes it is
     * removed and the next task is started.
     */
    private void updateSequence() {
        // start() is called on the head task every frame, not only when it first becomes the
        // head. When the head finishes, its successor is started in the same frame but is first
        // ticked on the next frame.
        if (Engine.nativeTasks.size() <= 0) return;

        CallbackTask task = Engine.nativeTasks.get(0);
        task.update();
        if (task.isFinished()) {
            Engine.nativeTasks.remove(0);
            if (Engine.nativeTasks.size() <= 0) return;
            task = Engine.nativeTasks.get(0);
        }
        task.start();
    }

    /**
     * Checks for completed save operations and invokes their callbacks.
     * Only runs when {@link Engine#queueSaves} is {@code true}.
     */
    private void finishSaves() {
        if (!Engine.queueSaves) return;
        if (Engine.pendingSaves == null || Engine.pendingSaves.size() <= 0) return;

        List<AsyncSaver> done = null;
        int i, count;

        for (i = 0; i < Engine.pendingSaves.size(); ++i) {
            AsyncSaver saver = Engine.pendingSaves.get(i);
            if (!saver.isLoaded()) continue;

            if (done == null) done = new ArrayList<AsyncSaver>();
            done.add(saver);
        }
        if (done == null) return;

        count = done.size();
        for (i = 0; i < count; ++i) {
            AsyncSaver saver = done.get(i);
            Engine.pendingSaves.remove(saver);
        }
        for (i = 0; i < count; ++i) {
            done.get(i).invoke();
        }
    }

    /**
     * Ticks every resident {@link TimedCallback} and marks disabled ones for
     * removal.  Timers cancelled this frame are also swept in the same pass.
     */
    private void updateTimers() {
        // cancelledTimers is cleared only on this path, so while timers is empty any cancel marks
        // stay until a later frame.
        int count = Engine.timers.size();
        if (count <= 0) return;

        readyList.clear();

        // Cancelled entries are never ticked, and they go straight to readyList. Clean entries are
        // removed only if tick() left them disabled.
        for (int i = 0; i < count; ++i) {
            TimedCallback tc = Engine.timers.get(i);
            if (!Engine.cancelledTimers.contains(tc)) {
                tc.tick();
                if (!tc.isDisabled()) continue;
            }
            readyList.add(tc);
        }

        for (int i = 0; i < count; ++i) {
            TimedCallback tc = Engine.timers.get(i);
            if (Engine.cancelledTimers.contains(tc) && !readyList.contains(tc)) {
                readyList.add(tc);
            }
        }

        // Each entry is reset before it is dropped from timers.
        for (int i = 0; i < readyList.size(); ++i) {
            TimedCallback done = readyList.get(i);
            done.reset();
            Engine.timers.remove(done);
        }

        Engine.cancelledTimers.clear();
    }

    /**
     * Evaluates a JavaScript source string on the V8 runtime.
     * Called via {@link GameView#executeScript(String)}.
     *
     * @param scriptContent JavaScript source to execute
     */
    public void executeScript(String scriptContent) {
        // This runs on the caller's thread and does not take the V8 locker here.
        jsRuntime.executeVoidScript(scriptContent);
    }

    /** Releases all rendering resources. Called on surface creation and on exit. */
    public void shutdown() {
        stopHud();
        Engine.layers.clearAll();
        GlRenderer.getInstance().release();
        FileCache.getInstance().clear();
    }

    // ---- GLSurfaceView.Renderer callbacks ----

    /**
     * Master per-frame loop, called on the GL thread.
     * Steps (in order):
     * <ol>
     *   <li>On exit, release the script runtime and all resources.</li>
     *   <li>Handle pause/resume state.</li>
     *   <li>Clear the pressed-image flag.</li>
     *   <li>Flush touch queue.</li>
     *   <li>Run deferred idle callbacks.</li>
     *   <li>Remove destroyed sprites.</li>
     *   <li>Update all world objects (entities, effects, sequence).</li>
     *   <li>Clear the viewport and draw.</li>
     *   <li>Dispatch the JavaScript main-loop tick.</li>
     *   <li>Remove finished audio players.</li>
     *   <li>Process save completions.</li>
     *   <li>Flush the texture cache.</li>
     *   <li>Update the FPS HUD.</li>
     * </ol>
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // A paused renderer returns here before any profiling or teardown, until resumeRendering
        // sets pauseCount back to 0.
        if (Engine.pauseCount > 0) return;

        if (profiling) {
            ++timings[0];
            // Slot 1 measures the gap between the end of one frame and the start of the next. The
            // very first frame skips it because lastTime is still 0.
            timings[1] += lastTime != 0 ? System.currentTimeMillis() - lastTime : 0;
            lastTime = System.currentTimeMillis();
        }

        // isExiting acts as the exit request. isShutDown marks that teardown is already done, so
        // the teardown runs once while every later frame just returns. onSurfaceCreated clears
        // both flags.
        if (Engine.isExiting) {
            if (!Engine.isShutDown) {
                Engine.reset();
                if (jsRuntime != null) {
                    // Any running script is stopped before the runtime is released.
                    jsRuntime.terminateExecution();
                    jsRuntime.release(false);
                    jsRuntime = null;
                }
                ScriptBridge.getInstance().release();
                shutdown();
                AssetReader.getInstance().release();
                Engine.isShutDown = true;
            }
            return;
        }

        long elapsed;
        // Each segment adds the time since lastTime into its own slot. The slots do not follow
        // call order; for example, removeDestroyedSprites is counted in slot 9.
        if (profiling) { elapsed = System.currentTimeMillis(); timings[2] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

        try {
            if (dispatchPauseState()) return;
            Engine.isPressedShown = false;

            if (profiling) { elapsed = System.currentTimeMillis(); timings[3] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            TouchDispatcher.getInstance().flush();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[4] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            notifyIdleSprites();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[5] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            removeDestroyedSprites();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[9] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            updateWorld();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[6] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            drawFrame();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[7] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            // The main-loop tick and the queued script callbacks share slot 8.
            Engine.runFrameCallback();
            runScripts();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[8] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            finishAudioPlayers();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[10] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            finishSaves();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[11] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            GlRenderer.getInstance().trimMemory();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[12] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

            updateHud();
            if (profiling) { elapsed = System.currentTimeMillis(); timings[13] += elapsed - lastTime; lastTime = System.currentTimeMillis(); }

        } catch (Throwable t) {
            String report = Engine.getStackTraceText(t);
            ScriptBridge.getInstance().notifySession(report);
        }
    }

    /** Updates the screen dimensions and viewport after a surface resize. */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Engine.resizeScreen(width, height);
        // This is the same viewport that drawFrame sets, so the first frame after a resize is
        // already mapped correctly.
        GLES20.glViewport(Engine.offsetX, Engine.offsetY,
                          (int) (Engine.scaledWidth * Engine.scale),
                          (int) (Engine.scaledHeight * Engine.scale));
    }

    /**
     * Initialises all GPU resources and the V8 script runtime when the surface
     * is created.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        try {
            // Engine state and GL-side caches are cleared and an earlier surface's runtime is
            // released (its lock taken again, as a pause gives it up) before the new runtime is
            // created. The isExiting and isShutDown flags are reset so that frames take the
            // normal path.
            Engine.reset();
            shutdown();
            if (jsRuntime != null) {
                jsRuntime.getLocker().acquire();
                jsRuntime.release(false);
            }
            jsRuntime = V8.createV8Runtime();
            ScriptBridge.getInstance().initialize(jsRuntime);
            Engine.isExiting = false;
            Engine.isShutDown = false;
            AssetReader.getInstance().release();
            GlRenderer.getInstance().init();
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            // onReady runs on the GL thread, after the runtime and the GL renderer exist.
            if (readyCallback != null) readyCallback.onReady();
        } catch (Throwable t) {
            String report = Engine.getStackTraceText(t);
            ScriptBridge.getInstance().notifySession(report);
        }
    }
}
