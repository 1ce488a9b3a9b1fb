package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module told of the app's activity starts.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

  /** Each start of an activity of the app. */
  public void onStart(Activity activity) {
  }

  /** The first activity start after the core's start, once. */
  public void onAppStart(Activity activity) {
  }
}
