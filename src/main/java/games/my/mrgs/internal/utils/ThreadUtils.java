package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
  private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
  private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

  private ThreadUtils() {
  }

  /** Runs tasks one after another, in order, off the main thread. */
  public static Executor getSerialExecutor() {
    return serialExecutor;
  }

  public static void invokeInBackground(Runnable runnable) {
    backgroundExecutor.execute(runnable);
  }

  /** Runs now when called on the main thread, else posts to it. */
  public static void runOnUiThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }
}
