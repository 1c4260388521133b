/*
 * Seals onCreate so every subclass runs the framework's own setup first and only then its
 * onCreateActivity, which gets the same saved state.
 */
package com.calvoto.videotomp3.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Subclasses start through onCreateActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
    }

    protected abstract void onCreateActivity(Bundle savedInstanceState);
}
