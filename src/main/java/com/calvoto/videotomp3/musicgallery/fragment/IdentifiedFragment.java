package com.calvoto.videotomp3.musicgallery.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * In onActivityCreated, each fragment takes the next value of a static counter shared by all
 * subclasses and guarded by a lock. Ids start at 1, and 0 means not yet assigned. ArtistsFragment
 * uses the id as its loader id.
 */
abstract class IdentifiedFragment extends Fragment {

	private static final Object LOCK = new Object();
	private static int nextId = 0;

	private static int generateId() {
		synchronized (LOCK) {
			return ++nextId;
		}
	}

	int fragmentId = 0;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentId = generateId();
	}
}
