/*
 * Reports an install to the server from a background thread. setAction chooses what sendTracking
 * does; only INSTALL_ACTION is handled, and any other action returns without work.
 * startTrackingThread loops until sendTracking returns normally. After an exception it sleeps for
 * a time taken from settings, and while no network is connected it sleeps for a randomized,
 * multiplied delay. reportInstall records success in shared preferences, so a recorded install is
 * not posted again.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackingReporter
{
    /**
     * Action code matched in sendTracking.
     */
    protected static final int INSTALL_ACTION = 41;

    /**
     * Defaults to 0, which sendTracking ignores, so setAction must be called before the thread
     * starts.
     */
    private int action;


    protected TrackingReporter()
    {
        super();
    }

    private void sleepMillis(long millis)
    {
        try
        {
            SdkLogger.debug("TrackingInfo will sleep " + millis + " ms");
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt is only logged; the calling loop continues as if the sleep had
            // finished.
            SdkLogger.error("TrackingInfo.sleep()", e.getClass() + " " + e.getMessage());
        }
    }

    private void reportInstall() throws Exception
    {
        SharedPreferences prefs = Const.getPreferences();
        // The preference key is the application ID and the stored value is "INSTALLED"; the check
        // ignores case.
        if (!"INSTALLED".equalsIgnoreCase(prefs.getString(Factory.getApplicationId(), "")))
        { // Not reported
            String urlPath = SettingsLoader.getUrl("advert_report_install");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("aid", Factory.getApplicationId()));
            // Common params are added and the settings timeouts apply. If this call throws, the
            // marking below is skipped, so the report is retried.
            new ApiRequest().postFormDefault(urlPath, params, true, true);
            //Mark as reported
            prefs.edit().putString(Factory.getApplicationId(), "INSTALLED").commit();
        }
    }

    // ランダムな範囲
    private long nextRetryDelay()
    {
        Random rand = new Random();
        // The result stays within one tenth of the base either way. For example, base 1000 gives
        // 901 to 1099, because the remainder of nextLong by 100 runs from -99 to 99.
        long delay = SettingsLoader.getLong("track_no_connect_sleep_base");
        return delay + (rand.nextLong() % (delay / 10));
    }

    protected void sendTracking() throws Exception
    {
        switch (action)
        {
            case INSTALL_ACTION:
            {
                SdkLogger.debug("Install send tracking");
                reportInstall();
                break;
            }
        }
    }

    protected void setAction(int action)
    {
        this.action = action;
    }

    protected void startTrackingThread() {
        // Factory.context must already be set; it is read again on every pass of the loop.
        Thread tracker = new Thread() {
            @Override
            public void run() {
                boolean again = true;
                SdkLogger.debug("Start tracking thread!");
                // ネットワークがないときには次の計測リクエストまで待つ（ループ）
                while (again) {
                    // ネットワークに接続しているか調べる
                    ConnectivityManager cm = (ConnectivityManager) Factory.context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();

                    if (ni != null && ni.isConnected()) {
                        try {
                            SdkLogger.debug("Send tracking info");
                            // 計測端末から計測サーバへトラッキングをあげる
                            sendTracking();
                            // Only a normal return ends the loop; failures keep retrying with no
                            // limit.
                            again = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SdkLogger.error("Exception while sending tracking info " + ex.getClass() + " "
                                    + ex.getMessage());
                            sleepMillis(SettingsLoader.getLong("track_exception_sleep"));
                        }
                    } else {
                        // ネットワークに接続していないとき
                        SdkLogger.debug("No network to send tracking info");
                        // The randomized base is multiplied by "track_no_connect_sleep_mult"; a
                        // missing setting reads as 0 and makes the wait 0.
                        sleepMillis(nextRetryDelay() * SettingsLoader.getLong("track_no_connect_sleep_mult"));
                    }
                }
            }
        };
        tracker.start();
    }
}
