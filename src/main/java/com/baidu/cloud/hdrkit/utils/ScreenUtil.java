/*
 * Sets the brightness of a single window, and defines a two-valued mode enum with integer codes.
 */
package com.baidu.cloud.hdrkit.utils;

import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * 设置当前界面亮度
     *
     * @param window     Window
     * @param brightness [0~1]
     */
    public static void setScreenBrightness(Window window, float brightness) {
        // Changing the fetched params has no effect until setAttributes hands them back to the
        // window.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    public enum Mode {
        AUTO(0), MANUAL(1);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }
}
