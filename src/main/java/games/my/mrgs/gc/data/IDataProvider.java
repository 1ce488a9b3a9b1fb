package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

@Deprecated
public interface IDataProvider {
    List<GCDataItem> getDataItems();

    Optional<GCData> getData();

    /**
     * Requests the data from the server; each call sends a request.
     */
    void loadData(boolean force);

    /**
     * Takes the server's "response" map.
     */
    void proceedData(MRGSMap response);

    void dataLoadingError();

    void subscribe(IDataReceiver receiver);

    void unsubscribe(IDataReceiver receiver);

    interface IDataReceiver {
        /**
         * Called on the main thread after a reply (hasNewData: a data set other than the one held
         * before) or a failed request (false).
         */
        void onDataReceived(boolean hasNewData);
    }
}
