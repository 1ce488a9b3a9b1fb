package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.utils.MRGSJson;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The core: started once by MRGService.service, it loads the modules, tells the lifecycle modules
 * of activity starts and routes server replies to the delegates registered by action.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {

  /** Intent extra of an activity opened from a notification: the payload as a JSON object string. */
  public static final String NOTIFICATION_EXTRA = "games.my.mrgs.notification";

  private static volatile MRGServiceImpl instance;
  private static volatile Context appContext;

  private final List<MRGSModule> modules = new CopyOnWriteArrayList<>();
  private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
  /** Activities started and not yet stopped. */
  private final Set<Activity> startedActivities = ConcurrentHashMap.newKeySet();
  private volatile MRGServiceParams params;
  private volatile MRGSHost host;
  private volatile boolean initialized;
  private boolean appStarted;
  private volatile String appsFlyerId;

  private MRGServiceImpl() {
  }

  public static MRGServiceImpl getInstance() {
    if (instance == null) {
      synchronized (MRGServiceImpl.class) {
        if (instance == null) {
          instance = new MRGServiceImpl();
        }
      }
    }
    return instance;
  }

  public static void setAppContext(Context context) {
    appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * The start (see MRGService.service). When context is an activity, that activity counts as
   * started: the game starts the core from its running activity.
   */
  public void init(Context context, MRGServiceParams params, List<MRGSModuleParams> moduleParams, JSONObject config) {
    if (initialized) {
      MRGSLog.error("MRGService is already initialized");
      return;
    }
    setAppContext(context);
    this.params = params;
    this.host = new MRGSHost(params.getServerUrl());

    Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsByClass = new HashMap<>();
    if (moduleParams != null) {
      for (MRGSModuleParams p : moduleParams) {
        paramsByClass.put(p.getClass(), p);
      }
    }
    Map<String, JSONObject> jsonParams = new HashMap<>();
    if (config != null) {
      for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject moduleJson = config.optJSONObject(key);
        if (moduleJson != null) {
          jsonParams.put(key, moduleJson);
        }
      }
    }

    for (MRGSModules name : MRGSModules.values()) {
      MRGSModule module = loadModule(name);
      if (module != null && module.init(this, params, paramsByClass, jsonParams)) {
        modules.add(module);
        MRGSLog.vp("MRGService module " + module.getName() + " " + module.getVersionString() + " is initialized");
      }
    }
    initialized = true;

    MRGSConfig mrgsConfig = new MRGSConfig(config);
    for (MRGSRemoteConfig.OnUpdateConfigListener listener : getModules(MRGSRemoteConfig.OnUpdateConfigListener.class)) {
      listener.onConfigUpdated(mrgsConfig);
    }

    ((Application) appContext).registerActivityLifecycleCallbacks(this);
    if (context instanceof Activity && !((Activity) context).isFinishing()) {
      onActivityStarted((Activity) context);
    }
    MRGSTransferManager.sendBuffered();
  }

  private static MRGSModule loadModule(MRGSModules name) {
    try {
      Constructor<?> constructor = Class.forName(name.className).getDeclaredConstructor();
      constructor.setAccessible(true);
      return (MRGSModule) constructor.newInstance();
    } catch (ClassNotFoundException e) {
      MRGSLog.vp("MRGService module " + name.moduleName + " is not in the build");
    } catch (ReflectiveOperationException e) {
      MRGSLog.error("MRGService couldn't load module " + name.moduleName, e);
    }
    return null;
  }

  /** The loaded modules that are of type. */
  public <T> List<T> getModules(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (MRGSModule module : modules) {
      if (type.isInstance(module)) {
        result.add(type.cast(module));
      }
    }
    return result;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public boolean isAppActive() {
    return !startedActivities.isEmpty();
  }

  public Context getContext() {
    return appContext;
  }

  public MRGServiceParams getParams() {
    return params;
  }

  public MRGSHost getHost() {
    return host;
  }

  /** The AppsFlyer id the game handed over (setAppsFlyerId), or null. */
  public String getAppsFlyerId() {
    return appsFlyerId;
  }

  /** The game hands over the AppsFlyer id once its AppsFlyer SDK gives it one. */
  public void setAppsFlyerId(String appsFlyerId) {
    this.appsFlyerId = appsFlyerId;
  }

  /** Server replies to requests whose "action" is action go to delegate. */
  public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
    delegates.put(action, delegate);
  }

  MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
    return action != null ? delegates.get(action) : null;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (!startedActivities.add(activity)) {
      return;
    }
    boolean first = !appStarted;
    appStarted = true;
    for (MRGSLifecycleModule module : getModules(MRGSLifecycleModule.class)) {
      if (first) {
        module.onAppStart(activity);
      }
      module.onStart(activity);
    }
    handleNotificationExtra(activity.getIntent());
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedActivities.remove(activity);
  }

  /** Hands the payload of an opened notification to the modules that listen, once. */
  private void handleNotificationExtra(Intent intent) {
    String payload = intent != null ? intent.getStringExtra(NOTIFICATION_EXTRA) : null;
    if (payload == null) {
      return;
    }
    intent.removeExtra(NOTIFICATION_EXTRA);
    MRGSMap info = MRGSJson.mapWithString(payload);
    for (NotificationListener listener : getModules(NotificationListener.class)) {
      listener.onNotificationClicked(info);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // An activity opened from a notification may finish in onCreate and never start.
    handleNotificationExtra(activity.getIntent());
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
