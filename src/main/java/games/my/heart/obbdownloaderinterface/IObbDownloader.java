package games.my.heart.obbdownloaderinterface;

import android.app.Activity;
import android.content.Context;

/**
 * A downloader of the game's expansion files, found by PreloadActivity through ServiceLoader.
 */
public interface IObbDownloader {
    interface Callbacks {
        /** Called by the downloader when the files are ready and the game may start. */
        void startMainActivity();
    }

    void Init(Activity activity, Context context, Callbacks callbacks, IObbDownloaderSettings settings);

    void OnStart();

    void OnStop();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
