package games.my.heart.plugininterface;

import android.app.Activity;

/**
 * A plug-in that GameActivity finds through ServiceLoader to rewrite the engine's command line.
 */
public interface IUnityCommandLinePlugin {
    /** Returns the new command line; null keeps the one given. */
    String updateUnityCommandLineArguments(Activity activity, String commandLine);
}
