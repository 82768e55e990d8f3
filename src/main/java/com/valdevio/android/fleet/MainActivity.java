package com.valdevio.android.fleet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.valdevio.android.fleet.services.NordicBleService;

/**
 * The start: launches the vehicle link as a foreground service, then closes.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.startForegroundService(this, new Intent(this, NordicBleService.class));
        finish();
    }
}
