/*
 * Plugs notifications into the core's module contract. init looks up the notifications' diagnostic
 * report and starts the push handling with that same report class, while the name, version and
 * build getters identify the module to the core.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * The notifications module the core loads: its init starts the push service, which sends the push token
 * to the server.
 */
final class MRGSNotificationsModule implements MRGSModule {

  MRGSNotificationsModule() {
    super();
  }

  @Override
  public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                      @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                      @NonNull Map<String, JSONObject> jsonParams) {
    // The integration check keeps one report instance per class, and runService on the next line
    // is given the same class.
    MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnosticInfo.class);
    NotificationHandler.runService(NotificationDiagnosticInfo.class);
    // init reports success on every call, whatever the params hold.
    return true;
  }

  @NonNull
  @Override
  public String getName() {
    return MRGSModules.NOTIFICATIONS.moduleName;
  }

  @NonNull
  @Override
  public String getVersion() {
    return "6.38.2";
  }

  @NonNull
  @Override
  public String getBuild() {
    return String.valueOf(11441);
  }

  @NonNull
  @Override
  public String getVersionString() {
    // With the values above this gives "6.38.2:11441".
    return getVersion() + ":" + getBuild();
  }
}
