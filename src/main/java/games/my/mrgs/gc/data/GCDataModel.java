/*
 * Backs a list of campaign entries: update() replaces the item list and shared GC data from an
 * IDataProvider and posts onDataUpdated to the UI thread, after which the per-position getters
 * read those items. Avatars, item images and the single bonus icon follow the same path: a cached
 * file that exists is first checked by a FileLoader task and then decoded by
 * MRGSAdvertisingBitmapLoader into an LruCache, while a missing, unopenable or failed file is
 * downloaded instead. Results reach the GCDataReceiver by list position. The in-progress sets stop
 * a second validation or download for the same key from starting while one is running.
 */
package games.my.mrgs.gc.data;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.advertising.internal.FileLoader;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Deprecated
public class GCDataModel {
    private final IStorageManager storageManager;
    private final GCDataParams params;
    private final GCDataReceiver dataReceiver;

    /**
     * Each cache holds at most 10 bitmaps, because LruCache counts one unit per entry unless
     * sizeOf is overridden. Avatars and images are keyed by item id, bonus icons by the GC id.
     */
    private LruCache<String, Bitmap> avatars = new LruCache<>(10);
    private LruCache<String, Bitmap> images = new LruCache<>(10);
    private LruCache<String, Bitmap> bonusIcons = new LruCache<>(10);
    /**
     * Replaced as a whole by proceedData; the getters index into it by list position.
     */
    private List<GCDataItem> items = new CopyOnWriteArrayList<>();
    /**
     * Empty until the first update. While empty, getGcId returns "" and loadBonusIconAtPosition
     * does nothing.
     */
    private Optional<GCData> gcData = Optional.empty();

    /**
     * Keys of downloads now running: item ids for avatars, the GC id for the bonus icon. Each key
     * is added before its task starts and removed in both delegate callbacks.
     */
    private HashSet<String> avatarsInProgress = new HashSet<>();
    private HashSet<String> bonusIconsInProgress = new HashSet<>();
    /**
     * Validations in flight, keyed by avatar icon URL or by GC id for the bonus icon; item images
     * are never added here.
     */
    private HashSet<String> validateInProgress = new HashSet<>();

    public GCDataModel(IStorageManager manager, GCDataParams params, GCDataReceiver dataReceiver) {
        this.storageManager = manager;
        this.params = params;
        this.dataReceiver = dataReceiver;
    }

    /**
     * A null provider is ignored: the current items and data stay, and no callback is sent.
     */
    public void update(IDataProvider dataProvider) {
        if (dataProvider != null) {
            proceedData(dataProvider);
        }
    }

    /**
     * The bitmap caches are not cleared, so an item whose id was already decoded keeps its bitmap
     * after the refresh. The receiver is notified on the UI thread only after both the list and
     * gcData have been replaced.
     */
    private void proceedData(IDataProvider dataProvider) {
        items.clear();
        items.addAll(dataProvider.getDataItems());
        gcData = dataProvider.getData();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                dataReceiver.onDataUpdated();
            }
        });
    }

    public int getItemsCount() {
        return items.size();
    }

    public String getTitle(int position) {
        return items.get(position).getTitle();
    }

    public String getDescription(int position) {
        return items.get(position).getDescription();
    }

    public float getRating(int position) {
        return items.get(position).getRating();
    }

    public boolean isRegistered(int position) {
        // A register time of 0 or less counts as not registered.
        return items.get(position).getRegisterTime() > 0;
    }

    public int getRegisteredTime(int position) {
        return items.get(position).getRegisterTime();
    }

    public int getLastLoginTime(int position) {
        return items.get(position).getLastLoginTime();
    }

    public boolean isBonusAvailable(int position) {
        return !MRGSStringUtils.isEmpty(items.get(position).getBonusTitle());
    }

    public String getBonusTitle(int position) {
        return items.get(position).getBonusTitle();
    }

    public int getBonusIconStartPos(int position) {
        // Index of the marker in the bonus title, or -1 when it is absent. For "Get [money_file]
        // now" the result is 4.
        return items.get(position).getBonusTitle().indexOf("[money_file]");
    }

    public int getBonusIconEndPos(int position) {
        int start = getBonusIconStartPos(position);
        // The marker is 12 characters long, so the title above gives 16. With no marker the start
        // is -1 and the result 11, so check hasBonusIcon before using the range.
        return (start + "[money_file]".length());
    }

    public boolean hasBonusIcon(int position) {
        return items.get(position).getBonusTitle().contains("[money_file]");
    }

    public String getLink(int position) {
        return items.get(position).getLink();
    }

    public String getCampaignId(int position) {
        return items.get(position).getId();
    }

    public String getUserId(int position) {
        return items.get(position).getUserId();
    }

    public String getDeviceId(int position) {
        return items.get(position).getDeviceId();
    }

    public boolean isCompleteLoaded(int position) {
        return items.get(position).isCompleteLoaded();
    }

    public void setCompleteLoaded(int position, boolean completeLoaded) {
        items.get(position).setCompleteLoaded(completeLoaded);
    }

    public String getGcId() {
        if (gcData.isPresent()) {
            return gcData.get().getId();
        }

        // Fallback before any GC data is loaded; the same value then serves as the bonus icon's
        // cache and progress key.
        return "";
    }

    public Optional<Bitmap> getAvatarAtPosition(int position) {
        // A position at or past the end yields empty instead of throwing. A missing bitmap means
        // it has not been decoded yet or was evicted from the 10-entry cache.
        Optional<GCDataItem> item = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if (item.isPresent()) {
            return Optional.ofNullable(avatars.get(item.get().getId()));
        }

        return Optional.empty();
    }

    public Optional<Bitmap> getImageAtPosition(int position) {
        Optional<GCDataItem> item = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if (item.isPresent()) {
            return Optional.ofNullable(images.get(item.get().getId()));
        }

        return Optional.empty();
    }

    public Optional<Bitmap> getBonusIconAtPosition(int position) {
        // The position is not used: the one bonus icon is cached under the GC id, so every row
        // gets the same bitmap.
        return Optional.ofNullable(bonusIcons.get(getGcId()));
    }

    public void loadBonusIconAtPosition(final int position, float scale) {
        // With no GC data this returns at once and calls no receiver method. The scale multiplies
        // the bonus size from params before decoding.
        if (gcData.isPresent()) {
            final Optional<File> bonusIconFile = gcData.get().getBonusIconLocalPath(storageManager);
            if (bonusIconFile.isPresent() && bonusIconFile.get().exists()) {
                // validate the cached file's hash before decoding it,
                // so a damaged file is downloaded again instead
                validateBonusIcon(bonusIconFile.get(),
                        new FileLoader.FileLoadingDelegate() {
                            @Override
                            public void onContentLoaded(String link) {
                                validateInProgress.remove(getGcId());
                                loadBonusIconBitmap(bonusIconFile.get(), position, scale);
                            }

                            @Override
                            public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                                validateInProgress.remove(getGcId());
                                downloadBonusIcon(position);
                            }
                        });
            } else {
                downloadBonusIcon(position);
            }
        }
    }

    private void validateBonusIcon(File bonusIcon,
                                   final FileLoader.FileLoadingDelegate delegate) {
        // Starts the check only when neither a download nor a validation for this GC id is
        // running. Otherwise the delegate is never called, so this request ends with no receiver
        // callback.
        if (!bonusIconsInProgress.contains(getGcId()) && !validateInProgress.contains(getGcId())) {
            validateInProgress.add(getGcId());

            FileLoader.Job job = new FileLoader.Job(gcData.get().getBonusIconUrl(),
                    bonusIcon, gcData.get().getBonusIconHash());

            new FileLoader.LoadingTask(getGcId(), Arrays.asList(job), delegate)
                    .executeOnExecutor(ThreadUtils.getSerialExecutor());
        }
    }

    private void loadBonusIconBitmap(final File bonusIcon, final int position, float scale) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask loadTask =
                new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        final Optional<InputStream> bonusIconStream = storageManager.getFileInputStream(bonusIcon);
        if (bonusIconStream.isPresent()) {
            // The scaled size is truncated to int: bonusWidth 33 at scale 1.5 gives 49.5, decoded
            // as 49.
            loadTask.width = (int) (params.bonusWidth * scale);
            loadTask.height = (int) (params.bonusHeight * scale);
            loadTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String url, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        // Only a successful decode fills the cache. A null bitmap reports an error
                        // and leaves any older entry in place.
                        bonusIcons.put(getGcId(), bitmap);

                        dataReceiver.onBonusIconLoadedAtPosition(position);
                    } else {
                        dataReceiver.onBonusIconLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percent) {
                }
            };
            loadTask.filePath = bonusIcon.getAbsolutePath();
            loadTask.fileStream = bonusIconStream.get();
            loadTask.position = position;

            final MRGSAdvertisingBitmapLoader task = new MRGSAdvertisingBitmapLoader(loadTask);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            // A file that exists but can't be opened is treated like a missing one and downloaded
            // again.
            downloadBonusIcon(position);
        }
    }

    private void downloadBonusIcon(final int position) {
        // With no GC data, no local path, or a download already running for this GC id, the
        // receiver gets an error at once. In the last case the running download still reports its
        // own result when it ends.
        if (gcData.isPresent()) {
            final Optional<File> bonusIconFile = gcData.get().getBonusIconLocalPath(storageManager);
            if (bonusIconFile.isPresent() && !bonusIconsInProgress.contains(getGcId())) {
                FileLoader.Job job = new FileLoader.Job(gcData.get().getBonusIconUrl(),
                        bonusIconFile.get(), gcData.get().getBonusIconHash());

                final FileLoader.LoadingTask task = new FileLoader.LoadingTask(getGcId(), Arrays.asList(job),
                        new FileLoader.FileLoadingDelegate() {
                            @Override
                            public void onContentLoaded(String link) {
                                bonusIconsInProgress.remove(getGcId());
                                // Success only means the file is on disk. No bitmap is decoded or
                                // cached here, so getBonusIconAtPosition stays empty until a later
                                // load finds the file and decodes it.
                                dataReceiver.onBonusIconLoadedAtPosition(position);
                            }

                            @Override
                            public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                                bonusIconsInProgress.remove(getGcId());
                                dataReceiver.onBonusIconLoadingError(position);
                            }
                });
                // Marked before execution, so a call that arrives while the task runs is refused.
                bonusIconsInProgress.add(getGcId());
                task.executeOnExecutor(ThreadUtils.getSerialExecutor());
            } else {
                dataReceiver.onBonusIconLoadingError(position);
            }
        } else {
            dataReceiver.onBonusIconLoadingError(position);
        }
    }

    public void loadAvatar(final int position) {
        // A position at or past the end reports an avatar error instead of throwing.
        Optional<GCDataItem> item = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if (item.isPresent()) {
            loadAvatar(item.get(), position);
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    private void loadAvatar(final GCDataItem item, final int position) {
        final Optional<File> avatar = item.getIconLocalPath(storageManager);

        if (avatar.isPresent() && avatar.get().exists()) {
            // validate the cached file's hash before decoding it,
            // so a damaged file is downloaded again instead
            validateAvatar(item, avatar.get(), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String link) {
                    // Clearing the URL in both callbacks lets a later call validate the file
                    // again.
                    validateInProgress.remove(item.getIconUrl());
                    loadAvatarBitmap(item, avatar.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                    validateInProgress.remove(item.getIconUrl());
                    downloadAvatar(item, position);
                }
            });
        } else {
            downloadAvatar(item, position);
        }
    }

    private void validateAvatar(GCDataItem item, File avatar,
                                final FileLoader.FileLoadingDelegate delegate) {
        // The two guards use different keys: downloads by item id, validation by icon URL. Two
        // items with the same icon URL therefore share one validation slot, and a skipped call
        // never invokes the delegate.
        if (!avatarsInProgress.contains(item.getId()) && !validateInProgress.contains(item.getIconUrl())) {
            validateInProgress.add(item.getIconUrl());

            FileLoader.Job job = new FileLoader.Job(item.getIconUrl(), avatar, item.getIconHash());
            new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), delegate)
                    .executeOnExecutor(ThreadUtils.getSerialExecutor());
        }
    }

    private void loadAvatarBitmap(final GCDataItem item, final File avatar, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask loadTask =
                new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        final Optional<InputStream> avatarStream = storageManager.getFileInputStream(avatar);
        if (avatarStream.isPresent()) {
            // Avatars are decoded at the fixed size from params, unlike the scaled bonus icon.
            loadTask.width = params.avatarWidth;
            loadTask.height = params.avatarHeight;
            loadTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String url, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        avatars.put(item.getId(), bitmap);

                        dataReceiver.onAvatarLoadedAtPosition(position);
                    } else {
                        dataReceiver.onAvatarLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percent) {
                }
            };
            loadTask.filePath = avatar.getAbsolutePath();
            loadTask.fileStream = avatarStream.get();
            loadTask.position = position;

            final MRGSAdvertisingBitmapLoader task = new MRGSAdvertisingBitmapLoader(loadTask);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            // A file that exists but can't be opened is downloaded again.
            downloadAvatar(item, position);
        }

    }

    private void downloadAvatar(final GCDataItem item, final int position) {
        final Optional<File> avatar = item.getIconLocalPath(storageManager);

        if (avatar.isPresent() && !avatarsInProgress.contains(item.getId())) {
            FileLoader.Job job = new FileLoader.Job(item.getIconUrl(), avatar.get(), item.getIconHash());

            FileLoader.LoadingTask task = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job),
                    new FileLoader.FileLoadingDelegate() {
                        @Override
                        public void onContentLoaded(String link) {
                            avatarsInProgress.remove(item.getId());
                            // As with the bonus icon, success only reports the position. The
                            // bitmap is decoded only when a later loadAvatar finds the file.
                            dataReceiver.onAvatarLoadedAtPosition(position);
                        }

                        @Override
                        public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                            avatarsInProgress.remove(item.getId());
                            dataReceiver.onAvatarLoadingError(position);
                        }
                    });
            avatarsInProgress.add(item.getId());
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            // Reached with no local path, or with a download for this item id already running; the
            // running one still reports its own result.
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    public void loadImage(final int position) {
        // A position at or past the end reports an image error instead of throwing.
        Optional<GCDataItem> item = Optional.ofNullable(position < items.size() ? items.get(position) : null);
        if (item.isPresent()) {
            loadImage(item.get(), position);
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }

    private void loadImage(final GCDataItem item, final int position) {
        // Same check-then-decode path as avatars, but no in-progress set guards it, so each call
        // queues its own FileLoader task.
        final Optional<File> itemImage = item.getImageLocalPath(storageManager);

        if (itemImage.isPresent() && itemImage.get().exists()) {
            validateImage(item, itemImage.get(), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String link) {
                    loadImageBitmap(item, itemImage.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                    downloadImage(item, position);
                }
            });
        } else {
            downloadImage(item, position);
        }
    }

    private void validateImage(GCDataItem item, File itemImage,
                               final FileLoader.FileLoadingDelegate delegate) {

        MRGSDevice device = MRGSDevice.getInstance();
        // Picks the link and hash that suit the application's width and height from MRGSDevice, so
        // the check uses the same variant that downloadImage fetches.
        MRGSPair<String /* link */, String /* hash */> itemImageUrl =
                item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());

        FileLoader.Job job = new FileLoader.Job(itemImageUrl.first, itemImage, itemImageUrl.second);
        new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), delegate)
                .executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    private void loadImageBitmap(final GCDataItem item, final File itemImage, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask loadTask =
                new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        final Optional<InputStream> itemImageStream = storageManager.getFileInputStream(itemImage);
        if (itemImageStream.isPresent()) {
            // Decoded at the fixed item size from params.
            loadTask.width = params.itemWidth;
            loadTask.height = params.itemHeight;
            loadTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadComplete(int position, String url, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        images.put(item.getId(), bitmap);

                        dataReceiver.onItemImageLoadedAtPosition(position);
                    } else {
                        dataReceiver.onItemImageLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percent) {
                }
            };
            loadTask.filePath = itemImage.getAbsolutePath();
            loadTask.fileStream = itemImageStream.get();
            loadTask.position = position;

            final MRGSAdvertisingBitmapLoader task = new MRGSAdvertisingBitmapLoader(loadTask);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            downloadImage(item, position);
        }
    }

    private void downloadImage(final GCDataItem item, final int position) {
        final Optional<File> itemImage = item.getImageLocalPath(storageManager);
        if (itemImage.isPresent()) {
            MRGSDevice device = MRGSDevice.getInstance();
            // Uses the same size-based choice as validateImage, so validation and download agree
            // on which variant the local file holds.
            MRGSPair<String /* link */, String /* hash */> itemImageUrl =
                    item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());

            FileLoader.Job job = new FileLoader.Job(itemImageUrl.first, itemImage.get(), itemImageUrl.second);

            FileLoader.LoadingTask task = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job),
                    new FileLoader.FileLoadingDelegate() {
                        @Override
                        public void onContentLoaded(String link) {
                            // Success is only reported. The image is decoded into the cache when a
                            // later loadImage finds the file.
                            dataReceiver.onItemImageLoadedAtPosition(position);
                        }

                        @Override
                        public void onContentLoadingFailed(String link, FileLoader.LoadingStatus status) {
                            dataReceiver.onItemImageLoadingError(position);
                        }
                    });

            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }

    }

    /**
     * Target bitmap sizes for the decoder. Avatar and item sizes are used as given, while bonus
     * sizes are multiplied by the scale passed to loadBonusIconAtPosition.
     */
    public static class GCDataParams {
        public int avatarWidth;
        public int avatarHeight;

        public int itemWidth;
        public int itemHeight;

        public int bonusWidth;
        public int bonusHeight;
    }

    /**
     * This class posts only onDataUpdated to the UI thread. The loading callbacks are invoked
     * directly from the FileLoader and bitmap loader callbacks, each with a list position.
     */
    public interface GCDataReceiver {
        void onDataUpdated();

        void onAvatarLoadedAtPosition(int position);

        void onAvatarLoadingError(int position);

        void onItemImageLoadedAtPosition(int position);

        void onItemImageLoadingError(int position);

        void onBonusIconLoadedAtPosition(int position);

        void onBonusIconLoadingError(int position);
    }
}
