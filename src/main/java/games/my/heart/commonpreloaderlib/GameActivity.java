/*
 * Hosts the Unity player and passes its lifecycle on to activity plugins found through
 * ServiceLoader, while fixing the screen orientation when the manifest meta-data enables it.
 * Command-line plugins can rewrite the argument string Unity asks for. onCreate builds the plugin
 * list once. onStart, onStop, onDestroy and onActivityResult then call each plugin in turn,
 * logging any that throws so the rest still run. Orientation requests go through
 * ScreenOrientationResolver, and the last raw value asked for is kept so a configuration change
 * can resolve it again.
 */
package games.my.heart.commonpreloaderlib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import games.my.heart.plugininterface.IActivityPlugin;
import games.my.heart.plugininterface.IUnityCommandLinePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class GameActivity extends UnityPlayerActivity {
    private static final String TAG = "HEART Game";

    private List<IActivityPlugin> mPlugins;
    /**
     * Raw orientation as callers asked for it, before resolution, so it can be resolved again
     * later; it starts as UNSPECIFIED.
     */
    private volatile int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Plugins are loaded with this class's own loader and applied in order, each seeing the
        // previous one's result; a failing plugin is logged under TAG with its class name and the
        // string is left as it was.
        return UnityCommandLinePluginRunner.update(
                this,
                cmdLine,
                ServiceLoader.load(IUnityCommandLinePlugin.class, GameActivity.class.getClassLoader()),
                (name, throwable) -> Log.e(TAG, "Call updateUnityCommandLineArguments for " + name + " failed", throwable)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing the current value through the override before super.onCreate stores it raw and
        // requests its resolved form, so the activity starts in the configured orientation; when
        // the feature is off nothing is touched.
        if (ScreenOrientationResolver.isEnabled(this))
            setRequestedOrientation(getRequestedOrientation());

        super.onCreate(savedInstanceState);

        // Null providers are skipped; the list is built once here and reused by every later
        // lifecycle callback.
        mPlugins = new ArrayList<>();
        for(IActivityPlugin p : ServiceLoader.load(IActivityPlugin.class)) {
            if(p != null) {
                mPlugins.add(p);
            }
        }

        for(IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityCreate(this, savedInstanceState);
            } catch(Exception ex) {
                Log.e(TAG, "Call onActivityCreate error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * The raw value is stored and the resolved one is sent to the system; with resolution
     * disabled, resolve hands the value back unchanged.
     */
    @Override public void setRequestedOrientation(int requestedOrientation) {
        mRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(ScreenOrientationResolver.resolve(this, requestedOrientation));
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The large-screen choice depends on the window bounds, which can differ after a
        // configuration change, so the stored raw value is resolved again.
        if (ScreenOrientationResolver.isEnabled(this))
            setRequestedOrientation(mRequestedOrientation);
    }

    @Override
    protected void onDestroy () {
        // Plugins are told before super.onDestroy, while the activity is still alive.
        for(IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityDestroy(this);
            } catch(Exception ex) {
                Log.e(TAG, "Call onActivityDestroy error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for(IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityStart(this);
            } catch(Exception ex) {
                Log.e(TAG, "Call onActivityStart error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        for(IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityStop(this);
            } catch(Exception ex) {
                Log.e(TAG, "Call onActivityStop error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for(IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityResult(this, requestCode, resultCode, data);
            } catch(Exception ex) {
                Log.e(TAG, "Call onActivityResult error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }
}
