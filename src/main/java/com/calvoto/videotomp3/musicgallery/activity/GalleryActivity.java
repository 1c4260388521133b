/*
 * Shows the songs of one album or artist within the music gallery: createIntent packs the target
 * screen, pick limit and this screen's type, id and title, and showLists, run once storage access
 * is granted, titles the toolbar and adds the matching songs fragment.
 */
package com.calvoto.videotomp3.musicgallery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvoto.videotomp3.musicgallery.MusicGallery;
import com.calvoto.videotomp3.musicgallery.fragment.AlbumSongsFragment;
import com.calvoto.videotomp3.musicgallery.fragment.ArtistSongsFragment;
import com.calvoto.videotomp3audioconverter.R;

/**
 * The songs of one album (type 1) or one artist (type 2), with its name as the title.
 */
public class GalleryActivity extends MusicGallery implements MusicGallery.PathPicker {

    private static final String ARG_TYPE = "type";
    private static final String ARG_ID = "id";
    private static final String ARG_TITLE = "title";

    public static Intent createIntent(Context context, Class<? extends Activity> target, Bundle targetExtra,
                                      int type, long id, String title, int maxSelectFiles) {
        return putTarget(new Intent(context, GalleryActivity.class), target, targetExtra, maxSelectFiles)
                .putExtra(ARG_TYPE, type).putExtra(ARG_ID, id).putExtra(ARG_TITLE, title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_gallery;
    }

    @Override
    protected void showLists(Bundle savedInstanceState) {
        setToolbarTitle(getIntent().getStringExtra(ARG_TITLE));
        if (savedInstanceState == null) {
            // A missing id reads as -1 and is passed on unchanged.
            long id = getIntent().getLongExtra(ARG_ID, -1);
            // Added only on a first start, since on restore the fragment manager brings the old
            // fragment back and a second add would stack two lists. Type 2 picks the artist list;
            // any other value, including a missing one read as 1, picks the album list.
            getSupportFragmentManager().beginTransaction().add(R.id.content,
                    getIntent().getIntExtra(ARG_TYPE, 1) == 2 ? ArtistSongsFragment.newInstance(id)
                            : AlbumSongsFragment.newInstance(id)).commit();
        }
    }
}
