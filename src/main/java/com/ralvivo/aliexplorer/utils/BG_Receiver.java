/*
 * Broadcast receiver that acts on boot, screen-on, unlock and power plug or unplug events. It
 * enqueues BG_JobLaunchServices when neither background service is running, and on unlock it also
 * asks AE to check the tracking codes.
 */
package com.ralvivo.aliexplorer.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("deprecation")
public class BG_Receiver extends BroadcastReceiver {

    /**
     * Set in onReceive before isMyServiceRunning reads it; if it is still null, the call throws,
     * logs and reports false.
     */
    private static ActivityManager manager;

    private boolean isMyServiceRunning() {
        try {
            // Returns true as soon as either service is found, so the job is queued only when
            // neither one is running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BG_Service_TrackOrders.class.getName().equals(service.service.getClassName())) {
                    return true;
                }

                if (BG_Service_CheckMsg.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("FMS - ERROR " + e.getMessage());
        }

        return false;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            try {
                manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

                if (!isMyServiceRunning()) {
                    BG_JobLaunchServices.enqueueWork(ctx, new Intent(ctx, BG_JobLaunchServices.class));
                }

            } catch (Exception e) {
                System.out.println("FMS - ERROR " + e.getMessage());
            }
        }

        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            AE.checkTrackCodesOnUserPresent();
        }
    }
}
