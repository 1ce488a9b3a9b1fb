/*
 * Passes the Unity command line through each IUnityCommandLinePlugin in iteration order, and each
 * plugin receives the string the previous one returned. A null plugin, a plugin that throws or a
 * null result is reported to the ErrorLogger, and the string is left as it was. A
 * ServiceConfigurationError raised while iterating stops the loop but keeps the changes made so
 * far.
 */
package games.my.heart.commonpreloaderlib;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.heart.plugininterface.IUnityCommandLinePlugin;

import java.util.ServiceConfigurationError;

final class UnityCommandLinePluginRunner {

    interface ErrorLogger {
        void log(String pluginName, Throwable throwable);
    }

    private UnityCommandLinePluginRunner() {}

    @NonNull
    static String update(
            @NonNull Activity activity,
            @NonNull String commandLine,
            @NonNull Iterable<IUnityCommandLinePlugin> plugins,
            @NonNull ErrorLogger errorLogger) {
        try {
            // The outer try wraps the loop itself because a ServiceLoader iterator can throw
            // ServiceConfigurationError while fetching the next provider, and the inner catch of
            // Exception does not catch Errors.
            for (IUnityCommandLinePlugin plugin : plugins) {
                if (plugin == null) {
                    errorLogger.log(
                            "<null>",
                            new NullPointerException("ServiceLoader returned a null plugin")
                    );
                    continue;
                }

                // The name is taken before the inner try so the catch block can report it.
                final String pluginName = plugin.getClass().getName();
                try {
                    final String updatedCommandLine = plugin.updateUnityCommandLineArguments(
                            activity,
                            commandLine
                    );
                    if (updatedCommandLine != null) {
                        commandLine = updatedCommandLine;
                    } else {
                        errorLogger.log(
                                pluginName,
                                new NullPointerException("Plugin returned a null command line")
                        );
                    }
                } catch (Exception e) {
                    // Only Exceptions are caught here; a ServiceConfigurationError reaches the
                    // outer catch, and other Errors propagate to the caller.
                    errorLogger.log(pluginName, e);
                }
            }
        } catch (ServiceConfigurationError e) {
            errorLogger.log("<ServiceLoader>", e);
        }

        return commandLine;
    }
}
