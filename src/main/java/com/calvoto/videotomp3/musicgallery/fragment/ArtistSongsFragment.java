/*
 * Shows the songs of a single artist through the shared song list. newInstance stores the artist
 * id in the arguments, onActivityCreated restores it, and onCreateLoader filters audio rows by it.
 * Picked paths are passed to the hosting activity when it implements the path picker interface,
 * and that call's result decides whether the selection is accepted.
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

public class ArtistSongsFragment extends AbsSongsFragment {

	private MusicGallery.PathPicker host;
	/**
	 * -1 means no artist has been read yet. It holds until onActivityCreated reads the arguments,
	 * and while it holds onCreateLoader returns null.
	 */
	private long artistId = -1;

	public static AbsSongsFragment newInstance(long artistId) {
		Bundle args = new Bundle();
		args.putLong("artist_id", artistId);
		AbsSongsFragment fragment = new ArtistSongsFragment();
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
			artistId = args.getLong("artist_id");
		}
	}

	@Nullable
	@Override
	protected Loader<Cursor> onCreateLoader(String searchQuery, int sortOrder) {
		// Joining the long id into the selection gives a numeric clause, for example artist id 7
		// gives ARTIST_ID=7.
		if (artistId == -1) return null;
		return MediaCursorLoader.createFilteredAudioLoader(getActivity(),
				searchQuery, sortOrder,  AudioColumns.ARTIST_ID + "=" + artistId);
	}

	@Override
	protected boolean canSelectFiles(String ... paths) {
		// With no attached host that picks paths, the selection is refused.
		return host != null && host.pickPaths(paths);
	}
}
