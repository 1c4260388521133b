/*
 * Fills a horizontal strip with square-ish video frame thumbnails that exactly span the view's
 * width. setVideo stores the video and a fallback duration, and refresh starts a load unless one
 * is already running. A load with no video or no width yet sets needsReload, and onSizeChanged
 * retries once the width is known. The load runs on a background thread: it reads the duration,
 * works out how many thumbnails fit and how wide each is, fetches one frame per slot and posts
 * each ImageView to the main thread. cancel raises a flag that the thread checks between steps.
 */
package com.calvoto.videotomp3.rangeseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.storage.file.utils.FileUtils;
import com.calvoto.ffmpeg.MediaUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;

public class TimeLineView extends LinearLayout {

    /**
     * Only init clears this, so once cancel is called every later load stops at its first check.
     */
    private boolean cancelled;
    /**
     * Keeps refresh from starting a second loading thread while one is running.
     */
    private boolean loading;
    private int viewWidth;
    private int thumbWidth, thumbHeight;
    private int seekHeight;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Captured once, so each load adds its centering padding to the original padding instead of
     * piling up on earlier loads.
     */
    private int initialPaddingLeft = -1, initialPaddingRight = -1;

    /**
     * In seconds; used only when the file's own duration can't be read.
     */
    private long fallbackDurationSec = 0L;

    private MediaMetadataRetriever retriever;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        cancelled = false;
        loading = false;
        setOrientation(LinearLayout.HORIZONTAL);

        // Used as both the thumbnail width and height before the width is adjusted to fit.
        seekHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.range_seek_height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Height-only changes don't need new thumbnails.
        if (w != oldw) {
            viewWidth = w;

            if (initialPaddingLeft == -1) {
                initialPaddingLeft = getPaddingLeft();
                initialPaddingRight = getPaddingRight();
            }

            if (needsReload) {
                refresh();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean needsReload;
    private Uri videoUri;

    private void loadThumbnails() {
        // Without a video or a width, the load is deferred until onSizeChanged sees a width.
        if (videoUri == null || viewWidth <= 0) {
            needsReload = true;
            return;
        }

        needsReload = false;
        removeAllViews();

        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cancelled) {
                        loading = false;
                        return;
                    }

                    retriever = new MediaMetadataRetriever();

                    try {
                        String path = FileUtils.getPathFromUri(getContext(), videoUri);
                        // Returning here still runs the finally block, which releases the
                        // retriever and clears loading.
                        if(TextUtils.isEmpty(path)) {
                            return;
                        }
                        File file = new File(path);
                        retriever.setDataSource(file.getAbsolutePath());
                    } catch (RuntimeException ex) {
                    }

                    if (cancelled) {
                        loading = false;
                        return;
                    }

                    long duration = 0;
                    try {
                        // The metadata is in milliseconds; multiplying by 1000 gives microseconds.
                        // A missing value makes parseInt throw, which leaves the duration at zero.
                        duration = Integer.parseInt(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ) * 1000L; // micro sec
                    } catch (NumberFormatException ignored) {
                    }

                    if (duration <= 0) { // fall back to the duration supplied by the caller
                        duration = fallbackDurationSec * 1000000; // micro sec
                    }

                    thumbWidth = seekHeight;
                    thumbHeight = seekHeight;

                    // Example: a 1080 px width and 100 px thumbs give 10 with 80 left over. That
                    // becomes 11 thumbs of 98 px, leaving 2 px, so each side gets 1 px of padding.
                    int numberOfThumbs = viewWidth / thumbWidth;

                    int remainder = viewWidth % thumbWidth;
                    if (remainder > 0) {
                        numberOfThumbs += 1;
                        thumbWidth = viewWidth / numberOfThumbs;
                        remainder = viewWidth % thumbWidth;
                        final int padding = remainder / 2;

                        // Padding changes are posted because views may only be changed on the main
                        // thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setPadding(
                                        initialPaddingLeft + padding,
                                        getPaddingTop(),
                                        initialPaddingRight + padding,
                                        getPaddingBottom()
                                );
                            }
                        });
                    }

                    // For 60 s across 11 thumbs, each step is 5,454,545 µs, so frames start at 0
                    // and the last falls short of the end. A zero duration puts every frame at 0.
                    long timeStep = duration / numberOfThumbs;

                    String path = FileUtils.getPathFromUri(getContext(), videoUri);
                    for (int i=0; i<numberOfThumbs; i++) {
                        if (cancelled) {
                            loading = false;
                            return;
                        }

                        // Frame times are passed in microseconds.
                        Bitmap thumbnailBitmap = MediaUtils.getThumbnail(getContext(), path, i * timeStep, thumbWidth,
                                thumbHeight);

                        if (cancelled) {
                            loading = false;
                            return;
                        }

                        addThumbnail(thumbnailBitmap);
                    }
                } catch (Throwable t) {
                    // Thumbnail loading failures are ignored
                } finally {
                    // Runs on every exit path, including the early returns and caught failures.
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (Exception ex) {
                            // Ignore failures while cleaning up.
                        }
                    }
                    loading = false;
                }
            }
        }).start();
    }

    /**
     * Can be called from the loading thread; the view itself is only created on the main thread.
     */
    private void addThumbnail(final Bitmap thumbnailBitmap) {
        if (cancelled) {
            return;
        }

        synchronized (this) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    image.setImageBitmap(thumbnailBitmap);
                    // thumbWidth is read when the runnable runs, after the loading thread has
                    // already set it.
                    LinearLayout.LayoutParams params = new LayoutParams(thumbWidth, thumbHeight);
                    addView(image, params);
                }
            });
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * With refresh false, only the video and fallback are stored until refresh is called.
     */
    public void setVideo(Uri video, long fallbackDurationSec, boolean refresh) {
        videoUri = video;
        this.fallbackDurationSec = fallbackDurationSec;
        if (refresh) {
            refresh();
        }
    }

    public void setVideo(Uri video, boolean refresh) {
        setVideo(video, 0, refresh);
    }

    /**
     * A call made while a load is running is dropped rather than queued.
     */
    public void refresh() {
        if (!loading) {
            loadThumbnails();
        }
    }
}
