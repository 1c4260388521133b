/*
 * Lets the user pick audio files through a file-browsing screen and forwards the chosen paths to
 * the host activity. The browse button calls pickAudioFiles. With storage permission held, it
 * opens the browser with request code 401. Without it, it asks for permission with request code
 * 402. onActivityResult reads the chosen paths for 401, and for 402 it either retries picking when
 * permission was granted or shows a toast. The tab callbacks do nothing.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.mediabrowse.BrowseMediaActivity;
import com.calvoto.videotomp3.musicgallery.MusicGallery;
import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;

public class BrowseAudioFragment extends Fragment implements MusicGallery.TabLifecycle {
	private MusicGallery.PathPicker host;
	/**
	 * This stays -1 when the launch intent carries no limit, and it is passed to the browser
	 * unchanged.
	 */
	private int maxSelectFiles = -1;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof MusicGallery.PathPicker) {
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
		View root = inflater.inflate(R.layout.fragment_browse_audio, null, false);
		root.findViewById(R.id.browse).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				pickAudioFiles();
			}
		});
		return root;
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSelectFiles = getActivity().getIntent().getIntExtra(MusicGallery.ARG_MAX_SELECT_FILES, -1);
    }

    private void pickAudioFiles() {
		if(PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
			startActivityForResult(
					BrowseMediaActivity.createIntent(getActivity(), BrowseMediaActivity.MediaType.AUDIO, null, maxSelectFiles),
					401);
		} else {
			PermissionsRequestActivity.requestStoragePermissions(this, new String[] {
					getString(R.string.permission_storage_need_pick_file),
					getString(R.string.permission_storage_need_pick_file_settings) }, 402);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// For 401 only the returned intent is checked: a null intent or a missing "extra_files"
		// list delivers nothing.
		if(requestCode == 401 && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra("extra_files");
			if (paths == null) return;
			deliverFiles(paths.toArray(new String[0]));
		}
		if (requestCode == 402) {
			if (resultCode == Activity.RESULT_OK) {
				pickAudioFiles();
			} else {
				// The toast is shown only while the fragment is still attached to an activity.
				if (getActivity() != null) {
					CommonUtils.showToast(getActivity().getApplicationContext(), getString(R.string.permission_storage_not_granted), true);
				}
			}
		}
	}

	private void deliverFiles(String[] data) {
		// Without an attached host, the picked paths are dropped.
		if (host != null) {
			host.pickPaths(data);
		}
	}

	@Override
	public void onReselected() {}

	@Override
	public void onDeselected() {}
}
