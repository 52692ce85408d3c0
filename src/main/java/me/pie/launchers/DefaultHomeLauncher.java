package me.pie.launchers;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the badge broadcast that launchers without a badge API of their own listen for.
 */
public class DefaultHomeLauncher implements Launcher {

  @Override
  public void setBadge(Context context, int count) {
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", context.getPackageName());
    intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
    context.sendBroadcast(intent);
  }

  @Override
  public void removeBadge(Context context) {
    setBadge(context, 0);
  }
}
