package games.my.mrgs.showcase.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.showcase.MRGSShowcase;

import org.json.JSONObject;

public final class MRGSShowcaseImpl extends MRGSShowcase {
  /**
   * The "response" object of the last content check reply; null until one arrives.
   */
  volatile JSONObject content;
  volatile MRGSConfig config;

  public MRGSShowcaseImpl() {
    super();
  }

  /**
   * Asks the server for the showcase content; the request is marked as a showcase one so the
   * module hands its reply back here.
   */
  void loadContent(boolean testMode) {
    MRGSMap request = new MRGSMap();
    request.put("GET", new MRGSMap("action", testMode ? "iuas_test_campaign" : "iuas_check_campaign"));
    request.put("POST", new MRGSMap());
    request.put("SENDING_PARAMS", new MRGSMap("showcase", true));
    MRGSTransferManager.addToSendingBuffer(request);
  }

  void processContentCheck(@NonNull JSONObject response) {
    content = response;
  }

  void onRequestFailure(@Nullable MRGSMap postData, String error, @Nullable MRGSMap info) {
    MRGSLog.error("MRGSShowcase content check failed: " + error);
  }

  void onConfigUpdated(@NonNull MRGSConfig mrgsConfig) {
    config = mrgsConfig;
  }
}
