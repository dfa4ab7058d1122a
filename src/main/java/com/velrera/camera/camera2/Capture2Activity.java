/*
 * Shows the capture layout and calls FFUtils.getInstance with this activity as its context,
 * discarding the returned value; nothing else happens at creation.
 */
package com.velrera.camera.camera2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velrera.camera.R;
import com.velrera.camera.utils.FFUtils;

public class Capture2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_new);

        FFUtils.getInstance(Capture2Activity.this);

    }

}
