/*
 * Wires the game center's storage, saved credentials and campaign data provider together, and
 * reports new data to one delegate. The constructor restores credentials from disk, builds the
 * provider with them, subscribes to its results and publishes itself as the instance that
 * getInstance returns. If the provider reports new data before any delegate is set, the event is
 * kept as a flag and delivered once when a delegate is attached. GameCenterCredentials keeps the
 * user id, token and social values in memory and saves them as one encrypted JSON string in the
 * game center directory.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.data.GCCampaignsProvider;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.ITestDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

@Deprecated
public final class MRGSGameCenter implements IDataProvider.IDataReceiver {
  GCCampaignsProvider dataProvider;
  GameCenterCredentials credentials;
  /**
   * Holds the last constructed instance and is null until a constructor runs; volatile makes the
   * write visible to other threads that call getInstance.
   */
  private static volatile MRGSGameCenter self;
  private MRGSGameCenterNewContentDelegate newContentDelegate;
  /**
   * Set when new data arrives with no delegate present, and cleared once a delegate has been told.
   */
  private boolean hasNewContent;

  public MRGSGameCenter(Context context, boolean testMode) {
    StorageManager storageManager = new StorageManager(context);
    credentials = new GameCenterCredentials(storageManager);
    dataProvider = new GCCampaignsProvider(storageManager, credentials, testMode);
    dataProvider.subscribe(this);
    self = this;
  }

  public void open(Activity activity) {
    activity.startActivity(new Intent(activity, GCActivity.class));
  }

  public void setNewContentDelegate(MRGSGameCenterNewContentDelegate newContentDelegate) {
    this.newContentDelegate = newContentDelegate;
    if (hasNewContent) {
      newContentDelegate.onNewGCContent();
      hasNewContent = false;
    }
  }

  @Override
  public void onDataReceived(boolean hasNewData) {
    // Updates without new data are dropped; they neither reach the delegate nor set the flag.
    if (!hasNewData)return;

    if (newContentDelegate != null) {
      newContentDelegate.onNewGCContent();
    } else {
      hasNewContent = true;
    }
  }

  public static MRGSGameCenter getInstance() {
    return self;
  }

  /**
   * This and getTestDataProvider return the same provider object, seen through two different
   * interfaces.
   */
  public IDataProvider getDataProvider() {
    return dataProvider;
  }

  public ITestDataProvider getTestDataProvider() {
    return dataProvider;
  }

  GameCenterCredentials getCredentials() {
    return credentials;
  }

  public interface MRGSGameCenterNewContentDelegate {
    void onNewGCContent();
  }

  static class GameCenterCredentials implements IGCCredentials {

    private final StorageManager storageManager;
    private String userId;
    private String token;
    private String social;

    GameCenterCredentials(StorageManager storageManager) {
      this.storageManager = storageManager;
      restore();
    }

    @Override
    public void setToken(String token) {
      this.token = token;
    }

    @Override
    public void setUserId(String userId) {
      this.userId = userId;
    }

    @Override
    public String getToken() {
      return token;
    }

    @Override
    public String getUserId() {
      return userId;
    }

    @Override
    public void setSocial(String social) {
      this.social = social;
    }

    @Override
    public String getSocial() {
      return social;
    }

    @Override
    public void save() {
      // Empty or null fields are left out of the map, so restore reads them back as empty strings.
      MRGSMap map = new MRGSMap();
      if (!MRGSStringUtils.isEmpty(userId)) {
        map.put("userId", userId);
      }

      if (!MRGSStringUtils.isEmpty(token)) {
        map.put("token", token);
      }

      if (!MRGSStringUtils.isEmpty(social)) {
        map.put("social", social);
      }

      // The whole map is encrypted as one string, so restore has to decrypt it with
      // decryptFromMRGS before parsing.
      String mapString = MRGS.encryptForMRGS(map.asJsonString());
      storageManager.writeStringToFile(mapString, getCredFile());

    }

    @Override
    public void restore() {
      Optional<String> lockData = storageManager.readStringFromFile(getCredFile());
      if (lockData.isPresent()) {
        String credData = MRGS.decryptFromMRGS(lockData.get());

        MRGSMap map = MRGSJson.mapWithString(credData);
        // If the file is absent or does not parse into a map, the fields keep their current
        // values.
        if (map != null) {
          userId = (String) map.get("userId", "");
          token = (String) map.get("token", "");
          social = (String) map.get("social", "");
        }
      }
    }

    private File getCredFile() {
      return new File(storageManager.getGCDir(), "cred.data");
    }

    @Override
    public void reset() {
      token = null;
      userId = null;
      social = null;
      // Clearing the fields and deleting the file means a later restore finds nothing to load.
      getCredFile().delete();
    }

    @Override
    public boolean hasAny() {
      // A social value alone does not count as credentials.
      return !MRGSStringUtils.isEmpty(userId) || !MRGSStringUtils.isEmpty(token);
    }
  }
}
