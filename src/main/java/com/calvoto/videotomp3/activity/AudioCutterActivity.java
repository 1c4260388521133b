/*
 * Lets the user pick a range of an audio or video file on a waveform with two draggable markers,
 * play that range, and save it through ffmpeg or hand the range back to the caller. initContent
 * reads the requested range and save folder from the intent and checks storage permission.
 * loadAudioFile then probes the file, and a short file with a real video stream is first converted
 * to audio by AudioCutter. loadWaveform, initPlayer and onPlayerPrepared then set the duration and
 * range and start drawing the waveform. Marker, touch and seek-button callbacks keep the
 * millisecond range (startPos, endPos) and the pixel range (startPixel, endPixel) in step, while
 * updateRunnable refreshes the labels every 100 ms. saveCut leads either to a result intent, a
 * background stream copy, or a save dialog whose reply message builds a command for
 * ProcessingActivity.
 */
package com.calvoto.videotomp3.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.storage.file.utils.FileUtils;
import com.calvoto.ffmpeg.MediaUtils;
import com.calvoto.ffmpeg.ShellObserver;
import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.codec.types.BaseCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;
import com.calvoto.ffmpeg.codec.types.CodecRegistry;
import com.calvoto.ffmpeg.audio.codec.AacCodec;
import com.calvoto.ffmpeg.audio.codec.AmrNbCodec;
import com.calvoto.ffmpeg.audio.codec.M4aFormat;
import com.calvoto.ffmpeg.audio.codec.Mp3Codec;
import com.calvoto.ffmpeg.audio.codec.OggVorbisCodec;
import com.calvoto.ffmpeg.audio.codec.OpusCodec;
import com.calvoto.ffmpeg.lossless.WavFormat;
import com.calvoto.ffmpeg.audio.codec.FdkAacCodec;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.audiocutter.AudioCutter;
import com.calvoto.videotomp3.audiocutter.soundfile.SoundFile;
import com.calvoto.videotomp3.audiocutter.view.MarkerView;
import com.calvoto.videotomp3.audiocutter.view.WaveformView;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.dialog.CutAudioSaveDialog;
import com.calvoto.videotomp3.helper.AdHelper;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.calvoto.videotomp3.model.TagData;
import com.calvoto.videotomp3.rangeseekbar.SeekButton;
import com.calvoto.videotomp3audioconverter.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioCutterActivity extends BaseAdActivity implements
        WaveformView.WaveformListener,
        MarkerView.MarkerListener {

    /**
     * Intent extra keys shared by createIntent and initContent; the result extras written by
     * buildResultIntent and saveAudioFile use separate literal keys.
     */
    private static final String ARG_WRITE_TO_FILE = "ARG_WRITE_TO_FILE";
    private static final String ARG_START_POS = "ARG_START_POS";
    private static final String ARG_END_POS = "ARG_END_POS";
    private static final String ARG_SAVE_DIR_URI = "ARG_SAVE_DIR_URI";
    private static final String ARG_SHOW_CUT_MODE = "ARG_SHOW_CUT_MODE";

    /**
     * 1,800,000 ms is 30 minutes; loadAudioFile offers the audio conversion only for files shorter
     * than this that carry a non-image video stream.
     */
    private static final int MAX_CONVERT_DURATION_MS = 1800000;

    /**
     * Convenience form for a plain path: a null path becomes an empty Uri, so loadAudioFile
     * reports a read error instead of crashing, and -1/-1 asks for the whole file as the initial
     * range.
     */
    public static Intent createIntent(Context context, String path) {
        return createIntent(context, path == null ? Uri.parse("") : Uri.parse(path), null, -1, -1, true, true);
    }

    /**
     * startPos and endPos are milliseconds; initContent ignores them unless 0 <= startPos <
     * endPos. saveDir may be null, in which case the default output folder is used.
     */
    public static Intent createIntent(Context context, Uri dataUri, Uri saveDir, int startPos, int endPos, boolean writeToFile, boolean showCutMode) {
        return new Intent(context, AudioCutterActivity.class)
                .putExtra(ARG_WRITE_TO_FILE, writeToFile)
                .putExtra(ARG_START_POS, startPos)
                .putExtra(ARG_END_POS, endPos)
                .putExtra(ARG_SAVE_DIR_URI, saveDir)
                .putExtra(ARG_SHOW_CUT_MODE, showCutMode)
                .setData(dataUri);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // Set first so that leaving by any path before a save reports a cancelled result; only the
        // save paths replace it with RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
        mediaPlayer = null;
        isPlaying = false;

        Intent intent = getIntent();
        int startPos = intent.getIntExtra(ARG_START_POS, -1);
        int endPos = intent.getIntExtra(ARG_END_POS, -1);
        // An absent or empty range, such as start 5000 and end 5000, is reset to -1/-1, which
        // onPlayerPrepared later turns into the whole file (0 to duration).
        if (startPos < 0 || endPos <= startPos) {
            initialStart = -1;
            initialEnd = -1;
        } else {
            initialStart = startPos;
            initialEnd = endPos;
        }
        // customSaveDir stays whatever FileUtils returns for a missing extra; buildOutputPath
        // falls back to the default folder whenever it is null or cannot be created.
        customSaveDir = FileUtils.getPathFromUri(this, (Uri) intent.getParcelableExtra(ARG_SAVE_DIR_URI));
        writeToFile = intent.getBooleanExtra(ARG_WRITE_TO_FILE, true);

        // An interstitial is prepared only when the cut may be written to a file and the cut-mode
        // flow is shown, so every later check for interstitialAd must also handle null.
        if (writeToFile && intent.getBooleanExtra(ARG_SHOW_CUT_MODE, true))
            interstitialAd = AdHelper.createInterstitialAd(this, null);

        // Request code 6 ties the permission answer to onActivityResult, which loads the file on
        // success or finishes the activity on refusal.
        if (PermissionsRequestActivity.hasStoragePermissions(this))
            loadAudioFile();
        else
            PermissionsRequestActivity.requestStoragePermissions(this,
                    new String[]{getString(R.string.permission_storage_need_cut_audio), getString(R.string.permission_storage_need_cut_audio_settings)},
                    6);
    }

    @Override
    public Intent getParentActivityIntent() {
        // For a view or share intent the parent is always MainActivity; otherwise the
        // manifest-declared parent is used and may be null.
        Intent intent = isViewOrSendIntent() ?
                new Intent(this, MainActivity.class) : super.getParentActivityIntent();

        // CLEAR_TOP makes the navigation return to an existing parent instance instead of stacking
        // a new one on top of this screen.
        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void showBanner(AdView adView) {
        super.showBanner(adView);
        // Runs 100 ms after the banner is shown so the waveform recomputes its heights and the
        // markers are repositioned against the new layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waveform != null)
                    waveform.invalidateHeights();
                updateMarkerLayout();
            }
        }, 100);
    }

    private void loadAudioFile() {
        Intent intent = getIntent();
        // A share intent carries the file as a stream extra rather than as intent data, so the Uri
        // is read from the appropriate place before it is turned into a path.
        Uri data = Intent.ACTION_SEND.equals(intent.getAction()) ?
                ShareCompat.IntentReader.from(this).getStream() : intent.getData();
        String filename = FileUtils.getPathFromUri(this, data);
        // An unresolvable Uri or a missing file both end in showError, whose dialog finishes the
        // activity on OK or dismiss.
        if (TextUtils.isEmpty(filename)) {
            showError(new IOException(), getString(R.string.cut_read_error));
            return;
        }
        File file = new File(filename);
        if (!file.exists()) {
            showError(new IOException(), getString(R.string.file_not_exist));
            return;
        }

        inputFile = file;
        // Opens the probe on the original file; sourceFile keeps that original for every ffmpeg
        // save command even if inputFile is later swapped for a converted copy.
        if (!InfoGrabber.init(file = sourceFile = inputFile)) {
            InfoGrabber.close();
            showError(new Exception(), getResources().getText(R.string.cut_read_error));
            return;
        }

        // All three values are read before close(), since the probe is closed immediately after
        // the codec lookup and is not touched again here.
        String audioCodecName = InfoGrabber.getAudioCodecName();
        String videoCodecName = InfoGrabber.getVideoCodecName();
        double duration = InfoGrabber.getVideoDuration();

        // A file without an audio stream cannot be cut, so the probe is closed and the activity
        // ends through the error dialog.
        if (TextUtils.isEmpty(audioCodecName)) {
            InfoGrabber.close();
            showError(new IllegalArgumentException(), getString(R.string.cut_no_audio));
            return;
        }

        BaseCodec inputCodec = CodecRegistry.findCodec(audioCodecName);
        InfoGrabber.close();

        // An unrecognised codec leaves outputExtension null, which makes saveAudioFile treat the
        // file as having no original format and skip the stream-copy options.
        outputExtension = inputCodec == null ? null : inputCodec.getCodecName().toLowerCase();
        boolean wavOutput = inputCodec instanceof WavFormat;
        // A WAV stream inside a file whose name does not end in the WAV extension is saved under
        // the M4A format name instead of WAV.
        if (wavOutput
                && !file.getAbsolutePath()
                .toLowerCase()
                .endsWith(CodecRegistry.findCodecByName(outputExtension).getExtension()))
            outputExtension = new M4aFormat().getCodecName();

        // Because && binds tighter than ||, the "s16" check applies only to the FDK AAC case; MP3,
        // AAC, WAV and AMR-NB qualify without it.
        fastCopy = inputCodec instanceof Mp3Codec
                || inputCodec instanceof AacCodec
                || wavOutput
                || inputCodec instanceof FdkAacCodec
                && audioCodecName.toLowerCase().contains("s16")
                || inputCodec instanceof AmrNbCodec;
        // fastCopy is passed to waveform.load later, and it is only kept when SoundFile also
        // reports the file as supported audio.
        fastCopy = fastCopy && SoundFile.isSupportedAudio(inputFile.getAbsolutePath());

        // markersMoved stays false until a marker is nudged, letting onWaveformDrawn relayout the
        // markers on every redraw.
        markersMoved = false;
        fileTitle = RingtoneHelper.getTitle(this, filename);
        initViews();

        // Short files with a real video stream are converted to audio first
        if (duration * 1000 > MAX_CONVERT_DURATION_MS || TextUtils.isEmpty(videoCodecName) || isImageCodec(videoCodecName)) {
            loadWaveform();
        } else {
            // The activity may have been closed while the permission screen or probe ran; showing
            // a dialog then would fail.
            if (isFinishing() || isDestroyed())
                return;

            // Cancelling or dismissing this dialog finishes the activity, so the waveform is never
            // loaded from an unconverted video.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cut_note)
                    .setMessage(R.string.cut_audio_convert_message)
                    .setPositiveButton(R.string.convert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startConversion();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void startConversion() {
        // Any earlier dialog is dropped so only one progress dialog is referenced and dismissed
        // later.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        audioCutterTask = AudioCutter.create(AudioCutterActivity.this, inputFile);
        progressDialog = new ProgressDialog(this, R.style.LightDialogTheme_ProgressDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.converting));
        // Cancelling stops the conversion task before finishing, so its callbacks no longer reach
        // this activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                audioCutterTask.cancel();
                finish();
            }
        });
        // The dialog is not cancelable, so Back is caught here on key-up and routed through
        // cancel(), which triggers the cancel listener above.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        progressDialog.setCancelable(false);

        // If the window token is already invalid the conversion is skipped and the waveform loads
        // straight from the original file.
        try {
            if (!isFinishing() && !isDestroyed())
                progressDialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            progressDialog.dismiss();
            AudioCutterActivity.this.loadWaveform();
            return;
        }

        AudioCutter.CutCallback cutListener = new AudioCutter.CutCallback() {
            @Override
            public void onConverted(File inputFile, File outputFile) {
                progressDialog.dismiss();
                fastCopy = true;
                AudioCutterActivity.this.inputFile = outputFile;
                AudioCutterActivity.this.loadWaveform();
            }

            @Override
            public void onProgress(final int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onComplete() {
                AudioCutterActivity.this.loadWaveform();
            }
        };

        audioCutterTask.cut(cutListener);
    }

    /**
     * Case-insensitive substring match, so a still-image stream such as "mjpeg" or "png" counts as
     * no real video and skips the conversion offer.
     */
    private boolean isImageCodec(String codecName) {
        return !TextUtils.isEmpty(codecName) && (codecName.toLowerCase().contains("png")
                || codecName.toLowerCase().contains("jpg")
                || codecName.toLowerCase().contains("jpeg"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_cutter_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_done);
        View actionView = menuItem.getActionView();
        // Debounced so a quick double tap on Done does not start two saves.
        actionView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                saveCut();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With nothing to lose (range untouched or no file to write), navigation happens at
            // once, after an interstitial when one is loaded.
            if (isCutUnchanged() || !writeToFile) {
                // An interstitial is skipped only for a view or share intent with no parent to
                // return to.
                if (!isViewOrSendIntent() || getParentActivityIntent() != null) {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                if (AudioCutterActivity.this.getParentActivityIntent() != null)
                                    startActivity(AudioCutterActivity.this.getParentActivityIntent());
                                finish();
                            }
                        });
                        interstitialAd.show();
                        return true;
                    }
                }

                if (getParentActivityIntent() != null)
                    startActivity(getParentActivityIntent());
                finish();
                return true;
            }

            // Avoids building a dialog on a window that is already going away.
            if (isFinishing())
                return true;

            new AlertDialog.Builder(AudioCutterActivity.this)
                    .setMessage(R.string.exit_without_saving_msg)
                    .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves at once when there is no ad to show or when a share/view
                            // intent has no parent; otherwise the ad runs first and the same
                            // navigation follows its close.
                            if ((isViewOrSendIntent() && getParentActivityIntent() == null)
                                    || interstitialAd == null || !interstitialAd.isLoaded()) {
                                if (getParentActivityIntent() != null)
                                    startActivity(getParentActivityIntent());
                                finish();
                                return;
                            }
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    if (getParentActivityIntent() != null)
                                        startActivity(getParentActivityIntent());
                                    finish();
                                }
                            });
                            interstitialAd.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true).create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An edited range that would be written to a file needs confirmation before it is lost.
        if (!isCutUnchanged() && writeToFile) {
            if (isFinishing())
                return;

            new AlertDialog.Builder(AudioCutterActivity.this)
                    .setMessage(R.string.exit_without_saving_msg)
                    .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the Up path, any view or share intent skips the ad here,
                            // regardless of whether a parent exists.
                            if (isViewOrSendIntent() || interstitialAd == null || !interstitialAd.isLoaded()) {
                                finish();
                                return;
                            }
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    finish();
                                }
                            });
                            interstitialAd.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true).create().show();
            return;
        }

        // Unchanged range: the default back handling runs unless an ad is ready, in which case
        // finishing waits for the ad to close.
        if (isViewOrSendIntent()
                || interstitialAd == null
                || !interstitialAd.isLoaded())
            super.onBackPressed();
        else {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
            interstitialAd.show();
        }
    }

    /**
     * Compares against initialStart and initialEnd after onPlayerPrepared has normalised them, so
     * opening and leaving untouched counts as unchanged.
     */
    private boolean isCutUnchanged() {
        return initialStart == startPos && initialEnd == endPos;
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null)
            alertDialog.dismiss();

        // The player is stopped before release, and one still preparing is released too. The
        // waveform loader and conversion task are cancelled so their callbacks stop.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        } else if (preparingPlayer != null)
            preparingPlayer.release();
        // The repeating label update posted by loadWaveform would otherwise keep touching views of
        // a destroyed activity.
        handler.removeCallbacks(updateRunnable);

        if (waveform != null)
            waveform.cancel();

        if (audioCutterTask != null)
            audioCutterTask.cancel();

        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onWaveformDrawn() {
        // While the user nudges markers the layout is driven by the move callbacks instead; during
        // playback every redraw also moves the playback cursor.
        if (!markersMoved || isPlaying)
            updateMarkerLayout();
    }

    @Override
    public void onTouchDown(float x) {
        if (isPlaying)
            pausePlayback();

        // Remembered so onTouchUp can map the touch position and measure the press length.
        touchOffset = x;
        touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void onTouchUp() {
        long duration = System.currentTimeMillis() - touchDownTime;
        // Only a press shorter than 300 ms counts as a tap; longer presses are treated as
        // scrolling and change nothing.
        if (duration < 300) {
            if (isPlaying) {
                int seekMsec = waveform.pixelsToMillisec((int) (touchOffset));
                // During playback a tap inside the selection seeks there, and a tap outside stops
                // playback.
                if (seekMsec >= startPos
                        && seekMsec < endPos)
                    mediaPlayer.seekTo(seekMsec);
                else
                    pausePlayback();
            } else
                playFrom(waveform.pixelsToMillisec((int) (touchOffset)));
        }
    }

    @Override
    public void onMarkerTouchStart(MarkerView marker, float pos) {
        // seekPending makes the next Play restart from startPos and lets pausePlayback clear the
        // playback cursor.
        seekPending = true;
        if (isPlaying) {
            pausePlayback();
        }

        touchOffset = pos;
        // Pixel positions at touch-down are kept so each move applies the whole drag distance from
        // the start, not a sum of small steps.
        startPixelAtDown = startPixel;
        endPixelAtDown = endPixel;
    }

    @Override
    public void onMarkerMove(MarkerView marker, float pos) {
        seekPending = true;
        pausePlayback();

        // Drag distance since touch-down; for example a start marker at 120 px dragged from 50 to
        // 80 moves to 150 px, clamped to the track and never beyond endPixel.
        float pixels = pos - touchOffset;
        draggedMarker = marker;

        if (marker == startMarker) {
            startPixel = clampPixel((int) (startPixelAtDown + pixels));
            if (startPixel > endPixel) startPixel = endPixel;
        } else {
            endPixel = clampPixel((int) (endPixelAtDown + pixels));
            if (endPixel < startPixel) endPixel = startPixel;
        }

        // Both times are recomputed from pixels after every move so the range in milliseconds
        // follows the markers.
        startPos = waveform.pixelsToMillisec(startPixel);
        endPos = waveform.pixelsToMillisec(endPixel);

        // Keeping the player at the new start means Play begins from the edited range.
        if (mediaPlayer != null)
            mediaPlayer.seekTo(startPos);
        updateMarkerLayout();
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        // Clearing this stops updateRunnable from recomputing the times from pixels.
        draggedMarker = null;
    }

    @Override
    public void onMarkerMovedLeft(MarkerView marker, int pixels) {
        // Step moves set markersMoved so onWaveformDrawn leaves the layout to this method until
        // onMarkerIdle or onMarkerReleased clears it.
        markersMoved = true;
        // The start marker moves the whole selection: with start 100, end 300 and a 20 px step,
        // the result is 80 and 280; near the edge, start 10 stops at 0 and end shifts by only 10.
        if (marker == startMarker) {
            int oldLeft = startPixel;
            startPixel = clampPixel(startPixel - pixels);
            endPixel = clampPixel(endPixel - (oldLeft - startPixel));
        }

        if (marker == endMarker) {
            // When both markers meet, the end marker pushes the start marker along so the
            // selection never becomes inverted.
            if (endPixel == startPixel) {
                startPixel = clampPixel(startPixel - pixels);
                endPixel = startPixel;
            } else endPixel = clampPixel(endPixel - pixels);
        }

        startPos = waveform.pixelsToMillisec(startPixel);
        endPos = waveform.pixelsToMillisec(endPixel);
        updateMarkerLayout();
    }

    @Override
    public void onMarkerMovedRight(MarkerView marker, int pixels) {
        markersMoved = true;
        // Moving the start right shifts the end by the same amount; each is capped at maxPixel, so
        // the selection can shrink at the right edge.
        if (marker == startMarker) {
            int oldLeft = startPixel;
            startPixel += pixels;
            if (startPixel > maxPixel)
                startPixel = maxPixel;
            endPixel += (startPixel - oldLeft);

            if (endPixel > maxPixel)
                endPixel = maxPixel;
        }

        // The end marker alone grows the selection to the right, capped at maxPixel.
        if (marker == endMarker) {
            endPixel += pixels;
            if (endPixel > maxPixel)
                endPixel = maxPixel;
        }
        startPos = waveform.pixelsToMillisec(startPixel);
        endPos = waveform.pixelsToMillisec(endPixel);
        updateMarkerLayout();
    }

    @Override
    public void onMarkerIdle() {
        markersMoved = false;
        updateMarkerLayout();
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
    }

    @Override
    public void onMarkerReleased(MarkerView marker) {
        markersMoved = false;
        // Delayed by 100 ms so the final marker position is laid out after the release has been
        // processed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMarkerLayout();
            }
        }, 100);
    }

    @Override
    public void onMarkerBlur() {
    }

    private void initViews() {
        setContentView(R.layout.activity_audio_cutter);
        // The toolbar title is cleared because the screen shows its own title TextView instead.
        setToolbarTitle(null);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.audio_cutter));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        // Insets are given in dp and scaled by display density; for example at density 2.0 the
        // left inset becomes 92 px and the right 96 px.
        markerLeftInset = (int) (46 * density);
        markerRightInset = (int) (48 * density);
        markerTopOffset = (int) (10 * density);
        markerBottomOffset = (int) (10 * density);

        startTimeText = findViewById(R.id.audcut_starttext);
        endTimeText = findViewById(R.id.audcut_endtext);
        playTimeText = findViewById(R.id.play_time);

        // Before the player is ready startPos and endPos are still 0, so the labels start as zero
        // times.
        startTimeText.setText(formatTime(startPos));
        endTimeText.setText(formatTime(endPos));
        playTimeText.setText(String.format(Locale.US, "%s - %s", formatTime(0), formatTime(endPos - startPos)));

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);
        startMarker = findViewById(R.id.startmarker);
        endMarker = findViewById(R.id.endmarker);

        // Markers stay invisible until onPlayerPrepared knows the duration and has placed them.
        startMarker.setVisibility(View.INVISIBLE);
        endMarker.setVisibility(View.INVISIBLE);

        playIcon = findViewById(R.id.iv_play);
        findViewById(R.id.play).setOnClickListener(playListener);
        findViewById(R.id.fast_rewind).setOnClickListener(fastRewindListener);
        findViewById(R.id.fast_fwd).setOnClickListener(fastForwardListener);
        findViewById(R.id.rewind_start).setOnClickListener(rewindStartListener);

        SeekButton left_incr_seek = findViewById(R.id.left_increment_seek);
        SeekButton left_decrement_seek = findViewById(R.id.left_decrement_seek);

        SeekButton right_incr_seek = findViewById(R.id.right_increment_seek);
        SeekButton right_decrement_seek = findViewById(R.id.right_decrement_seek);

        // One listener serves all four buttons and tells them apart by view id; each press moves
        // one edge by 100 ms and does nothing before the player is ready.
        SeekButton.OnSeekListener listener = new SeekButton.OnSeekListener() {
            @Override
            public void onSeek(int id) {
                if (mediaPlayer == null)
                    return;
                seekPending = true;
                pausePlayback();
                switch (id) {
                    case R.id.left_increment_seek:
                        // Moving the start right stops at endPos; for example start 9950 and end
                        // 10000 becomes 10000, an empty selection that saveCut refuses.
                        startPos += 100;
                        if (startPos > endPos)
                            startPos = endPos;
                        startTimeText.setText(formatTime(startPos));
                        startPixel = waveform.millisecToPixels(startPos);
                        if (startPixel > endPixel)
                            startPixel = endPixel;
                        break;
                    case R.id.left_decrement_seek:
                        startPos -= 100;
                        if (startPos < 0)
                            startPos = 0;
                        startTimeText.setText(formatTime(startPos));
                        startPixel = waveform.millisecToPixels(startPos);
                        if (startPixel > endPixel)
                            startPixel = endPixel;
                        break;
                    case R.id.right_increment_seek:
                        endPos += 100;
                        // duration comes from the player, so the end cannot pass the media length;
                        // the pixel is also capped at maxPixel.
                        if (endPos > duration)
                            endPos = duration;
                        endTimeText.setText(formatTime(endPos));
                        endPixel = waveform.millisecToPixels(endPos);

                        if (endPixel > maxPixel)
                            endPixel = maxPixel;
                        break;
                    case R.id.right_decrement_seek:
                        endPos -= 100;
                        // The end cannot move before the start; the pixel is clamped likewise so
                        // the drawn selection matches.
                        if (endPos < startPos)
                            endPos = startPos;

                        endTimeText.setText(formatTime(endPos));

                        endPixel = waveform.millisecToPixels(endPos);
                        if (endPixel < startPixel)
                            endPixel = startPixel;
                        break;
                    default:
                        return;
                }
                // After any edge change the player returns to startPos, so the next Play starts at
                // the new beginning.
                mediaPlayer.seekTo(startPos);
                updateMarkerLayout();
            }
        };

        left_incr_seek.setOnSeek(listener);
        left_decrement_seek.setOnSeek(listener);
        right_decrement_seek.setOnSeek(listener);
        right_incr_seek.setOnSeek(listener);

        updatePlayButton();
        // maxPixel stays 0 until onPlayerPrepared sets it, so clampPixel pins every marker move to
        // 0 before then.
        maxPixel = 0;

        startMarker.setListener(this);
        startMarker.setImageAlpha(0xFF);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker.setListener(this);
        endMarker.setImageAlpha(0xFF);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        playIcon.requestFocus();
        updateMarkerLayout();
    }

    private void loadWaveform() {
        // The label refresh loop starts here and reposts itself every 100 ms until onDestroy
        // removes it.
        handler.postDelayed(updateRunnable, 100);

        if (isFinishing() || isDestroyed())
            return;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A spinner, not cancelable, that stays up until a player is prepared or fails.
        progressDialog = new ProgressDialog(this, R.style.LightDialogTheme_ProgressDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.cut_progress_dialog_loading));
        progressDialog.setCancelable(false);

        try {
            if (!isFinishing() && !isDestroyed())
                progressDialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            progressDialog.dismiss();
            finish();
            return;
        }

        findViewById(R.id.txt_waveform_loading_file).setVisibility(View.VISIBLE);
        // Posting lets the dialog and loading text appear before the player is created.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                initPlayer(true);
            }
        };
        handler.post(runnable);
    }

    // Tries the Android player first and falls back to the ijk player on failure
    private void initPlayer(boolean android) {
        AbstractMediaPlayer player = null;
        try {
            // mediaPlayer is cleared so that the prepared and error listeners can tell whether any
            // player has succeeded yet.
            mediaPlayer = null;
            if (android) {
                player = new AndroidMediaPlayer();
            } else {
                IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
                player = ijkMediaPlayer;
                // ijk-specific options for the fallback; "vn" turns off the video stream so only
                // audio is decoded.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vn", "1");
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 8);
            }
            // Held separately so onDestroy can release a player that never finished preparing.
            preparingPlayer = player;

            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(IMediaPlayer mp) {
                    progressDialog.dismiss();
                    seekPending = true;
                    pausePlayback();
                }
            });
            player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // A failed Android player falls back to the ijk player only while nothing has
                    // been prepared; any other failure ends in the play error dialog.
                    mp.release();
                    if (mp instanceof AndroidMediaPlayer && mediaPlayer == null) {
                        initPlayer(false);
                        return true;
                    }
                    isPlaying = false;
                    mediaPlayer = null;
                    progressDialog.dismiss();
                    showError(new Exception(), R.string.cut_play_error);
                    return true;
                }
            });
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Only the first prepared player is adopted; a later callback returns early so
                    // the range is not set up twice.
                    if (AudioCutterActivity.this.mediaPlayer == null)
                        AudioCutterActivity.this.mediaPlayer = mp;
                    else return;
                    progressDialog.dismiss();
                    onPlayerPrepared();
                }
            });
            // inputFile is either the picked file or the converted copy, never sourceFile when a
            // conversion happened.
            player.setDataSource(this, Uri.fromFile(inputFile));
            player.prepareAsync();
        } catch (IOException | IllegalStateException | SecurityException | IllegalArgumentException e) {
            // Synchronous failures from setup take the same path as onError: retry once with ijk,
            // otherwise show the read error.
            if (player != null)
                player.release();
            if (android && mediaPlayer == null) {
                initPlayer(false);
                return;
            }
            mediaPlayer = null;
            isPlaying = false;
            progressDialog.dismiss();
            showError(new IOException(), getResources().getText(R.string.cut_read_error));
        }
    }

    private void onPlayerPrepared() {
        // The player's duration in milliseconds is the reference for the range; for example with
        // 60000 ms and no requested range, the selection becomes 0 to 60000.
        duration = (int) mediaPlayer.getDuration();
        if (initialEnd < 0 || initialEnd > duration)
            initialEnd = duration;

        // A start beyond the end collapses to 0 rather than producing an inverted range.
        if (initialStart < 0 || initialStart > initialEnd)
            initialStart = 0;

        waveform.setDuration(duration);
        // The marker track length is only known once the waveform has the duration, so maxPixel
        // must be set before the pixel positions are computed.
        maxPixel = waveform.getDurationPixels();
        startPos = initialStart;
        endPos = initialEnd;
        mediaPlayer.seekTo(startPos);
        seekPending = true;

        playTimeText.setText(String.format(Locale.US, "%s - %s", formatTime(startPos), formatTime(endPos - startPos)));

        // Uses initialStart and initialEnd, which equal startPos and endPos at this point.
        updatePixelsFromTime();

        startMarker.setVisibility(View.VISIBLE);
        endMarker.setVisibility(View.VISIBLE);

        updateMarkerLayout();
        ((TextView) findViewById(R.id.txt_waveform_loading_file)).setText(getString(R.string.waveform_load_file_msg));
        // The waveform is decoded in the background while the markers are already usable; fastCopy
        // is passed through with the file.
        waveform.load(inputFile,
                fastCopy,
                new WaveformView.LoadListener() {
                    @Override
                    public void onLoaded(SoundFile soundFile, File inputFile) {
                        findViewById(R.id.txt_waveform_loading_file).setVisibility(View.INVISIBLE);
                        updateMarkerLayout();
                    }

                    @Override
                    public void onProgress(int fraction) {
                        // Progress 0 keeps the plain message; later values add a percentage, for
                        // example "(42%)".
                        if (fraction > 0)
                            ((TextView) findViewById(R.id.txt_waveform_loading_file)).setText(String.format(Locale.getDefault(), "%s (%d%%)", getString(R.string.waveform_load_file_msg), fraction));
                    }

                    @Override
                    public void onError(Exception ex) {
                        // On failure the loading text is hidden but the activity stays usable for
                        // playback and cutting.
                        findViewById(R.id.txt_waveform_loading_file).setVisibility(View.INVISIBLE);
                    }
                });
    }

    private synchronized void updateMarkerLayout() {
        if (isPlaying) {
            // While playing, the cursor follows the player and playback stops once it reaches
            // endPos.
            int playMsec = (int) mediaPlayer.getCurrentPosition();
            int playPixels = waveform.millisecToPixels(playMsec);

            waveform.setPlayback(playPixels);
            if (playMsec >= endPos)
                pausePlayback();
        }

        waveform.setSelection(startPixel, endPixel);
        waveform.invalidate();

        startMarker.setContentDescription(getResources().getText(R.string.cut_start_marker) + " " + formatTime(startPos));
        endMarker.setContentDescription(getResources().getText(R.string.cut_end_marker) + " " + formatTime(endPos));

        // Markers scrolled out of view are hidden and pinned to the left edge
        int startX = startPixel - markerLeftInset;
        if (startX + startMarker.getWidth() >= 0) {
            if (!startMarkerVisible) {
                // Showing again is posted to the handler, while hiding happens immediately.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setImageAlpha(0xFF);
                    }
                }, 0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setImageAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker sits to the left of endPixel by its own width, offset right by the inset.
        int endX = endPixel - endMarker.getWidth() + markerRightInset;
        if (endX + endMarker.getWidth() >= 0) {
            if (!endMarkerVisible) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setImageAlpha(0xFF);
                    }
                }, 0);
            }
        } else {
            if (endMarkerVisible) {
                endMarker.setImageAlpha(0);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(startX, /* left */
                markerTopOffset, /* top */
                Integer.MIN_VALUE, /* right */
                Integer.MIN_VALUE);  /* bottom */
        startMarker.setLayoutParams(params);

        RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end marker is drawn at the bottom of the waveform, above the bottom offset, while
        // the start marker sits at the top offset.
        endParams.setMargins(endX, /* left */
                waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomOffset, /* top */
                Integer.MIN_VALUE, /* right */
                Integer.MIN_VALUE);  /* bottom */
        endMarker.setLayoutParams(endParams);
    }

    private void updatePlayButton() {
        if (playIcon == null)
            return;

        if (isPlaying) {
            playIcon.setImageResource(R.drawable.ic_white_pause_36);
            playIcon.setContentDescription(getResources().getText(R.string.cut_stop));
        } else {
            playIcon.setImageResource(R.drawable.ic_play_white_36);
            playIcon.setContentDescription(getResources().getText(R.string.play));
        }

    }

    /**
     * Created once and reused, so a second save starts with the name and tags chosen in the first.
     */
    private OutputFormat outputFormat = new OutputFormat();

    /**
     * Holds the choices from the save dialog. The same instance is kept between dialogs, and its
     * file name is handed back through the message.
     */
    private class OutputFormat {
        String fileName = "";
        String formatName = "";
        String codec = "";
        TagData tagData = new TagData();
        String bitrate;
        String sampleRate;
        AudioChannel channel;
    }

    private final View.OnClickListener fastRewindListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                // While playing, steps back 5 seconds but not before startPos; when stopped,
                // focuses the start marker and refreshes the layout through onMarkerReleased.
                int newPos = (int) (mediaPlayer.getCurrentPosition() - 5000);
                if (newPos < startPos)
                    newPos = startPos;
                mediaPlayer.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                onMarkerReleased(startMarker);
            }
        }
    };

    private final View.OnClickListener rewindStartListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                mediaPlayer.seekTo(startPos);
            } else {
                // When stopped, the player may not be ready yet, so seeking is skipped in that
                // case but the next Play still starts at startPos.
                if (mediaPlayer != null)
                    mediaPlayer.seekTo(startPos);
                seekPending = true;
                pausePlayback();
            }
        }
    };

    private final View.OnClickListener fastForwardListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                // Steps forward 5 seconds, capped at endPos, where updateRunnable then stops
                // playback.
                int newPos = (int) (mediaPlayer.getCurrentPosition() + 5000);
                if (newPos > endPos)
                    newPos = endPos;
                mediaPlayer.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                onMarkerReleased(endMarker);
            }
        }
    };

    private final View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View sender) {
            // After a seek or edit playback restarts at startPos; otherwise IGNORE resumes from
            // the player's current position.
            playFrom(AudioCutterActivity.this.seekPending ? startPos : AudioCutterActivity.this.IGNORE);
        }
    };

    private void updatePixelsFromTime() {
        startPixel = waveform.millisecToPixels(initialStart);
        endPixel = waveform.millisecToPixels(initialEnd);
    }

    /**
     * Keeps a pixel in [0, maxPixel]; for example -5 gives 0 and maxPixel + 3 gives maxPixel.
     */
    private int clampPixel(int pixel) {
        if (pixel < 0)
            return 0;
        if (pixel > maxPixel)
            return maxPixel;
        return pixel;
    }

    private synchronized void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();

        // The cursor is cleared only when a restart from startPos is pending; a plain pause leaves
        // it where playback stopped.
        if (waveform != null && seekPending) {
            waveform.setPlayback(-1);
        }

        isPlaying = false;
        updatePlayButton();
    }

    private synchronized void playFrom(int pos) {
        // Acts as a toggle: a call while playing only pauses.
        if (isPlaying) {
            pausePlayback();
            return;
        }

        if (mediaPlayer == null)
            return;

        try {
            // An explicit position outside the selection is ignored, so tapping outside never
            // starts playback.
            if (pos != AudioCutterActivity.this.IGNORE && (pos < startPos || pos > endPos))
                return;

            if (pos != AudioCutterActivity.this.IGNORE)
                mediaPlayer.seekTo(pos);
            mediaPlayer.start();
            isPlaying = true;
            seekPending = false;
            updateMarkerLayout();
            updatePlayButton();
        } catch (Exception e) {
            showError(e, R.string.cut_play_error);
        }
    }

    private void showError(
            final Throwable throwable,
            final CharSequence message) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Every caller passes a non-null throwable, so the failure title is the one shown.
                final CharSequence title = throwable != null ?
                        getResources().getText(R.string.cut_alert_title_failure) :
                        getResources().getText(R.string.cut_alert_title_success);
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioCutterActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.cut_alert_ok_button, new DialogInterface.OnClickListener() {
                            // Both OK and any dismissal finish the activity, so every error is
                            // terminal.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setCancelable(true)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                // Kept in alertDialog so onPause and onDestroy can dismiss it.
                alertDialog = builder.create();
                if (!isFinishing() && !isDestroyed())
                    alertDialog.show();
            }
        };
        // Posted so it can be called from player callbacks and shown after the current work on the
        // main thread.
        handler.post(runnable);
    }

    private void showError(Exception ex, int message) {
        showError(ex, getResources().getText(message));
    }

    private String buildOutputPath(CharSequence name, String extension) {
        // Accepts the extension with or without the dot, for example "mp3" becomes ".mp3".
        if (!extension.startsWith("."))
            extension = "." + extension;

        String defaultDirPath = MyApp.getOutputDirectory(this, 3).getAbsolutePath();
        String outputDirPath;

        if (!defaultDirPath.endsWith("/"))
            defaultDirPath += "/";
        if (customSaveDir != null) {
            outputDirPath = customSaveDir;
            if (!outputDirPath.endsWith("/"))
                outputDirPath += "/";
        } else {
            outputDirPath = defaultDirPath;
        }

        File outputDir = new File(outputDirPath);
        // A custom folder that cannot be created or is not a directory is replaced by the default
        // output folder.
        outputDir.mkdirs();
        if (!outputDir.isDirectory())
            outputDirPath = defaultDirPath;

        String validName = "";
        // Only letters and digits are kept, for example "My Song!" becomes "MySong"; a name with
        // none of them yields just the extension.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                validName += c;
        }

        int n = 0;
        String path = "";
        // Finds the first free name: "MySong.mp3", then "MySong1.mp3", "MySong2.mp3" and so on.
        while (true) {
            if (n > 0)
                path = outputDirPath + validName + n + extension;
            else
                path = outputDirPath + validName + extension;
            File f = new File(path);

            if (!f.exists())
                break;

            n++;
        }
        return path;
    }

    private void saveAudioFile() {
        // A null or empty extension means the input codec was not recognised, so stream copying in
        // the original format is not offered.
        boolean originalFormat = !TextUtils.isEmpty(outputExtension);
        boolean showCutMode = getIntent().getBooleanExtra(ARG_SHOW_CUT_MODE, true);

        if (showCutMode) {
            if (outputFormat == null)
                outputFormat = new OutputFormat();
            // With a known format the user chooses fast or advanced mode; otherwise only the
            // advanced re-encode is possible.
            if (originalFormat)
                showCutModeDialog();
            else startCutProcess(true);
        } else if (!originalFormat) {
            // Without the cut-mode flow and without a known format, only the range is returned to
            // the caller and nothing is written.
            Intent intent = buildResultIntent();
            intent.putExtra("EXTRA_IS_SAVED_TO_FILE", false);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Without the cut-mode flow the file is stream-copied in its original format, named
            // after the title and placed in the custom or default folder.
            BaseCodec outputCodec = CodecRegistry.findCodecByName(outputExtension);
            final String outputPath = buildOutputPath(fileTitle, outputCodec.getExtension());
            if (TextUtils.isEmpty(outputPath)) {
                Intent intent = buildResultIntent();
                intent.putExtra("EXTRA_IS_SAVED_TO_FILE", false);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

            progressDialog = new ProgressDialog(this, R.style.LightDialogTheme_ProgressDialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.cut_progress_dialog_saving));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            if (!isFinishing() && !isDestroyed())
                progressDialog.show();

            // ffmpeg runs off the main thread; the result is handed back through the handler.
            final Thread thread = new Thread() {
                public void run() {
                    final File outputFile = new File(outputPath);
                    final AtomicBoolean saved = new AtomicBoolean(false);
                    try {
                        // -ss before -i seeks in the input, and -t is the length in seconds; for
                        // example a 12500 ms selection gives "12.5" with streams copied and video
                        // dropped.
                        FfmpegCommand ffmpegCommand = new FfmpegCommand.CommandBuilder()
                                .addOption("-ss", CommonUtils.formatDateInLocale(Locale.US, "HH:mm:ss.SSS", startPos))
                                .addOption("-i", sourceFile.getAbsolutePath())
                                .addFlag("-vn")
                                .addOption("-strict", "experimental")
                                .addOption("-c", "copy")
                                .addOption("-t", (endPos - startPos) / 1000.0 + "")
                                .addMetadata(fileTitle, "", "", "")
                                .addFlag("-y")
                                .addArg(outputFile.getAbsolutePath())
                                .build();
                        // Success needs exit code 0 and an output that the probe opens and finds
                        // an audio stream in.
                        boolean success = MediaUtils.runCommand(AudioCutterActivity.this, ffmpegCommand, new ShellObserver() {
                            @Override
                            public void onOutputLine(String line) {
                                if (TextUtils.isEmpty(line))
                                    return;
                                DebugLog.log("AudioCut::", line);
                            }
                        }) == 0;

                        if (success) {
                            success = InfoGrabber.init(outputFile.getAbsoluteFile()) && InfoGrabber.hasAudioStream();
                            InfoGrabber.close();
                        }
                        saved.set(success);
                    } catch (Throwable ignored) {
                        saved.set(false);
                    }

                    final Runnable runnable = new Runnable() {
                        public void run() {
                            boolean success = saved.get();
                            // A failed or partial output is deleted, and the result still reports
                            // RESULT_OK with the range and EXTRA_IS_SAVED_TO_FILE false.
                            if (!success) {
                                FileUtils.deleteFile(outputPath);
                            }
                            progressDialog.dismiss();
                            Intent intent = buildResultIntent();
                            intent.putExtra("EXTRA_IS_SAVED_TO_FILE", success);
                            intent.setData(success ? Uri.fromFile(outputFile) : null);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    };
                    handler.post(runnable);
                }
            };
            thread.start();
        }
    }

    private void showCutModeDialog() {
        View view = LayoutInflater.from(AudioCutterActivity.this).inflate(R.layout.select_cut_mode_dialog, null);
        final RadioGroup cutModeGroup = view.findViewById(R.id.cut_mode_group);
        // Fast mode is preselected; only an explicit advanced choice turns on re-encoding.
        cutModeGroup.check(R.id.fast_mode);

        AlertDialog.Builder builder = new AlertDialog.Builder(AudioCutterActivity.this)
                .setTitle(R.string.cut_mode_title)
                .setView(view);
        final AlertDialog dialog = builder.create();

        Button nextBtn = view.findViewById(R.id.btn_next);
        Button cancelBtn = view.findViewById(R.id.btn_cancel);

        nextBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                dialog.dismiss();
                // The dialog is closed before the next step so the save dialog opens on its own.
                boolean advancedMode = cutModeGroup.getCheckedRadioButtonId() == R.id.advanced_mode;
                startCutProcess(advancedMode);
            }
        });
        cancelBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                dialog.cancel();
            }
        });

        if (!isFinishing() && !isDestroyed())
            dialog.show();
    }

    private void startCutProcess(boolean advancedMode) {
        // The save dialog answers by sending the prepared message back on the main looper; what ==
        // -1 marks a confirmed save and any other value is ignored.
        Handler replyHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != -1)
                    return;

                if (outputFormat == null)
                    outputFormat = new OutputFormat();

                Bundle bundle = msg.getData();
                // The format, file name and tags are always taken; the codec, bitrate, sample rate
                // and channel settings only in advanced mode.
                outputFormat.formatName = bundle.getString("format_name");
                outputFormat.fileName = bundle.getString("name");
                outputFormat.tagData = (TagData) bundle.getSerializable("tag");

                if (advancedMode) {
                    outputFormat.codec = bundle.getString("codec");
                    outputFormat.bitrate = bundle.getString("bitrate");
                    if (bundle.containsKey("sample"))
                        outputFormat.sampleRate = bundle.getString("sample");
                    else outputFormat.sampleRate = "";

                    if (bundle.containsKey("channel"))
                        outputFormat.channel = bundle.getParcelable("channel");
                    else outputFormat.channel = null;
                }

                BaseCodec codec = CodecRegistry.findCodecByName(outputFormat.formatName);
                // The file always goes to the default output folder, with a name that does not
                // collide with an existing file.
                File outputFile = CommonUtils.findAvailableFile(
                        MyApp.getOutputDirectory(AudioCutterActivity.this, 3),
                        outputFormat.fileName,
                        codec.getExtension(),
                        0
                );

                FfmpegCommand.CommandBuilder outputCommand = new FfmpegCommand.CommandBuilder()
                        .addOption("-ss", CommonUtils.formatDateInLocale(Locale.US, "HH:mm:ss.SSS", startPos))
                        .addOption("-i", sourceFile.getAbsolutePath())
                        .addFlag("-vn");
                // Fast mode copies the streams as they are; advanced mode adds filters and encoder
                // settings below.
                if (!advancedMode)
                    outputCommand.addOption("-c", "copy");
                else {
                    // Filters are chained by labels: each stage reads lastFilterName and names its
                    // output, and the final label is mapped to the output.
                    StringBuilder fadeCommand = new StringBuilder();
                    String lastFilterName = "[0:a]";

                    int volume = bundle.getInt("volume");
                    // For example volume 3, fade-out 3, fade-in 2, a 30000 ms selection starting
                    // at 10000 gives
                    // "[0:a]volume=3dB[a_volume];[a_volume]afade=t=out:st=27:d=3,afade=t=in:ss=10.0:d=2[a_afade]".
                    if (volume != 0) {
                        fadeCommand.append("[0:a]")
                                .append("volume=")
                                .append(volume).append("dB")
                                .append("[a_volume]")
                                .append(";");
                        lastFilterName = "[a_volume]";
                    }

                    int fadeIn = bundle.getInt("fade_in");
                    int fadeOut = bundle.getInt("fade_out");
                    if (fadeIn > 0 || fadeOut > 0) {
                        fadeCommand.append(lastFilterName);
                        if (fadeOut > 0) {
                            double duration = (endPos - startPos);
                            // The fade-out start is the selection length in seconds minus the
                            // fade, rounded; for 30000 ms and 3 s that is (int)(30 - 3 + 0.5) =
                            // 27.
                            fadeCommand.append("afade=t=out:st=")
                                    .append((int) (duration / 1000 - fadeOut + 0.5))
                                    .append(":d=").append(fadeOut);
                        }
                        if (fadeIn > 0) {
                            if (fadeOut > 0) fadeCommand.append(",");
                            fadeCommand.append("afade=t=in:ss=").append(startPos / 1000.0d)
                                    .append(":d=").append(fadeIn);
                        }
                        fadeCommand.append("[a_afade]").append(";");
                        lastFilterName = "[a_afade]";
                    }

                    if (fadeCommand.length() > 0) {
                        // Drops the trailing ";" left by the last stage.
                        fadeCommand.deleteCharAt(fadeCommand.length() - 1);
                        outputCommand.addOption("-filter_complex", fadeCommand.toString());
                        outputCommand.addOption("-map", lastFilterName);
                    }

                    String bitrateMode = bundle.getString("bitrate_mode");
                    boolean isVbr = TextUtils.equals(bitrateMode, "vbr");
                    boolean isAbr = TextUtils.equals(bitrateMode, "abr");

                    outputCommand.addOption("-acodec", outputFormat.codec);
                    // Opus takes its bitrate in kbit/s and a -vbr switch: "on" for VBR,
                    // "constrained" for ABR, "off" otherwise.
                    if (codec instanceof OpusCodec) {
                        outputCommand.addOption("-b:a",
                                outputFormat.bitrate + "k");
                        outputCommand.addOption("-vbr", isVbr ? "on" : (isAbr ? "constrained" : "off"));
                    } else if (isVbr) {
                        // For VBR the codec is cast to CodecCapability, which converts the chosen
                        // bitrate into its quality value and names the option.
                        CodecCapability capability = (CodecCapability) codec;
                        int bitrate = capability.toVbrQuality((int) Float.parseFloat(outputFormat.bitrate));
                        outputCommand.addOption(capability.getVbrOption(), bitrate + "");
                    } else if (isAbr) {
                        // ABR adds a bitrate only for MP3 (with -abr 1) and Ogg Vorbis; other
                        // codecs get no bitrate option in this mode.
                        if (codec instanceof Mp3Codec) {
                            outputCommand.addOption("-b:a",
                                    outputFormat.bitrate + "k");
                            outputCommand.addOption("-abr", "1");
                        } else if (codec instanceof OggVorbisCodec) {
                            outputCommand.addOption("-b:a",
                                    outputFormat.bitrate + "k");
                        }
                    } else {
                        outputCommand.addOption("-b:a",
                                outputFormat.bitrate + "k");
                    }

                    if (!TextUtils.isEmpty(outputFormat.sampleRate))
                        outputCommand.addOption("-ar", outputFormat.sampleRate);

                    if (outputFormat.channel != null) {
                        outputCommand.addOption("-ac", outputFormat.channel.getChannels() + "");
                        // A channel layout is given only above stereo; mono and stereo rely on the
                        // channel count alone.
                        if (outputFormat.channel.getChannels() > AudioChannel.STEREO.getChannels())
                            outputCommand.addOption("-channel_layout", outputFormat.channel.getLayoutMask() + "");
                    }
                }

                outputCommand.addOption("-t", (endPos - startPos) / 1000.0d + "");

                outputCommand.addMetadata(
                        outputFormat.tagData.title,
                        outputFormat.tagData.artist,
                        outputFormat.tagData.album,
                        outputFormat.tagData.genre
                ).addOption("-strict", "experimental")
                        .addFlag("-y")
                        .addArg(outputFile.getAbsolutePath());

                // The command, output path, title, length in milliseconds and the value 3 are
                // handed to ProcessingActivity, which runs the job and returns to MainActivity.
                ProcessingActivity.ProcessBuilder subBuilder = ProcessingActivity.ProcessBuilder.create()
                        .addProcess(
                                outputCommand.build(),
                                outputFile.getAbsolutePath(),
                                getString(R.string.notif_converting_title),
                                endPos - startPos,
                                3
                        );
                final Intent intent = ProcessingActivity.createIntent(
                        AudioCutterActivity.this,
                        MainActivity.class,
                        subBuilder
                );
                // The processing screen opens at once, or after the interstitial closes when one
                // is loaded.
                if (interstitialAd == null || !interstitialAd.isLoaded()) {
                    startActivity(intent);
                    finish();
                } else {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Guards against opening the processing screen from an activity that
                            // has already finished.
                            if (isFinishing())
                                return;

                            startActivity(intent);
                            finish();
                        }
                    });
                    interstitialAd.show();
                }
            }
        };

        Message message = replyHandler.obtainMessage();
        // If no file name has been chosen yet, the dialog receives the title string; otherwise it
        // gets the file name from an earlier save.
        message.obj = TextUtils.isEmpty(outputFormat.fileName) ? fileTitle : outputFormat.fileName;

        // The save dialog receives the input path, range, tags, original extension and mode, and
        // replies through the message.
        CutAudioSaveDialog.showDialog(
                AudioCutterActivity.this,
                inputFile.getAbsolutePath(),
                startPos,
                endPos,
                outputFormat.tagData,
                outputExtension,
                advancedMode,
                message
        );
    }

    private void saveCut() {
        if (isPlaying)
            pausePlayback();

        // An empty selection, for example start and end both 10000, is rejected with a toast.
        double duration = (endPos - startPos) / 1000.0;
        if (duration <= 0) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.invalid_audio_cutter_audio_length), true);
            return;
        }

        // Request code 5 only shows a toast on refusal; the user must press Done again after
        // granting.
        if (!PermissionsRequestActivity.hasStoragePermissions(this))
            PermissionsRequestActivity.requestStoragePermissions(this,
                    new String[]{getString(R.string.permission_storage_need_save_file), getString(R.string.permission_storage_need_save_file_settings)},
                    5);
        else {
            // When the caller only wants a range, the range is returned and nothing is written.
            if (!writeToFile) {
                Intent intent = buildResultIntent();
                intent.putExtra("EXTRA_IS_SAVED_TO_FILE", false);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

            // A custom folder that FileUtils cannot resolve to external storage is replaced by the
            // external storage root.
            if (customSaveDir != null && FileUtils.getExternalDir(customSaveDir) == null)
                customSaveDir = Environment.getExternalStorageDirectory().getPath();

            saveAudioFile();
        }
    }

    /**
     * The start, end and length in milliseconds; callers add the saved flag and, on success, the
     * file Uri.
     */
    private Intent buildResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_START_POS", startPos);
        intent.putExtra("EXTRA_END_POS", endPos);
        intent.putExtra("EXTRA_DURATION", endPos - startPos);
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback always stops when the screen leaves the foreground.
        pausePlayback();

        if (alertDialog == null)
            return;

        // Cleared so onDestroy does not dismiss the same dialog again.
        alertDialog.dismiss();
        alertDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 6 is the load request from initContent; code 5 is the save request from saveCut.
        if (requestCode == 6) {
            if (resultCode == RESULT_OK)
                loadAudioFile();
            else {
                CommonUtils.showToastFromResource(getApplicationContext(), R.string.permission_storage_not_granted, true);
                finish();
            }
        } else if (requestCode == 5) {
            if (resultCode != RESULT_OK)
                CommonUtils.showToastFromResource(getApplicationContext(), R.string.permission_storage_not_granted, true);
        }
    }

    /**
     * For example, 65400 gives "01:05.4" and 3723456 gives "1:02:03.4"; negatives show as zero.
     */
    private String formatTime(long ms) {
        if (ms < 0)
            ms = 0;
        long sec = ms / 1000;
        // Tenths of a second; for example 65400 ms gives 400 ms, which is 4 tenths.
        long parts = (ms % 1000) / 100;
        long seconds = sec % 60;
        long minutes = (sec / 60) % 60;
        long hours = (sec / 60) / 60;
        String timeStamp;
        if (hours > 0)
            timeStamp = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        else
            timeStamp = String.format(Locale.US, "%02d:%02d", minutes, seconds);

        return String.format(Locale.US, "%s.%1d", timeStamp, parts);
    }

    /**
     * The file played and drawn, which may be a converted copy; sourceFile always holds the picked
     * file for ffmpeg.
     */
    private File inputFile;
    private File sourceFile;
    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView playTimeText;
    /**
     * Set only once a player has prepared; null means no playback and no seeking.
     */
    private IMediaPlayer mediaPlayer;
    private IMediaPlayer preparingPlayer;
    private ImageView playIcon;

    private boolean isPlaying;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private String outputExtension;
    private String fileTitle;
    private String customSaveDir;
    private boolean writeToFile;
    private InterstitialAd interstitialAd;

    /**
     * Selection bounds in milliseconds, with startPixel and endPixel as their positions on the
     * waveform.
     */
    private int startPos;
    private int endPos;
    /**
     * Media length in milliseconds from the player, used to cap the end of the selection.
     */
    private int duration;
    /**
     * -1 means no range was requested; onPlayerPrepared replaces it with the full file.
     */
    private int initialStart = -1;
    private int initialEnd = -1;
    private int startPixel;
    private int endPixel;
    /**
     * Waveform width of the whole duration in pixels; 0 until onPlayerPrepared.
     */
    private int maxPixel;
    private float touchOffset;
    private boolean markersMoved;
    private boolean fastCopy;
    /**
     * True when the next Play must restart from startPos instead of resuming.
     */
    private boolean seekPending = false;
    private int markerLeftInset;
    private int markerRightInset;
    private int markerTopOffset;
    private int markerBottomOffset;

    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    private Handler handler = new Handler(Looper.getMainLooper());
    private long touchDownTime;
    private int startPixelAtDown;
    private int endPixelAtDown;
    private AudioCutter audioCutterTask;
    private MarkerView draggedMarker;

    /**
     * A sentinel for playFrom meaning "resume from the current position without seeking"; it is
     * negative so it cannot be a real position.
     */
    private final int IGNORE = -2;

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // While a marker is held, the times are taken from the pixel positions that drag
            // callbacks update.
            if (draggedMarker != null) {
                startPos = waveform.pixelsToMillisec(startPixel);
                endPos = waveform.pixelsToMillisec(endPixel);
            }

            int seekMsec = startPos;
            if (mediaPlayer != null) {
                seekMsec = (int) mediaPlayer.getCurrentPosition();
                // Reaching endPos stops playback and arms a restart from startPos; a position
                // before startPos is shown as startPos.
                if (seekMsec >= endPos) {
                    seekMsec = endPos;
                    seekPending = true;
                    pausePlayback();
                } else if (seekMsec < startPos) {
                    seekMsec = startPos;
                }
            }

            startTimeText.setText(formatTime(startPos));
            endTimeText.setText(formatTime(endPos));
            playTimeText.setText(String.format(Locale.US, "%s - %s", formatTime(seekMsec), formatTime(endPos - startPos)));

            // Reposts itself every 100 ms until onDestroy removes it from the handler.
            handler.postDelayed(updateRunnable, 100);
        }
    };
}
