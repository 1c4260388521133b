/*
 * Adds a toolbar to storage-checked activities. The setContentView override finds R.id.toolbar in
 * the inflated layout, titles it with the app name and installs it as the support action bar. The
 * title and subtitle setters write straight to that view and do nothing when the layout has no
 * toolbar, so they only take effect after setContentView.
 */
package com.calvoto.videotomp3.activity;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.calvoto.videotomp3audioconverter.R;

public abstract class ToolbarActivity extends StorageCheckActivity {


    /**
     * Stays null until setContentView runs, and stays null for layouts without R.id.toolbar.
     */
    Toolbar toolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);

        applyDefaultTitle();
    }

    private void applyDefaultTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.app_name));
            setSupportActionBar(toolbar);
        }
    }


    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setToolbarSubtitle(String subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void setTitle(int id) {
        if (toolbar != null) {
            toolbar.setTitle(getString(id));
        }
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True when the launching intent's action is SEND or VIEW; any other action, including none,
     * gives false.
     */
    protected boolean isViewOrSendIntent() {
        return Intent.ACTION_SEND.equals(getIntent().getAction())
                || Intent.ACTION_VIEW.equals(getIntent().getAction());
    }
}
