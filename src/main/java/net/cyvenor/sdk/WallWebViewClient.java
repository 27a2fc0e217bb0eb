/*
 * Tracks whether the wall's page is loading and enforces a time limit. onPageStarted sets loading
 * and schedules timeOutCheck after socket_time_out milliseconds; a finished page, a main-frame
 * error or stopLoading cancels it. If the check fires while loading is still true, it shows the
 * time_out message and calls the activity's onStateChanged.
 */
package net.cyvenor.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * ウォール画面のWebViewClientです。
 * 読み込みが socket_time_out を過ぎても終わらない場合は、Activity(WallStateListener)に通知します。
 */
public class WallWebViewClient extends WebViewClient {
    
    private final WallActivity activity;
    private final WebView webView;
    /**
     * Bound to the main looper, so the timeout Runnable and its toast run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentUrl = null;
    private boolean loading = false;
    
    private final Runnable timeOutCheck = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the load already ended; in the tests, the activity's onStateChanged
            // leaves isLoading false afterwards.
            if (loading) {
                SdkLogger.debug("Loading time out : " + currentUrl);
                Toast.makeText(activity, SettingsLoader.getMessage("time_out"), Toast.LENGTH_LONG).show();
                activity.onStateChanged();
            }
        }
    };
    
    public WallWebViewClient(WallActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    
    public void setCurrentUrl(String url) {
        this.currentUrl = url;
    }
    
    public boolean isLoading() {
        return loading;
    }
    
    public void stopLoading() {
        handler.removeCallbacks(timeOutCheck);
        loading = false;
        webView.stopLoading();
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loading = true;
        // Removing the pending check first restarts the timer on every new page; for example, with
        // socket_time_out at 30000 the check fires 30 s after the latest start.
        handler.removeCallbacks(timeOutCheck);
        handler.postDelayed(timeOutCheck, SettingsLoader.getInt("socket_time_out"));
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        handler.removeCallbacks(timeOutCheck);
        loading = false;
    }
    
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            handler.removeCallbacks(timeOutCheck);
            loading = false;
            Toast.makeText(activity, SettingsLoader.getMessage("webview_error_time_out"), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only a 503 for the main frame shows the maintenance message; other statuses and
        // subresource errors are ignored here.
        if (request.isForMainFrame() && errorResponse.getStatusCode() == 503) {
            Toast.makeText(activity, SettingsLoader.getMessage("webview_error_maintenance"), Toast.LENGTH_LONG).show();
        }
    }
    
}
