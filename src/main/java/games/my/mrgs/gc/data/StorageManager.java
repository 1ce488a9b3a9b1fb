/*
 * Implements IStorageManager over the app's cache directory and asset manager. Campaign files sit
 * under <cache>/GameCenter/<campaignId>, and open failures come back as empty Optionals instead of
 * exceptions.
 */
package games.my.mrgs.gc.data;

import android.content.Context;
import android.content.res.AssetManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class StorageManager implements IStorageManager {
    public static final String GC = "GameCenter";

    private final File cacheDir;
    private final AssetManager asset;

    public StorageManager(Context context) {
        this.asset = context.getAssets();
        this.cacheDir = context.getCacheDir();
    }

    @Override
    public Optional<InputStream> getFileInputStream(File file) {
        // The opened stream is returned unclosed, so the caller owns it and must close it. A null
        // file gives empty; an unopenable one gives empty and is logged.
        if (file != null) {
            try {
                return Optional.of(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileInputStream " + file.getAbsolutePath());
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<OutputStream> getFileOutputStream(File file) {
        if (file != null) {
            try {
                // FileOutputStream truncates an existing file, and the caller must close the
                // returned stream.
                return Optional.of(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileInputStream " + file.getAbsolutePath());
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<InputStream> getAssetInputStream(File path) {
        // Any failure, including a null path, is swallowed and returned as empty.
        try {
            return Optional.of(asset.open(path.getPath()));
        } catch (Exception e) {
        }

        return Optional.empty();
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public File getGCDir() {
        // Only builds the path; the directory is not created here.
        return new File(getCacheDir(), StorageManager.GC);
    }

    @Override
    public File getCampaignsDir(String campaignId) {
        return new File(getGCDir(), campaignId);
    }

    @Override
    public boolean writeStringToFile(String data, File file) {
        // Encodes with the platform default charset, the same charset readStringFromFile decodes
        // with.
        return MRGSFileManager.writeFile(data.getBytes(), file.getAbsolutePath());
    }

    @Override
    public Optional<String> readStringFromFile(File file) {
        byte[] fileContent = MRGSFileManager.readFile(file.getAbsolutePath());
        // A null result from MRGSFileManager becomes an empty Optional.
        if (fileContent != null) {
            return Optional.of(new String(fileContent));
        }

        return Optional.empty();
    }
}
