/*
 * Wraps an IjkMediaPlayer in a SurfaceView and exposes it to a MediaController through the control
 * interface. setVideoURI drops any earlier player, builds a new one, wires its callbacks and
 * starts asynchronous preparation. Until onPrepared sets prepared, calls that would need the
 * player return fixed values, and start and seek are only recorded. A surface callback attaches
 * the display whichever of surface and player exists first.
 */
package com.calvoto.videotomp3.videoplayer.ijkvideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Shows a video through an IjkMediaPlayer, sized to the video's aspect ratio. Calls made before
 * the player is prepared are kept: a seek is applied and a start is honoured once it is ready.
 */
public class IjkVideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    private IMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private MediaController mediaController;
    /**
     * Set only in onPrepared and cleared by release. Every call that needs a prepared player
     * checks it first.
     */
    private boolean prepared;
    /**
     * Set by start and cleared by pause and release; onPrepared starts playback only if it is
     * still set then.
     */
    private boolean startWhenPrepared;
    /**
     * Zero means no seek is pending.
     */
    private int seekWhenPrepared;
    /**
     * Both stay 0 until onPrepared reads them. While either is 0, onMeasure keeps the sizes the
     * measure specs give.
     */
    private int videoWidth;
    private int videoHeight;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Keeps the holder for a player made later; a player that already exists gets it
                // at once.
                surfaceHolder = holder;
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // The player loses its display with the surface, and surfaceCreated gives it the
                // next one.
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
    }

    public void setVideoURI(Uri uri) {
        // Frees any previous player and clears prepared and startWhenPrepared, so calls are
        // deferred again until the new player is prepared.
        release();
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // Reruns onMeasure now that the video size is known.
                requestLayout();
                if (mediaController != null) mediaController.setEnabled(true);
                // The pending seek runs before the listener and before the pending start, so
                // playback begins at the requested spot. Since prepared is already true, seekTo
                // goes straight to the player and clears the pending value.
                if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                if (startWhenPrepared) start();
            }
        });
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mediaController != null) mediaController.hide();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (mediaController != null) mediaController.hide();
                // Counts as handled only when an outside listener exists and returns true.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Only a surface that already exists is attached here; otherwise surfaceCreated
            // attaches one later.
            if (surfaceHolder != null) mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // As with the platform's VideoView, a source that can't be opened is reported as an error.
            if (onErrorListener != null) {
                // The player that failed stays in mediaPlayer with prepared false, so calls gated
                // on prepared keep returning their fixed values until release or another
                // setVideoURI.
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * null removes the controller; one that is set shows on a touch and drives this view.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        if (mediaController != null) {
            mediaController.setMediaPlayer(this);
            // getParent is null before the view is attached, and then this view itself becomes the
            // anchor.
            mediaController.setAnchorView(getParent() instanceof View
                    ? (View) getParent() : this);
            // A controller set before preparation stays disabled until onPrepared enables it.
            mediaController.setEnabled(prepared);
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void start() {
        if (prepared) mediaPlayer.start();
        // Before preparation this only records the request; onPrepared calls start again, and that
        // call reaches the player.
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
        // Clearing the flag means a pause made before preparation keeps playback from starting by
        // itself.
        startWhenPrepared = false;
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            // Only the latest request before preparation is kept; for example, seekTo(5000) then
            // seekTo(8000) applies 8000 ms.
            seekWhenPrepared = msec;
        }
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // -1 stands for an unknown length until the player is prepared.
        return prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        // stop is sent only to a prepared player, while release runs either way.
        if (prepared) mediaPlayer.stop();
        release();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    @Override
    public int getBufferPercentage() {
        // Only local files are played: all of it is there.
        return mediaPlayer != null ? 100 : 0;
    }

    /**
     * Pausing and seeking in both directions are always offered to the controller.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // IMediaPlayer does not expose the session; 0 lets the controller go without it.
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each press down toggles the controls, but only once the video is prepared.
        if (event.getAction() == MotionEvent.ACTION_DOWN && prepared && mediaController != null) {
            if (mediaController.isShowing()) mediaController.hide();
            else mediaController.show();
        }
        // With a controller set, every touch is consumed, even before preparation. Without one,
        // the SurfaceView's default handling decides.
        return mediaController != null || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the video's size for
        // UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Fit the video inside the space given, keeping its aspect ratio.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                // The products are compared as long so they can't overflow int. Example: a
                // 1920x1080 video in 1080x1920 space gives 1920*1920 > 1080*1080, so height
                // becomes 1080*1080/1920 = 607 after integer division.
                height = width * videoHeight / videoWidth;
            } else {
                // Here the height is the limit. Example: a 1080x1920 video in 1080x1080 space
                // gives width = 1080*1080/1920 = 607.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
