package com.lanvilia.alone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.engine.core.render.GameRenderer;
import com.engine.core.render.GameView;
import com.velnelia.cgad.stub.AdServer;
import com.velnelia.cgad.util.CgInitContentProvider;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.stub.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;

/**
 * The start command (README): runs the program with Robolectric as the host, as a device would,
 * until it waits for its user at the login. Left out of the normal test run; run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void say(String text) {
        System.out.println("[start] " + text);
    }

    @Test
    public void start() throws Exception {
        // The stand-in servers on this machine, where the settings point: the kit's env and the
        // ad SDK's address (cg_ad_base_url).
        CgAntiAddiction.getInstance().setEnv(SignInServer.start(0));
        say("sign-in stand-in at " + SignInServer.baseUrl());
        int adPort = URI.create(RuntimeEnvironment.getApplication().getString(R.string.cg_ad_base_url)).getPort();
        say("ad stand-in at " + AdServer.start(adPort));

        // What Android provides before the launcher runs: shared storage and the manifest's providers.
        ShadowEnvironment.addExternalDir("storage");
        Robolectric.setupContentProvider(CgInitContentProvider.class);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("MainActivity started, orientation " + activity.getRequestedOrientation()
                + ", game files in " + activity.getObbDir());
        FrameLayout container = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 500 && container.getChildCount() == 0; i++) {
            idle();
        }
        GameView view = (GameView) container.getChildAt(0);
        say("game view added: " + view);

        // GLSurfaceView starts no render thread here, so the host calls the renderer as a device would.
        GameRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        say("surface created: main.js run and startEngine called");
        renderer.onSurfaceChanged(null, 960, 540);
        say("surface 960x540");

        Dialog login = null;
        for (int frame = 1; frame <= 1000; frame++) {
            renderer.onDrawFrame(null);
            idle();
            if (ShadowDialog.getLatestDialog() instanceof V2LoginDialog) {
                login = ShadowDialog.getLatestDialog();
                TextView account = login.findViewById(com.hhcoco.wangliang.mylibrary.R.id.edit_id);
                if (account.getText().length() > 0) {
                    say("frame " + frame + ": the login dialog shows, with the new account " + account.getText());
                    break;
                }
            }
        }
        assertTrue("the login never showed", login != null && login.isShowing());
        for (AdServer.Request request : AdServer.received) {
            say("the ad stand-in answered " + request.path);
        }
        say("the program waits for its user at the login");
        SignInServer.stop();
        AdServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
