/*
 * Robolectric tests of the range bar's selection limits and touch callbacks, the seek button's
 * repeating presses, and the timeline's thumbnail loading. Bars are measured 1024 px wide before
 * they get a duration, so thumb moves given in milliseconds map to fixed pixel steps. Callbacks
 * and repeats are counted in lists or arrays shared with the listeners. Main-looper time is
 * advanced by hand to see what a press leaves running.
 */
package com.calvoto.videotomp3.rangeseekbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calvoto.videotomp3.ConvertRun;
import com.calvoto.videotomp3audioconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A bar whose track is 1000 px (24 px thumbs), so 20 s gives 20 ms a pixel. */
    private RangeSeekBar bar(long duration) {
        RangeSeekBar bar = new RangeSeekBar(app, null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        bar.setDuration(duration);
        return bar;
    }

    private static void assertRange(RangeSeekBar bar, long start, long end) {
        // Cast to long so the long overload of assertEquals compares the values as numbers.
        assertEquals(start, (long) bar.getThumbValue(0));
        assertEquals(end, (long) bar.getThumbValue(1));
    }

    @Test
    public void spanStaysWithinItsLimits() {
        RangeSeekBar bar = bar(20000);
        // setDuration keeps the default span limits 0..1000: thumb 1 may come down to thumb 0.
        bar.moveThumb(1, 100, true);
        assertRange(bar, 0, 900);

        // The 0..900 selection, now below the new 1000 minimum, grows to 0..5000, the new maximum.
        bar.setSpanRange(1000, 5000);
        assertRange(bar, 0, 5000);
        // At the widest span a thumb moved outwards drags the other one along.
        bar.moveThumb(1, 100, false);
        assertRange(bar, 100, 5100);
        // Thumb 0 from 100 down to 0 would make the span 5100, over 5000, so thumb 1 follows down
        // to 5000.
        bar.moveThumb(0, 100, true);
        assertRange(bar, 0, 5000);
        // The narrowest span stops a thumb moved inwards.
        bar.setSelectedRange(0, 1050);
        // 1050 - 100 = 950 is below the 1000 minimum, so thumb 1 stops at 1000.
        bar.moveThumb(1, 100, true);
        assertRange(bar, 0, 1000);

        // Limits beyond the duration are cut to it, and a maximum below the minimum is raised.
        bar.setSpanRange(30000, 40000);
        assertRange(bar, 0, 20000);
        // The maximum 1000 is raised to the minimum 5000, so the selection becomes exactly 5000
        // wide.
        bar.setSpanRange(5000, 1000);
        assertRange(bar, 0, 5000);
    }

    @Test
    public void touchingAThumbStartsTrackingAndLiftingStopsIt() {
        RangeSeekBar bar = bar(20000);
        // Allows any span up to the whole bar, so moving thumb 1 down is not stopped; as in the
        // test above, the selection becomes 0..20000.
        bar.setSpanRange(1000, 20000);
        final List<String> calls = new ArrayList<>();
        bar.addListener(new RangeSeekBarListener() {
            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, int i, long j) {
            }

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, int i, long j, long j2) {
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar rangeSeekBar) {
                calls.add("start");
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar rangeSeekBar) {
                calls.add("stop");
            }
        });
        float x = bar.getThumbPixel(1);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The start callback comes on the press itself, before any move.
        assertEquals(Arrays.asList("start"), calls);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 100, 10, 0));
        assertEquals(Arrays.asList("start", "stop"), calls);
        // 100 px left at 20 ms a pixel moves thumb 1 from 20000 to 18000.
        assertEquals(18000, (long) bar.getThumbValue(1));
    }

    @Test
    public void aCancelledPressStopsTheSeekButtonRepeating() {
        SeekButton button = new SeekButton(app);
        button.setId(R.id.left_increment_seek);
        final int[] seeks = {0};
        button.setOnSeek(id -> seeks[0]++);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        // Holding the button repeats the seek: three seeks by 450 ms.
        assertEquals(3, seeks[0]);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds bring no further seek after the cancel.
        assertEquals(3, seeks[0]);
    }

    @Test
    public void theTimelineLoadsAfterAVideoWithoutPath() throws Exception {
        File video = ConvertRun.ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=2");
        final TimeLineView timeline = new TimeLineView(app, null);
        // The view gets a size to fill with frames.
        timeline.layout(0, 0, 112, 56);
        // "about:clip" is not a video file, so this first load fails.
        timeline.setVideo(Uri.parse("about:clip"), true);
        // That load gives up at once; a new one is dropped only while a load runs.
        Thread.sleep(500);
        timeline.setVideo(Uri.fromFile(video), true);
        // Frames arrive as child views, so a child shows the second load has finished.
        ConvertRun.idleUntil(() -> timeline.getChildCount() > 0);
    }
}
