/*
 * Wires the ten view fields of a processes-list row holder to the views inside one row, and later
 * clears them. The constructor looks up each view by resource id under the source view through
 * ButterKnife's Utils, which also checks the view's class. unbind sets the same fields to null and
 * drops the holder reference, so each binding can be unbound only once.
 */
package com.calvoto.videotomp3.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class ProcessesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProcessesAdapter.ViewHolder target;

  /**
   * Each lookup requires the id to be present under source and the view to be of the given class.
   * Otherwise ButterKnife throws, and the quoted field name is the label it uses in the message. A
   * row layout missing any of these ids therefore stops construction.
   */
  public ProcessesAdapter$ViewHolder_ViewBinding(ProcessesAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mFileType = Utils.findRequiredViewAsType(source, R.id.file_type, "field 'mFileType'", AppCompatTextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.process_title, "field 'mTitle'", AppCompatTextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.process_subtitle, "field 'mSubTitle'", AppCompatTextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.process_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mCanceledFailedContent = Utils.findRequiredViewAsType(source, R.id.canceled_failed_content, "field 'mCanceledFailedContent'", FrameLayout.class);
    target.mTxtProcessCanceledFailed = Utils.findRequiredViewAsType(source, R.id.txt_process_canceled_failed, "field 'mTxtProcessCanceledFailed'", AppCompatTextView.class);
    target.mCancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'mCancel'", FrameLayout.class);
    target.mMore = Utils.findRequiredViewAsType(source, R.id.more, "field 'mMore'", FrameLayout.class);
    target.mShare = Utils.findRequiredViewAsType(source, R.id.share, "field 'mShare'", FrameLayout.class);
    target.mOpen = Utils.findRequiredViewAsType(source, R.id.open, "field 'mOpen'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ProcessesAdapter.ViewHolder target = this.target;
    // A repeated call finds target already null and throws. The local copy lets the field be
    // cleared before the holder's views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileType = null;
    target.mTitle = null;
    target.mSubTitle = null;
    target.mProgressBar = null;
    target.mCanceledFailedContent = null;
    target.mTxtProcessCanceledFailed = null;
    target.mCancel = null;
    target.mMore = null;
    target.mShare = null;
    target.mOpen = null;
  }
}
