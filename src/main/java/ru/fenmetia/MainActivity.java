/*
 * The launcher activity: on creation it stores itself in the static context, records the screen
 * width in pixels in Common.displayWidth and then starts CameraActivity.
 */
package ru.fenmetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * The launcher: keeps itself as the context for later intents, notes the display width and opens
 * the camera.
 */
public class MainActivity extends Activity {
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Set before CameraActivity is started, so the width is in place by the time the camera
        // screen runs.
        Common.displayWidth = displaymetrics.widthPixels;

        startActivity(new Intent(this, CameraActivity.class));
    }
}
