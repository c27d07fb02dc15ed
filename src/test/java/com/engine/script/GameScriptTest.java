package com.engine.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.f.a.anim.BufferedSprite;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TextNode;
import com.f.a.storage.FileCache;
import com.f.core.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The game's own main.js and the engine's first jobs (text, sprites, graphics, touch, timers, frame
 * loop), each from a script through ScriptBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptTest extends ScriptTestBase {

    @Test
    public void mainScriptStartsDrawsAndCountsTaps() throws Exception {
        String script;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("js/main.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A 1920x1200 surface shows the 960x540 canvas at scale 2, letterboxed 60 px from the top.
        start(script, 1920, 1200);
        assertTrue(log.toString(), logged("started 960x540"));
        assertTrue(log.toString(), logged("image loaded"));
        SpriteNode image = nodes().get(1);
        assertEquals(160, image.getWidth());
        assertEquals(240f, image.getX(), 0f);

        tap(2 * 250, 60 + 2 * 280);
        assertTrue(log.toString(), logged("tap 250,280"));
        assertEquals("Tapped 1", ReflectionHelpers.getField(nodes().get(0), "text"));
    }

    @Test
    public void textTakesSizeAndColourAndReportsItsSize() {
        start("var t = SALText('Hello', 0, false, false); SAL_setTextFontSize(t, 40, 0, 0);"
                + "SAL_setTextColor(t, SALColor(255, 0, 0, 255)); SAL_addElement(root, t);"
                + "var s = SAL_getTextSize(t); SAL_log('size ' + s[0] + ' ' + s[1]);");
        TextNode text = (TextNode) nodes().get(0);
        assertEquals(0xffff0000, (int) ReflectionHelpers.getField(text, "textColor"));
        assertEquals(40, (int) ReflectionHelpers.getField(text, "textSize"));
        assertNotNull("the string is drawn into a texture", text.texture);
        String[] size = log.toString().split("SAL log: size ")[1].trim().split(" ");
        assertEquals(text.getWidth(), Integer.parseInt(size[0]));
        assertTrue(Integer.parseInt(size[0]) > 0 && Integer.parseInt(size[1]) > 0);
    }

    @Test
    public void spriteLoadsThroughTheFileCacheAndSitsWhereItIsPlaced() throws Exception {
        String base = serve(Collections.singletonMap("a.png", png(64, 32, 0)));
        // A preload without a callback goes first: the sprite's load waits behind it in the queue.
        start("SAL_preload(root, ['" + base + "first.png']);"
                + "var s = SALSprite('" + base + "a.png', function () {"
                + "  SAL_log('loaded ' + SAL_getElementWidth(s) + 'x' + SAL_getElementHeight(s)); });"
                + "SAL_setPosition(s, 100, 50); SAL_addElement(root, s);");
        framesUntilLogged("loaded 64x32");
        assertTrue(FileCache.getInstance().isCached(base + "a.png"));
        assertEquals(100f, nodes().get(0).getX(), 0f);
        assertEquals(50f, nodes().get(0).getY(), 0f);
    }

    @Test
    public void graphicsBuildTheirShapes() {
        start("var shapes = [SALGraphic(0, [10, 20, 100, 50], SALColor(255, 0, 0, 255)),"
                + "SALGraphic(1, [0, 0, 50, 0, 25, 40], SALColor(0, 255, 0, 255)),"
                + "SALGraphic(2, [200, 200, 30, 0, 180], SALColor(0, 0, 255, 255)),"
                + "SALGraphic(4, [300, 100, 80, 40, 8], SALColor(255, 255, 0, 255))];"
                + "for (var i = 0; i < 4; i++) SAL_addElement(root, shapes[i]);");
        assertEquals(4, nodes().size());
        int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};
        for (int i = 0; i < 4; i++) {
            BufferedSprite shape = (BufferedSprite) nodes().get(i);
            assertEquals(colours[i], (int) ReflectionHelpers.getField(shape, "color"));
            assertTrue((int) ReflectionHelpers.getField(shape, "vertexCount") >= 3);
        }
        // The rectangle spans x 10..110 and y 20..70 of the 960x540 canvas, in GL coordinates.
        float[] rect = ReflectionHelpers.getField(nodes().get(0), "vertices");
        float minX = 1, maxX = -1, minY = 1, maxY = -1;
        for (int i = 0; i < rect.length; i += 2) {
            minX = Math.min(minX, rect[i]);
            maxX = Math.max(maxX, rect[i]);
            minY = Math.min(minY, rect[i + 1]);
            maxY = Math.max(maxY, rect[i + 1]);
        }
        assertEquals(10 / 480f - 1, minX, 1e-4);
        assertEquals(110 / 480f - 1, maxX, 1e-4);
        assertEquals(1 - 70 / 270f, minY, 1e-4);
        assertEquals(1 - 20 / 270f, maxY, 1e-4);
    }

    @Test
    public void touchesReachTheTopmostNodeAndADragIsNoClick() {
        start("var a = SALGraphic(0, [0, 0, 200, 200], -1), b = SALGraphic(0, [50, 50, 100, 100], -1);"
                + "SAL_addElement(root, a); SAL_addElement(root, b);"
                + "SAL_addClick(a, function () { SAL_log('click a'); });"
                + "SAL_addClick(b, function (p) { SAL_log('click b ' + p.x + ',' + p.y); });"
                + "SAL_addTouchDown(b, function () { SAL_log('down b'); });"
                + "SAL_addTouchUp(b, function () { SAL_log('up b'); });"
                + "SAL_addTouchMove(b, function () { SAL_log('move b'); });"
                + "SAL_addTouchCancel(b, function () { SAL_log('cancel b'); });");
        tap(75, 75);
        assertTrue(log.toString(), logged("click b 75,75"));
        assertTrue(logged("down b") && logged("up b"));
        assertFalse("the lower node must not get the click", logged("click a"));

        tap(20, 20);
        assertEquals(1, count("click a"));

        touch(MotionEvent.ACTION_DOWN, 75, 75);
        touch(MotionEvent.ACTION_MOVE, 75, 90);
        touch(MotionEvent.ACTION_UP, 75, 90);
        assertTrue(logged("move b"));
        assertEquals("a drag is no click", 1, count("click b 75,75") + count("click b 75,90"));

        touch(MotionEvent.ACTION_DOWN, 75, 75);
        touch(MotionEvent.ACTION_CANCEL, 75, 75);
        assertTrue(logged("cancel b"));
    }

    @Test
    public void timersFireOnceOrRepeatAndStopWhenCleared() throws Exception {
        start("SAL_setTimeout(function () { SAL_log('zero'); }, 0);"
                + "var never = SAL_setTimeout(function () { SAL_log('never'); }, 0); SAL_clearTimeout(never);"
                + "SAL_setTimeout(function () { SAL_log('later'); }, 500);"
                + "var n = 0, every = SAL_setInterval(function () {"
                + "  SAL_log('tick ' + (++n)); if (n == 3) SAL_clearInterval(every); }, 0);");
        frames(4);
        assertEquals(1, count("zero"));
        assertTrue(logged("tick 3"));
        assertFalse(logged("tick 4"));
        assertFalse(logged("never"));
        assertFalse(logged("later"));
        Thread.sleep(550);
        frames(1);
        assertEquals(1, count("later"));
    }

    @Test
    public void frameFunctionRunsEveryFrameAndFpsIsSet() throws Exception {
        start("var n = 0; SAL_globalUpdate(root, function () { SAL_log('frame ' + (++n)); });"
                + "SAL_setFPS(root, 30); SAL_openDebugger();");
        frames(4);
        assertTrue(logged("frame 5"));
        assertFalse(logged("frame 6"));
        assertEquals(30, Engine.frameRate);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        // The debugger's HUD shows the frame counters once its timer has ticked.
        TextNode hud = ReflectionHelpers.getField(renderer, "overlay");
        for (int i = 0; i < 100 && !((String) ReflectionHelpers.getField(hud, "text")).startsWith("FPS: "); i++) {
            Thread.sleep(10);
            frames(1);
        }
        assertTrue(((String) ReflectionHelpers.getField(hud, "text")).startsWith("FPS: "));
    }
}
