/*
 * Points the dialog's seek bar, time label, play container and progress bar fields at the views
 * with matching ids inside the given root, and each lookup requires a view of the stated type.
 * unbind sets all four fields back to null and drops the target.
 */
package com.calvoto.videotomp3.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class TranscodePreviewDialog_ViewBinding implements Unbinder
{
	private TranscodePreviewDialog target;

	public TranscodePreviewDialog_ViewBinding(TranscodePreviewDialog target, View source)
	{
		this.target = target;

		target.mPlaySeek = Utils.findRequiredViewAsType(source, R.id.play_seek, "field 'mPlaySeek'", SeekBar.class);
		target.mPlayTime = Utils.findRequiredViewAsType(source, R.id.play_time, "field 'mPlayTime'", TextView.class);
		target.mPlayContainer = Utils.findRequiredViewAsType(source, R.id.play_container, "field 'mPlayContainer'", LinearLayout.class);
		target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'mProgressBar'", ProgressBar.class);
	}

	@Override
	public void unbind()
	{
		TranscodePreviewDialog target = this.target;
		// Calling unbind twice throws, because the first call already cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mPlaySeek = null;
		target.mPlayTime = null;
		target.mPlayContainer = null;
		target.mProgressBar = null;
	}
}
