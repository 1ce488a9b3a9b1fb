/*
 * Forwards a Runnable unchanged to ThreadUtils.runOnUiThread, exposing that internal helper from
 * this package.
 */
package games.my.mrgs.utils;

import games.my.mrgs.internal.utils.ThreadUtils;

public final class MRGSThreadUtil {
  private MRGSThreadUtil() {
  }

  public static void invokeInUiThread(Runnable runnable) {
    ThreadUtils.runOnUiThread(runnable);
  }
}
