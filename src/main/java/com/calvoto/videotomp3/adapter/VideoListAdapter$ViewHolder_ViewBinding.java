/*
 * Binds the five views of a video item to the holder's fields and releases them on unbind. mActive
 * is looked up with findRequiredView, so it is a plain View with no class check. The other four
 * views are checked against their declared classes.
 */
package com.calvoto.videotomp3.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3.widget.CheckableFrameLayout;
import com.calvoto.videotomp3audioconverter.R;

public class VideoListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VideoListAdapter.ViewHolder target;

  public VideoListAdapter$ViewHolder_ViewBinding(VideoListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mThumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'mThumb'", AppCompatImageView.class);
    target.mVidDuration = Utils.findRequiredViewAsType(source, R.id.video_duration, "field 'mVidDuration'", AppCompatTextView.class);
    target.mVidResolution = Utils.findRequiredViewAsType(source, R.id.video_resolution, "field 'mVidResolution'", AppCompatTextView.class);
    target.mCheck = Utils.findRequiredViewAsType(source, R.id.check, "field 'mCheck'", CheckableFrameLayout.class);
    target.mActive = Utils.findRequiredView(source, R.id.active, "field 'mActive'");
  }

  @Override
  public void unbind() {
    VideoListAdapter.ViewHolder target = this.target;
    // The first call clears target and every field. A repeated call finds target null and throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mThumb = null;
    target.mVidDuration = null;
    target.mVidResolution = null;
    target.mCheck = null;
    target.mActive = null;
  }
}
