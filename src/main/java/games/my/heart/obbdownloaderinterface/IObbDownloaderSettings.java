/*
 * Declares the views a downloader reads from its launcher, each through one getter;
 * ObbDownloader.Settings implements it by returning the views it was built with.
 */
package games.my.heart.obbdownloaderinterface;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The launcher's views that a downloader drives.
 */
public interface IObbDownloaderSettings {
    Button getPauseButton();

    TextView getStatusText();

    ProgressBar getProgressBar();

    View getCellInfo();

    Button getWifiButton();

    Button getCellButton();

    TextView getCellInfoText();
}
