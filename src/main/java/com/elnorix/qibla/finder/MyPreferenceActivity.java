package com.elnorix.qibla.finder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MyPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The catch lets the settings load even when there is no action bar to hide.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fragment replaces the whole content root, so no layout is inflated for this
        // activity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }
}
