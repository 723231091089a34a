/*
 * Shows three sensor readings passed in by the opening screen. Each string extra is read from the
 * launching intent and dropped into its own format string resource, one per text view.
 */
package com.elnorix.qibla.finder;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * InfoActivity
 *
 * Shows the magnetic field strength and the sensor accuracies that MainActivity passes.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the views are looked up. A missing extra arrives as
        // null, and string formatting prints that as the word null.
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.txtMagStrength)).setText(getString(R.string.info_mag_str, getIntent().getStringExtra("mag_str")));
        ((TextView) findViewById(R.id.txtAccAccuracy)).setText(getString(R.string.info_acc_accr, getIntent().getStringExtra("acc_accr")));
        ((TextView) findViewById(R.id.txtMagAccuracy)).setText(getString(R.string.info_mag_accr, getIntent().getStringExtra("mag_accr")));
    }
}
