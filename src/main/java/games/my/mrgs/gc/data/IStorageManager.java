/*
 * Storage operations the game center data uses: file and asset streams, string reads and writes,
 * and the directories under which GCData and GCDataItem build their bonus, icon and image file
 * paths.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public interface IStorageManager {
    Optional<InputStream> getFileInputStream(File file);

    Optional<OutputStream> getFileOutputStream(File file);

    Optional<InputStream> getAssetInputStream(File path);

    File getCacheDir();

    File getGCDir();

    File getCampaignsDir(String campaignId);

    boolean writeStringToFile(String data, File file);

    Optional<String> readStringFromFile(File file);
}
