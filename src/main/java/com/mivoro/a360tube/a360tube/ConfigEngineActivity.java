/*
 * Screen that only shows the activity_config_engine layout when created.
 */
package com.mivoro.a360tube.a360tube;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ConfigEngineActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_engine);
    }
}
