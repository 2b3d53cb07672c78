/*
 * Turns on WebView content debugging, but only when Config.DEBUG is set.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.webkit.WebView;

/** 调试构建的挂钩。Config.DEBUG 为假时什么也不做。 */
final class Debug {
    private Debug() {}

    static void attach(Activity activity) {
        if (!Config.DEBUG) return;
        // 调试构建里终端页的 WebView 可以用桌面浏览器检查。
        WebView.setWebContentsDebuggingEnabled(true);
    }
}
