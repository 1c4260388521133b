/*
 * Fills in the three hooks of an audio output list: the folder that MyApp returns for code 2, an
 * intent that opens VideoGallery, and the twelve audio extensions whose files belong in the list.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.content.Intent;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.VideoGallery;

import java.io.File;

public class AudioConvertOutFragment extends BaseOutAudioFragment {
    @Override
    protected File getOutputDir() {
        return MyApp.getOutputDirectory(getActivity(), 2);
    }

    @Override
    protected Intent createIntent() {
        return VideoGallery.createIntent(getActivity(), "com.calvoto.videotomp3audioconverter.toaudio", 10);
    }

    @Override
    protected String[] getExtensions() {
        // Entries are bare extensions with no leading dot. The list matches AudioCutOutFragment's,
        // so a change here does not carry over to that screen.
        return new String[]{"mp3", "aac", "m4a", "wma", "opus", "amr", "3gp", "ogg", "wav", "flac", "ac3", "aiff"};
    }
}
