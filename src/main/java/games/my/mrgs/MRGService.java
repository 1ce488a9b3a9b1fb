package games.my.mrgs;

import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;

import org.json.JSONObject;

/**
 * The services core. The game starts it once with service(...) from its running activity.
 */
public abstract class MRGService {

  /**
   * Starts the core: the settings (among them the game server's address), each module's params,
   * and the JSON config that maps a module's name (MRGSModules) to its JSON object. Loads the
   * modules in the build and calls their init. Context is best the game's started activity.
   */
  public static void service(Context context, MRGServiceParams params, List<MRGSModuleParams> moduleParams,
                             JSONObject config) {
    MRGServiceImpl.getInstance().init(context, params, moduleParams, config);
  }

  public static MRGService getInstance() {
    return MRGServiceImpl.getInstance();
  }

  public static Context getAppContext() {
    return MRGServiceImpl.getInstance().getContext();
  }

  public abstract boolean isInitialized();

  /** True while an activity of the app is started. */
  public abstract boolean isAppActive();
}
