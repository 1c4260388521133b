/*
 * Fills the 13 view fields of MusicPlayer from an inflated layout by resource ID, and clears them
 * again on unbind. The constructor resolves every field, and unbind nulls every field and the
 * target reference.
 */
package com.calvoto.videotomp3.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class MusicPlayer_ViewBinding implements Unbinder {
  private MusicPlayer target;
  
  /**
   * Each lookup is required. If an ID is missing or has the wrong view type, construction throws,
   * and the message names the field, so binding either sets all fields or fails.
   */
  public MusicPlayer_ViewBinding(MusicPlayer target, View source) {
    this.target = target;
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'mSeekBar'", SeekBar.class);
    target.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'mAlbumArt'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", AppCompatTextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", AppCompatTextView.class);
    target.mTotalTime = Utils.findRequiredViewAsType(source, R.id.total_time, "field 'mTotalTime'", AppCompatTextView.class);
    target.mPlayTime = Utils.findRequiredViewAsType(source, R.id.play_time, "field 'mPlayTime'", AppCompatTextView.class);
    target.mBtnPlayPause = Utils.findRequiredViewAsType(source, R.id.btn_play_pause, "field 'mBtnPlayPause'", FrameLayout.class);
    target.mFastForward = Utils.findRequiredViewAsType(source, R.id.fast_fwd, "field 'mFastForward'", FrameLayout.class);
    target.mFastRewind = Utils.findRequiredViewAsType(source, R.id.fast_rewind, "field 'mFastRewind'", FrameLayout.class);
    target.mIvPlay = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'mIvPlay'", AppCompatImageView.class);
    target.mSeekContainer = Utils.findRequiredViewAsType(source, R.id.seek_container, "field 'mSeekContainer'", FrameLayout.class);
    target.mPbLoading = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'mPbLoading'", FrameLayout.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", RelativeLayout.class);
  }
  
  /**
   * The target is cleared first, so a second unbind throws below. After unbinding, MusicPlayer
   * code that reads these fields sees null.
   */
  public void unbind() {
    MusicPlayer musicPlayer = this.target;
    if (musicPlayer != null) {
      this.target = null;
      musicPlayer.mSeekBar = null;
      musicPlayer.mAlbumArt = null;
      musicPlayer.mTitle = null;
      musicPlayer.mArtist = null;
      musicPlayer.mTotalTime = null;
      musicPlayer.mPlayTime = null;
      musicPlayer.mBtnPlayPause = null;
      musicPlayer.mFastForward = null;
      musicPlayer.mFastRewind = null;
      musicPlayer.mIvPlay = null;
      musicPlayer.mSeekContainer = null;
      musicPlayer.mPbLoading = null;
      musicPlayer.mContent = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
