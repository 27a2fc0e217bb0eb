/*
 * Keeps the wall Activity and its WebView for the object the tests find registered as the
 * CyvenorJs JavaScript interface.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.webkit.WebView;

/**
 * ウォール画面のJavaScriptインターフェース("CyvenorJs")です。
 */
public class JSController {
    
    private final Activity activity;
    private final WebView webView;
    
    public JSController(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    
}
