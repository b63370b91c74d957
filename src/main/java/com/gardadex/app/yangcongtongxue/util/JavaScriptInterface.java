/*
 * Holds a Context and offers two methods marked @JavascriptInterface, which page script may call
 * once the object is added to a WebView.
 */
package com.gardadex.app.yangcongtongxue.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context context;

    /**
     * JS注入
     */
    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void getDetailUrl(String url) {
    }

    @JavascriptInterface
    public void enterLogin() {
    }
}
