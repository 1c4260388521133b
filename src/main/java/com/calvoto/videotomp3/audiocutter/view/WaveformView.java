/*
 * Draws an audio waveform as one vertical line per pixel column, shades the columns outside a
 * pixel selection, marks a playback column, and loads the audio that feeds the drawing. A file is
 * decoded into a SoundFile on a background task. If decoding fails and no AudioCutter has been
 * created yet, the file is converted first and the converted output is decoded. The decoded frame
 * gains are turned into a per-pixel curve in the range 0..1 once the width is known, and onDraw
 * scales that curve to pixel heights when it needs them. Results reach the main thread through
 * handler; the shared cancelled flag and the volatile loading flag are checked before each step.
 */
package com.calvoto.videotomp3.audiocutter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvoto.videotomp3.audiocutter.AudioCutter;
import com.calvoto.videotomp3.audiocutter.soundfile.SoundFile;
import androidx.core.math.MathUtils;
import com.calvoto.videotomp3.helper.BackgroundTask;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio file's waveform, with a selected region and a playback position.
 */
public class WaveformView extends View {

    /**
     * Created only on the conversion path; while it is non-null, a failed decode reports an error
     * instead of starting another conversion.
     */
    private AudioCutter loader;
    private SoundFile soundFile;
    /**
     * Half-heights in pixels, one per column, derived from samples and the measured height; null
     * means they are rebuilt on the next draw.
     */
    private int[] heights;
    /**
     * Length in milliseconds; pixel conversions return 0 and onDraw draws nothing while it is 0 or
     * less.
     */
    private int duration;

    /**
     * Captured once, from the first positive size or from the measured width in onDraw; samples
     * has exactly this many entries, and later size changes do not update it.
     */
    private int width = 0;

    private WaveformListener listener;

    /**
     * Set by cancel() and cleared by load(); background callbacks and posted runnables check it so
     * that a cancelled load delivers no result.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Progress posts are throttled to one per 100 ms measured from this time, which is reset at
     * each decode attempt.
     */
    private long lastProgressTime;
    /**
     * Per-pixel curve of squared, normalized gains between 0 and 1.
     */
    private double[] samples;

    /**
     * Every LoadListener call and every setSoundFile call is posted to the main looper through
     * this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // rendering stuff
    private Paint playbackPaint;
    private Paint borderPaint;
    private Paint unselectedBkgndLinePaint;
    private Paint unselectedPaint;
    private Paint selectedPaint;

    /**
     * Pixel column of the playback marker; -1 matches no column, so no marker is drawn.
     */
    private int playbackPos;
    // these are in pixels
    private int startPos;
    private int endPos;

    /**
     * Volatile because background threads clear it; load() ignores calls while it is true.
     */
    private volatile boolean loading = false;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        cancelled.set(false);

        setFocusable(false);

        Resources res = getResources();
        // Grid line paint (not used for drawing)
        Paint gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(res.getColor(R.color.grid_line));
        // Selected waveform line
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(false);
        selectedPaint.setColor(res.getColor(R.color.waveform_selected));
        // Unselected waveform line
        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(false);
        unselectedPaint.setColor(res.getColor(R.color.waveform_unselected));
        // Unselected background
        unselectedBkgndLinePaint = new Paint();
        unselectedBkgndLinePaint.setAntiAlias(false);
        unselectedBkgndLinePaint.setColor(res.getColor(R.color.waveform_unselected_bkgnd_overlay));
        // Dashed border of the selection
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(1.5f);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{3.0f, 2.0f}, 0.0f));
        borderPaint.setColor(res.getColor(R.color.selection_border));
        // Playback position indicator
        playbackPaint = new Paint();
        playbackPaint.setAntiAlias(false);
        playbackPaint.setColor(res.getColor(R.color.playback_indicator));

        soundFile = null;
        samples = null;
        heights = null;
        playbackPos = -1;
        startPos = 0;
        endPos = 0;
    }

    /**
     * Only down and up are forwarded, with down carrying the x pixel; returning true for every
     * event keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp();
                break;
        }
        return true;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    /**
     * Width is latched only when no positive width is known yet; a sound file that was set before
     * layout gets its samples built here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            if (width <= 0) {
                width = w;
                if (hasSoundFile()) {
                    if (samples == null) {
                        computeSamples();
                        heights = null;
                        invalidate();
                    }
                }
            }
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Clearing samples lets computeSamples rebuild the curve for the new file; while width is
     * unknown, the build waits for onSizeChanged.
     */
    private void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        samples = null;
        if (width > 0) {
            computeSamples();
            heights = null;
            invalidate();
        }
    }


    public int getDurationPixels() {
        return millisecToPixels(duration);
    }

    /**
     * Rounds to the nearest pixel: with duration 10000 and width 500, 1234 ms gives 1234*500/10000
     * = 61.7, which becomes 62.
     */
    public int millisecToPixels(int msec) {
        if (duration > 0 && width > 0) {
            return (int) ((double) msec * width / duration + 0.5);
        }
        return 0;
    }

    /**
     * Inverse mapping with rounding: 62 px gives 62*10000/500 = 1240 ms, so a round trip snaps to
     * steps of duration/width milliseconds.
     */
    public int pixelsToMillisec(int pixels) {
        if (duration > 0 && width > 0) {
            return (int) ((double) pixels * duration / width + 0.5);
        }
        return 0;
    }

    /**
     * Takes pixel columns and does not invalidate the view; the new selection shows on the next
     * draw.
     */
    public void setSelection(int start, int end) {
        this.startPos = start;
        this.endPos = end;
    }

    public int getStart() {
        return startPos;
    }

    public int getEnd() {
        return endPos;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
        invalidate();
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * Heights depend on the measured height, so discarding them here makes the next draw rescale
     * samples.
     */
    public void invalidateHeights() {
        heights = null;
        invalidate();
    }

    protected void drawVerticalLine(Canvas canvas, int x, int y0, int y1, Paint paint) {
        canvas.drawLine(x, y0, x, y1, paint);
    }

    /**
     * Columns in [startPos, endPos) use the selected paint; every other column first gets a
     * full-height background line. A column of height h spans from middle-h to middle+1+h, so
     * silence still shows a 1 px line. With no samples, only backgrounds, the marker and the
     * borders are drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (width <= 0) width = getMeasuredWidth();
        if (width <= 0 || duration <= 0) return;

        Paint paint;

        final int measuredHeight = getMeasuredHeight();
        final int middle = measuredHeight / 2;

        if (heights == null) {
            computeHeights();
        }

        // draw waveform
        for (int x = 0; x < width; x++) {
            if (x < startPos || x >= endPos) {
                paint = unselectedPaint;
                drawVerticalLine(canvas, x, 0, measuredHeight, unselectedBkgndLinePaint);
            } else {
                paint = selectedPaint;
            }

            if (heights != null) {
                drawVerticalLine(canvas, x, middle - heights[x], middle + 1 + heights[x], paint);
            }

            if (x == playbackPos) {
                canvas.drawLine(x, 0, x, measuredHeight, playbackPaint);
            }
        }

        // draw borders
        canvas.drawLine(startPos + 0.5f, 30, startPos + 0.5f, measuredHeight, borderPaint);
        canvas.drawLine(endPos + 0.5f, 0, endPos + 0.5f, measuredHeight - 30, borderPaint);

        // Sent after every completed draw.
        if (listener != null) {
            listener.onWaveformDrawn();
        }
    }

    private void computeSamples() {
        // Samples are built once per sound file: this returns early while samples is set, and also
        // with no frames, so later calls keep the existing curve.
        if (soundFile == null || soundFile.getNumFrames() <= 0 || samples != null) {
            return;
        }

        // Smoothing uses a 3-point moving average with 2-point ends: gains 10, 40 and 70 become
        // 25, 40 and 55.
        final int numFrames = soundFile.getNumFrames();
        final int[] frameGains = soundFile.getFrameGains();
        final double[] smoothedGains = new double[numFrames];

        // sets value from the previous and next sample
        if (numFrames == 1) {
            smoothedGains[0] = frameGains[0];
        } else if (numFrames == 2) {
            smoothedGains[0] = frameGains[0];
            smoothedGains[1] = frameGains[1];
        } else if (numFrames > 2) {
            smoothedGains[0] = frameGains[0] / 2.0 + frameGains[1] / 2.0;
            for (int i = 1; i < numFrames - 1; i++) {
                smoothedGains[i] = (
                        frameGains[i - 1] / 3.0 +
                                frameGains[i] / 3.0 +
                                frameGains[i + 1] / 3.0);
            }
            smoothedGains[numFrames - 1] = (frameGains[numFrames - 2] / 2.0 +
                    frameGains[numFrames - 1] / 2.0);
        }

        // Make sure the range is no more than 0 - 255
        double maxGain = 1.0;
        for (int i = 0; i < numFrames; i++) {
            if (smoothedGains[i] > maxGain) {
                maxGain = smoothedGains[i];
            }
        }
        double scaleFactor = 1.0;
        if (maxGain > 255.0) {
            scaleFactor = 255 / maxGain;
        }

        // Build histogram of 256 bins and figure out the new scaled max
        maxGain = 0;
        int[] gainHist = new int[256];
        for (int i = 0; i < numFrames; i++) {
            int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
            if (smoothedGain < 0)
                smoothedGain = 0;
            if (smoothedGain > 255)
                smoothedGain = 255;

            if (smoothedGain > maxGain)
                maxGain = smoothedGain;

            gainHist[smoothedGain]++;
        }

        // Re-calibrate the min to be 5%
        double minGain = 0;
        int sum = 0;
        while (minGain < 255 && sum < numFrames / 20) {
            sum += gainHist[(int) minGain];
            minGain++;
        }

        // Re-calibrate the max to be 99%
        sum = 0;
        while (maxGain > 2 && sum < numFrames / 100) {
            sum += gainHist[(int) maxGain];
            maxGain--;
        }

        // Compute the heights
        final double[] heights = new double[numFrames];
        double range = maxGain - minGain;
        for (int i = 0; i < numFrames; i++) {
            // Normalizing and then squaring: with min 10, max 110 and a scaled gain of 60, the
            // value is 0.5 and the height is 0.25, which keeps quiet parts low.
            double value = (smoothedGains[i] * scaleFactor - minGain) / range;
            if (value < 0.0) {
                value = 0.0;
            }
            if (value > 1.0) {
                value = 1.0;
            }
            heights[i] = value * value;
        }

        // Pixels per frame; it selects among a direct copy, downsampling and upsampling.
        double ratio = (double) width / (double) numFrames;

        samples = new double[width];
        if (ratio == 1.0) {
            System.arraycopy(heights, 0, samples, 0, width);
        } else if (ratio < 1.0) {
            // Pixel i reads frame round(i/ratio), averaged with the next frame: with width 100 and
            // 400 frames, ratio 0.25, pixel 10 averages frames 40 and 41. This branch only runs
            // with more frames than pixels, so clamping to length-2 stays valid.
            for (int i = 0; i < width; i++) {
                int idx = MathUtils.clamp((int) (i / ratio + 0.5), 0, heights.length - 2);
                if (idx + 1 < heights.length) {
                    samples[i] = (heights[idx] + heights[idx + 1]) * 0.5;
                } else {
                    samples[i] = heights[idx];
                }
            }
        } else {
            // With width 400 and 100 frames, ratio 4: pixel 8 takes ptIdx round(2.0) = 2 and
            // averages frames 1 and 2, and pixel 9 repeats frame 2. Pixel 0 gets half of frame 0,
            // and odd pixels before the first even step reuse frame 0. With a single frame, every
            // pixel after 0 uses frame 0.
            samples = new double[width];
            int ptIdx = 0;
            for (int i = 0; i < width; i++) {
                if (i == 0) {
                    // The first pixel has a single point
                    samples[0] = heights[0] * 0.5;
                } else if ((i % 2 == 0) && (heights.length > 1)) {
                    // Every 2 pixels is a point
                    ptIdx = MathUtils.clamp((int) (i / ratio + 0.5), 1, heights.length - 1);
                    samples[i] = (heights[ptIdx - 1] + heights[ptIdx]) * 0.5;
                } else {
                    samples[i] = heights[ptIdx];
                }
            }
        }
    }

    /**
     * A height of 200 gives middle 99, so a sample of 0.25 becomes 24 px on each side of onDraw's
     * centre line at 100.
     */
    private void computeHeights() {
        if (samples == null) {
            return;
        }

        final int measuredHeight = getMeasuredHeight();
        final int middle = measuredHeight / 2 - 1;

        heights = new int[width];
        for (int i = 0; i < width; i++) {
            heights[i] = (int) (samples[i] * middle);
        }
    }

    /**
     * Only one load runs at a time. Audio media is decoded directly; other files go through
     * AudioCutter before decoding.
     */
    public void load(File file, boolean isAudioMedia, LoadListener callback) {

        if (loading) {
            return;
        }
        loading = true;

        cancelled.set(false);

        if (isAudioMedia) {
            loadSoundFile(file, callback);
        } else {
            loadWithLoader(file, callback);
        }
    }

    /**
     * Stores a new cutter in loader, which later marks the conversion as already tried; the
     * converted output is then decoded through loadSoundFile.
     */
    private void loadWithLoader(File file, final LoadListener callback) {
        if (cancelled.get()) {
            loading = false;
            return;
        }
        loader = AudioCutter.create(getContext(), file);
        loader.cut(new AudioCutter.CutCallback() {
            @Override
            public void onConverted(File inputFile, File outputFile) {
                if (!cancelled.get()) {
                    loadSoundFile(outputFile, callback);
                } else {
                    loading = false;
                }
            }

            @Override
            public void onProgress(final int progress) {
                // Cancellation is checked on the cutter's callback and again when the posted
                // runnable runs, since cancel() can happen in between.
                if (cancelled.get()) {
                    loading = false;
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled.get()) {
                            loading = false;
                            return;
                        }
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                loading = false;
                if (cancelled.get()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null && !cancelled.get()) {
                            callback.onError(new IOException("Failed to loadAsync file"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes in the background, retrying up to 10 times when an attempt runs out of memory. A
     * null result or any other throwable leads to conversion when loader is still null, and to
     * onError otherwise. On success, setSoundFile runs on the main thread with the same retry
     * limit, followed by onLoaded or onError.
     */
    private void loadSoundFile(final File file, final LoadListener callback) {
        BackgroundTask.Callback task = new BackgroundTask.Callback() {
            @Override
            public void doInBackground() {
                SoundFile loadedSoundFile = null;
                final int maxRetries = 10;
                try {
                    if (cancelled.get()) {
                        loading = false;
                        return;
                    }
                    for (int i = maxRetries; i > 0; i--) {
                        try {
                            if (cancelled.get()) {
                                loading = false;
                                return;
                            }
                            lastProgressTime = System.currentTimeMillis();
                            loadedSoundFile = SoundFile.create(file.getAbsolutePath(), new SoundFile.ProgressListener() {
                                @Override
                                public boolean reportProgress(final double fractionComplete) {
                                    long now = System.currentTimeMillis();
                                    if (now - lastProgressTime > 100) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (cancelled.get()) {
                                                    loading = false;
                                                    return;
                                                }
                                                if (callback != null) {
                                                    // Fraction to percent, truncated: 0.427 gives 42.
                                                    callback.onProgress((int) (fractionComplete * 100));
                                                }
                                            }
                                        });
                                        lastProgressTime = now;
                                    }
                                    // Tells the decoder whether to keep going, which is false once
                                    // the load is cancelled.
                                    return !cancelled.get();
                                }
                            });
                            break;
                        } catch (final OutOfMemoryError e) {
                            //retry 10 times
                        }
                    }
                    if (cancelled.get()) {
                        loading = false;
                        return;
                    }
                    if (cancelled.get()) {
                        loading = false;
                        return;
                    }
                    // A decode that ended without a result gets the same fallback as a thrown
                    // error, but handled on the main thread.
                    if (loadedSoundFile == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelled.get()) {
                                    loading = false;
                                    return;
                                }
                                // A non-null loader means this file is already a conversion
                                // output, so a second failure is reported instead of looping.
                                if (loader == null) {
                                    loadWithLoader(file, callback);
                                } else {
                                    if (callback != null) {
                                        loading = false;
                                        callback.onError(new IOException("Failed to loadAsync file"));
                                    }
                                }
                            }
                        });

                        return;
                    }
                } catch (final Throwable e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled.get()) {
                                loading = false;
                                return;
                            }
                            if (loader == null) {
                                loadWithLoader(file, callback);
                                return;
                            }
                            if (callback != null) {
                                loading = false;
                                callback.onError(new IOException(e.getMessage()));
                            }
                        }
                    });
                    return;
                }
                if (cancelled.get()) {
                    loading = false;
                    return;
                }
                if (cancelled.get()) {
                    loading = false;
                    return;
                }

                final SoundFile soundFile = loadedSoundFile;

                // Runs on the main thread because setSoundFile changes view state and calls
                // invalidate.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled.get()) {
                            loading = false;
                            return;
                        }

                        if (soundFile == null) {
                            loading = false;
                            return;
                        }
                        boolean success = false;
                        for (int i = maxRetries; i > 0; i--) {
                            if (cancelled.get()) {
                                break;
                            }
                            try {
                                setSoundFile(soundFile);
                                success = true;
                                break;
                            } catch (final OutOfMemoryError e) {
                                //retry 10 times
                            }
                        }
                        // Cleared before the callbacks so that a listener can call load() again
                        // from onLoaded or onError.
                        loading = false;

                        if (cancelled.get()) {
                            return;
                        }

                        if (callback != null) {
                            if (success) {
                                callback.onLoaded(soundFile, file);
                            } else {
                                callback.onError(new IOException("OutOfMemoryError"));
                            }
                        }
                    }
                };

                handler.post(runnable);

            }

            // Posts the failure to the callback on the main thread unless the load has been
            // cancelled.
            @Override
            public void onError(final Throwable e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null && !cancelled.get()) {
                            callback.onError(new IOException(e.getMessage()));
                        }
                    }
                });
            }
        };
        if (!cancelled.get()) {
            BackgroundTask.execute(task);
        }
    }

    /**
     * Stops any running conversion and deletes its output file; pending steps see the flag and
     * deliver nothing.
     */
    public void cancel() {
        cancelled.set(true);
        if (loader != null) {
            loader.cancel();
            FileUtils.deleteFile(loader.getOutputPath());
        }
    }

    /**
     * Every call is made on the main thread through handler; onProgress gets a percentage from 0
     * to 100.
     */
    public interface LoadListener {
        void onProgress(int progress);

        void onLoaded(SoundFile soundFile, File file);

        void onError(Exception e);
    }

    /**
     * onTouchDown receives the x position in view pixels; onWaveformDrawn follows each completed
     * onDraw.
     */
    public interface WaveformListener {

        void onWaveformDrawn();

        void onTouchUp();

        void onTouchDown(float x);
    }
}
