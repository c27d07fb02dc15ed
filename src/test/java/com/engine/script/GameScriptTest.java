/*
 * Robolectric tests that run JavaScript through ScriptTestBase.start and then drive frames,
 * touches, the main looper and local HTTP servers. Scripts report back through SAL_log, which the
 * base class captures from standard output, so most assertions search that log. Others read engine
 * fields by reflection or inspect media shadows. Each test builds its own surface and, when it
 * needs the network, its own server on 127.0.0.1. The base class fails any test whose session got
 * a crash report.
 */
package com.engine.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import com.eclipsesource.v8.V8;
import com.f.a.anim.BufferedSprite;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TextNode;
import com.f.a.storage.FileCache;
import com.f.core.Engine;
import com.media.player.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Collections;

/**
 * The game's own main.js and the engine's first jobs (text, sprites, graphics, touch, timers, frame
 * loop), each from a script through ScriptBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptTest extends ScriptTestBase {

    @Test
    public void mainScriptStartsDrawsAndCountsTaps() throws Exception {
        // main.js is read as UTF-8 from the app's assets, the same file the game ships.
        String script;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("js/main.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A 1920x1200 surface shows the 960x540 canvas at scale 2, letterboxed 60 px from the top.
        start(script, 1920, 1200);
        assertTrue(log.toString(), logged("started 960x540"));
        assertTrue(log.toString(), logged("image loaded"));
        assertTrue("read from the packed index in the assets", FileCache.getInstance().isCached("asset://img/placeholder.png"));
        // Node 0 is the text that counts taps and node 1 is the image.
        SpriteNode image = nodes().get(1);
        assertEquals(160, image.getWidth());
        assertEquals(240f, image.getX(), 0f);

        // Surface point (500, 620) maps back to canvas point (250, 280): x is 500 / 2 = 250 and y
        // is (620 - 60) / 2 = 280.
        tap(2 * 250, 60 + 2 * 280);
        assertTrue(log.toString(), logged("tap 250,280"));
        // The private text field shows that the script rewrote its label after one tap.
        assertEquals("Tapped 1", ReflectionHelpers.getField(nodes().get(0), "text"));
    }

    @Test
    public void textTakesSizeAndColourAndReportsItsSize() {
        // SALColor(255, 0, 0, 255) packs to ARGB 0xffff0000, with alpha 255 in the top byte and
        // then red.
        start("var t = SALText('Hello', 0, false, false); SAL_setTextFontSize(t, 40, 0, 0);"
                + "SAL_setTextColor(t, SALColor(255, 0, 0, 255)); SAL_addElement(root, t);"
                + "var s = SAL_getTextSize(t); SAL_log('size ' + s[0] + ' ' + s[1]);");
        TextNode text = (TextNode) nodes().get(0);
        assertEquals(0xffff0000, (int) ReflectionHelpers.getField(text, "textColor"));
        assertEquals(40, (int) ReflectionHelpers.getField(text, "textSize"));
        assertNotNull("the string is drawn into a texture", text.texture);
        // The script logs "size W H", so splitting on the log prefix and then on the space gives
        // the two numbers, and W must match the node's width.
        String[] size = log.toString().split("SAL log: size ")[1].trim().split(" ");
        assertEquals(text.getWidth(), Integer.parseInt(size[0]));
        assertTrue(Integer.parseInt(size[0]) > 0 && Integer.parseInt(size[1]) > 0);
    }

    @Test
    public void spriteLoadsThroughTheFileCacheAndSitsWhereItIsPlaced() throws Exception {
        // Only a.png is in the map, and serve answers any other path, here first.png, with that
        // same file.
        String base = serve(Collections.singletonMap("a.png", png(64, 32, 0)));
        // A preload without a callback goes first: the sprite's load waits behind it in the queue.
        start("SAL_preload(root, ['" + base + "first.png']);"
                + "var s = SALSprite('" + base + "a.png', function () {"
                + "  SAL_log('loaded ' + SAL_getElementWidth(s) + 'x' + SAL_getElementHeight(s)); });"
                + "SAL_setPosition(s, 100, 50); SAL_addElement(root, s);");
        // The test waits across frames because the load finishes on another thread, and the
        // callback then reports the decoded 64x32 size.
        framesUntilLogged("loaded 64x32");
        assertTrue(FileCache.getInstance().isCached(base + "a.png"));
        // The position set while the load was pending is kept once the bitmap arrives.
        assertEquals(100f, nodes().get(0).getX(), 0f);
        assertEquals(50f, nodes().get(0).getY(), 0f);
    }

    @Test
    public void graphicsBuildTheirShapes() {
        // The shapes are types 0, 1, 2 and 4, each with its own point list, and the test checks
        // only each colour and that each shape has at least a triangle's vertices.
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
        // Starting each bound at the far end of GL's -1..1 range lets the first vertex replace it.
        float minX = 1, maxX = -1, minY = 1, maxY = -1;
        // Vertices are stored as interleaved x, y pairs, hence the step of 2.
        for (int i = 0; i < rect.length; i += 2) {
            minX = Math.min(minX, rect[i]);
            maxX = Math.max(maxX, rect[i]);
            minY = Math.min(minY, rect[i + 1]);
            maxY = Math.max(maxY, rect[i + 1]);
        }
        // x maps as x / 480 - 1, where 480 is half of 960, so 10 gives -0.979 and 110 gives
        // -0.771.
        assertEquals(10 / 480f - 1, minX, 1e-4);
        assertEquals(110 / 480f - 1, maxX, 1e-4);
        // y is flipped as 1 - y / 270, where 270 is half of 540, so the lower edge 70 gives the
        // minimum 0.741 and the upper edge 20 the maximum 0.926.
        assertEquals(1 - 70 / 270f, minY, 1e-4);
        assertEquals(1 - 20 / 270f, maxY, 1e-4);
    }

    @Test
    public void touchesReachTheTopmostNodeAndADragIsNoClick() {
        // a covers 0..200 and b covers 50..150 on both axes, and b is added later, so it is on
        // top. At 960x540 the scale is 1, so touch points equal canvas points.
        start("var a = SALGraphic(0, [0, 0, 200, 200], -1), b = SALGraphic(0, [50, 50, 100, 100], -1);"
                + "SAL_addElement(root, a); SAL_addElement(root, b);"
                + "SAL_addClick(a, function () { SAL_log('click a'); });"
                + "SAL_addClick(b, function (p) { SAL_log('click b ' + p.x + ',' + p.y); });"
                + "SAL_addTouchDown(b, function () { SAL_log('down b'); });"
                + "SAL_addTouchUp(b, function () { SAL_log('up b'); });"
                + "SAL_addTouchMove(b, function () { SAL_log('move b'); });"
                + "SAL_addTouchCancel(b, function () { SAL_log('cancel b'); });");
        // (75, 75) lies in both nodes, but only b, the top one, gets the click along with its down
        // and up events.
        tap(75, 75);
        assertTrue(log.toString(), logged("click b 75,75"));
        assertTrue(logged("down b") && logged("up b"));
        assertFalse("the lower node must not get the click", logged("click a"));

        // (20, 20) lies only in a, which then gets its first click.
        tap(20, 20);
        assertEquals(1, count("click a"));

        // A press moved from y 75 to y 90 fires a move but no click, so the single click on b
        // counted below is the earlier tap.
        touch(MotionEvent.ACTION_DOWN, 75, 75);
        touch(MotionEvent.ACTION_MOVE, 75, 90);
        touch(MotionEvent.ACTION_UP, 75, 90);
        assertTrue(logged("move b"));
        assertEquals("a drag is no click", 1, count("click b 75,75") + count("click b 75,90"));

        // A cancel ends the gesture through its own callback.
        touch(MotionEvent.ACTION_DOWN, 75, 75);
        touch(MotionEvent.ACTION_CANCEL, 75, 75);
        assertTrue(logged("cancel b"));
    }

    @Test
    public void timersFireOnceOrRepeatAndStopWhenCleared() throws Exception {
        // Zero-delay timers run on a following frame, and the second one is cleared before it can
        // run.
        start("SAL_setTimeout(function () { SAL_log('zero'); }, 0);"
                + "var never = SAL_setTimeout(function () { SAL_log('never'); }, 0); SAL_clearTimeout(never);"
                + "SAL_setTimeout(function () { SAL_log('later'); }, 2000);"
                + "var n = 0, every = SAL_setInterval(function () {"
                + "  SAL_log('tick ' + (++n)); if (n == 3) SAL_clearInterval(every); }, 0);");
        // Counting the frame drawn in start, five frames run in all, and the interval logs ticks 1
        // to 3 and then clears itself, so tick 4 never comes.
        frames(4);
        assertEquals(1, count("zero"));
        assertTrue(logged("tick 3"));
        assertFalse(logged("tick 4"));
        assertFalse(logged("never"));
        assertFalse(logged("later"));
        // The timeout goes by wall time rather than frame count: after 2050 ms, a single frame
        // fires "later" exactly once.
        Thread.sleep(2050);
        frames(1);
        assertEquals(1, count("later"));
    }

    @Test
    public void frameFunctionRunsEveryFrameAndFpsIsSet() throws Exception {
        start("var n = 0; SAL_globalUpdate(root, function () { SAL_log('frame ' + (++n)); });"
                + "SAL_setFPS(root, 30); SAL_openDebugger();");
        frames(4);
        // start draws one frame and frames(4) draws four more, so the update function has run
        // exactly five times.
        assertTrue(logged("frame 5"));
        assertFalse(logged("frame 6"));
        // SAL_setFPS stores the rate in Engine.frameRate, and the view then renders only on
        // request.
        assertEquals(30, Engine.frameRate);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        // The debugger's HUD shows the frame counters once its timer has ticked.
        TextNode hud = ReflectionHelpers.getField(renderer, "overlay");
        // The HUD text changes on the debugger's timer rather than each frame, so the test waits
        // for it.
        framesUntil(() -> ((String) ReflectionHelpers.getField(hud, "text")).startsWith("FPS: "));
        assertTrue(((String) ReflectionHelpers.getField(hud, "text")).startsWith("FPS: "));

        // A new surface (a lost GL context) releases the runtime before it; a detached view stops the timer.
        V8 first = ReflectionHelpers.getField(renderer, "jsRuntime");
        Timer timer = ReflectionHelpers.getField(view, "refreshTimer");
        renderer.onSurfaceCreated(null, null);
        // A released V8 runtime throws IllegalStateException on any script, and that is how the
        // release shows here.
        assertThrows(IllegalStateException.class, () -> first.executeVoidScript(""));
        ReflectionHelpers.callInstanceMethod(view, "onDetachedFromWindow");
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
        // detaching cancelled refreshTimer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void storageKeepsAValueForANewCacheLoadListsAndRemovesIt() throws Exception {
        // Saves are queued, so the test waits for the save callback before going on.
        start("SAL_setStorage('best', '42', function () { SAL_log('saved'); });");
        framesUntilLogged("saved");
        // Clearing the in-memory cache makes the reads below come from what was written to disk.
        FileCache.getInstance().clear();
        // These calls answer within executeScript, so their log lines are checked without drawing
        // any frames.
        view.executeScript("SAL_getStorage('best', function (v) { SAL_log('got ' + v); });"
                + "SAL_getStorageInfo(function (keys) { SAL_log('keys ' + keys); });"
                + "SAL_removeStorage('best', function () {"
                + "  SAL_getStorage('best', function (v) { SAL_log('after remove [' + v + ']'); }); });");
        assertTrue(log.toString(), logged("got 42"));
        assertTrue(log.toString(), logged("keys best"));
        // After removal, the stored value prints as nothing between the brackets.
        assertTrue(logged("after remove []"));
    }

    @Test
    public void requestsAnswerTextJsonAndBinaryWithAndWithoutTheCache() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AtomicInteger textHits = new AtomicInteger();
        String base = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each hit on /text returns the next count (n1, n2 and so on), so an answer served
            // from the cache shows up as a repeated number.
            if (path.equals("/text")) answer(exchange, 200, ("n" + textHits.incrementAndGet()).getBytes());
            else if (path.equals("/json")) answer(exchange, 200, ("{\"method\":\"" + exchange.getRequestMethod()
                    + "\",\"body\":\"" + body + "\",\"token\":\"" + exchange.getRequestHeaders().getFirst("token") + "\"}").getBytes());
            else if (path.equals("/bin")) answer(exchange, 200, new byte[]{5, 6, 7});
            else answer(exchange, 404, new byte[0]);
        });
        // text() requests /text with a tag and a cache flag. "cached" fetches n1 and stores it,
        // "from cache" gets n1 without a server hit, and "fresh" skips the cache and gets n2.
        start("text = function (tag, cache) { SAL_request('" + base + "text', 'GET', 'text',"
                + "  function (s, d) { SAL_log(tag + ' ' + s + ' ' + d); }, null, null, cache); };"
                + "text('cached', true); text('from cache', true); text('fresh', false);"
                + "SAL_request('" + base + "json', 'POST', 'json', function (s, d) {"
                + "  SAL_log('json ' + s + ' ' + d.method + ' ' + d.body + ' ' + d.token); }, {name: 'x'}, {token: 't1'});"
                + "SAL_request('" + base + "bin', 'GET', '', function (s, d) {"
                + "  var b = new Uint8Array(d); SAL_log('bin ' + s + ' ' + b.length + ' ' + b[2]); });"
                + "SAL_request('" + base + "bin', 'GET', 'json', function (s, d) { SAL_log('not json ' + s); });"
                + "SAL_request('" + base + "text', 'GET', 'text');"
                + "SAL_request('" + base + "missing', 'GET', 'text', function (s, d) { SAL_log('missing ' + s); });"
                + "SAL_request('http://127.0.0.1:" + closedPort + "/', 'GET', 'text', function (s, d) { SAL_log('closed ' + s); });"
                + "SAL_request('', 'GET', 'text', function (s, d) { SAL_log('empty ' + s); });");
        // Failures report status -1, including the 404 from /missing, the closed port and the
        // empty URL.
        framesUntilLogged("missing -1");
        framesUntilLogged("closed -1");
        framesUntilLogged("empty -1");
        assertTrue(log.toString(), logged("cached 200 n1"));
        assertTrue(logged("from cache 200 n1"));
        assertTrue(logged("fresh 200 n2"));
        // The POST body {name: 'x'} reaches the server as name=x, and the headers object becomes
        // the token header t1.
        assertTrue(log.toString(), logged("json 200 POST name=x t1"));
        // With an empty type, the answer is an ArrayBuffer of the three bytes, the last of which
        // is 7.
        assertTrue(log.toString(), logged("bin 200 3 7"));
        // Bytes that are not JSON, requested with type "json", count as a failure and report -1.
        assertTrue(log.toString(), logged("not json -1"));
        // The cache index is written to disk: a new FileCache load still answers from it.
        FileCache.getInstance().clear();
        FileCache.getInstance().reload();
        view.executeScript("text('after reload', true);");
        framesUntilLogged("after reload");
        // Had the cache not answered, this request would have received a new, higher count from
        // the server.
        assertTrue(log.toString(), logged("after reload 200 n1"));
    }

    @Test
    public void preloadReportsRisingProgressToOneAndMarksTheFilesPreloaded() throws Exception {
        String base = serve(exchange -> {
            try {
                // The 100 ms delay on each request spreads the files out in time, so progress
                // arrives in several steps.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .png get a 40x20 green PNG, and all other paths get their own path
            // back as bytes.
            answer(exchange, 200, path.endsWith(".png") ? png(40, 20, 0xff00ff00) : path.getBytes());
        });
        // p2 is logged as not preloaded before any load starts, and as preloaded once progress
        // reaches 1.
        start("var b = '" + base + "'; SAL_log('before ' + SAL_checkSRCPreloaded(root, b + 'p2'));"
                + "SAL_preload(root, [b + 'p1', b + 'p2', b + 'p3'], function (p) { SAL_log('progress ' + p);"
                + "  if (p == 1) SAL_log('preloaded ' + SAL_checkSRCPreloaded(root, b + 'p2')); });"
                // With the loader flag, while the package is read from the APK.
                + "SAL_preload(root, [b + 'big.png'], function (p) { if (p == 1) {"
                + "  var s = SALSprite(b + 'big.png'); SAL_log('big ' + SAL_getElementWidth(s)); } }, 0, true);");
        framesUntilLogged("preloaded true");
        // Once the second preload finishes, a sprite made from big.png has its width of 40 at
        // once.
        framesUntilLogged("big ");
        assertTrue(log.toString(), logged("big 40"));
        FileCache.getInstance().clear();
        FileCache.getInstance().reload();
        // After the cache is cleared and reloaded, the bitmap still comes back from disk at 40 px
        // wide.
        assertEquals(40, FileCache.getInstance().loadBitmap(base + "big.png").getWidth());
        assertTrue(logged("before false"));
        // Each logged progress value must be greater than the one before it, the last must be
        // exactly 1, and there must be more than one value.
        Matcher progress = Pattern.compile("SAL log: progress (\\S+)").matcher(log.toString());
        float last = 0;
        int steps = 0;
        for (; progress.find(); steps++) {
            float value = Float.parseFloat(progress.group(1));
            assertTrue(log.toString(), value > last);
            last = value;
        }
        assertEquals(1f, last, 0f);
        assertTrue(log.toString(), steps > 1);
    }

    @Test
    public void uploadSendsACaptureToTheServer() throws Exception {
        StringBuilder received = new StringBuilder();
        String base = serve(exchange -> {
            // ISO-8859-1 maps each byte to one character, so the binary body survives as text that
            // can be searched.
            received.append(exchange.getRequestHeaders().getFirst("token")).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            answer(exchange, 200, "ok".getBytes());
        });
        // SAL_getCapture draws g into a 20x20 image named "Up", which is saved as save/CapUp. It
        // is uploaded twice, and only the second upload has a callback.
        start("var g = SALGraphic(0, [0, 0, 20, 20], SALColor(255, 0, 0, 255)); SAL_addElement(root, g);"
                + "var path = SAL_getCapture([g], 20, 20, 'Up'), up = '" + base + "up', h = {token: 't2'};"
                + "SAL_uploadImage(up, h, path); SAL_uploadImage(up, h, path, function () { SAL_log('uploaded'); });");
        framesUntilLogged("uploaded");
        assertTrue("the saved capture", FileCache.getInstance().isCached("save/CapUp"));
        assertTrue(received.toString(), received.toString().startsWith("t2 "));
        assertTrue(received.toString(), received.toString().contains("filename=\"CapUp\""));
        // FF D8 FF is the JPEG start-of-image marker.
        assertTrue("the JPEG bytes are sent", received.toString().contains("\u00ff\u00d8\u00ff"));
    }

    @Test
    public void audioPlaysPausesResumesSetsVolumeStopsAndReportsItsEnd() throws Exception {
        // Every shadow player reports a 1000 ms clip that prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String base = serve(exchange -> answer(exchange, 200, new byte[]{1, 2, 3, 4}));
        start("song = '" + base + "song.mp3'; a = SALAudio();"
                + "SAL_playAudio(a, song, 0.5, false, function () { SAL_log('audio done'); });");
        // The script's SALAudio is the first entry in Engine.audioPlayers, and its MediaPlayer is
        // reached through the shadow.
        AudioPlayer audio = Engine.audioPlayers.get(0);
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(audio, "mediaPlayer"));
        framesUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0f);

        // Volume and pause take effect within executeScript, before any frame is drawn.
        view.executeScript("SAL_setAudioVolume(a, 0.2); SAL_pauseAudio(a);");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(0.2f, player.getLeftVolume(), 1e-6);
        view.executeScript("SAL_resumeAudio(a);");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        frames(1);
        assertFalse(logged("audio done"));
        // Advancing the main looper by the clip's 1000 ms plays it to the end, and the next frame
        // delivers "audio done" to the script once.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        frames(1);
        assertEquals(1, count("audio done"));

        // Playing again and stopping at once must leave the player in the stopped state.
        view.executeScript("SAL_playAudio(a, song); SAL_stopAudio(a);");
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
    }

    @Test
    public void videoStartsPlaysToItsEndAndCallsTheScript() throws Exception {
        // Clips last 2000 ms, and only gone.mp4 gets a 404.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        String base = serve(exchange -> answer(exchange, exchange.getRequestURI().getPath().equals("/gone.mp4") ? 404 : 200, new byte[]{1, 2, 3, 4}));
        start("v = SALVideo(false, function (ok) { SAL_log('video started ' + ok); },"
                + "  function (ok) { SAL_log('video failed ' + ok); }, function (ok) { SAL_log('video closed ' + ok); });"
                + "SAL_addElement(root, v); SAL_playVideo(v, '" + base + "intro.mp4');"
                + "SAL_log('finished at start ' + SAL_videoFinish(v));"
                + "w = SALVideo(false, null, function () { SAL_log('gone failed'); }); SAL_addElement(root, w);"
                + "SAL_playVideo(w, '" + base + "gone.mp4');");
        // w's 404 calls its failure callback, while v's start callback receives true.
        framesUntilLogged("gone failed");
        framesUntilLogged("video started");
        assertTrue(log.toString(), logged("video started true"));
        assertTrue(logged("finished at start false"));
        assertFalse(logged("video closed"));

        // Idling for the full 2000 ms ends v, after which its close callback receives false and
        // SAL_videoFinish reports true.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        frames(1);
        view.executeScript("SAL_log('finished at end ' + SAL_videoFinish(v));");
        assertTrue(log.toString(), logged("video closed false"));
        assertTrue(logged("finished at end true"));
        assertFalse(logged("video failed"));
    }

    @Test
    public void decoderModeVideoDecodesItsFramesAndReportsStartAndEnd() throws Exception {
        // Two 20x16 frames of YUV 4:2:0, each laid out on a 32-byte stride (768 bytes, chroma 2 from
        // byte 512), decoded by a codec that copies them.
        byte[] frames = new byte[1536];
        // Sets the chroma bytes 512..767 of both frames to 2 (the second frame starts at byte
        // 768), while luma stays 0.
        for (int i = 512; i < 768; i++) frames[i] = frames[i + 768] = 2;
        // Every file descriptor resolves to the data source "clip", so the downloaded file finds
        // the shadow track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), MediaFormat.createVideoFormat("video/avc", 20, 16), frames);
        // The shadow decoder takes and returns 768-byte buffers, one frame each, copying input to
        // output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(768, 768, (in, out) -> out.put(in)));
        String base = serve(exchange -> answer(exchange, 200, new byte[]{1, 2, 3, 4}));
        start("v = SALVideo(true, function () { SAL_log('decoder started'); }, null,"
                + "  function () { SAL_log('decoder closed'); });"
                + "SAL_addElement(root, v); SAL_playVideo(v, '" + base + "clip.mp4');");
        framesUntilLogged("decoder started");
        // While frames remain to decode, the video does not count as finished.
        view.executeScript("SAL_log('decoder finished ' + SAL_videoFinish(v));");
        assertTrue(logged("decoder finished false"));
        framesUntilLogged("decoder closed");
        view.executeScript("SAL_log('decoder finished ' + SAL_videoFinish(v));");
        assertTrue(logged("decoder finished true"));
        // The node's U plane starts with 2, the chroma value set above, which shows that decoded
        // frames reached it.
        assertEquals(2, ((byte[]) ReflectionHelpers.getField(nodes().get(0), "uPlane"))[0]);
    }

    @Test
    public void platformCallsWithoutASessionDoNothing() {
        start("");
        // With no session, platform calls must neither crash nor send a crash report, and the
        // calls that return a value give something that prints as empty.
        ScriptBridge.getInstance().setSession(null);
        view.executeScript("SAL_openWebView('u'); SAL_collect('{}'); SAL_sendMessage('m'); SAL_callInput({});"
                + "SAL_log('sign [' + SAL_getSign('x') + '] ad [' + SAL_showADVideo() + ']');");
        assertTrue(log.toString(), logged("sign [] ad []"));
    }
}
