/*
 * Plays a video and lets the user choose a start and end time with a two-thumb range bar and four
 * fine-step buttons, then either hands that range back to the caller or cuts it into a new file
 * with an ffmpeg command. Control flows from onMediaLoaded (state 1, set URI) to the prepared
 * listener, which reads the duration, applies any range from the intent extras, enables the
 * controls and starts playback. Range changes pause playback and go through applyRangeChange,
 * which updates mStartPos and mEndPos and the time labels. A 100 ms poller on the main looper
 * moves the progress bar and stops playback at mEndPos. mPlayState is the shared state machine
 * that guards every playback call.
 */
package com.calvoto.videotomp3.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.ffmpeg.audio.FfmpegCommand.CommandBuilder;
import com.calvoto.ffmpeg.audio.VideoItem;
import com.calvoto.ffmpeg.container.ContainerFormat;
import com.calvoto.ffmpeg.container.FormatRegistry;
import com.calvoto.ffmpeg.container.MkvFormat;
import com.calvoto.ffmpeg.container.Mp4Format;
import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.encoder.VideoEncoderHelper;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.rangeseekbar.RangeSeekBar;
import com.calvoto.videotomp3.rangeseekbar.RangeSeekBarListener;
import com.calvoto.videotomp3.rangeseekbar.SeekButton;
import com.calvoto.videotomp3.rangeseekbar.TimeLineView;
import com.calvoto.videotomp3.videoplayer.ijkvideoview.IjkVideoView;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoCutter extends FileOpenActivity {

    /**
     * Fields marked with BindView are filled by ButterKnife.bind in onCreateActivity, so they are
     * null until that call.
     */
    @BindView(R.id.video_view)
    IjkVideoView mVideoView;

    @BindView(R.id.play_icon)
    FrameLayout mPlayIcon;

    @BindView(R.id.left_decrement_seek)
    SeekButton mLeftDecSeek;

    @BindView(R.id.left_increment_seek)
    SeekButton mLeftIncSeek;

    @BindView(R.id.right_increment_seek)
    SeekButton mRightIncSeek;

    @BindView(R.id.right_decrement_seek)
    SeekButton mRightDecSeek;

    @BindView(R.id.range_seek_bar)
    RangeSeekBar mRangeSeek;

    @BindView(R.id.timeline)
    TimeLineView mTimeLine;

    @BindView(R.id.playback_progress)
    AppCompatSeekBar mPlaySeek;

    @BindView(R.id.min_time)
    AppCompatTextView mMinTime;

    @BindView(R.id.max_time)
    AppCompatTextView mMaxTime;

    @BindView(R.id.play_time_and_duration)
    AppCompatTextView mPlayTimeWithDuration;

    /**
     * Tapping this layout toggles playback; its listener is attached only in onPrepared and
     * removed again by the error listener.
     */
    @BindView(R.id.video_anchor)
    RelativeLayout mVideoAnchor;


    /**
     * First item passed to onMediaLoaded; the error fallback, the save dialog and startCut all
     * read codecs, path, audio and size from it.
     */
    private VideoItem mMediaInfo;

    /**
     * All four are in milliseconds: start and end bound the selected range, mDuration is the media
     * length, and mResumePos holds the position saved in onPause for onResume.
     */
    private long mStartPos, mEndPos, mDuration, mResumePos;

    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
    private int mPlayState = 0;

    /**
     * Set only when onPrepared accepts a callback; the error listener checks it so that the range
     * setup runs once, through one path or the other.
     */
    private boolean mPrepared = false;

    private Handler mHandler = new Handler();

    /**
     * Maps each fine-step button to moveThumb on the low thumb (0) or high thumb (1) with a step
     * of 100L; the boolean is true for the two decrement buttons and false for the two increment
     * buttons.
     */
    private SeekButton.OnSeekListener mSeekListener = new SeekButton.OnSeekListener() {
        @Override
        public void onSeek(int resId) {
            switch (resId) {
                case R.id.left_decrement_seek:
                    mRangeSeek.moveThumb(0, 100L, true);
                    break;

                case R.id.left_increment_seek:
                    mRangeSeek.moveThumb(0, 100L, false);
                    break;

                case R.id.right_decrement_seek:
                    mRangeSeek.moveThumb(1, 100L, true);
                    break;

                case R.id.right_increment_seek:
                    mRangeSeek.moveThumb(1, 100L, false);
                    break;

            }
        }
    };

    /**
     * Main-looper handler that runs mProgressUpdater; pausePlayback removes its pending posts.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls the player every 100 ms while playing, keeps the progress bar visible only inside the
     * range, and stops the loop once the position reaches mEndPos.
     */
    private Runnable mProgressUpdater = new Runnable() {

        @Override
        public void run() {
            int pos = mVideoView.getCurrentPosition();
            if (pos >= mStartPos && pos <= mEndPos)
                mPlaySeek.setVisibility(View.VISIBLE);
            else
                mPlaySeek.setVisibility(View.INVISIBLE);

            mPlaySeek.setProgress(pos);
            // The label has the form "position - interval", so element 1 holds the interval text,
            // which is kept while the position part is rewritten.
            String [] string = mPlayTimeWithDuration.getText().toString().split("-");
            if(pos >= mStartPos && pos <= mEndPos )
                mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s", formatTime(pos, false),string[1].trim()));

            // At or past the end of the range, pausePlayback cancels the loop and state 5 makes
            // the next startPlayback seek back to mStartPos instead of resuming here; otherwise
            // the runnable posts itself again.
            if (pos >= mEndPos) {
                pausePlayback();
                mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s", formatTime(mEndPos, false),string[1].trim()));
                mPlayState = 5;
                mPlayIcon.setVisibility(View.VISIBLE);
            } else
                mUiHandler.postDelayed(this, 100);
        }
    };

    /**
     * Runs when the media ends before the poller stops it; it leaves the player in the same
     * completed state and label as reaching mEndPos.
     */
    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            mPlayState = 5;
            mUiHandler.removeCallbacks(mProgressUpdater);
            mPlayIcon.setVisibility(View.VISIBLE);
            mPlaySeek.setVisibility(View.INVISIBLE);
            String [] string = mPlayTimeWithDuration.getText().toString().split("-");
            mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s", formatTime(mEndPos, false),string[1].trim()));
        }
    };

    /**
     * Handles only the first error, thanks to the -1 guard. If the player never prepared, it still
     * sets up the range from the duration in mMediaInfo so the user can pick and save a range,
     * while tapping is detached and the video view is hidden.
     */
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (mPlayState == -1)
                return true;
            mPlayState = -1;
            mPlayIcon.setVisibility(View.INVISIBLE);
            if (!mPrepared) {
                mDuration = (int) mMediaInfo.getDuration();
                mStartPos = 0;
                mEndPos = mDuration;

                mRangeSeek.setDuration(mDuration);
                mRangeSeek.setSpanRange(1000L, mDuration);

                // Extras come from VideoCutterIntentBuilder; a missing end defaults to the full
                // duration. If setSelectedRange returns false, the range stays at 0 to mDuration.
                long startPos = getIntent().getLongExtra("ARG_START_POS", 0);
                long endPos = getIntent().getLongExtra("ARG_END_POS", mDuration);
                mStartPos = 0;
                mEndPos = mDuration;
                if (mRangeSeek.setSelectedRange(startPos, endPos)) {
                    mStartPos = startPos;
                    mEndPos = endPos;
                }

                mTimeLine.setVideo(Uri.fromFile(new File(mMediaInfo.getPath())), true);
                mPlaySeek.setMax((int) mDuration);
                mPlaySeek.setProgress(0);
                // Refreshes the labels for the low thumb; isPlayerReady is false in state -1, so
                // the state stays -1.
                applyRangeChange(0, -1);
                setControlsEnabled(true);
            }
            mVideoAnchor.setOnClickListener(null);
            mVideoView.setVisibility(View.INVISIBLE);
            return true;
        }


    };


    /**
     * Tapping the video area toggles play and pause; it only acts once the player is ready.
     */
    private DebouncedClickListener mVideoAnchorClickListener = new DebouncedClickListener(0L) {
        @Override
        public void onDebouncedClick(final View view) {
            VideoCutter.this.togglePlayback();
        }
    };

    /**
     * Accepts the callback only in state 1, so a late prepare after an error (-1) or a release (0)
     * is ignored. It then sets the duration, range and labels in the same way as the error
     * fallback.
     */
    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(final IMediaPlayer mp) {
            if (mPlayState != 1)
                return;
            mPrepared = true;
            mPlayState = 2;
            mDuration = mp.getDuration();
            mPlaySeek.setMax((int) mDuration);
            mPlaySeek.setProgress(0);
            mPlayIcon.setVisibility(View.VISIBLE);
            mRangeSeek.setDuration(mDuration);
            mRangeSeek.setSpanRange(1000L, mDuration);
            long startPos = getIntent().getLongExtra("ARG_START_POS", 0);
            long endPos = getIntent().getLongExtra("ARG_END_POS", mDuration);
            mTimeLine.setVideo(Uri.fromFile(new File(mMediaInfo.getPath())), true);

            mStartPos = 0;
            mEndPos = mDuration;

            if (mRangeSeek.setSelectedRange(startPos, endPos)) {
                mStartPos = startPos;
                mEndPos = endPos;
            }
            // Shows the first frame of the range; when the range starts at 0 it seeks to 100 ms
            // instead.
            mVideoView.seekTo(mStartPos > 0 ? (int) mStartPos : 100);

            mVideoAnchor.setOnClickListener(mVideoAnchorClickListener);
            applyRangeChange(0, -1);

            setControlsEnabled(true);
            // Playback starts by itself only when the prepared player is an IjkMediaPlayer
            // instance.
            if (mp instanceof IjkMediaPlayer) {
                startPlayback();
            }
        }
    };

    /**
     * Every range event pauses playback first. A single-thumb change passes that thumb's index
     * with moveThumb -1, while a value change passes 2 (both thumbs) and the moved thumb as
     * moveThumb.
     */
    private RangeSeekBarListener mRangeSeekListener = new RangeSeekBarListener() {

        @Override
        public void onStartTrackingTouch(final RangeSeekBar bar) {
        }


        @Override
        public void onRangeChanged(RangeSeekBar bar, int index, long value) {
            pausePlayback();
            applyRangeChange(index, -1);
        }

        @Override
        public void onRangeSeekBarValuesChanged(final RangeSeekBar bar, final int thumbIndex,
                                                final long minValue, final long maxValue) {
            pausePlayback();
            applyRangeChange(2, thumbIndex);
        }

        @Override
        public void onStopTrackingTouch(final RangeSeekBar bar) {
            pausePlayback();
        }
    };

    /**
     * Thumb index 0 is the low thumb, 1 the high thumb, 2 both, -1 none.
     */
    private void applyRangeChange(final int thumbIndex, final int moveThumb) {
        if (thumbIndex == -1)
            return;

        // Any thumb move marks a ready player as completed (5). The next start then seeks back to
        // the start of the range instead of resuming. A failed player stays in state -1.
        if (isPlayerReady())
            mPlayState = 5;

        mPlaySeek.setVisibility(View.INVISIBLE);

        long newTime;
        // With both thumbs, both positions are read and stored, and the preview seeks to the high
        // thumb when moveThumb is 1, otherwise to the low thumb.
        if (thumbIndex == 2) {
            final long min = getRangeValue(0);
            final long max = getRangeValue(1);
            final long interval = Math.abs(max - min);

            mMaxTime.setText(formatTime(max, true));
            mMinTime.setText(formatTime(min, true));
            mStartPos = min;
            mEndPos = max;
            String [] string = mPlayTimeWithDuration.getText().toString().split("-");
            // When the label splits into exactly two parts on "-", its second part is carried over
            // unchanged; otherwise the thumbs' distance is written as the interval.
            if(string.length == 2)
                mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s",
                        formatTime(moveThumb == 1 ? max : min, false),string[1].trim()));
            else
                mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s",
                        formatTime(moveThumb == 1 ? max : min, false), formatTime(interval, false)));
            newTime = moveThumb == 1 ? max : min;
            mVideoView.seekTo((int) newTime);
            if (isPlayerReady())
                mPlaySeek.setProgress(mVideoView.getCurrentPosition());
        } else {
            // Single-thumb path: the interval is the absolute distance to the other thumb. For
            // example, the low thumb at 5000 and the high thumb at 65000 give the label "00:05.0 -
            // 01:00.0".
            final long value = getRangeValue(thumbIndex);
            final long other = getRangeValue(thumbIndex == 0 ? 1 : 0);
            final long interval = Math.abs(value - other);

            // Only the moved thumb's field changes; the other bound keeps its stored value.
            if (thumbIndex == 0) {
                mMinTime.setText(formatTime(value, true));
                mMaxTime.setText(formatTime(other, true));
                mStartPos = value;
            } else if (thumbIndex == 1) {
                mMaxTime.setText(formatTime(value, true));
                mMinTime.setText(formatTime(other, true));

                mEndPos = value;
            }
            mPlayTimeWithDuration.setText(String.format(Locale.US, "%s - %s",
                    formatTime(value, false),
                    formatTime(interval, false)));

            newTime = value;
            // Seeks the preview to the moved edge so the shown frame matches the thumb.
            mVideoView.seekTo((int) newTime);
            if (isPlayerReady())
                mPlaySeek.setProgress(mVideoView.getCurrentPosition());
            DebugLog.log("OnRangeSeeked", "" + newTime);
        }
    }

    private long getRangeValue(final int thumbIndex) {
        return (long) mRangeSeek.getThumbValue(thumbIndex);
    }

    /**
     * Does nothing until the player is ready (states 2 to 5).
     */
    private void togglePlayback() {
        if (isPlayerReady()) {
            if (mVideoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Adjust timeline layout.
     */
    private void adjustTimelineLayout() {
        // Half of the pressed thumb size is added to both side margins of the timeline and used as
        // the side padding of the progress bar.
        int dimen = getResources().getDimensionPixelOffset(
                R.dimen.range_seek_pressed_thumb_height_width);
        // Odd sizes are rounded down so the half is exact; for example 25 px becomes 24, giving 12
        // px on each side.
        if (dimen % 2 != 0) { // normalize to even
            dimen = (dimen / 2) * 2;
        }

        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTimeLine.getLayoutParams();
        lp.setMargins(lp.leftMargin + (dimen / 2), 0, lp.rightMargin + (dimen / 2), 0);
        mTimeLine.setLayoutParams(lp);

        mPlaySeek.setPadding(dimen / 2, 0, dimen / 2, 0);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Views must be bound before setupListeners and adjustTimelineLayout touch them. Controls
        // stay disabled until onPrepared or the error fallback enables them.
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);
        ButterKnife.bind(this);
        setToolbarTitle(null);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adjustTimelineLayout();

        setupListeners();
        setControlsEnabled(false);
    }

    @Override
    protected void onMediaLoaded( final VideoItem[] mediaInfo) {
        // Only the first item is used, so the array must hold at least one.
        mMediaInfo = mediaInfo[0];

        Uri videoUri = Uri.fromFile(new File(mMediaInfo.getPath()));
        // State 1 must be set before setVideoURI, because onPrepared ignores any callback that
        // arrives in another state.
        mPlayState = 1;
        mVideoView.setVideoURI(videoUri);
    }

    private void setupListeners() {
        // No stock media controller; playback is driven only by the anchor tap and the range
        // controls.
        mVideoView.setMediaController(null);
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setOnErrorListener(mErrorListener);
        mVideoView.setOnPreparedListener(mPreparedListener);

        mRangeSeek.addListener(mRangeSeekListener);

        mLeftDecSeek.setOnSeek(mSeekListener);
        mLeftIncSeek.setOnSeek(mSeekListener);
        mRightIncSeek.setOnSeek(mSeekListener);
        mRightDecSeek.setOnSeek(mSeekListener);
    }

    private void setControlsEnabled(final boolean enabled) {
        mLeftDecSeek.setEnabled(enabled);
        mLeftIncSeek.setEnabled(enabled);
        mRightIncSeek.setEnabled(enabled);
        mRightDecSeek.setEnabled(enabled);
        mRangeSeek.setEnabled(enabled);
    }

    private void startPlayback() {
        // A completed player (state 5) seeks back to mStartPos first. start() runs only while
        // start is before end, but the icon, progress bar and poller are switched in either case.
        if (isPlayerReady()) {
            if (mPlayState == 5) {
                mVideoView.seekTo((int) mStartPos);
                mPlaySeek.setProgress(mVideoView.getCurrentPosition());
            }
            if (mStartPos < mEndPos) {
                mVideoView.start();
                mPlayState = 3;
            }
            mPlayIcon.setVisibility(View.INVISIBLE);
            mPlaySeek.setVisibility(View.VISIBLE);
            mUiHandler.post(mProgressUpdater);
        }
    }

    private void pausePlayback() {

        // Changes state and icon only when actually playing, yet it always cancels the poller, so
        // a pause also stops a poller started without playback.
        if (isPlayerReady() && mVideoView.isPlaying()) {
            mVideoView.pause();
            mPlayState = 4;
            mPlayIcon.setVisibility(View.VISIBLE);
        }

        mUiHandler.removeCallbacks(mProgressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position before pausing; onResume seeks back to it, and the user restarts
        // playback by tapping.
        if (isPlayerReady()) {
            mResumePos = mVideoView.getCurrentPosition();
            pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isPlayerReady()) {
            mVideoView.seekTo((int) mResumePos);
        }
    }

    private boolean isPlayerReady() {
        // Ready means states 2 to 5; error (-1), idle (0) and preparing (1) all block playback
        // calls.
        return mVideoView != null && mPlayState != -1
                && mPlayState != 0
                && mPlayState != 1;
    }

    @Override
    protected int getLayoutMode() {
        return 1;
    }

    @Override
    public Intent getParentActivityIntent() {
        Intent upIntent;

        // A view or send intent opens MainActivity as the Up target, otherwise the declared parent
        // is used; CLEAR_TOP clears any activities above an existing instance of that target.
        if (isViewOrSendIntent())
            upIntent = new Intent(this, MainActivity.class);
        else
            upIntent = super.getParentActivityIntent();

        if (upIntent != null)
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return upIntent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing resets the state to 0, so onPrepared and isPlayerReady reject any later player
        // callbacks.
        releasePlayer();
        mTimeLine.cancel();
    }

    private void releasePlayer() {
        pausePlayback();
        // Sets the state to 0, which isPlayerReady and onPrepared treat as idle.
        mVideoView.release();
        mPlayState = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_cutter_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_done);
        // The done item uses a custom action view, so its click listener is attached to that view.
        View actionView = menuItem.getActionView();

        actionView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                onDoneAction();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // In return-data mode, Up finishes with RESULT_CANCELED instead of navigating to the
            // parent.
            if ("ACTION_RETURN_DATA".equals(getIntent().getAction())) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDoneAction() {
        // Return-data mode puts the range in milliseconds on the launching intent and finishes
        // with RESULT_OK; otherwise the save dialog opens.
        if ("ACTION_RETURN_DATA".equals(getIntent().getAction())) {
            Intent intent = getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("EXTRA_START_POS", mStartPos)
                    .putExtra("EXTRA_END_POS", mEndPos);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            showSaveDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Up: return-data mode cancels the result, otherwise default handling
        // applies.
        if ("ACTION_RETURN_DATA".equals(getIntent().getAction())) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveDialog() {
        final View saveDialogView = LayoutInflater.from(this).inflate(R.layout.cutter_save_dialog,
                null);
        final EditText fileNameView = saveDialogView.findViewById(R.id.file_name);
        final RadioGroup cutModeGroup = saveDialogView.findViewById(R.id.cut_mode_group);

        // Quick mode is enabled and preselected only when the codecs map to an MP4 container;
        // otherwise slow mode is checked.
        ContainerFormat containerFormat = FormatRegistry.findFormat(mMediaInfo.getVideoCodec(),
                mMediaInfo.getAudioCodec());

        boolean mp4 = containerFormat instanceof Mp4Format;
        cutModeGroup.findViewById(R.id.cut_mode_quick).setEnabled(mp4);
        cutModeGroup.check(mp4 ? R.id.cut_mode_quick : R.id.cut_mode_slow);

        final LinearLayout removeAudioLinear = saveDialogView.findViewById(R.id.remove_audio);
        final CheckBox removeAudio = saveDialogView.findViewById(R.id.chk_remove_audio);

        // Without an audio track, the remove-audio row is disabled and its box is checked.
        removeAudioLinear.setEnabled(mMediaInfo.hasAudio());
        removeAudio.setChecked(!mMediaInfo.hasAudio());

        removeAudioLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAudio.toggle();
            }
        });
        // The default name is the input's base name, or the current time in milliseconds when that
        // base name is empty.
        String fileName = FileUtils.getBaseName(mMediaInfo.getPath());
        if (TextUtils.isEmpty(fileName))
            fileName = "" + System.currentTimeMillis();

        fileNameView.setText(fileName);
        fileNameView.setSelection(fileName.length());
        fileNameView.selectAll();
        fileNameView.requestFocus();

        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DarkDialogStyle)
                .setTitle(R.string.save_alert_title)
                .setView(saveDialogView)
                .setPositiveButton(R.string.cut, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startCut(fileNameView.getText().toString().trim(),
                                cutModeGroup.getCheckedRadioButtonId(),
                                removeAudio.isChecked());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).create();
        // The watcher is attached in onShow, after the dialog's buttons exist, and disables Cut
        // while the trimmed name is blank.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                fileNameView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before,
                                              final int count) {
                        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button != null)
                            button.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                  final int after) {
                    }
                });
            }
        });
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Builds an ffmpeg command that seeks on the input to mStartPos, takes duration seconds, and
     * either copies streams (quick mode) or re-encodes. It then hands the command to the
     * processing screen with the output path and duration.
     */
    private void startCut(String fileName, final int cutMode, final boolean removeAudio) {
        final ContainerFormat container = FormatRegistry.findFormat(mMediaInfo.getVideoCodec(),
                mMediaInfo.getAudioCodec());
        boolean containerSupported = container != null;

        // Codecs with no known container are written to MKV, and their audio bitrate is later
        // forced to 128.
        final ContainerFormat outputContainer = containerSupported ? container : new MkvFormat();

        long duration = mEndPos - mStartPos;

        String inputFile = mMediaInfo.getPath();

        boolean copyVideo = cutMode == R.id.cut_mode_quick;

        // Picks a free file for the name and extension in output directory 1, so existing files
        // are not overwritten.
        File file = CommonUtils.findAvailableFile(
                MyApp.getOutputDirectory(this, 1), fileName, outputContainer.getExtension(), 0);

        CommandBuilder command = new CommandBuilder().addDefaults();
        // -ss placed before -i makes ffmpeg seek in the input; mStartPos is formatted with the
        // pattern HH:mm:ss.SSS.
        command.addOption("-ss", CommonUtils.formatDateInLocale(Locale.US, "HH:mm:ss.SSS", mStartPos));
        command.addOption("-i", inputFile);

        // Audio is dropped when the user asked for it or when the source has none.
        if (removeAudio || !mMediaInfo.hasAudio())
            command.addFlag("-an");
        if (copyVideo) {
            command.addOption("-c", "copy");
        } else {
            if (!removeAudio && mMediaInfo.hasAudio()) {
                int bitRate = mMediaInfo.getAudioBitrate();
                // The bitrate has a floor of 128 kbit/s: 96 becomes 128, 192 stays 192, and an
                // unknown container always gets 128.
                if (!containerSupported) bitRate = 128;
                if (bitRate < 128) bitRate = 128;


                command.addOption("-acodec", outputContainer.getAudioCodec());
                command.addOption("-b:a", bitRate + "k");
            }
            boolean useH264 = VideoEncoderHelper.supportsH264(this, mMediaInfo.getWidth(),
                    mMediaInfo.getHeight());
            if (useH264) {
                boolean isRotated = false;

                // For 90 or 270 degree rotation the width and height are swapped for the scale
                // filter; for example 1920x1080 rotated 90 passes 1080 and 1920.
                if (mMediaInfo.getRotation() == 90 || mMediaInfo.getRotation() == 270)
                    isRotated = true;

                String scale = VideoEncoderHelper.getScaleFilter(
                        isRotated ? mMediaInfo.getHeight() : mMediaInfo.getWidth(),
                        isRotated ? mMediaInfo.getWidth() : mMediaInfo.getHeight());
                if (!TextUtils.isEmpty(scale)) {
                    command.addOption("-filter:v", scale);
                }
                // The H.264 path uses CRF 18 with the superfast preset; sizes that helper rejects
                // fall back to MPEG-4 with quality 4.
                command.addOption("-vcodec", "h264");
                command.addOption("-crf", "18");
                command.addOption("-preset", "superfast");
                command.addOption("-rc-lookahead", "25");
            } else {
                command.addOption("-vcodec", "mpeg4");
                command.addOption("-q:v", "4");
            }
        }
        // -t takes seconds, so the millisecond length is divided by 1000; for example 12345 ms
        // becomes "12.345".
        command.addOption("-t", duration / 1000D + "");
        command.addArg(file.getPath());

        // The range length in milliseconds is cast to int for the processing entry.
        startProcessing(ProcessingActivity.ProcessBuilder.create()
                .addProcess(command.build(), file.getAbsolutePath(),
                        getString(R.string.notif_converting_title), (int) duration,
                        1).build());
    }

    /*
        @returns format as [h:]mm:ss.d
    */
    private String formatTime(long millis, boolean forTimeline) {
        String output;
        // Whole seconds give hours, minutes and seconds, and millis/100 % 10 is the tenths digit.
        // For example, 3723456 ms becomes "1:02:03.4", while a time under an hour omits the hour
        // field.
        long seconds = millis / 1000;
        millis = millis / 100;

        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        if (hours > 0) {
            output = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            output = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }

        output += "." + (millis % 10);
        return output;
    }

    /**
     * Builds the Intent that opens this activity with a URI, an optional range and, when
     * requested, result mode.
     */
    public static class VideoCutterIntentBuilder {
        private Context mContext;

        private Uri mData;

        private long mStartPos;

        private long mEndPos;

        public VideoCutterIntentBuilder() {
        }

        public VideoCutterIntentBuilder setContext(Context mContext) {
            this.mContext = mContext;
            return this;
        }

        public VideoCutterIntentBuilder setData(Uri data) {
            mData = data;
            return this;
        }

        /**
         * Sets the start position of the cut range.
         *
         * @param startPos Start position.
         */
        public VideoCutterIntentBuilder setStartPos(long startPos) {
            this.mStartPos = startPos;
            return this;
        }

        /**
         * Sets the end position of the cut range.
         *
         * @param endPos End position.
         */
        public VideoCutterIntentBuilder setEndPos(long endPos) {
            this.mEndPos = endPos;
            return this;
        }

        public Intent createIntent(boolean forResult) {
            Intent intent = new Intent(mContext, VideoCutter.class);

            // Positions are added only when greater than 0, so 0 means unset and the activity
            // falls back to 0 and the full duration.
            if (mStartPos > 0)
                intent.putExtra("ARG_START_POS", mStartPos);

            if (mEndPos > 0)
                intent.putExtra("ARG_END_POS", mEndPos);

            // ACTION_RETURN_DATA switches Done, Back and Up to returning a result instead of
            // saving a file.
            if (forResult)
                intent.setAction("ACTION_RETURN_DATA");

            intent.setData(mData);
            return intent;
        }
    }
}
