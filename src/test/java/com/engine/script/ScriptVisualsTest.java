/*
 * Each test starts a script through the base class's start, lets the engine draw frames, then
 * reads the node tree and private fields of the engine's sprites by reflection to see what the
 * script's calls did. The view, renderer, log, session calls and helpers such as frames,
 * framesUntil, serve and png are inherited from ScriptTestBase. Checks wait on frames, on lines
 * the script logs, or on textures arriving, so most assertions follow a frames or framesUntil
 * call. One test switches the engine to wall-clock timing and switches it back in a finally block
 * so later tests keep frame-based timing.
 */
package com.engine.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.eclipsesource.v8.V8;
import com.f.a.anim.AnimatedSprite;
import com.f.a.anim.ContainerNode;
import com.f.a.anim.ImageSpriteNode;
import com.f.a.anim.ParticleSystem;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TextNode;
import com.f.a.anim.TexturedSprite;
import com.f.a.font.BitmapFont;
import com.f.a.font.Glyph;
import com.f.a.model.Effect;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.core.Action;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's visual jobs (buttons, particles, animation, actions, containers, masks, capture)
 * and pause/resume, each from a script through ScriptBridge, read back from the engine's state.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptVisualsTest extends ScriptTestBase {

    /**
     * Image path used by sprites, weather, animation frames and masks wherever the test needs no
     * served file of a known size.
     */
    private static final String IMAGE = "asset://img/placeholder.png";

    /**
     * Reads a private field by name; the generic return is an unchecked cast, so a field of
     * another type fails with ClassCastException at the caller's assignment or cast, not inside
     * this helper.
     */
    private static <T> T field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    /**
     * Two 100x40 images of different colours are served so the pressed texture can be told apart
     * from the normal one; every text style call runs in the same script as the constructor,
     * before either image has loaded, so the label must keep those settings until the button has
     * its size.
     */
    @Test
    public void buttonShowsPressedImageAndCentresItsStyledLabel() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("up.png", png(100, 40, 0xff0000ff));
        files.put("down.png", png(100, 40, 0xffff0000));
        String base = serve(files);
        start("var b = SALButton('" + base + "up.png', '" + base + "down.png', 'OK', function () {"
                + "  SAL_log('button ' + SAL_getElementWidth(b)); });"
                // Set at once, while the images still load.
                + "SAL_setTextStyle(b, {style: 1, color: SALColor(0, 0, 0, 255), weight: 2});"
                + "SAL_setTextColor(b, SALColor(255, 255, 0, 255)); SAL_setTextFontSize(b, 24, 0, 3);"
                + "SAL_setPosition(b, 100, 200); SAL_addElement(root, b);"
                + "SAL_addClick(b, function () { SAL_log('clicked'); });"
                // A style set before the text holds too.
                + "b2 = SALButton('', '', ''); SAL_setTextStyle(b2, {style: 2}); SAL_resetElement(b2, ['', '', 'Go']);"
                + "SAL_addElement(root, b2);");
        // The function given to SALButton logs the width without any touch, so waiting for 'button
        // 100' waits until the 100 wide image has sized the button; one more frame lets the label
        // be placed.
        framesUntilLogged("button 100");
        frames(1);
        ImageSpriteNode button = (ImageSpriteNode) nodes().get(0);
        TextNode label = field(button, "label");
        // The later SAL_setTextColor wins over the colour in the style object: the label is
        // yellow, not black.
        assertEquals(0xffffff00, (int) field(label, "textColor"));
        // SAL_setTextFontSize(b, 24, 0, 3) gives size 24 and letter spacing 3; its middle argument
        // is not checked here.
        assertEquals(24, (int) field(label, "textSize"));
        assertEquals(3, (int) field(label, "letterSpacing"));
        // The style object's style and weight become styleMode 1 and thickness 2.
        assertEquals(1, (int) field(label, "styleMode"));
        assertEquals(2, (int) field(label, "thickness"));
        // The second button got its style before any text, and the text later set by
        // SAL_resetElement still has styleMode 2.
        assertEquals(2, (int) field(field(nodes().get(1), "label"), "styleMode"));
        // The label is centred in the 100x40 button at 100,200 with integer halving: a 40x20 label
        // would sit at 100 + 60 / 2 = 130 and 200 + 20 / 2 = 210.
        int[] size = label.measure();
        assertEquals(100 + (100 - size[0]) / 2, label.getX(), 0f);
        assertEquals(200 + (40 - size[1]) / 2, label.getY(), 0f);

        assertSame(field(button, "primaryImage"), button.texture);
        // Point 150,220 lies inside the button's box 100..200 by 200..240, so the down touch swaps
        // in the pressed image and the up touch restores the normal one and fires the click
        // callback.
        touch(MotionEvent.ACTION_DOWN, 150, 220);
        assertSame("pressed", field(button, "secondaryImage"), button.texture);
        touch(MotionEvent.ACTION_UP, 150, 220);
        assertSame(field(button, "primaryImage"), button.texture);
        assertTrue(logged("clicked"));
    }

    /**
     * A weather node is added and switched to mode 2 at once; the second SALWeather, never added
     * to root, gives the engine the served url whose texture is checked at the end.
     */
    @Test
    public void weatherAnimatesItsParticlesAndSwitchesKind() throws Exception {
        String url = serve(Collections.singletonMap("snow.png", png(24, 12, 0xffffffff))) + "snow.png";
        start("fx = SALWeather('" + IMAGE + "'); SAL_addElement(root, fx); SAL_resetElement(fx, 2);"
                + "SALWeather('" + url + "');");
        ParticleSystem weather = (ParticleSystem) nodes().get(0);
        // Mode 2 gives a vertex array of 120 floats and mode 1 one of 40, so the array is rebuilt
        // when the kind changes.
        assertEquals("snow", 2, (int) field(weather, "lastMode"));
        assertEquals(30 * 4, ((float[]) field(weather, "vertices")).length);
        // Second float of the vertex array, read before one frame and compared after it to show
        // the particles moved.
        float y = ((float[]) field(weather, "vertices"))[1];
        frames(1);
        assertNotEquals("snow falls", y, ((float[]) field(weather, "vertices"))[1], 0f);

        view.executeScript("SAL_resetElement(fx, 1)");
        frames(1);
        assertEquals("sparks", 1, (int) field(weather, "lastMode"));
        assertEquals(10 * 4, ((float[]) field(weather, "vertices")).length);

        view.executeScript("SAL_resetElement(fx, 3)");
        // Two frames in mode 3 must move the node's time past zero.
        frames(2);
        assertEquals("rain", 3, (int) field(weather, "lastMode"));
        assertTrue((float) field(weather, "time") > 0);

        // A texture fetched over HTTP, while the package is read from the APK, is the one served,
        // also after a new FileCache load.
        framesUntil(() -> GlRenderer.getInstance().getTexture(url) != null);
        assertEquals(24, GlRenderer.getInstance().getTexture(url).width);
        // Clearing and reloading the file cache must still give the same 24 wide bitmap for the
        // url, not some other file under that name.
        FileCache.getInstance().clear();
        FileCache.getInstance().reload();
        assertEquals(24, FileCache.getInstance().loadBitmap(url).getWidth());
    }

    /**
     * Three frames of one image with loop 1: after start and one frame the index is 2, stopping
     * play sets it back to 0 where it stays through later frames, and resuming moves it to 1 after
     * a single frame.
     */
    @Test
    public void animationAdvancesFramesAndRewindsWhenStopped() {
        String frame = "[{picPath: '" + IMAGE + "', posX: 0, posY: 0, zoomX: 1, zoomY: 1, opacity: 1}]";
        start("a = SALAnimation(JSON.stringify({width: 100, height: 100, loop: 1, frames: ["
                + frame + "," + frame + "," + frame + "]})); SAL_addElement(root, a);");
        AnimatedSprite animation = (AnimatedSprite) nodes().get(0);
        frames(1);
        assertEquals(2, (int) field(animation, "frameIndex"));
        // The slots list is read through an unchecked cast to List of SpriteNode.
        SpriteNode slot = ((List<SpriteNode>) field(animation, "slots")).get(0);
        assertNotNull("the frame's image is set", ((TexturedSprite) slot).texture);

        view.executeScript("SAL_setAnimationPlay(a, false)");
        frames(1);
        assertEquals(0, (int) field(animation, "frameIndex"));
        frames(2);
        assertEquals(0, (int) field(animation, "frameIndex"));
        view.executeScript("SAL_setAnimationPlay(a, true)");
        frames(1);
        assertEquals(1, (int) field(animation, "frameIndex"));
    }

    /**
     * Loops 0 and 1 get an empty frame list and loop 2 a single frame; three frames must pass
     * without error with the one-frame animation held at index 0, and setFrames with null frames
     * must return without throwing.
     */
    @Test
    public void animationsWithoutFramesOrWithOneFrameToBounceOnRun() {
        start("for (var loop = 0; loop < 3; loop++) SAL_addElement(root, SALAnimation(JSON.stringify({width: 8,"
                + " height: 8, loop: loop, frames: loop < 2 ? [] : [[{picPath: '" + IMAGE + "', zoomX: 1, zoomY: 1, opacity: 1}]]})));");
        frames(3);
        assertEquals(0, (int) field(nodes().get(2), "frameIndex"));
        new AnimatedSprite(8, 8).setFrames(null, true);
    }

    /**
     * A group of move, zoom, fade and rotate, each with duration 100, runs on a 50x50 graphic, and
     * all four targets are checked after the same thirteen frames.
     */
    @Test
    public void actionsMoveZoomFadeAndRotateThenCallBackOnce() {
        start("var g = SALGraphic(0, [0, 0, 50, 50], -1); SAL_addElement(root, g);"
                + "var group = SALAction({type: 'group', actions: ["
                + "  SALAction({type: 'move', duration: 100, targetX: 200, targetY: 100}),"
                + "  SALAction({type: 'zoom', duration: 100, targetX: 2, targetY: 3}),"
                + "  SALAction({type: 'fade', duration: 100, opacity: 0.5}),"
                + "  SALAction({type: 'rotate', duration: 100, angle: 90})]});"
                + "SAL_runAction(g, group, function () { SAL_log('done'); });");
        SpriteNode node = nodes().get(0);
        frames(3);
        // Three frames in, the move is part way and the callback has not fired; ten more frames
        // reach every target and the callback has fired exactly once.
        assertTrue(node.getX() > 0 && node.getX() < 200);
        assertFalse(logged("done"));
        frames(10);
        assertEquals(200f, node.getX(), 0f);
        assertEquals(100f, node.getY(), 0f);
        assertEquals(2f, (float) field(node, "scaleX"), 0f);
        assertEquals(3f, (float) field(node, "scaleY"), 0f);
        assertEquals(0.5f, (float) field(node, "alpha"), 0f);
        assertEquals(90, (int) field(node, "rotation"));
        assertEquals(1, count("done"));
    }

    /**
     * A sequence of a 100 long move then a 100 long fade: nine frames finish the move but not the
     * fade, nine more finish the fade and fire the callback once.
     */
    @Test
    public void sequenceCallsBackOnceAfterItsLastActionAndStopHoldsTheNode() throws Exception {
        start("g = SALGraphic(0, [0, 0, 50, 50], -1); SAL_addElement(root, g);"
                + "var seq = SALAction({type: 'sequence', actions: ["
                + "  SALAction({type: 'move', duration: 100, targetX: 200, targetY: 0}),"
                + "  SALAction({type: 'fade', duration: 100, opacity: 0})]});"
                + "SAL_runAction(g, seq, function () { SAL_log('done'); });");
        SpriteNode node = nodes().get(0);
        frames(9);
        assertEquals(200f, node.getX(), 0f);
        assertFalse("the fade still runs", logged("done"));
        frames(9);
        assertEquals(0f, (float) field(node, "alpha"), 0f);
        assertEquals(1, count("done"));

        // A 1000 long move back to x 0, stopped after five frames, must leave the node where it
        // was, and that x lies strictly between 0 and 200 because the move was under way.
        view.executeScript("SAL_runAction(g, SALAction({type: 'move', duration: 1000, targetX: 0, targetY: 0}));");
        frames(5);
        view.executeScript("SAL_stopElementAction(g)");
        float x = node.getX();
        frames(5);
        assertEquals(x, node.getX(), 0f);
        assertTrue(x > 0 && x < 200);

        // A sequence in a sequence runs its actions, then the outer one goes on.
        view.executeScript("SAL_runAction(g, SALAction({type: 'sequence', actions: [SALAction({type: 'sequence',"
                + " actions: [SALAction({type: 'move', duration: 100, targetX: 100, targetY: 50})]}),"
                + " SALAction({type: 'fade', duration: 100, opacity: 1})]}), function () { SAL_log('nested'); });");
        // The inner sequence moves the node to 100,50, then the outer fade brings alpha back to 1;
        // twenty frames cover both and the callback fires once.
        frames(20);
        assertEquals(50f, node.getY(), 0f);
        assertEquals(1f, (float) field(node, "alpha"), 0f);
        assertEquals(1, count("nested"));
        // An Action built straight from JSON with numeric types keeps its child's opacity in
        // actions[0].
        assertEquals(0.5f, new Action(new JSONObject("{type: 5, actions: [{type: 3, opacity: 0.5}]}")).actions[0].opacity, 0f);

        // A move is drawn from where it starts, on the wall-clock path too.
        view.executeScript("SAL_runAction(g, SALAction({type: 'move', duration: 1000, targetX: 400, targetY: 50}))");
        // The nested move left the node at x 100, and the new move's bounds already start there
        // before any frame.
        assertEquals(100f, node.getBounds().x, 0f);
        // At 0.3 of the way from 100 to 400 the node would be at 190; the check asks only for more
        // than 130, and the bounds must follow the drawn x within 1.
        Engine.useWallClock = true;
        try {
            frames(1);
            Thread.sleep(300);
            frames(1);
            assertTrue(node.getX() > 130);
            assertEquals(node.getX(), node.getBounds().x, 1f);
        } finally {
            // Reset in finally so a failed assertion cannot leave later tests on wall-clock
            // timing.
            Engine.useWallClock = false;
        }
    }

    /**
     * A triangle graphic, a nine-part sprite turned 45 degrees about its centre and a 'Hi' text
     * node are added; then the triangle moves and the text is emptied before one frame.
     */
    @Test
    public void polygonsNinePatchesAndEmptiedTextKeepTheirGeometry() {
        start("p = SALGraphic(1, [0, 0, 480, 0, 240, 270], -1); SAL_addElement(root, p);"
                + "s = SALSprite('" + IMAGE + "'); SAL_addElement(root, s);"
                + "SAL_ninePartDivide(s, [2, 2, 2, 2], 40, 40); SAL_setRotate(s, 45, 0.5, 0.5);"
                + "t = SALText('Hi', 0, false, false); SAL_addElement(root, t);");
        TexturedSprite text = (TexturedSprite) nodes().get(2);
        assertNotNull(text.texture);
        view.executeScript("SAL_setPosition(p, 10, 10); SAL_resetElement(t, '')");
        frames(1);
        float[] polygon = field(nodes().get(0), "vertices");
        // Entries 2 and 5 of the triangle's vertex array stay at zero after the move.
        assertEquals(0f, polygon[2], 1e-4);
        assertEquals(0f, polygon[5], 1e-4);
        // The top left corner of the 40x40 grid turned 45 degrees about its centre.
        assertEquals(20 / 480f - 1, ((TexturedSprite) nodes().get(1)).getVertices().get(0), 1e-4);
        // Emptying the text drops its texture instead of keeping the old image.
        assertNull("the old text is gone", text.texture);
    }

    /**
     * A font first loads a page from IMAGE, then gets a new source list; update must see the
     * change, report not loaded until the served 16x16 page arrives, and end with one texture, so
     * the old page is replaced rather than kept beside the new one.
     */
    @Test
    public void aFontLoadsItsNewSourcesAgain() throws Exception {
        String url = serve(Collections.singletonMap("page.png", png(16, 16, -1))) + "page.png";
        start("");
        BitmapFont font = new BitmapFont(new HashMap<>(Collections.singletonMap("a",
                new Glyph((byte) 0, (short) 0, (short) 0, (byte) 8, (byte) 8))));
        font.setSources(new String[]{IMAGE});
        // update runs inside the condition so each frame gives the font a chance to take up the
        // loaded page.
        framesUntil(() -> { font.update(); return font.isLoaded(); });
        font.setSources(new String[]{url});
        font.update();
        assertFalse("waits for the new page", font.isLoaded());
        framesUntil(() -> { font.update(); return font.isLoaded(); });
        List<Texture> pages = field(font, "textures");
        assertEquals(1, pages.size());
        assertEquals(16, pages.get(0).width);
    }

    /**
     * A 100x100 container at 50,50 holds one sprite inside its box and one at x 200, past its
     * right edge.
     */
    @Test
    public void containerClipsItsChildrenAndTakesAViewport() {
        start("c = SALContainer(100, 100); SAL_setPosition(c, 50, 50); SAL_addElement(root, c);"
                + "s = SALSprite('" + IMAGE + "'); SAL_setPosition(s, 80, 80); SAL_addElement(c, s);"
                + "var out = SALSprite('" + IMAGE + "'); SAL_setPosition(out, 200, 0); SAL_addElement(c, out);");
        frames(1);
        TexturedSprite container = (TexturedSprite) nodes().get(0);
        TexturedSprite inside = (TexturedSprite) ((ContainerNode) container).getChild(0);
        TexturedSprite outside = (TexturedSprite) ((ContainerNode) container).getChild(1);
        // The box 50..150 as a scissor from the bottom of the 540 high screen.
        assertArrayEquals(new int[]{50, 390, 100, 100}, (int[]) field(inside, "scissor"));
        assertFalse("outside the box", (boolean) field(outside, "inView"));

        // The clip 8,4 of 20x10 makes the sprite draw a 20x10 region from x 8 of its image;
        // resetting the clip restores the width kept here.
        int width = inside.getWidth();
        view.executeScript("SAL_setElementClip(s, 8, 4, 20, 10)");
        assertEquals(8, (int) field(inside, "regionX"));
        assertEquals(20, inside.getWidth());
        assertEquals(10, inside.getHeight());
        view.executeScript("SAL_resetElementClip(s)");
        assertEquals(width, inside.getWidth());

        // Giving the container a 480x270 viewport makes it render into a texture of that size.
        view.executeScript("SAL_setElementViewport(c, 480, 270)");
        Texture viewport = container.getRenderTarget();
        assertEquals(480, viewport.width);
        assertEquals(270, viewport.height);
        // Positions inside the container are relative to it, so the child's world x becomes 50 +
        // 10 = 60.
        view.executeScript("SAL_setPosition(s, 10, 0)");
        frames(1);
        // The child now maps onto the 480 wide viewport: world x 60 is NDC 60 / 240 - 1.
        assertEquals(60 / 240f - 1, inside.getVertices().get(0), 1e-4);
    }

    /**
     * A show container draws its children into its own texture instead of onto the screen; the
     * child at x 300 falls past that texture and is out of view.
     */
    @Test
    public void showContainerDrawsItsChildrenIntoItsTexture() {
        start("c = SALShowContainer(200, 100); SAL_setPosition(c, 300, 200); SAL_addElement(root, c);"
                + "s = SALSprite('" + IMAGE + "'); SAL_setPosition(s, 10, 0); SAL_addElement(c, s);"
                + "var out = SALSprite('" + IMAGE + "'); SAL_setPosition(out, 300, 0); SAL_addElement(c, out);");
        frames(1);
        TexturedSprite container = (TexturedSprite) nodes().get(0);
        TexturedSprite inside = (TexturedSprite) ((ContainerNode) container).getChild(0);
        TexturedSprite outside = (TexturedSprite) ((ContainerNode) container).getChild(1);
        assertEquals(200, container.getWidth());
        // Width 200 is asked for but the render texture is 256 wide, and children map against half
        // of that.
        assertEquals(256, container.getRenderTarget().width);
        // Children are placed in the 256x128 texture, not on the screen.
        assertEquals(10 / 128f - 1, inside.getVertices().get(0), 1e-4);
        // childrenDirty is cleared once a frame has drawn the children, and a child's move sets it
        // again without waiting for a frame.
        assertFalse("drawn", (boolean) field(container, "childrenDirty"));
        assertFalse("beyond the texture", (boolean) field(outside, "inView"));
        view.executeScript("SAL_setPosition(s, 20, 0)");
        assertTrue("a moved child redraws the texture", (boolean) field(container, "childrenDirty"));
    }

    /**
     * Type 8 with strength 2 becomes a blur, type 23 becomes a screen blend, and an empty path
     * with no effect object removes the effect.
     */
    @Test
    public void maskTakesAnImageAndAnEffect() {
        start("s = SALSprite('" + IMAGE + "'); SAL_addElement(root, s);"
                + "SAL_setMask(s, '" + IMAGE + "', {type: 8, duration: 100, deltaTime: 16, strength: 2});");
        TexturedSprite sprite = (TexturedSprite) nodes().get(0);
        assertNotNull("mask image", sprite.loadedTexture);
        Effect effect = field(sprite, "effect");
        assertEquals(Engine.EffectType.BLUR, effect.type);
        assertEquals(2f, effect.strength, 0f);
        frames(2);
        // 48 is three times the deltaTime of 16.
        assertEquals("the effect runs on", 48f, (float) field(sprite, "elapsed"), 0f);

        // The blend parameters come out in the order offsetX, an unset value, zoomX, another unset
        // value and alpha; the empty image path also clears the loaded mask texture.
        view.executeScript("SAL_setMask(s, '', {type: 23, offsetX: 0.25, zoomX: 2, alpha: 0.5})");
        effect = field(sprite, "effect");
        assertEquals(Engine.EffectType.BLEND, effect.type);
        assertEquals(Engine.BlendMode.BLEND_SCREEN, effect.blendMode);
        assertArrayEquals(new float[]{0.25f, 0, 2, 0, 0.5f}, effect.blendParams, 0f);
        assertNull(sprite.loadedTexture);

        view.executeScript("SAL_setMask(s, '')");
        assertNull(field(sprite, "effect"));
    }

    /**
     * A red 50x50 graphic is captured into a 64x32 image named 'shot'; the returned path loads as
     * a sprite whose logged size must be 64x32, and the file sits in saveDir as 'Cap' followed by
     * the name.
     */
    @Test
    public void captureWritesAnImageThatASpriteLoads() throws Exception {
        start("var g = SALGraphic(0, [0, 0, 50, 50], SALColor(255, 0, 0, 255)); SAL_addElement(root, g);"
                + "var path = SAL_getCapture([g], 64, 32, 'shot');"
                + "var s = SALSprite(path, function () {"
                + "  SAL_log('capture ' + SAL_getElementWidth(s) + 'x' + SAL_getElementHeight(s)); });");
        framesUntilLogged("capture 64x32");
        assertTrue(new File(Engine.saveDir, "Capshot").isFile());
    }

    /**
     * The script counts updates in n and logs the hidden flag with the count at each visibility
     * change, so equal counts around the pause show no update ran in between.
     */
    @Test
    public void pauseAndResumeReachTheScriptAndHoldTheFrames() throws Exception {
        start("n = 0; SAL_globalUpdate(root, function () { n++; });"
                + "SAL_setVisibleChangeListener(function (hidden) { SAL_log('hidden ' + hidden + ' ' + n); });");
        // The V8 locker's thread field names the thread holding the script runtime; null means
        // none holds it.
        Object locker = ((V8) field(renderer, "jsRuntime")).getLocker();
        // The activity's thread waits in pauseRendering until the GL thread (here the test's) answers.
        Thread ui = new Thread(view::pauseRendering);
        // pauseRendering blocks, so it runs on its own thread while this loop keeps drawing frames
        // and joining for 10 ms until that thread ends, which gives it the answers it waits for.
        ui.start();
        while (ui.isAlive()) {
            frames(1);
            ui.join(10);
        }
        // The number after 'hidden true' is n at the pause; the same number after 'hidden false'
        // proves the three frames drawn while paused ran no update.
        Matcher pause = Pattern.compile("hidden true (\\d+)").matcher(log.toString());
        assertTrue(log.toString(), pause.find());
        assertNull("the script's lock is given up", field(locker, "thread"));
        frames(3);
        // After resume, one frame must run the listener again and take the script lock back.
        view.resumeRendering();
        frames(1);
        assertTrue("no frame ran while paused\n" + log, logged("hidden false " + pause.group(1)));
        assertNotNull(field(locker, "thread"));
    }

    /**
     * The login callback is answered, then the surface is created again; the two frames after that
     * must not run the callback registered before it.
     */
    @Test
    public void aNewSurfaceDropsTheOldScriptCallbacks() {
        start("SAL_Login(function () { SAL_log('stale'); });");
        // The platform answers the login, and the surface is made again before the next frame.
        ((JsonListener) sessionCalls.get("login")[0]).onJsonReady(new JSONObject());
        renderer.onSurfaceCreated(null, null);
        frames(2);
        assertFalse(logged("stale"));
    }
}
