package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One game of the game center, read from an entry of the reply's "items".
 */
@Deprecated
public class GCDataItem {
    private final String id;
    private final String title;
    private final String description;
    private final float rating;
    private final int registerTime;
    private final int lastLoginTime;
    private final String bonusTitle;
    private final String link;
    private final String userId;
    private final String deviceId;
    private final String iconUrl;
    private final String iconHash;
    /**
     * Each image: "width", "height", "url", "hash".
     */
    private final List<MRGSMap> images = new ArrayList<>();
    private volatile boolean completeLoaded;

    GCDataItem(MRGSMap item) {
        id = string(item, "id");
        title = string(item, "title");
        description = string(item, "description");
        rating = number(item, "rating").floatValue();
        registerTime = number(item, "registerTime").intValue();
        lastLoginTime = number(item, "lastLoginTime").intValue();
        bonusTitle = string(item, "bonusTitle");
        link = string(item, "link");
        userId = string(item, "userId");
        deviceId = string(item, "deviceId");
        iconUrl = string(item, "iconUrl");
        iconHash = string(item, "iconHash");
        for (Object image : GCCampaignsProvider.list(item.get("images"))) {
            if (image instanceof MRGSMap) {
                images.add((MRGSMap) image);
            }
        }
    }

    /**
     * A missing value reads as "".
     */
    static String string(MRGSMap map, String key) {
        return String.valueOf(map.get(key, ""));
    }

    /**
     * A missing value reads as 0.
     */
    static Number number(MRGSMap map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? (Number) value : 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Unix time (seconds) of the player's registration in this game, 0 when not registered.
     */
    public int getRegisterTime() {
        return registerTime;
    }

    public int getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * "" when the item has no bonus; "[money_file]" marks where the bonus icon goes.
     */
    public String getBonusTitle() {
        return bonusTitle;
    }

    public String getLink() {
        return link;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconHash() {
        return iconHash;
    }

    public boolean isCompleteLoaded() {
        return completeLoaded;
    }

    public void setCompleteLoaded(boolean completeLoaded) {
        this.completeLoaded = completeLoaded;
    }

    /**
     * Empty when the item has no avatar.
     */
    public Optional<File> getIconLocalPath(IStorageManager storageManager) {
        if (MRGSStringUtils.isEmpty(iconUrl)) {
            return Optional.empty();
        }
        return Optional.of(new File(storageManager.getCampaignsDir(id), "icon"));
    }

    /**
     * Empty when the item has no image.
     */
    public Optional<File> getImageLocalPath(IStorageManager storageManager) {
        if (images.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new File(storageManager.getCampaignsDir(id), "image"));
    }

    /**
     * The smallest image covering width x height; when none covers it, the largest one.
     * Gives (link, hash), both "" when the item has no image.
     */
    public MRGSPair<String, String> getSuitableImageUrl(int width, int height) {
        MRGSMap best = null;
        boolean bestCovers = false;
        for (MRGSMap image : images) {
            int w = number(image, "width").intValue();
            int h = number(image, "height").intValue();
            boolean covers = w >= width && h >= height;
            if (best == null || (covers && !bestCovers)) {
                best = image;
                bestCovers = covers;
                continue;
            }
            long area = (long) w * h;
            long bestArea = (long) number(best, "width").intValue() * number(best, "height").intValue();
            if (covers == bestCovers && (covers ? area < bestArea : area > bestArea)) {
                best = image;
            }
        }
        if (best == null) {
            return new MRGSPair<>("", "");
        }
        return new MRGSPair<>(string(best, "url"), string(best, "hash"));
    }
}
