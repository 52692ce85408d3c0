/*
 * Chooses a badge Launcher by asking the package manager which activity answers the home intent,
 * then hands badge removal to it. The launcher package named in the check gets
 * SamsungHomeLauncher; any other home app gets DefaultHomeLauncher.
 */
package me.pie.badgify;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import me.pie.launchers.DefaultHomeLauncher;
import me.pie.launchers.Launcher;
import me.pie.launchers.SamsungHomeLauncher;

/**
 * Sets the app icon's badge through the Launcher of the device's home app.
 */
public final class Badgify {

  private Badgify() {}

  public static void removeBadge(Context context) {
    homeLauncher(context).removeBadge(context);
  }

  private static Launcher homeLauncher(Context context) {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
    // When no home activity resolves, info is null and the default launcher is used.
    if (info != null && "com.sec.android.app.launcher".equals(info.activityInfo.packageName)) {
      return new SamsungHomeLauncher();
    }
    return new DefaultHomeLauncher();
  }
}
