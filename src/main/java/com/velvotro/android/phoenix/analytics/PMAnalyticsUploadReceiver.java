/*
 * Runs a repeating analytics upload. Each broadcast starts a background thread that has
 * PMAnalyticsEngine save its queue and then send it. Afterwards, whether or not that failed, the
 * thread sets a one-shot alarm that broadcasts the same action again 30 seconds later.
 */
package com.velvotro.android.phoenix.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.utility.PMLog;

public class PMAnalyticsUploadReceiver extends BroadcastReceiver {

    static final long ANALYTICS_THREAD_WAIT = 30 * 1000L; // Wait 30 seconds between checks
    private AlarmManager mgr;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The upload runs on a new thread, and onReceive returns as soon as it is started.
        final Thread uploadThread = new Thread() {

            @Override
            public void run() {

                try {

                    final PMAnalyticsEngine analyticsEngine = PMAnalyticsEngine.getInstance();

                    // Save current analytics queue
                    analyticsEngine.saveAnalytics();

                    // Send analytics
                    analyticsEngine.sendAnalytics();

                    PMLog.v("PMAnalyticsUploadReceiver/uploadThread: Analytics sent! ");

                } catch (final Exception e) {
                    // An exception from getInstance, saveAnalytics or sendAnalytics is only
                    // logged. A failure in saving skips the send.
                    PMLog.e("PMAnalyticsUploadReceiver/uploadThread: Analytics send failed ", e);
                } finally {

                    // schedule another wakeup to re-check
                    mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // Rescheduling sits in finally, so a failed upload does not break the cycle of
                    // alarms.
                    final Intent alarmIntent = new Intent(PMAppConfig.APP_PACKAGE_NAME
                            + ".sendAnalytics");
                    // With request code 0 and flags 0, an equal intent yields the same
                    // PendingIntent, and set on an existing PendingIntent replaces its earlier
                    // alarm, so repeated broadcasts keep one pending alarm.
                    final PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
                    // the device; changes to the wall clock do not shift it.
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + ANALYTICS_THREAD_WAIT, pi);

                }
            }
        };

        uploadThread.start();
    }
}
