/*
 * First screen of the app. For a fresh task it starts the ANR supervisor, then it applies the
 * configured orientation and shows the splash layout. Next it either hands control to an OBB
 * downloader plugin or goes straight to GameActivity. The downloader is the first non-null
 * IObbDownloader from ServiceLoader; it receives this activity as its callbacks along with the
 * layout's widgets, and it is sent start, stop and permission results. Because startMainActivity
 * belongs to IObbDownloader.Callbacks, the downloader can trigger the hop to the game, which
 * forwards the launch extras and finishes this screen without a transition.
 */
package games.my.heart.commonpreloaderlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import games.my.heart.anrwatchdog.ANRSupervisor;
import games.my.heart.obbdownloaderinterface.IObbDownloader;
import games.my.heart.obbdownloaderinterface.IObbDownloaderSettings;

import java.util.ServiceLoader;

public class PreloadActivity extends Activity implements IObbDownloader.Callbacks {
    private static final int mInitialAnrTimeoutCheckDuration = 3000;
    private static final int mInitialAnrCheckInterval = 2000;
    private static final int mInitialUnityTimeoutAnr = 500;

    private IObbDownloader mObbDownloader;
    /**
     * Drawable looked up by name at run time; when an app defines none, the layout's default image
     * stays.
     */
    private static final String mCustomSplashImageResourceName = "preloader_splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        boolean isTaskRoot = isTaskRoot();
        // Only the task root starts the supervisor, so an extra instance opened on top of a
        // running task does not create another one.
        if (isTaskRoot) {
            ANRSupervisor.Create(
                    mInitialAnrTimeoutCheckDuration,
                    mInitialAnrCheckInterval,
                    mInitialUnityTimeoutAnr);
            ANRSupervisor.Start();
        }
        // Launcher start on top of an already existing task: finish this extra instance
        if (intent != null && !isTaskRoot
                && "android.intent.action.MAIN".equals(intent.getAction())
                && intent.hasCategory("android.intent.category.LAUNCHER")
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            // super.onCreate must still run before finishing, because Android throws if an
            // activity's onCreate skips it.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Set before super.onCreate and the content view, so the first layout already uses the
        // resolved orientation.
        if (ScreenOrientationResolver.isEnabled(this))
            setRequestedOrientation(ScreenOrientationResolver.resolve(this, getRequestedOrientation()));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        SetCustomSplash();

        // The downloader widgets start hidden; with no downloader they stay hidden until the
        // switch to the game.
        HideLayout();

        mObbDownloader = GetObbDownloader();
        if(mObbDownloader != null) {
            Log.d("PRELOADER", "/Downloader/ Init " + mObbDownloader.getClass().getName() + " downloader");
            // The activity is passed both as the host and as the callbacks that receive
            // startMainActivity.
            mObbDownloader.Init(this, getApplicationContext(), this, GetSettings());
        } else {
            Log.d("PRELOADER", "/Downloader/ Init NULL downloader");
            startMainActivity();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (ScreenOrientationResolver.isEnabled(this))
            setRequestedOrientation(ScreenOrientationResolver.resolve(this, getRequestedOrientation()));
    }

    @Override
    protected void onStart() {
        if(mObbDownloader != null) {
            mObbDownloader.OnStart();
        }

        super.onStart();
    }

    @Override
    protected void onStop(){
        if(mObbDownloader != null) {
            mObbDownloader.OnStop();
        }

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mObbDownloader != null)
            mObbDownloader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void startMainActivity() {
        // Extras are copied from the launch intent so that data given to the preloader, such as a
        // notification payload, reaches GameActivity.
        Intent newIntent = new Intent(PreloadActivity.this, GameActivity.class);
        // switch to the game without a transition animation
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // hand on the launch's extras, a tapped notification's payload among them
        newIntent.putExtras(getIntent());

        // add command line unity
        String unity = getIntent().getStringExtra("unity");
        if (unity != null) {
            newIntent.putExtra("unity", unity);
        }

        startActivity(newIntent);

        // From API 34, overrideActivityTransition replaces overridePendingTransition. The zero
        // animations mean no transition is played.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PreloadActivity.this.overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,0,0);
        } else {
            PreloadActivity.this.overridePendingTransition(0, 0);
        }

        // Finishing removes the preloader from the back stack, so Back from the game does not
        // return here.
        PreloadActivity.this.finish();
    }

    private void SetCustomSplash() {
        // getIdentifier returns 0 when no such drawable exists, which the resID > 0 test relies
        // on.
        int resID = getResources().getIdentifier(mCustomSplashImageResourceName, "drawable",  getPackageName());
        if(resID > 0) {
            ImageView splashView = findViewById(R.id.imageView);
            splashView.setImageResource(resID);
        }
    }

    private void HideLayout() {
        findViewById(R.id.obbDownloaderProgress).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderCellInfo).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderStatus).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderPauseButton).setVisibility(View.GONE);
    }

    private IObbDownloader GetObbDownloader() {
        // The first non-null provider is used; a null result makes onCreate start the game at
        // once.
        for(IObbDownloader d : ServiceLoader.load(IObbDownloader.class)) {
            if(d != null) {
                return d;
            }
        }
        return null;
    }


    /**
     * Must run after setContentView, since findViewById returns null before a layout is set.
     */
    public IObbDownloaderSettings GetSettings() {
        return new ObbDownloader.Settings(
            (Button)findViewById(R.id.obbDownloaderPauseButton),
            (TextView)findViewById(R.id.obbDownloaderStatus),
            (ProgressBar)findViewById(R.id.obbDownloaderProgress),
            findViewById(R.id.obbDownloaderCellInfo),
            (Button)findViewById(R.id.obbDownloaderBtnWifi),
            (Button)findViewById(R.id.obbDownloaderBtnCell),
            (TextView)findViewById(R.id.textView)
        );
    }

}
