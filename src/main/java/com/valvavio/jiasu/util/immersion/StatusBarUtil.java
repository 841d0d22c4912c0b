package com.valvavio.jiasu.util.immersion;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    /**
     * Lays the content out under the status bar and paints the bar in color, its opacity scaled
     * by alpha (0 = clear, 1 = as given).
     */
    public static void immersive(Activity activity, int color, float alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int colorAlpha = (int) ((color >>> 24) * alpha);
        window.setStatusBarColor((color & 0x00ffffff) | (colorAlpha << 24));
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
