/*
 * Lets subclasses build their screen only when external storage is mounted read-write, and closes
 * them if the media is removed while they are in front. onCreate is final, so subclasses do their
 * setup in initContent, which runs only after the storage check passes. A removal receiver is
 * registered in onResume and unregistered in onPause. When it fires, it relaunches MainActivity in
 * a cleared task with the "finish" extra and finishes this screen.
 */
package com.calvoto.videotomp3.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

public abstract class StorageCheckActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "finish" extra is the one the receiver below sends. It is checked before storage, so
        // such a launch closes at once with no toast and initContent never runs.
        boolean finish = getIntent().getBooleanExtra("finish", false);
        if (finish) {
            finish();
            return;
        }
        String sdStatus = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. Read-only media gets its own message, and every other state
        // (unmounted, removed, and so on) gets the no-card message; both then finish.
        if (sdStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.sdcard_readonly), true);
            finish();
        } else if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.no_sdcard), true);
            finish();
        } else {
            initContent(savedInstanceState);
        }
    }

    /**
     * Non-null only between onResume and onPause; the null checks make a repeated register or
     * unregister a no-op.
     */
    private MediaRemovedReceiver receiver;

    private void registerStorageReceiver() {
        if (receiver == null) {
            receiver = new MediaRemovedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file-scheme URI for the mount point, so the filter must
            // declare that scheme or it matches nothing.
            filter.addDataScheme("file");
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterStorageReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterStorageReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStorageReceiver();
    }

    private class MediaRemovedReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG).show();
            // Clear-top plus clear-task makes MainActivity the root of a fresh task, dropping this
            // screen's task; the extra makes onCreate above finish it right away.
            startActivity(new Intent(context, MainActivity.class)
                    .putExtra("finish", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            StorageCheckActivity.this.finish();
        }
    }

    /**
     * Called at most once per onCreate, and only when storage is mounted writable; it receives the
     * same saved state.
     */
    protected abstract void initContent(Bundle savedInstanceState);
}
