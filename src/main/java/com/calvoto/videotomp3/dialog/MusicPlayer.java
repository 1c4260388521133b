/*
 * Shows a bottom-sheet dialog that plays one media file, given by a filesystem path, with
 * play/pause, 5-second skips and a seek bar. show() replaces any earlier instance tagged
 * "MusicPlayer" and passes the path in the arguments. onCreateView checks the path and wires the
 * controls, and loadTrackInfo fills in title, artist and art before preparePlayer starts
 * asynchronous preparation. Preparation tries AndroidMediaPlayer first, falls back to
 * IjkMediaPlayer, and hands the file to an external app if that also fails. The flags prepared,
 * completed and audioFocusState are shared by the controls, the player callbacks and the lifecycle
 * methods. A Handler polls the playback position every 100 ms while playing.
 */
package com.calvoto.videotomp3.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.calvoto.videotomp3audioconverter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MusicPlayer extends BottomSheetDialogFragment implements IMediaPlayer.OnCompletionListener {
    /**
     * Base URI for album art; loadTrackInfo appends the MediaStore album ID to it to get one
     * album's image.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    @BindView(R.id.album_art)
    ImageView mAlbumArt;
    @BindView(R.id.artist)
    AppCompatTextView mArtist;
    @BindView(R.id.btn_play_pause)
    FrameLayout mBtnPlayPause;
    @BindView(R.id.content)
    RelativeLayout mContent;
    @BindView(R.id.fast_fwd)
    FrameLayout mFastForward;
    @BindView(R.id.fast_rewind)
    FrameLayout mFastRewind;
    @BindView(R.id.iv_play)
    AppCompatImageView mIvPlay;
    @BindView(R.id.pb_loading)
    FrameLayout mPbLoading;
    @BindView(R.id.play_time)
    AppCompatTextView mPlayTime;
    @BindView(R.id.seek_bar)
    SeekBar mSeekBar;
    @BindView(R.id.seek_container)
    FrameLayout mSeekContainer;
    @BindView(R.id.title)
    AppCompatTextView mTitle;
    @BindView(R.id.total_time)
    AppCompatTextView mTotalTime;
    private AudioManager audioManager;
    /**
     * -1 means no focus is held. play() requests focus only while this is not AUDIOFOCUS_GAIN, and
     * pause(true) and onCompletion reset it to -1.
     */
    private int audioFocusState = -1;
    /**
     * Captured in onPause so that onResume restarts only playback that was actually running.
     */
    private boolean wasPlayingBeforePause;
    /**
     * Set when playback reached the end: through onCompletion, a fast-forward past the end, or a
     * drag to the maximum. play() then seeks to 0 first, so pressing play after the end restarts
     * the track.
     */
    private boolean completed;
    private Handler handler = new Handler();
    /**
     * Copies the player position into the seek bar and reschedules itself every 100 ms. play and
     * onStopTrackingTouch post it; pause, onCompletion and the start of a drag remove it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setProgress((int) mediaPlayer.getCurrentPosition());
            updateProgressText();
            handler.postDelayed(progressUpdater, 100);
        }
    };
    /**
     * True from the first onPrepared until the next preparePlayer or releasePlayer. Seeking and
     * both skip buttons ignore input while it is false, and the error handling uses it to choose a
     * fallback.
     */
    private boolean prepared = false;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time text follows every change, including the programmatic ones made by
            // progressUpdater. Only user drags move the player, and only after preparation.
            updateProgressText();
            if (prepared) {
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                    // A drag to the very end counts as completion, so the next play restarts from
                    // zero.
                    completed = (progress == seekBar.getMax());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // we don't want to continue updating the seekBar and text
            // if the user is manually dragging the scrubber
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Polling resumes only while the player is still playing. When paused, the bar keeps
            // the dragged position.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // start updating the progress text and seek bar again
                // at equal intervals
                handler.post(progressUpdater);
            }
        }
    };
    private String path;
    private IMediaPlayer mediaPlayer;

    /**
     * Finds a fragment under the same "MusicPlayer" tag that show() uses, dismisses it and removes
     * it, so a new player replaces the old one instead of stacking on it.
     */
    private static void dismissExistingPlayer(FragmentManager fragmentManager) {
        Fragment existingFragment = fragmentManager.findFragmentByTag("MusicPlayer");
        if (existingFragment != null) {
            DialogFragment fragment = (DialogFragment) existingFragment;
            fragment.dismiss();
            fragmentManager.beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Entry point. The path goes into the arguments under "path", and onCreateView reads it back
     * from there.
     */
    public static void show(AppCompatActivity activity, String path) {
        MusicPlayer fragment = new MusicPlayer();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style
                .MusicPlayerBottomSheetTheme);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        dismissExistingPlayer(fragmentManager);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Adding with a tag and no container lets the DialogFragment show itself as a dialog. The
        // tag is what dismissExistingPlayer searches for.
        ft.add(fragment, "MusicPlayer");
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.music_player, container, false);
        ButterKnife.bind(this, v);
        mSeekBar.setPadding(0, 0, 0, 0);
        final Bundle args = getArguments();
        // Each early exit dismisses but still returns the inflated view. The controls are never
        // wired on these paths and no player is created.
        if (getActivity() == null) {
            dismiss();
            return v;
        }
        // play() and pause() use this for audio focus; pause() checks it for null.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (args == null) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string
                    .unable_play_music, true);
            dismiss();
            return v;
        }
        path = args.getString("path");
        if (TextUtils.isEmpty(path)) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string
                    .unable_play_music, true);
            dismiss();
            return v;
        }
        File file = new File(path);
        if (!file.exists()) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string
                    .file_not_exist, true);
            dismiss();
            return v;
        }

        mBtnPlayPause.setOnClickListener(playPauseListener);
        // Rewind goes back 5000 ms from the seek bar position, clamped at 0. For example, 3200 -
        // 5000 = -1800 becomes 0. It clears completed because the position is no longer at the
        // end.
        mFastRewind.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (!prepared) {
                    return;
                }
                final long pos = mSeekBar.getProgress();
                long rewindPos = pos - 5 * 1000L;
                if (rewindPos < 0) {
                    rewindPos = 0;
                }
                mediaPlayer.seekTo(rewindPos);
                mSeekBar.setProgress((int) rewindPos);
                completed = false;
            }
        });
        // Fast-forward adds 5000 ms. At or past the maximum it pauses, jumps to the end and marks
        // completed. For example, with max 60000, a progress of 57000 gives 62000, so it jumps to
        // the end; a progress of 50000 just seeks to 55000.
        mFastForward.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (!prepared) {
                    return;
                }
                long pos = mSeekBar.getProgress();
                pos = pos + 5 * 1000L;
                final long duration = mSeekBar.getMax();
                if (pos >= duration) {
                    // pause(false) keeps audio focus; only playback and polling stop.
                    pause(false);
                    mediaPlayer.seekTo(duration);
                    mSeekBar.setProgress((int) duration);
                    completed = true;
                } else {
                    mediaPlayer.seekTo(pos);
                    mSeekBar.setProgress((int) pos);
                    completed = false;
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Runs last, after all controls and the seek listener are wired.
        loadTrackInfo();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Only the release of Back is consumed, and it dismisses. The press and other keys
            // return false and go to the dialog's default handling.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog
                bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog
                (savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Once shown, the sheet is made non-hideable so it cannot be dragged away, while a
                // tap outside still cancels. If the sheet view is not found, the dialog is made
                // non-cancelable instead.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                bottomSheetDialog.setCanceledOnTouchOutside(true);
                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    bottomSheetBehavior.setHideable(false);
                } else {
                    setCancelable(false);
                }
            }
        });
        return bottomSheetDialog;
    }

    private void loadTrackInfo() {
        if (getActivity() == null) {
            dismiss();
            return;
        }
        // Until onPrepared runs, the times show "--" and seeking is blocked.
        prepared = false;
        mTotalTime.setText("--");
        mPlayTime.setText("--");
        // The title defaults to the file's base name. A MediaStore row or RingtoneHelper replaces
        // it.
        String title = FileUtils.getBaseName(path);
        mTitle.setText(title);
        mArtist.setText(null);
        final int type = FileUtils.getFileType(path);
        // Video files skip the MediaStore lookup. Art is loaded from the file itself and the
        // title comes from RingtoneHelper.
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            Glide.with(getActivity()).load(new File(path))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mAlbumArt);
            mTitle.setText(RingtoneHelper.getTitle(getActivity(), path));
            mArtist.setText(null);
            preparePlayer(true);
            return;
        }
        final ContentResolver res = getActivity().getContentResolver();
        Cursor cursor = null;
        try {
            final String[] projection = new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID,
            };
            // Matches the MediaStore row by exact DATA path. The getString/getLong calls below
            // read columns by position (1 title, 2 artist, 3 album ID), so reordering the
            // projection breaks them.
            cursor = res.query(MediaStore.Audio.Media.getContentUriForPath
                            (path),
                    projection, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
            // If no row matches, the base-name title and the empty artist stay, and playback still
            // proceeds.
            if (cursor != null && cursor.moveToFirst()) {
                String songName = cursor.getString(1);
                String artistName = cursor.getString(2);
                long albumId = cursor.getLong(3);
                Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
                Glide.with(getActivity()).load(uri)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mAlbumArt);
                mTitle.setText(songName);
                mArtist.setText(artistName);
                // MediaStore's unknown-artist placeholder is shown as an empty artist line.
                if ((MediaStore.UNKNOWN_STRING).equals(artistName)) {
                    artistName = null;
                    mArtist.setText(artistName);
                }
            }
            // Preparation starts whether the lookup succeeded or, in the catch below, threw.
            preparePlayer(true);
        } catch (Exception e) {
            preparePlayer(true);
        } finally {
            // Errors while closing are swallowed, so they cannot disturb preparation, which has
            // already started.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * true builds an AndroidMediaPlayer and false an IjkMediaPlayer with options. loadTrackInfo
     * always passes true; false comes only from the fallback paths below, giving the order native,
     * then Ijk, then external app.
     */
    private void preparePlayer(boolean nativePlayer) {
        if (getActivity() == null) {
            dismiss();
            return;
        }
        prepared = false;
        try {
            if (nativePlayer) {
                mediaPlayer = new AndroidMediaPlayer();
            } else {
                IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer
                        .SDL_FCC_RV32);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                // With start-on-prepared off, starting is left to the play call in onPrepared.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vn", "1");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 8);
                mediaPlayer = ijkMediaPlayer;
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // This fragment's onCompletion resets the controls when the track ends.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(getActivity(), Uri.fromFile(new File
                    (path)));
            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // The spinner is hidden on every onPrepared, but the duration setup and the
                    // autostart run only on the first call because of the prepared gate.
                    mPbLoading.setVisibility(View.INVISIBLE);
                    mContent.setVisibility(View.VISIBLE);
                    if (!prepared) {
                        prepared = true;
                        // we are done loading, so display the track metadata
                        // set max of seek bar once MediaMetadata has loaded
                        mSeekBar.setMax((int) mediaPlayer.getDuration());
                        // display the total duration of the track
                        mTotalTime.setText(formatTime((int) mp.getDuration()));

                        // set play time display and seek bar position while it's playing
                        updateProgressText();
                        // With force false, playback starts only if audio focus is granted.
                        // Otherwise the track stays paused with the play icon.
                        play(false);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // Before prepare, an AndroidMediaPlayer error releases it and retries with
                    // IjkMediaPlayer. An IjkMediaPlayer error before prepare goes to an external
                    // app. Any error after prepare shows a toast and closes. Every case is
                    // reported as handled.
                    if (!prepared && mp instanceof AndroidMediaPlayer) {
                        // The failed native player is released, and a fresh IjkMediaPlayer is
                        // built with its own listeners.
                        mp.release();
                        preparePlayer(false);
                        return true;
                    }
                    if (prepared) {
                        if (getActivity() != null) {
                            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R
                                    .string.unable_play_music, true);
                        }
                        dismiss();
                    } else {
                        openExternalPlayer();
                    }
                    return true;
                }
            });
            // Asynchronous: the result arrives through onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException
                ex) {
            // Synchronous failures, such as a setDataSource exception, follow the same order as
            // onError: a native failure retries with Ijk, and an Ijk failure goes to the external
            // app.
            if (!prepared && nativePlayer) {
                preparePlayer(false);
                return;
            }
            openExternalPlayer();
        }
    }

    /**
     * Builds a view intent for the path. If no app can handle it, a toast is shown. The dialog is
     * dismissed in both cases.
     */
    private void openExternalPlayer() {
        if (getActivity() == null) {
            dismiss();
            return;
        }
        Intent intent = CommonUtils.createViewFileIntent(getActivity(), path);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R
                    .string.unable_play_music, true);
        }
        dismiss();
    }

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback();
        }
    };

    /**
     * User toggles pass force=true: play starts even if the focus request fails, and pause gives
     * up focus.
     */
    private void togglePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pause(true);
        } else {
            play(true);
        }
    }

    /**
     * force starts playback even when the focus request is denied. Focus is requested only when
     * not held; after pause(true) resets the state to -1, the next play asks again.
     */
    private void play(boolean force) {
        if (mediaPlayer == null) {
            return;
        }
        // Keeps the screen on while playing; pause() clears the flag.
        keepScreenOn();
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = audioManager.requestAudioFocus(audioFocusListener, AudioManager
                    .STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN || force) {
            // After completion the track restarts from 0 instead of ending again at once.
            if (completed) {
                mediaPlayer.seekTo(0L);
            }
            mediaPlayer.start();
            mIvPlay.setImageResource(R.drawable.ic_white_pause_36);
            // start updating the track's playback progress
            handler.post(progressUpdater);
            completed = false;
        }
    }

    /**
     * force also abandons audio focus and resets the state to -1; this happens before the null
     * check, so focus is released even with no player. The focus-loss callbacks pass false, which
     * keeps the state, so a later AUDIOFOCUS_GAIN can resume through play(false).
     */
    private void pause(boolean force) {
        if (force) {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioFocusState = -1;
            }
        }
        if (mediaPlayer == null) {
            return;
        }
        clearScreenOn();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mIvPlay.setImageResource(R.drawable.ic_play_white_36);
        // update mIvPlay to its pause image
        // stop updating the seek bar now that the track is paused
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * pause(true) gives up focus and stops polling. prepared is cleared before release so that
     * seeks and skips ignore the player, and nulling the reference makes togglePlayback and play
     * return early.
     */
    private void releasePlayer() {
        pause(true);
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must be read before pause(true) stops playback.
        wasPlayingBeforePause = (prepared && mediaPlayer.isPlaying());
        pause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback that onPause stopped goes on.
        if (wasPlayingBeforePause) {
            play(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only when the fragment is destroyed.
        releasePlayer();
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager
            .OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any focus loss pauses but keeps the focus state, and regaining focus resumes. The
            // duckable loss also pauses instead of lowering the volume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Pause playback
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                play(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause(false);
            }
        }
    };

    /**
     * The flag is set on the host activity's window, not on the dialog's window.
     */
    private void keepScreenOn() {
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void clearScreenOn() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * At the end: the icon returns to play, polling stops, and the bar snaps to its maximum. That
     * snap updates the time text but does not seek, because it is not from the user. Focus is
     * released and completed is set so the next play restarts.
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        mIvPlay.setImageResource(R.drawable.ic_play_white_36);
        handler.removeCallbacks(progressUpdater);
        mSeekBar.setProgress(mSeekBar.getMax());
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        audioFocusState = -1;
        completed = true;
    }

    /**
     * Splits milliseconds into h:mm:ss, or mm:ss when under an hour. For example, 3725000 ms is
     * 3725 s, which is 62 min, which is 1 h; it prints "1:02:05". 65000 ms prints "01:05".
     */
    private String formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = (seconds / 60);
        final int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Dismisses with state loss allowed and ignores an IllegalStateException, so the many
     * early-exit and error paths can call it at any lifecycle point.
     */
    @Override
    public void dismiss() {
        try {
            dismissAllowingStateLoss();
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * The time text is derived from the seek bar progress, not from the player, so during a drag
     * it shows the dragged time.
     */
    private void updateProgressText() {
        final int progress = mSeekBar.getProgress();
        String progressText = formatTime(progress);
        mPlayTime.setText(progressText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
