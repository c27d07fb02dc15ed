/*
 * Makes a window full screen by setting FLAG_FULLSCREEN, which hides the status bar.
 */
package ad.helper;

import android.view.Window;
import android.view.WindowManager;

public class WindowHelper {
    public static void hideStatusBar(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
