/*
 * loadData queues a request in the transfer manager's sending buffer, adding the player's
 * credentials when any are stored. proceedData and dataLoadingError take the outcome. proceedData
 * replaces the held items and data, then tells every subscribed receiver on the main thread
 * whether the data set's id changed. Receivers are kept in a copy-on-write list, so subscribing or
 * unsubscribing during a notification leaves the running loop undisturbed.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the game center's data set through the transfer manager and holds the last one received.
 */
@Deprecated
public class GCCampaignsProvider implements IDataProvider, ITestDataProvider {
    private final IGCCredentials credentials;
    private final boolean testMode;
    private final List<IDataReceiver> receivers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a getter on another thread sees the list proceedData last set; it starts empty,
     * never null.
     */
    private volatile List<GCDataItem> items = Collections.emptyList();
    /**
     * Empty until the first reply, which makes that reply count as new.
     */
    private volatile Optional<GCData> data = Optional.empty();

    public GCCampaignsProvider(StorageManager storageManager, IGCCredentials credentials, boolean testMode) {
        this.credentials = credentials;
        this.testMode = testMode;
    }

    @Override
    public List<GCDataItem> getDataItems() {
        return items;
    }

    @Override
    public Optional<GCData> getData() {
        return data;
    }

    @Override
    public void loadData(boolean force) {
        MRGSMap post = new MRGSMap();
        // Without stored credentials the POST part goes out empty.
        if (credentials.hasAny()) {
            post.put("userId", credentials.getUserId());
            post.put("token", credentials.getToken());
            post.put("social", credentials.getSocial());
        }
        MRGSMap request = new MRGSMap();
        // Test mode changes only the action name; the rest of the request is the same.
        request.put("GET", new MRGSMap("action", testMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter"));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Reads the reply: "id", "bonusIconUrl", "bonusIconHash" and "items" (see GCDataItem).
     */
    @Override
    public void proceedData(MRGSMap response) {
        List<GCDataItem> newItems = new ArrayList<>();
        // A missing or non-list "items" reads as empty, and entries that aren't maps are skipped,
        // e.g. [map, "x", map] yields two items.
        for (Object item : list(response.get("items"))) {
            if (item instanceof MRGSMap) {
                newItems.add(new GCDataItem((MRGSMap) item));
            }
        }
        GCData newData = new GCData(response);
        // New when nothing was held before or the id differs; a reply with the same id gives false
        // even if its items changed.
        boolean hasNewData = !data.isPresent() || !data.get().getId().equals(newData.getId());

        // Both fields are replaced before the notice is posted, so a receiver that reads them then
        // sees this reply.
        items = newItems;
        data = Optional.of(newData);
        notifyReceivers(hasNewData);
    }

    @Override
    public void dataLoadingError() {
        MRGSLog.d("GCCampaignsProvider data loading failed");
        // A failure keeps the old items and data and notifies receivers with false.
        notifyReceivers(false);
    }

    @Override
    public void subscribe(IDataReceiver receiver) {
        // Duplicates are kept: a receiver subscribed twice gets two calls per notification.
        receivers.add(receiver);
    }

    @Override
    public void unsubscribe(IDataReceiver receiver) {
        // Removes one occurrence of the receiver.
        receivers.remove(receiver);
    }

    private void notifyReceivers(final boolean hasNewData) {
        // The receivers called are those subscribed when the posted Runnable runs, not those
        // present at the moment of this call.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                for (IDataReceiver receiver : receivers) {
                    receiver.onDataReceived(hasNewData);
                }
            }
        });
    }

    static List<?> list(Object value) {
        // Any non-List value, null included, becomes an empty list, so callers can loop over it
        // without checks.
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }
}
