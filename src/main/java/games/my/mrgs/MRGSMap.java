package games.my.mrgs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The core's map of values; nested maps and lists make up requests, replies and payloads.
 */
public class MRGSMap extends HashMap<Object, Object> {

  public MRGSMap() {
    super();
  }

  public MRGSMap(Object key, Object value) {
    super();
    put(key, value);
  }

  /**
   * The value under key, or defaultValue when there is none.
   */
  public Object get(Object key, Object defaultValue) {
    Object value = get(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Walks nested maps along path; null when a step is missing or not a map.
   */
  public Object getFromPath(String... path) {
    Object current = this;
    for (String key : path) {
      if (!(current instanceof Map)) {
        return null;
      }
      current = ((Map<?, ?>) current).get(key);
    }
    return current;
  }

  /** The map (its keys strings) as JSON text; nested maps and lists become objects and arrays. */
  public String asJsonString() {
    return new JSONObject(this).toString();
  }
}
