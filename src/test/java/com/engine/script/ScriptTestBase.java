package com.engine.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.engine.core.render.GameRenderer;
import com.engine.core.render.GameView;
import com.f.a.anim.SpriteNode;
import com.f.a.storage.FileCache;
import com.f.core.Engine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Runs game scripts through ScriptBridge the way the app starts them: GameView with its renderer,
 * whose surface and frame callbacks the test calls as a device would (GLES draws nothing here).
 */
public abstract class ScriptTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stdout;
    protected GameView view;
    protected GameRenderer renderer;
    protected HttpServer server;
    /** Crash reports the renderer sends to the session (logError). */
    private final StringBuilder crashes = new StringBuilder();
    /** The arguments of the last call of each Session method. */
    protected final Map<String, Object[]> sessionCalls = new HashMap<>();

    @Before
    public void setUpEngine() {
        stdout = System.out;
        System.setOut(new PrintStream(log, true));
        // What GameStarter sets before it builds the view.
        Engine.dataDir = folder.getRoot() + "/";
        Engine.saveDir = folder.getRoot() + "/save/";
        Engine.queueTouches = true;
        Engine.queueSaves = true;
        Engine.isPackageInAssets = true;
        Engine.isDebuggerOpen = false;
    }

    @After
    public void tearDownEngine() {
        System.setOut(stdout);
        if (server != null) server.stop(0);
        assertEquals("no crash reports", "", crashes.toString());
    }

    /** Builds the view, creates and sizes the surface (which runs the script) and draws a frame. */
    protected void start(String script, int surfaceWidth, int surfaceHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GameView(activity, () -> {
            FileCache.getInstance().reload();
            ScriptBridge.getInstance().setSession((Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
                    new Class<?>[]{Session.class}, (proxy, method, args) -> {
                        sessionCalls.put(method.getName(), args);
                        if (method.getName().equals("logError")) crashes.append(args[0]);
                        return null;
                    }));
            view.executeScript(script);
            view.executeScript("startRun(960, 540)");
        });
        renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
        frames(1);
    }

    /** Runs body inside startRun on a 960x540 surface, with `root` the canvas handle. */
    protected void start(String body) {
        start("function startRun(w, h) { var root = SAL_getCanvas(0, 0, w, h);\n" + body + "\n}", 960, 540);
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) renderer.onDrawFrame(null);
    }

    /**
     * Draws frames and runs the main thread's posted work until done holds (loads finish on other
     * threads), for at most 30 seconds so that a slow machine still gets there.
     */
    protected void framesUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            frames(1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Draws frames until the log holds text. */
    protected void framesUntilLogged(String text) throws InterruptedException {
        framesUntil(() -> logged(text));
        assertTrue("never logged: " + text + "\n" + log, logged(text));
    }

    protected boolean logged(String text) {
        return log.toString().contains("SAL log: " + text);
    }

    protected int count(String text) {
        return log.toString().split("SAL log: " + text + "\n", -1).length - 1;
    }

    protected void touch(int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        frames(1);
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected List<SpriteNode> nodes() {
        return Engine.layers.getItems();
    }

    /** A PNG of the given size in one colour. */
    protected static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Serves files (by path after the slash) on 127.0.0.1 and returns the base URL. */
    protected String serve(Map<String, byte[]> files) throws IOException {
        return serve(exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            answer(exchange, 200, body == null ? files.values().iterator().next() : body);
        });
    }

    /** Starts a server on 127.0.0.1 that answers every path with the handler; returns its base URL. */
    protected String serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
