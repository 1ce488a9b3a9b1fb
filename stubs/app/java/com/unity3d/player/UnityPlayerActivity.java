/*
 * Stand-in for the game engine's player activity (the engine is the host, not part of this project).
 * It only does what the project's code relies on: hands the launch's "unity" command line to
 * updateUnityCommandLineArguments and shows a plain SurfaceView where the engine would render.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The command line the engine would start with, after the subclass had its say.
        Log.d("Unity", "command line: " + updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
        setContentView(new SurfaceView(this));
    }
}
