/*
 * Builds the launcher from the activity_main layout: six buttons share one debounced listener,
 * which switches on the clicked view's id and starts the matching screen, from the video gallery
 * and the audio picker tabs to the saved files, the output folder chooser and the purchase flow.
 */
package com.calvoto.videotomp3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.calvoto.videotomp3.folderchooser.FileChooserActivity;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.inapp.InAppPurchaseActivity;
import com.calvoto.videotomp3.musicgallery.activity.TabsActivity;
import com.calvoto.videotomp3.outfolder.activity.OutFolderActivity;
import com.calvoto.videotomp3audioconverter.R;

/**
 * The launcher: one button for each job.
 */
public class MainActivity extends ToolbarActivity {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        // One instance serves all six buttons, so the id switch below is the only place that
        // routes a click.
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                switch (v.getId()) {
                    case R.id.to_audio:
                        startActivity(VideoGallery.createIntent(MainActivity.this,
                                "com.calvoto.videotomp3audioconverter.toaudio", 10));
                        break;
                    case R.id.video_cutter:
                        startActivity(VideoGallery.createIntent(MainActivity.this,
                                "com.calvoto.videotomp3audioconverter.cutter", 1));
                        break;
                    case R.id.audio_cutter:
                        startActivity(TabsActivity.createIntent(MainActivity.this,
                                AudioCutterActivity.class, null, 1));
                        break;
                    case R.id.my_files:
                        startActivity(new Intent(MainActivity.this, OutFolderActivity.class));
                        break;
                    case R.id.output_folder:
                        // The folder chooser opens at the root of external storage, passed as an
                        // absolute path.
                        startActivity(FileChooserActivity.createIntent(MainActivity.this,
                                Environment.getExternalStorageDirectory().getAbsolutePath()));
                        break;
                    case R.id.remove_ads:
                        InAppPurchaseActivity.start(MainActivity.this);
                        break;
                }
            }
        };
        // Each id here needs its own case in the switch above, or its button gets the listener and
        // does nothing; a new button needs both.
        for (int id : new int[]{R.id.to_audio, R.id.video_cutter, R.id.audio_cutter,
                R.id.my_files, R.id.output_folder, R.id.remove_ads}) {
            findViewById(id).setOnClickListener(listener);
        }
    }
}
