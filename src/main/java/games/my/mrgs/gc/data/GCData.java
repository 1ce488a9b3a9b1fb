package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * One data set of the game center: its id and the bonus icon shared by its items.
 */
@Deprecated
public class GCData {
    private final String id;
    private final String bonusIconUrl;
    private final String bonusIconHash;

    GCData(MRGSMap response) {
        id = GCDataItem.string(response, "id");
        bonusIconUrl = GCDataItem.string(response, "bonusIconUrl");
        bonusIconHash = GCDataItem.string(response, "bonusIconHash");
    }

    public String getId() {
        return id;
    }

    public String getBonusIconUrl() {
        return bonusIconUrl;
    }

    public String getBonusIconHash() {
        return bonusIconHash;
    }

    /**
     * Empty when the data set has no bonus icon.
     */
    public Optional<File> getBonusIconLocalPath(IStorageManager storageManager) {
        if (MRGSStringUtils.isEmpty(bonusIconUrl)) {
            return Optional.empty();
        }
        return Optional.of(new File(storageManager.getGCDir(), "bonus_" + id));
    }
}
