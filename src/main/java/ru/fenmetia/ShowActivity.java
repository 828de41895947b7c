/*
 * Shows the string extra "winput" in one TextView that is the whole content view; a missing extra
 * gives null, which TextView shows as empty text.
 */
package ru.fenmetia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the recognised input that PostImageTask hands on as the extra "winput".
 */
public class ShowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView input = new TextView(this);
        input.setText(getIntent().getStringExtra("winput"));
        setContentView(input);
    }
}
