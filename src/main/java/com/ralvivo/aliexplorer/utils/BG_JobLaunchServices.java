/*
 * Queued background job that starts the two background services, BG_Service_TrackOrders and
 * BG_Service_CheckMsg. enqueueWork schedules it under a fixed job id. onHandleWork then starts
 * each service, as a foreground service from Android 8.0 on and as a plain service before that.
 */
package com.ralvivo.aliexplorer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

public class BG_JobLaunchServices extends JobIntentService {

    /**
     * One fixed id, so all work enqueued for this class goes to the same job.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, BG_JobLaunchServices.class, JOB_ID, work);
        } catch (Exception e) {
            System.out.println("FMS - ERROR " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Intent myIntent = new Intent(getApplicationContext(), BG_Service_TrackOrders.class);

            // Each start has its own try block, so a failure starting the first service still lets
            // the second one start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(myIntent);
            } else {
                getApplicationContext().startService(myIntent);
            }
        } catch (Exception e) {
            System.out.println("FMS - ERROR " + e.getMessage());
        }

        try {
            Intent myIntent = new Intent(getApplicationContext(), BG_Service_CheckMsg.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(myIntent);
            } else {
                getApplicationContext().startService(myIntent);
            }
        } catch (Exception e) {
            System.out.println("FMS - ERROR " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
