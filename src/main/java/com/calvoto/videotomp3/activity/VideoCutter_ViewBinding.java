/*
 * Fills a VideoCutter's view fields from its layout and clears them again. The constructor looks
 * up each view by id under source as the field's type, and unbind nulls the same fields. Lookups
 * go through Butter Knife's Utils, which throws with the quoted field description when a view is
 * missing or of another type. Each binding can be unbound once; a second call throws, because
 * target is cleared by the first.
 */
package com.calvoto.videotomp3.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3.rangeseekbar.RangeSeekBar;
import com.calvoto.videotomp3.rangeseekbar.SeekButton;
import com.calvoto.videotomp3.rangeseekbar.TimeLineView;
import com.calvoto.videotomp3.videoplayer.ijkvideoview.IjkVideoView;
import com.calvoto.videotomp3audioconverter.R;

public class VideoCutter_ViewBinding implements Unbinder {
    /**
     * Set only between construction and unbind; null marks the binding as cleared, and the check
     * in unbind relies on it.
     */
    private VideoCutter target;

    /**
     * Construction stops at the first failing lookup, so fields after it stay unset.
     */
    public VideoCutter_ViewBinding(VideoCutter target, View source) {
        this.target = target;

        target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", IjkVideoView.class);
        target.mPlayIcon = Utils.findRequiredViewAsType(source, R.id.play_icon, "field 'mPlayIcon'", FrameLayout.class);
        target.mLeftDecSeek = Utils.findRequiredViewAsType(source, R.id.left_decrement_seek, "field 'mLeftDecSeek'", SeekButton.class);
        target.mLeftIncSeek = Utils.findRequiredViewAsType(source, R.id.left_increment_seek, "field 'mLeftIncSeek'", SeekButton.class);
        target.mRightIncSeek = Utils.findRequiredViewAsType(source, R.id.right_increment_seek, "field 'mRightIncSeek'", SeekButton.class);
        target.mRightDecSeek = Utils.findRequiredViewAsType(source, R.id.right_decrement_seek, "field 'mRightDecSeek'", SeekButton.class);
        target.mRangeSeek = Utils.findRequiredViewAsType(source, R.id.range_seek_bar, "field 'mRangeSeek'", RangeSeekBar.class);
        target.mTimeLine = Utils.findRequiredViewAsType(source, R.id.timeline, "field 'mTimeLine'", TimeLineView.class);
        target.mPlaySeek = Utils.findRequiredViewAsType(source, R.id.playback_progress, "field 'mPlaySeek'", AppCompatSeekBar.class);
        target.mMinTime = Utils.findRequiredViewAsType(source, R.id.min_time, "field 'mMinTime'", AppCompatTextView.class);
        target.mMaxTime = Utils.findRequiredViewAsType(source, R.id.max_time, "field 'mMaxTime'", AppCompatTextView.class);
        target.mPlayTimeWithDuration = Utils.findRequiredViewAsType(source, R.id.play_time_and_duration, "field 'mPlayTimeWithDuration'", AppCompatTextView.class);
        target.mVideoAnchor = Utils.findRequiredViewAsType(source, R.id.video_anchor, "field 'mVideoAnchor'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so that the field can be cleared before the views are released.
        VideoCutter target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here, so a view added there needs a
        // matching line here.
        target.mVideoView = null;
        target.mPlayIcon = null;
        target.mLeftDecSeek = null;
        target.mLeftIncSeek = null;
        target.mRightIncSeek = null;
        target.mRightDecSeek = null;
        target.mRangeSeek = null;
        target.mTimeLine = null;
        target.mPlaySeek = null;
        target.mMinTime = null;
        target.mMaxTime = null;
        target.mPlayTimeWithDuration = null;
        target.mVideoAnchor = null;
    }
}
