/*
 * Fills in the hooks of the audio-cut output list: the folder from MyApp for code 3, an intent
 * that opens the cutter, and the same twelve audio extensions as the converter list.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.content.Intent;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.AudioCutterActivity;
import com.calvoto.videotomp3.musicgallery.activity.TabsActivity;

import java.io.File;

public class AudioCutOutFragment extends BaseOutAudioFragment {
    @Override
    protected File getOutputDir() {
        return MyApp.getOutputDirectory(getActivity(), 3);
    }
    @Override
    protected Intent createIntent() {
        // Unlike the converter screen, this goes through TabsActivity with AudioCutterActivity as
        // the class to host, not through VideoGallery.
        return TabsActivity.createIntent(getActivity(), AudioCutterActivity.class, null, 1);
    }

    @Override
    protected String[] getExtensions() {
        return new String[]{"mp3", "aac", "m4a", "wma", "opus", "amr", "3gp", "ogg", "wav", "flac", "ac3", "aiff"};
    }
}
