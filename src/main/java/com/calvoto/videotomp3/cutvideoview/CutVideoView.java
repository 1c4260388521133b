/*
 * Plays a video through an IjkVideoView and limits playback to a trim window, given by
 * startPosition and endPosition in absolute milliseconds, while the seek bar shows progress
 * relative to the window start. The usual order is setVideoPath, then, once the player reports it
 * is prepared, initTrim runs with the full duration unless a caller already called initTrim. While
 * playing, PlaybackHandler polls the player every 10 ms to move the seek bar and pauses at the
 * window end. The controls fade in on a tap and fade out 2 s into playback. Prepared and error
 * callbacks from the single player are fanned out to listener lists, and onMeasure fits the view
 * to aspectRatio.
 */
package com.calvoto.videotomp3.cutvideoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.videoplayer.ijkvideoview.IjkVideoView;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class CutVideoView extends FrameLayout {

  /**
   * Message code for the polling loop; removing pending messages of this code stops the seek bar
   * from following the player.
   */
  private static final int MSG_SYNC_SEEK_BAR = 2;

  LinearLayout playEdit;
  ImageView playIcon;
  ImageView trimIcon;
  LinearLayout seekbarContainer;
  TextView currentTimeText;
  SeekBar seekBar;
  TextView totalTimeText;
  IjkVideoView videoView;

  /**
   * The handler reaches the view only through a weak reference, so a message still queued does not
   * keep the view reachable.
   */
  private final PlaybackHandler playbackHandler = new PlaybackHandler(this);
  /**
   * Carries only hideControlsTask; every show or hide removes the pending task before deciding
   * whether to post it again.
   */
  private Handler uiHandler = new Handler();
  private ObjectAnimator seekbarAnimator;
  private ObjectAnimator playEditAnimator;

  /**
   * Absolute trim bounds in ms; seek bar progress is always position minus startPosition.
   */
  private int startPosition;
  private int endPosition;
  private int maxPosition;
  /**
   * initTrim sets minPosition to 0 and maxPosition to the total duration; setTrimRange corrects
   * requested bounds against them.
   */
  private int minPosition;
  private int totalDuration;
  /**
   * Absolute position saved by pauseForSave, and restored by resumeFromPosition or by a repeated
   * prepare.
   */
  private int currentPosition;

  private Uri videoUri;

  private boolean hasDuration;
  /**
   * When true, the next startPlayback first seeks to startPosition; it is set on completion, on
   * reaching the window end, on player setup and by reloadTrim.
   */
  private boolean restartFromStart = true;
  private boolean controlsVisible = true;

  private double aspectRatio = 16f / 9f;

  /**
   * Until true, seeks do nothing, position reads return 0 and the play button is ignored; the
   * prepared fan-out is skipped once it is set.
   */
  private boolean prepared = false;

  /**
   * Each list holds the internal listener plus any added by callers; setupVideoView removes and
   * re-adds the internal one so it appears once.
   */
  private List<IMediaPlayer.OnPreparedListener> preparedListeners = new ArrayList<>();
  private List<IMediaPlayer.OnErrorListener> errorListeners = new ArrayList<>();

  public CutVideoView(Context context) {
    super(context);
    init();
  }

  public CutVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CutVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Posted with a 2 s delay whenever playback starts or the controls are shown while playing.
   */
  private Runnable hideControlsTask = new Runnable() {
    @Override
    public void run() {
      hideControls(1000);
    }
  };

  private void toggleControls() {
    if (areControlsVisible()) {
      hideControls(500);
    } else {
      showControls(500);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  public void setOnTrimClickListener(View.OnClickListener listener) {
    trimIcon.setOnClickListener(listener);
    trimIcon.setVisibility(listener == null ? GONE : VISIBLE);
  }

  /**
   * Polling stops first so the seek bar is not moved after the pause; showControls runs while the
   * player still plays and sets the pause icon, so the play icon is set again afterwards.
   */
  private void pausePlayback() {
    if (videoView != null && videoView.isPlaying()) {
      playbackHandler.removeMessages(MSG_SYNC_SEEK_BAR);
      showControls(0);
      videoView.pause();
      playIcon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.cutvideoview_play_button));
    }
  }

  /**
   * The seek runs before start so playback after completion or a window change begins at the
   * window start rather than where the player stopped.
   */
  private void startPlayback() {
    if (videoView == null) {
      return;
    }
    if (restartFromStart) {
      restartFromStart = false;
      seekTo(startPosition);
    }
    playbackHandler.sendEmptyMessage(MSG_SYNC_SEEK_BAR);
    uiHandler.postDelayed(hideControlsTask, 2000);
    videoView.start();
    playIcon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.cutvideoview_pause_button));
  }

  /**
   * The icon and the auto-hide timer are refreshed even when the controls are already visible.
   * Running animators are cancelled before the views are made visible, because a cancelled
   * fade-out sets them INVISIBLE in its cancel callback while playing.
   */
  private void showControls(int animationDuration) {
    uiHandler.removeCallbacks(hideControlsTask);
    if (videoView != null && videoView.isPlaying()) {
      uiHandler.postDelayed(hideControlsTask, 2000);
      playIcon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.cutvideoview_pause_button));
    } else {
      playIcon.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.cutvideoview_play_button));
    }

    if (areControlsVisible()) {
      return;
    }

    if (seekbarAnimator != null) {
      seekbarAnimator.cancel();
    }
    if (playEditAnimator != null) {
      playEditAnimator.cancel();
    }

    controlsVisible = true;

    seekbarContainer.setVisibility(View.VISIBLE);
    seekbarAnimator = ObjectAnimator.ofFloat(seekbarContainer, "alpha", 0f, 1f).setDuration(animationDuration);
    seekbarAnimator.start();

    playEdit.setVisibility(View.VISIBLE);
    playEditAnimator = ObjectAnimator.ofFloat(playEdit, "alpha", 0f, 1f).setDuration(animationDuration);
    playEditAnimator.start();
  }

  /**
   * While paused, controls are never hidden. The fade-out sets views INVISIBLE at its end only if
   * playback is still running.
   */
  private void hideControls(int animationDuration) {
    uiHandler.removeCallbacks(hideControlsTask);
    if (videoView == null || !videoView.isPlaying()) {
      // paused: controls are kept on screen
      if (!areControlsVisible()) {
        showControls(0);
      }
      return;
    }

    if (!areControlsVisible()) {
      return;
    }

    if (seekbarAnimator != null) {
      seekbarAnimator.cancel();
    }
    if (playEditAnimator != null) {
      playEditAnimator.cancel();
    }

    controlsVisible = false;

    seekbarAnimator = ObjectAnimator.ofFloat(seekbarContainer, "alpha", 1f, 0f).setDuration(animationDuration);
    seekbarAnimator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (videoView != null && videoView.isPlaying()) seekbarContainer.setVisibility(View.INVISIBLE);
      }

      @Override public void onAnimationCancel(Animator animation) {
        if (videoView != null && videoView.isPlaying()) seekbarContainer.setVisibility(View.INVISIBLE);
      }
    });

    playEditAnimator = ObjectAnimator.ofFloat(playEdit, "alpha", 1f, 0f).setDuration(animationDuration);
    playEditAnimator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (videoView != null && videoView.isPlaying()) playEdit.setVisibility(View.INVISIBLE);
      }

      @Override public void onAnimationCancel(Animator animation) {
        if (videoView != null && videoView.isPlaying()) playEdit.setVisibility(View.INVISIBLE);
      }
    });

    seekbarAnimator.start();
    playEditAnimator.start();
  }

  private boolean areControlsVisible() {
    return controlsVisible;
  }

  /**
   * Progress arrives relative to the window; for example with startPosition 5000 a drag to 3000
   * seeks to 8000. Polling is removed so the handler does not pull the thumb back during the drag,
   * and onStopTrackingTouch restarts it if playing.
   */
  private void onSeekBarProgress(int progress, boolean fromUser) {
    if (!prepared || !fromUser) {
      return;
    }
    progress += startPosition;
    playbackHandler.removeMessages(MSG_SYNC_SEEK_BAR);
    if (progress <= startPosition) {
      syncSeekProgress(startPosition);
      progress = startPosition;
      restartFromStart = false;
    } else if (progress >= endPosition) {
      syncSeekProgress(endPosition);
      progress = endPosition;
    } else {
      restartFromStart = false;
      updateTimeLabels();
    }
    seekTo(progress);
  }

  /**
   * On the first prepare, a missing duration is taken from the player as the whole video, then
   * setTrimRange applies the window, seeks to its start and resets the seek bar.
   */
  private void onVideoPrepared(IMediaPlayer mp) {
    // already prepared?
    if (prepared && videoView != null) {
      // A saved position outside the window falls back to the window start before the deferred
      // seek.
      if (currentPosition < startPosition || currentPosition > endPosition) {
        currentPosition = startPosition;
      }
      videoView.post(new Runnable() {
        @Override
        public void run() {
          seekTo(currentPosition);
        }
      });
      return;
    }

    prepared = true;

    if (!hasDuration) {
      initTrim((int) mp.getDuration(), 0, (int) mp.getDuration());
    }

    setTrimRange(startPosition, endPosition);

    updateTimeLabels();
  }

  /**
   * Partial seconds are dropped; for example 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
   * Locale.US keeps the digits ASCII.
   */
  private String formatTime(int timeMs) {
    int totalSeconds = timeMs / 1000;
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    Formatter formatter = new Formatter();
    if (hours > 0) {
      return formatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return formatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }
  }

  private void onPlaybackCompleted() {
    showControls(500);
    restartFromStart = true;
  }

  /**
   * Takes an absolute position. For example with a window 2000 to 10000, a position of 10003
   * pauses playback and sets progress to 8000.
   */
  private void syncSeekProgress(int progress) {
    if (progress >= endPosition) {
      pausePlayback();
      progress = endPosition;
      restartFromStart = true;
    }

    if (seekBar.isEnabled()) {
      seekBar.setProgress(progress - startPosition);
    }

    updateTimeLabels();
  }

  /**
   * The current label shows time into the window, not into the video; the total label shows the
   * window length.
   */
  private void updateTimeLabels() {
    currentTimeText.setText(formatTime(seekBar.getProgress()));
    totalTimeText.setText(formatTime(endPosition - startPosition));
  }

  /**
   * Clearing prepared lets the prepared fan-out run again for the new source.
   */
  private void setVideoURI(Uri uri) {
    if (uri == null) {
      return;
    }

    prepared = false;
    seekBar.setEnabled(true);
    setupVideoView();
    videoView.setVisibility(View.VISIBLE);
    videoView.seekTo(100);
    videoView.setVideoURI(uri);
    videoUri = uri;
    if (videoView != null) {
      videoView.requestFocus();
    }
  }

  public void setVideoPath(String videoPath) {
    if (videoPath == null) {
      return;
    }

    setVideoURI(Uri.fromFile(new File(videoPath)));
  }

  public int getCurrentPosition() {
    if (videoView != null && prepared) {
      return videoView.getCurrentPosition();
    } else {
      return 0;
    }
  }

  /**
   * Times outside the window are ignored, and times below 100 ms are raised to 100, so a window
   * starting at 0 seeks to 100.
   */
  public void seekTo(int time) {
    if (time < startPosition || time > endPosition) {
      return;
    }

    if (videoView != null && prepared) {
      videoView.seekTo(time < 100 ? 100 : time);
    }
  }

  /**
   * Does nothing before initTrim. Out-of-range bounds are corrected: a start below 0 or above
   * maxPosition becomes 0, and an end above maxPosition or before start becomes maxPosition; for
   * example with maxPosition 60000, (70000, 50000) becomes (0, 50000). The seek bar max becomes
   * the window length and its progress is reset to 0; an empty window, start equal to end, pauses
   * playback at once.
   */
  public void setTrimRange(int start, int end) {
    if (!hasDuration) {
      return;
    }
    if (start < minPosition || start > maxPosition || start > end || end > maxPosition) {
      start = start < 0 || start > maxPosition ? 0 : start;
      end = end > maxPosition || end < start ? maxPosition : end;
    }

    endPosition = end;
    startPosition = start;
    seekTo(startPosition);
    seekBar.setMax(endPosition - startPosition);
    syncSeekProgress(startPosition);
    currentPosition = startPosition;
  }

  /**
   * Init trim, {@link CutVideoView#setTrimRange(int, int)}
   *
   * @param totalDuration totalDuration of video
   */
  public void initTrim(int totalDuration, int min, int max) {
    // A non-positive duration leaves hasDuration false, so setTrimRange and reloadTrim stay
    // no-ops.
    if (totalDuration <= 0) {
      return;
    }

    // A requested window longer than the video becomes the whole video; for example duration 30000
    // with 0 to 40000 gives 0 to 30000.
    if (max - min > totalDuration) {
      min = 0;
      max = totalDuration;
    }

    minPosition = 0;
    maxPosition = totalDuration;
    this.totalDuration = totalDuration;
    hasDuration = true;
    setTrimRange(min, max);
  }

  /**
   * Stays 0 until initTrim accepts a duration.
   */
  public int getTotalDuration() {
    return totalDuration;
  }

  /**
   * @param endPosition new end position
   * @param startPosition new start position
   */
  public void reloadTrim(int startPosition, int endPosition) {
    // The next play begins at the new start. If an error dropped the player after it had prepared,
    // the player is set up again and the last URI is reloaded.
    if (!hasDuration) {
      return;
    }
    restartFromStart = true;
    setTrimRange(startPosition, endPosition);
    if (prepared && videoView == null) {
      seekBar.setEnabled(true);
      setupVideoView();
      videoView.setVisibility(View.VISIBLE);
      setVideoURI(videoUri);
    }
  }

  public int getStartPosition() {
    return startPosition;
  }

  public int getEndPosition() {
    return endPosition;
  }

  /**
   * Stores the position before pausing so resumeFromPosition can seek back to it.
   */
  public void pauseForSave() {
    if (prepared && videoView != null) {
      currentPosition = videoView.getCurrentPosition();
    }
    pausePlayback();
  }

  public void resumeFromPosition() {
    if (prepared && videoView != null) {
      if (restartFromStart) {
        currentPosition = startPosition;
      }
      // The seek is posted to the view's queue rather than run immediately.
      videoView.post(new Runnable() {
        @Override
        public void run() {
          seekTo(currentPosition);
        }
      });
    }
  }

  public void stopPlayback() {
    if(videoView!=null)
    {
      videoView.stopPlayback();
    }
  }

  /**
   * Returns -1 when the player was dropped after an error.
   */
  public int getDuration()
  {
    if(videoView!=null)
    {
      return videoView.getDuration();
    }
    return -1;
  }

  public int getTrimDuration() {
    return endPosition - startPosition;
  }

  /**
   * The layout is inflated into this view and the player is set up before the seek bar and touch
   * listeners are attached.
   */
  private void init() {
    setKeepScreenOn(true);

    final View root = LayoutInflater.from(getContext()).inflate(R.layout.cutvideoview, this);

    playEdit = root.findViewById(R.id.play_edit);
    playIcon = root.findViewById(R.id.icon_video_play);
    trimIcon = root.findViewById(R.id.icon_video_trim);
    seekbarContainer = root.findViewById(R.id.seekbar_container);

    currentTimeText = root.findViewById(R.id.time_current);
    seekBar = root.findViewById(R.id.seek_bar);
    totalTimeText = root.findViewById(R.id.time_total);

    currentTimeText.setText(formatTime(0));
    totalTimeText.setText(formatTime(0));

    setupVideoView();

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSeekBarProgress(progress, fromUser);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the auto-hide while the thumb is held so the controls stay on screen during a
        // drag.
        uiHandler.removeCallbacks(hideControlsTask);
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (videoView != null && videoView.isPlaying()) {
          playbackHandler.sendEmptyMessage(MSG_SYNC_SEEK_BAR);
          uiHandler.postDelayed(hideControlsTask, 2000);
        }
      }
    });

    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        toggleControls();
        return true;
      }
    });
    // Every touch is consumed so the detector sees whole gestures, including the up event that
    // onSingleTapUp needs.
    setOnTouchListener(new OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
      }
    });

    playIcon.setOnClickListener(new DebouncedClickListener(0L) {
      @Override
      public void onDebouncedClick(View v) {
        togglePlayback();
      }
    });
    // The trim button stays hidden until setOnTrimClickListener supplies a listener.
    trimIcon.setVisibility(GONE);
  }

  /**
   * One callback per event is registered on the player and forwards to every non-null listener in
   * the list; the error forward reports the error as handled whatever the listeners return.
   */
  private void setupVideoView() {
    restartFromStart = true;
    videoView = findViewById(R.id.video_loader);
    errorListeners.remove(internalErrorListener);
    errorListeners.add(internalErrorListener);
    videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
      @Override public boolean onError(IMediaPlayer mp, int what, int extra) {
        for (IMediaPlayer.OnErrorListener listener : errorListeners) {
          if (listener != null) {
            listener.onError(mp, what, extra);
          }
        }
        return true;
      }
    });


    preparedListeners.remove(internalPreparedListener);
    preparedListeners.add(internalPreparedListener);
    videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
      @Override public void onPrepared(IMediaPlayer mp) {
        // After the first prepare, later prepare callbacks for the same source are ignored.
        if (prepared) {
          return;
        }
        for (IMediaPlayer.OnPreparedListener listener : preparedListeners) {
          if (listener != null) {
            listener.onPrepared(mp);
          }
        }
      }
    });
    videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override public void onCompletion(IMediaPlayer iMediaPlayer) {
        onPlaybackCompleted();
      }
    });
  }

  /**
   * A null player means an error dropped it, so a toast is shown; taps before prepare do nothing.
   */
  private void togglePlayback() {
    if (videoView == null) {
      final Toast toast = Toast.makeText(getContext().getApplicationContext(), R.string.cannot_play_video, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }

    if (!prepared) {
      return;
    }

    if (videoView.isPlaying()) {
      pausePlayback();
    } else {
      startPlayback();
    }
  }

  private IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
    @Override public void onPrepared(IMediaPlayer mp) {
      onVideoPrepared(mp);
    }
  };

  /**
   * Hides and drops the player, stops polling, disables the seek bar and resets it to 0, and shows
   * the controls; togglePlayback then reports that the video cannot play until reloadTrim or
   * setVideoPath sets up a new player.
   */
  private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
      if (videoView != null) {
        videoView.setVisibility(INVISIBLE);
      }
      videoView = null;
      playbackHandler.removeMessages(MSG_SYNC_SEEK_BAR);
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updateTimeLabels();
      showControls(0);
      return true;
    }
  };

  /**
   * Null and duplicate listeners are ignored.
   */
  public void addOnPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
    if (preparedListener != null && !preparedListeners.contains(preparedListener)) {
      preparedListeners.add(preparedListener);
    }
  }

  public void addOnErrorListener(IMediaPlayer.OnErrorListener errorListener) {
    if (errorListener != null && !errorListeners.contains(errorListener)) {
      errorListeners.add(errorListener);
    }
  }

  /**
   * Negative ratios throw; 0 turns off the adjustment in onMeasure. A layout pass is requested
   * only when the value changes.
   */
  public void setAspectRatio(double aspectRatio) {
    if (aspectRatio < 0) {
      throw new IllegalArgumentException();
    }
    if (this.aspectRatio != aspectRatio) {
      this.aspectRatio = aspectRatio;
      requestLayout();
    }
  }

  /**
   * The padded area is fitted to aspectRatio; for example with ratio 16/9 and no padding,
   * 1080x1080 becomes 1080x607 by reducing height, and 1080x400 becomes 711x400 by reducing width.
   * Within 1% of the ratio the specs pass through unchanged. A zero height is treated as 1 to
   * avoid division by zero.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (!(aspectRatio > 0)) {
      // no need to adjust
    } else {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      height = height <= 0 ? 1 : height;
      int widthPadding = getPaddingLeft() + getPaddingRight();
      int heightPadding = getPaddingTop() + getPaddingBottom();
      width -= widthPadding;
      height -= heightPadding;
      double viewAspectRatio = (double) width / (double) height;
      double aspectDifference = aspectRatio / viewAspectRatio - 1;

      if (Math.abs(aspectDifference) < 0.01) {
        // no adjustment required
      } else {
        if (aspectDifference > 0) {
          // width priority, decrease height
          height = (int) (width / aspectRatio);
        } else {
          // height priority
          width = (int) (height * aspectRatio);
        }
        height += heightPadding;
        width += widthPadding;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void release() {
    pausePlayback();
    stopPlayback();
  }

  /**
   * Each message syncs the seek bar to the player position and schedules the next one 10 ms later
   * only while playing, so the loop ends by itself on pause, completion or a dropped player.
   */
  private static class PlaybackHandler extends Handler {

    private final WeakReference<CutVideoView> viewRef;

    PlaybackHandler(CutVideoView view) {
      viewRef = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      CutVideoView view = viewRef.get();
      if (view == null || view.videoView == null) {
        return;
      }

      view.syncSeekProgress(view.videoView.getCurrentPosition());

      if (view.videoView.isPlaying()) {
        sendEmptyMessageDelayed(MSG_SYNC_SEEK_BAR, 10);
      }
    }
  }
}
