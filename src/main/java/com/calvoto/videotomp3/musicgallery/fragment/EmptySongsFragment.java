/*
 * A song list that never loads anything: onCreateLoader always returns null, so no query is built.
 * It still hands selected paths to the host activity when that implements the path picker, and it
 * defers view creation and activity results to the base class.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.calvoto.videotomp3.musicgallery.MusicGallery;

public class EmptySongsFragment extends AbsSongsFragment{

	private MusicGallery.PathPicker host;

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

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Nullable
	@Override
	protected Loader<Cursor> onCreateLoader(String searchQuery, int sortOrder) {
		return null;
	}

	@Override
	protected boolean canSelectFiles(String ... paths) {
		// With no attached host, the selection is refused and false is returned.
		return host != null && host.pickPaths(paths);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
