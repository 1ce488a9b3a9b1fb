/*
 * Holds, in one Settings object, the seven views a downloader drives, and hands each back through
 * its getter exactly as it was given at construction. The outer class has only a private
 * constructor and the nested type, so it serves as a namespace for Settings.
 */
package games.my.heart.commonpreloaderlib;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import games.my.heart.obbdownloaderinterface.IObbDownloaderSettings;

final class ObbDownloader {
    /**
     * Private, so the holder itself is never instantiated.
     */
    private ObbDownloader() {}

    /** The views of activity_start that PreloadActivity hands to a downloader. */
    static final class Settings implements IObbDownloaderSettings {
        private final Button mPauseButton;
        private final TextView mStatusText;
        private final ProgressBar mProgressBar;
        private final View mCellInfo;
        private final Button mWifiButton;
        private final Button mCellButton;
        private final TextView mCellInfoText;

        /**
         * No view is checked: a null passed here is returned as is by its getter, and the final
         * fields keep the same views for the object's whole life.
         */
        Settings(Button pauseButton, TextView statusText, ProgressBar progressBar, View cellInfo,
                 Button wifiButton, Button cellButton, TextView cellInfoText) {
            mPauseButton = pauseButton;
            mStatusText = statusText;
            mProgressBar = progressBar;
            mCellInfo = cellInfo;
            mWifiButton = wifiButton;
            mCellButton = cellButton;
            mCellInfoText = cellInfoText;
        }

        @Override public Button getPauseButton() { return mPauseButton; }
        @Override public TextView getStatusText() { return mStatusText; }
        @Override public ProgressBar getProgressBar() { return mProgressBar; }
        @Override public View getCellInfo() { return mCellInfo; }
        @Override public Button getWifiButton() { return mWifiButton; }
        @Override public Button getCellButton() { return mCellButton; }
        @Override public TextView getCellInfoText() { return mCellInfoText; }
    }
}
