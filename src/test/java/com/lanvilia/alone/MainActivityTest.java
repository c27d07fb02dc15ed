/*
 * Boots MainActivity under Robolectric against sign-in and ad servers started by the test, then
 * feeds frames to the game view's renderer by hand and drains the main looper between them, so
 * script logs, dialogs and replies can be checked in order. Script output goes to System.out,
 * which start redirects into scriptLog, and logged searches it for the script's log prefix.
 * Messages sent to the script session collect their answers in replies, and await polls the looper
 * for answers that come from other threads. Each test gets a fresh activity and servers; stop
 * restores stdout, clears the anti-addiction kit's registries and stops both servers.
 */
package com.lanvilia.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.engine.core.render.GameRenderer;
import com.engine.core.render.GameView;
import com.engine.script.ScriptBridge;
import com.engine.script.Session;
import com.f.core.Engine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvilia.alone.pay.ShopActivity;
import com.lanvilia.alone.web.WebActivity;
import com.velnelia.cgad.AdTestBase;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.stub.AdServer;
import com.velnelia.cgad.util.CgInitContentProvider;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.stub.SignInServer;

import ad.helper.PrefsHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as Android does (MainActivity, its game view and main.js) against the sign-in
 * and ad stand-ins on 127.0.0.1, and drives the game view's renderer as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Receives everything printed to System.out while a test runs, the script's log lines
     * included.
     */
    private final ByteArrayOutputStream scriptLog = new ByteArrayOutputStream();
    /**
     * Replies to send in arrival order; copy-on-write because some are added from other threads
     * while await reads the list.
     */
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    /**
     * The real System.out, kept so stop can restore it.
     */
    private PrintStream stdout;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameView view;
    private GameRenderer renderer;

    /**
     * The order matters: servers and the kit's environment are set before the activity starts, and
     * the renderer's surface exists before any frame is drawn.
     */
    @Before
    public void start() throws Exception {
        stdout = System.out;
        // Autoflush is on so each script line is in scriptLog as soon as it is printed.
        System.setOut(new PrintStream(scriptLog, true));
        // The ad SDK's content provider is set up by hand, and the SDK and prefs singletons are
        // cleared so no state from an earlier test carries over.
        Robolectric.setupContentProvider(CgInitContentProvider.class);
        CgAdSdk.instance = null;
        PrefsHelper.prefs = null;
        // The kit gets whatever SignInServer.start returns as its environment; the ad server's
        // base url is handed to the ad SDK once the activity exists.
        CgAntiAddiction.getInstance().setEnv(SignInServer.start(0));
        AdServer.start(0);

        // A device's shared storage, where the game keeps its files (obb folder).
        ShadowEnvironment.addExternalDir("storage");
        // An existing save_1 lets the first test check that save_1_en is there beside it after
        // start.
        File saves = new File(RuntimeEnvironment.getApplication().getObbDir(), "res/SaveLoad_1");
        saves.mkdirs();
        new File(saves, "save_1").createNewFile();

        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        CgAdSdk.getInstance().getConfig().setBaseUrl(AdServer.baseUrl());
        FrameLayout container = activity.findViewById(android.R.id.content);
        // The game view appears in the content frame's first child only after setup returns, so
        // the test waits for that frame to get a child.
        await(() -> ((FrameLayout) container.getChildAt(0)).getChildCount() > 0);
        view = (GameView) ((FrameLayout) container.getChildAt(0)).getChildAt(0);
        renderer = ReflectionHelpers.getField(view, "renderer");
        // No GL thread runs here: the test calls the surface callbacks itself with a 960x540
        // surface, and every later frame comes from frames.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 960, 540);
        frames();
    }

    @After
    public void stop() {
        System.setOut(stdout);
        // Pending main-looper work is drained before and after the kit's registries are cleared,
        // so nothing posted is left over for the next test.
        idle();
        BaseDialog.Companion.clear();
        BaseActivityDialog.Companion.clear();
        ActivityManager.INSTANCE.clear();
        idle();
        SignInServer.stop();
        AdServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads). */
    private static void await(BooleanSupplier condition) {
        // Gives up after 1000 rounds of about 10 ms, roughly ten seconds, and fails with 'timed
        // out'; an interrupt during the sleep fails at once.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Three frames, each followed by a looper drain so anything a frame posts to the main thread
     * runs before the next frame.
     */
    private void frames() {
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
            idle();
        }
    }

    /**
     * Only lines printed with the script's log prefix count, so other output cannot match.
     */
    private boolean logged(String text) {
        return scriptLog.toString().contains("SAL log: " + text);
    }

    /**
     * The bridge singleton's private session, used to send messages and to call session methods
     * directly.
     */
    private Session session() {
        return ReflectionHelpers.getField(ScriptBridge.getInstance(), "session");
    }

    /**
     * Each answer the session gives is appended to replies.
     */
    private void send(String message) throws Exception {
        session().handleMessage(message, replies::add);
    }

    /**
     * Calls the sign-in server's HTTP API directly and parses the JSON body, to set up accounts
     * outside the game.
     */
    private static JsonObject signInServer(String path) throws Exception {
        try (InputStream in = new URL(SignInServer.baseUrl() + "apiuser/v1/independent/" + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Reads the event log the app writes under its files dir; a missing file reads as empty, so
     * contains checks fail instead of throwing.
     */
    private String events() throws Exception {
        File file = new File(activity.getFilesDir(), "umeng/events.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Starting the game asks for login, and the script must not log 'started' until the real-name
     * step has passed.
     */
    @Test
    public void gameStartsAndPlaysOnlyAfterAnAdultLogsIn() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(activity.getObbDir().getAbsolutePath() + "/", Engine.dataDir);
        assertTrue(new File(activity.getObbDir(), "res/SaveLoad_1/save_1_en").exists());
        assertTrue(scriptLog.toString(), logged("asking for login"));

        // startEngine asked for login: the kit's dialog waits, and the game does not play yet.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof V2LoginDialog);
        TextView id = login.findViewById(com.hhcoco.wangliang.mylibrary.R.id.edit_id);
        // The login dialog fills its id field from the server asynchronously; a click before the
        // privacy box is ticked shows only a toast.
        await(() -> id.getText().length() > 0);
        login.findViewById(com.hhcoco.wangliang.mylibrary.R.id.tv_login).performClick();
        assertEquals("请阅读并同意隐私政策", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(com.hhcoco.wangliang.mylibrary.R.id.checkbox)).setChecked(true);
        // The clock moves on four seconds before the second click, which leads on to the real-name
        // dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        login.findViewById(com.hhcoco.wangliang.mylibrary.R.id.tv_login).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog);
        frames();
        assertFalse(logged("started"));

        // The id number embeds a birth date thirty years and two days back, so the holder is past
        // thirty on any run date.
        Dialog realName = ShadowDialog.getLatestDialog();
        ((EditText) realName.findViewById(com.hhcoco.wangliang.mylibrary.R.id.edit_id1)).setText("张三");
        ((EditText) realName.findViewById(com.hhcoco.wangliang.mylibrary.R.id.edit_id2))
                .setText("110101" + LocalDate.now().minusYears(30).minusDays(2).toString().replace("-", "") + "1234");
        ((TextView) realName.findViewById(com.hhcoco.wangliang.mylibrary.R.id.positive)).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AgeLimitTipDialog);
        frames();
        // After the age tip, frames let the script log login status 1 and the start at the
        // surface's 960x540, and the event log gets the progress and start events.
        assertTrue(scriptLog.toString(), logged("login status 1"));
        assertTrue(scriptLog.toString(), logged("started 960x540"));
        assertTrue(events().contains("\"event\":\"game_progress_event\""));
        assertTrue(events().contains("start_game_event"));
        // The real-name result reaches the server's event list from another thread, so it is
        // awaited.
        await(() -> SignInServer.events().stream().anyMatch(e -> e.contains("realname_succes")));

        // An ad watched after the login reports the login and the SDK's type.
        AdServer.ad.remove("videoHorizontalUrl");
        AdServer.ad.remove("videoVerticalUrl");
        view.executeScript("SAL_showADVideo(function () {}, function () {}, '{\"wIndex\":\"1018759\",\"adType\":\"1\"}');");
        Robolectric.buildActivity(CgAdPortraitScapePlayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        await(() -> AdTestBase.reports("play_ad").size() == 1);
        String report = AdTestBase.reports("play_ad").get(0);
        assertTrue(report, report.contains("\"$is_login_id\":1") && report.contains("\"$lib\":\"Android\""));
    }

    @Test
    public void platformAndTerminalInformationAndReports() throws Exception {
        send("{\"type\":\"getPlatformInformation\"}");
        send("{\"type\":\"getTerminalInformation\"}");
        send("{\"type\":\"mxum\",\"data\":{\"event_name\":\"level_up\",\"level\":\"3\"}}");
        send("{\"type\":\"somethingElse\"}");
        assertEquals(300, replies.get(0).getInt("getPlatformInformation"));
        assertEquals(1, replies.get(1).getInt("getTerminalInformation"));
        assertEquals("success", replies.get(2).getString("msg"));
        assertEquals("falid", replies.get(3).getString("msg"));
        await(() -> {
            try {
                return events().contains("\"event\":\"level_up\"") && events().contains("\"level\":\"3\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void deviceAndUserWithAndWithoutAStoredUser() throws Exception {
        send("{\"type\":\"getDeviceAndUser\"}");
        await(() -> replies.size() == 1);
        JSONObject first = replies.get(0);
        assertTrue(first.getBoolean("result"));
        assertFalse(first.getString("newEquipmentId").isEmpty());
        assertEquals("友盟设备ID获取失败", first.getString("deviceId"));
        assertEquals("szhh.1.1.20220422", first.getString("appVer"));
        assertFalse(first.getString("userId").isEmpty());

        send("{\"type\":\"getDeviceAndUser\"}");
        assertEquals(2, replies.size());
        assertEquals(first.getString("userId"), replies.get(1).getString("userId"));
    }

    @Test
    public void registerAndLoginOnlyInterfaces() throws Exception {
        // Registration answers status as a boolean and records the wIndex as the kit's source
        // gindex.
        send("{\"type\":\"callRegisterOnlyInterface\",\"data\":{\"wIndex\":\"1018759\"}}");
        await(() -> replies.size() == 1);
        assertTrue(replies.get(0).getBoolean("status"));
        assertEquals(CgAntiAddiction.getInstance().getUserName(activity), replies.get(0).getString("userName"));
        assertEquals("1018759", CgAntiAddiction.getInstance().getSourceGindex());

        // An adult's account, certified at the server, logs in without the dialog.
        JsonObject adult = signInServer("user/getLoginNameRandomNew?deviceId=t&sourcePlatFrom=1&sourceGindex=1")
                .getAsJsonObject("data");
        String birthday = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusYears(30).minusDays(1).toString().replace("-", "");
        // The new account's login name, password and uid come back under data, and
        // certificationUser attaches an id card to that uid.
        signInServer("user/certificationUser?idCard=110101" + birthday + "1234&userName=A&uId="
                + adult.get("uid").getAsInt() + "&gindex=1");
        send("{\"type\":\"callLoginOnlyInterface\",\"data\":{\"userName\":\"" + adult.get("loginName").getAsString()
                + "\",\"password\":\"" + adult.get("loginPassword").getAsString() + "\"}}");
        await(() -> replies.size() == 2);
        // Login answers status as the string '1' for success and '0' for a wrong password.
        assertEquals("1", replies.get(1).getString("status"));

        send("{\"type\":\"callLoginOnlyInterface\",\"data\":{\"userName\":\"nobody\",\"password\":\"wrong\"}}");
        await(() -> replies.size() == 3);
        assertEquals("0", replies.get(2).getString("status"));

        // A login message the kit cannot read is refused at once.
        send("{\"type\":\"callLogin\"}");
        assertEquals("0", replies.get(3).getString("status"));
    }

    @Test
    public void userAgreementAndPrivacyPolicyOpenWebPagesAndAnswerOnReturn() throws Exception {
        // Each page opens WebActivity with url and title extras and adds no reply until its result
        // comes back; each reply is an empty JSON object.
        send("{\"type\":\"callOpenUserAgreement\"}");
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("https://terms.platform.example/#/Service", agreement.getStringExtra("url"));
        assertEquals("用户协议", agreement.getStringExtra("title"));
        // The page shows the title in its title view and loads the url in its WebView; the back
        // icon finishes it with RESULT_OK.
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, agreement).setup();
        assertEquals("用户协议", ((TextView) page.get().findViewById(R.id.tv_webview_title)).getText().toString());
        assertEquals("https://terms.platform.example/#/Service",
                shadowOf((WebView) page.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(replies.isEmpty());
        page.get().findViewById(R.id.iv_back_icon).performClick();
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        // Robolectric does not pass a finished activity's result back by itself, so it is
        // delivered here.
        shadowOf(activity).receiveResult(agreement, Activity.RESULT_OK, null);
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0).length());

        send("{\"type\":\"callOpenPrivacyPolicy\"}");
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://terms.platform.example/#/Privacy", privacy.getStringExtra("url"));
        assertEquals("隐私政策", privacy.getStringExtra("title"));
        shadowOf(activity).receiveResult(privacy, Activity.RESULT_OK, null);
        assertEquals(2, replies.size());
        assertEquals(0, replies.get(1).length());
    }

    @Test
    public void platformMallFromTheScriptOpensTheShopAndAnswersWhenItCloses() {
        view.executeScript("SAL_sendMessage(JSON.stringify({type: 'callPlatformMall'}),"
                + " function (ok, r) { SAL_log('shop closed ' + JSON.stringify(r)); });");
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        ActivityController<ShopActivity> page = Robolectric.buildActivity(ShopActivity.class, shop).setup();
        page.get().findViewById(R.id.img_back).performClick();
        page.pause().stop().destroy();
        frames();
        assertTrue(scriptLog.toString(), logged("shop closed {}"));
        // split yields one more piece than there are matches, hence the minus one.
        assertEquals(1, scriptLog.toString().split("shop closed").length - 1);

        // A later shop, opened without the game waiting, does not answer it again.
        Robolectric.buildActivity(ShopActivity.class).setup().pause().stop().destroy();
        frames();
        assertEquals(1, scriptLog.toString().split("shop closed").length - 1);
    }

    @Test
    public void adPageFromTheScriptReportsTheWatchResultToTheScript() throws Exception {
        view.executeScript("SAL_log('clid ' + SAL_showADVideo(function (ok, r) { SAL_log('ad watched ' + r.result); },"
                + " function (ok, r) { SAL_log('ad failed ' + r.msg); }, '{\"wIndex\":\"1018759\",\"adType\":\"1\"}'));");
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().startsWith("com.velnelia.cgad.player.CgAd"));
        String clid = scriptLog.toString().replaceAll("(?s).*SAL log: clid (\\d+).*", "$1");

        // Success reaches the first script function with result true, failure the second with the
        // given message.
        CgAdSdk.getInstance().getConfig().getCgAdWatchListener().watchAdSuccess(clid);
        frames();
        assertTrue(scriptLog.toString(), logged("ad watched true"));
        CgAdSdk.getInstance().getConfig().getCgAdWatchListener().watchAdFail(clid, "too short");
        frames();
        assertTrue(scriptLog.toString(), logged("ad failed too short"));
    }

    @Test
    public void logErrorWritesItsFile() {
        session().logError("TypeError: x is undefined");
        File[] logs = activity.getObbDir().listFiles((dir, name) -> name.startsWith("error") && name.endsWith(".log"));
        assertEquals(1, logs.length);
    }

    @Test
    public void exitFromTheScriptEndsTheApp() throws Exception {
        session().exitGame();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(events().contains("$kill_process"));
    }

    @Test
    public void exitFromTheKitEndsTheApp() {
        CgAntiAddiction.getInstance().getCallback().exit();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
