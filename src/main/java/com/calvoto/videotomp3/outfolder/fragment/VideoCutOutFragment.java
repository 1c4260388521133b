/*
 * Fills in the hooks of the video-cut output list: the folder from MyApp for code 1, a
 * VideoGallery intent with the cutter action, and three video extensions.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.content.Intent;

import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.activity.VideoGallery;

import java.io.File;

public class VideoCutOutFragment extends BaseOutVideoFragment {
    @Override
    protected File getOutputDir() {
        return MyApp.getOutputDirectory(getActivity(), 1);
        
    }

    @Override
    protected Intent createIntent() {
        return VideoGallery.createIntent(getActivity(), "com.calvoto.videotomp3audioconverter.cutter", 1);
    }

    @Override
    protected String[] getExtensions() {
        // Only files ending in these three extensions count as video output here.
        return new String[]{"mp4", "mkv", "3gp"};
    }
}
