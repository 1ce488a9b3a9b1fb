package games.my.heart.plugininterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A plug-in that GameActivity finds through ServiceLoader and tells of its lifecycle.
 */
public interface IActivityPlugin {
    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
