/*
 * Shows the ad wall in a full-screen WebView. onCreate stops early unless Factory has an
 * application ID and a context and reports ready. It then builds the WebView with JavaScript
 * enabled, no cache, a console logger, WallWebViewClient and a JSController bridge. Finally it
 * loads the list page, whose URL carries the intent's cuid and scn plus the common parameters. The
 * options menu and the confirm button call Factory for the install report or move through the
 * WebView history, and pause, resume and state changes flush UtilLogger.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.UtilLogger;
import net.cyvenor.util.WallStateListener;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * iSDKウォールに関する画面を表示するActivityです。
 */
@SuppressLint("SetJavaScriptEnabled")
public class WallActivity extends Activity implements WallStateListener {
    
    /**
     * Menu item IDs, matched in onOptionsItemSelected.
     */
    private static final int MENU_CONFIRM = 1;
    private static final int MENU_REFRESH = 2;
    private static final int MENU_PREVIOUS = 3;
    private static final int MENU_FINISH = 4;
    
    /**
     * Stays null when onCreate returns early because Factory is not ready; onResume and the
     * refresh and previous items check for that.
     */
    private WebView webView = null;
    private WallWebViewClient webClient = null;
    private JSController jsController = null;
    
    @Override
    public void onStateChanged() {
        // Stops a load only while one is in progress, then flushes UtilLogger.
        if (webClient != null) {
            if (webClient.isLoading()) {
                webClient.stopLoading();                
                UtilLogger.flush();
            }
        }
    }
    
    public void onConfirmClicked(View v) {
        try {
            // Errors from the report are shown as a long toast with the exception message.
            Factory.runInstallReport();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    public void loadListView(String cuid, String scn) {
        try {
            // URL作成
            ApiRequest apiRequest = new ApiRequest();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("cuid", cuid));
            params.add(new BasicNameValuePair("scn", scn));
            // Common parameters are appended after cuid and scn, and getUrl may fetch settings
            // first.
            String url = apiRequest.buildUrl(SettingsLoader.getUrl("list_view"), params, true);
            // The client is given the URL before the load starts.
            webClient.setCurrentUrl(url);
            webView.loadUrl(url);
        } catch (ServerConnectionException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an application ID or a context, the activity closes at once.
        if (Factory.getApplicationId() == null || Factory.context == null) {
            finish();
            return;
        }
        // When not ready, the activity stays open with no content view and no WebView.
        if (Factory.isReady(this) == false) {
            return;
        }
        
        webView = new WebView(this);
        jsController = new JSController(this, webView);
        webView.setId(1);
        webView.getSettings().setUserAgentString(
                new StringBuffer("Cyvenor SDK ver").append("3.0.2").toString());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                SdkLogger.debug("JS console : [" + message + "] at line " + lineNumber);
            }
        });
        
        // setup web view client
        webClient = new WallWebViewClient(this, webView);
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach jsController through this name; this works only because JavaScript is
        // enabled just above.
        webView.addJavascriptInterface(jsController, "CyvenorJs");
        webView.setVerticalScrollbarOverlay(true);
        webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT,
                0.9f));
        
        LinearLayout llLayout = new LinearLayout(this);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        llLayout.addView(webView);
        setContentView(llLayout);
        
        Intent i = getIntent();
        String cuid = i.getStringExtra("cuid");
        String scn = i.getStringExtra("scn");
        
        // Missing intent extras arrive as null, which ApiRequest encodes as the text "null".
        this.loadListView(cuid, scn);
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Titles come from SettingsLoader's built-in table. Any error is shown as a centered
            // toast, and the menu is still reported as created.
            menu.add(0, MENU_CONFIRM, 1, SettingsLoader.getMessage("option_confirm"))
                    .setIcon(android.R.drawable.ic_menu_set_as);
            menu.add(0, MENU_REFRESH, 2, SettingsLoader.getMessage("option_refresh"))
                    .setIcon(android.R.drawable.stat_notify_sync);
            menu.add(0, MENU_PREVIOUS, 3, SettingsLoader.getMessage("option_previous"))
                    .setIcon(android.R.drawable.ic_media_rew);
            menu.add(0, MENU_FINISH, 4, SettingsLoader.getMessage("option_finish"))
                    .setIcon(android.R.drawable.ic_media_previous);
        } catch (Exception e) {
            e.printStackTrace();
            Toast warning = Toast.makeText(getApplicationContext(), e.getMessage(),
                    Toast.LENGTH_SHORT);
            warning.setGravity(Gravity.CENTER, 0, 0);
            warning.show();
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // check if event should be passed to view or webview
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Other keys, and any key whose handling threw, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * オプションメニューの処理を実装します。
     * メニューIDを元に適する処理に分岐しますので、適する処理が存在しない場合は独自にメニューIDを追加してください。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 各メニューに対するアクションを記述します
        switch (item.getItemId()) {
            case MENU_CONFIRM:
                try {
                    Factory.runInstallReport();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            case MENU_REFRESH:
                if (webView != null) {
                    webView.reload();
                }
                break;
            case MENU_PREVIOUS:
                if (webView != null) {
                    webView.goBack();
                }
                break;
            case MENU_FINISH:
                finish();
                break;
        }
        // Every item, unknown IDs included, is reported as handled.
        return true;
    }
    
    @Override
    protected void onPause() {
        // The flush runs before the activity pauses.
        UtilLogger.flush();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        UtilLogger.flush();
        
        // Reloads the current page each time the activity returns to the foreground, provided
        // Factory is ready and the view exists.
        if (Factory.isReady(this) && webView != null) {
            webView.reload();
        }
    }
    
}
