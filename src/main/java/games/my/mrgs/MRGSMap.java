package games.my.mrgs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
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

  public String asJsonString() {
    return toJson(this).toString();
  }

  private static Object toJson(Object value) {
    if (value instanceof Map) {
      JSONObject json = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        try {
          json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        } catch (Exception e) {
          MRGSLog.error("MRGSMap couldn't write " + entry.getKey() + " to JSON", e);
        }
      }
      return json;
    }
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object item : (Collection<?>) value) {
        array.put(toJson(item));
      }
      return array;
    }
    return value == null ? JSONObject.NULL : JSONObject.wrap(value);
  }
}
