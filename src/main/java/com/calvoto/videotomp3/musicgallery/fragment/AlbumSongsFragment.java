/*
 * Shows the songs of a single album through the shared song list. newInstance stores the album id
 * in the arguments, onActivityCreated reads it back, and onCreateLoader builds an audio loader
 * limited to that album. Selected paths go to the hosting activity when it implements the path
 * picker interface, and that call's result decides whether the selection is accepted.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;

import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.calvoto.videotomp3.cursor.MediaCursorLoader;
import com.calvoto.videotomp3.musicgallery.MusicGallery;

public class AlbumSongsFragment extends AbsSongsFragment {

	private MusicGallery.PathPicker host;
	/**
	 * -1 means no album has been read yet. It holds until onActivityCreated reads the arguments,
	 * and while it holds onCreateLoader returns null.
	 */
	private long albumId = -1;

	public static AbsSongsFragment newInstance(long albumId) {
		Bundle args = new Bundle();
		args.putLong("album_id", albumId);
		AbsSongsFragment fragment = new AlbumSongsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MusicGallery.PathPicker) {
			host = (MusicGallery.PathPicker) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			albumId = args.getLong("album_id");
		}
	}

	@Nullable
	@Override
	protected Loader<Cursor> onCreateLoader(String searchQuery, int sortOrder) {
		// The id is a long, so joining it straight into the selection gives a plain numeric
		// clause, for example album id 42 gives ALBUM_ID=42.
		if (albumId == -1) return null;
		return MediaCursorLoader.createFilteredAudioLoader(getActivity(),
				searchQuery, sortOrder,  AudioColumns.ALBUM_ID + "=" + albumId);
	}

	@Override
	protected boolean canSelectFiles(String ... paths) {
		// With no attached host that picks paths, the selection is refused.
		return host != null && host.pickPaths(paths);
	}

}
