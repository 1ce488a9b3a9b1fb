/*
 * Caches one DiagnosticInfo per class, built on first request through its no-arg constructor; the
 * method is synchronized, so the map is only touched under the class lock and concurrent first
 * calls share one instance.
 */
package games.my.mrgs.internal.integration;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class MRGSIntegrationCheck {
  private static final Map<Class<?>, DiagnosticInfo> infos = new HashMap<>();

  private MRGSIntegrationCheck() {
  }

  /** The one instance of clazz, made on first use through its (private) no-arg constructor. */
  public static synchronized <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> clazz) {
    DiagnosticInfo info = infos.get(clazz);
    if (info == null) {
      try {
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        info = constructor.newInstance();
      } catch (ReflectiveOperationException e) {
        // A class lacking a no-arg constructor, or whose constructor throws, fails here with an
        // unchecked exception.
        throw new IllegalStateException("can't make " + clazz.getName(), e);
      }
      infos.put(clazz, info);
    }
    return clazz.cast(info);
  }
}
