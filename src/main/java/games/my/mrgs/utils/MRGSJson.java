package games.my.mrgs.utils;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSJson {
  private MRGSJson() {
  }

  /**
   * Parses a JSON object into an MRGSMap (nested objects become MRGSMaps, arrays Lists, JSON null
   * null). Returns null when the string is not a JSON object.
   */
  public static MRGSMap mapWithString(String json) {
    if (json == null) {
      return null;
    }
    try {
      return toMap(new JSONObject(json));
    } catch (JSONException e) {
      return null;
    }
  }

  private static MRGSMap toMap(JSONObject json) {
    MRGSMap map = new MRGSMap();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, fromJson(json.opt(key)));
    }
    return map;
  }

  private static Object fromJson(Object value) {
    if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.opt(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
