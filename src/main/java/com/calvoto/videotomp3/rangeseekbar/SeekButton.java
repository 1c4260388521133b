/*
 * A press-and-hold button that keeps telling its listener its own view id while it is held, so one
 * touch can step a value many times. Touch down sends one step message right away and schedules a
 * fast-mode message one second later. Each step message calls the listener and then re-posts
 * itself, after a shorter delay once fast mode is on. Release or cancel removes both pending
 * messages and clears fast mode. The pressed and normal backgrounds use left-corner drawables for
 * the two decrement ids and right-corner drawables for any other id.
 */
package com.calvoto.videotomp3.rangeseekbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.calvoto.videotomp3audioconverter.R;

public class SeekButton extends FrameLayout {

    /**
     * Interval between repeated seek steps while the button is held, before fast mode starts
     */
    private final long repeatDelay = 200;
    /**
     * Step interval once fast mode is on.
     */
    private final long fastRepeatDelay = 50;
    /**
     * How long the button must be held before fast mode starts.
     */
    private final long fastStartDelay = 1000;

    private final int stepMessage = 0;
    private final int fastMessage = 1;

    /**
     * Written only on the main thread, by the handler and by the touch listener, so it needs no
     * locking.
     */
    private boolean fastMode = false;

    private Handler handler;

    public SeekButton(Context context) {
        this(context, null, 0);
    }

    public SeekButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Uses the main looper so the listener is called on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if(msg.what == stepMessage) {
                    notifySeek();
                    // A copy is sent because the message being handled is still in dispatch and
                    // cannot be queued again.
                    Message repeat = Message.obtain(msg);
                    // Held steadily, steps come at 0, 200, 400, 600 and 800 ms, then about every
                    // 50 ms after the fast message at 1000 ms.
                    sendMessageDelayed(repeat, fastMode ? fastRepeatDelay : repeatDelay);
                } else if(msg.what == fastMessage) {
                    fastMode = true;
                }
            }

        };

        // Remove default sounds for this
        setSoundEffectsEnabled(false);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Configure background
                    if(getId() == R.id.left_decrement_seek ||
                            getId() == R.id.right_decrement_seek) {
                        setBackground(ContextCompat.getDrawable(getContext(),
                                R.drawable.seek_left_corners_pressed));
                    } else {
                        setBackground(ContextCompat.getDrawable(getContext(),
                                R.drawable.seek_right_corners_pressed));
                    }

                    // Set handler to auto repeat
                    handler.sendEmptyMessage(stepMessage);
                    handler.sendEmptyMessageDelayed(fastMessage, fastStartDelay);

                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Disable auto repeat
                    fastMode = false;
                    // Removing the fast message too means a release before one second cannot turn
                    // fast mode on later.
                    handler.removeMessages(stepMessage);
                    handler.removeMessages(fastMessage);
                    
                    // Reset background
                    if(getId() == R.id.left_decrement_seek ||
                            getId() == R.id.right_decrement_seek) {
                        setBackground(ContextCompat.getDrawable(getContext(),
                                R.drawable.seek_left_corners));
                    } else {
                        setBackground(ContextCompat.getDrawable(getContext(),
                                R.drawable.seek_right_corners));
                    }
                }

                // Returning true consumes every event, so the up or cancel that stops repeating
                // always arrives here.
                return true;
            }
        });
    }

    /**
     * Does nothing until a listener has been set.
     */
    private void notifySeek() {
        if (onSeekListener != null) {
            onSeekListener.onSeek(getId());
        }
    }

    // listener to notify the parent
    public interface OnSeekListener {
        void onSeek(int seekButtonId);
    }

    private OnSeekListener onSeekListener;

    public void setOnSeek(OnSeekListener listener) {
        onSeekListener = listener;
    }
}
