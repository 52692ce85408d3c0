package com.ralvivo.aliexplorer.utils;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ralvivo.aliexplorer.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started by BG_JobLaunchServices. Runs in the foreground and, once an hour at the minute that
 * SplashActivity stored under "minNotification", checks the parcels off the main thread.
 */
public class BG_Service_TrackOrders extends Service {

    private static final int FOREGROUND_ID = 8595;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        timer = startHourly(this, FOREGROUND_ID, AE.CHANNEL_ID_TRACK, BG_Function_TrackOrders::getCodes);
    }

    /**
     * Puts the service in the foreground with a notification on the given channel and runs the job
     * on a timer thread every hour at the stored minute.
     */
    static Timer startHourly(Service service, int foregroundId, String channel, Runnable job) {
        service.startForeground(foregroundId, new NotificationCompat.Builder(service, channel)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentIntent(AE.not_pendingIntent)
                .build());

        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, Integer.parseInt(AE.sett.getString("minNotification", "59")));
        next.set(Calendar.SECOND, 0);
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.HOUR_OF_DAY, 1);
        }
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                job.run();
            }
        }, next.getTime(), AlarmManager.INTERVAL_HOUR);
        return timer;
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
