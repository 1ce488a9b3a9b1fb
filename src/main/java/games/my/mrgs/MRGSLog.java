package games.my.mrgs;

import android.util.Log;

public final class MRGSLog {
  private static final String TAG = "MRGS";

  private MRGSLog() {
  }

  public static void d(String message) {
    Log.d(TAG, message);
  }

  /** Verbose, for the core's own progress messages. */
  public static void vp(String message) {
    Log.v(TAG, message);
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }

  public static void error(String message, Throwable t) {
    Log.e(TAG, message, t);
  }

  /** Logs the name of the method that calls it. */
  public static void function() {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    if (stack.length > 1) {
      Log.d(TAG, stack[1].getClassName() + "#" + stack[1].getMethodName());
    }
  }
}
