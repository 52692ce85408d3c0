/*
 * Contract for setting a badge count through a Context and removing it.
 */
package me.pie.launchers;

import android.content.Context;

public interface Launcher {
  void setBadge(Context context, int count);
  void removeBadge(Context context);
}
