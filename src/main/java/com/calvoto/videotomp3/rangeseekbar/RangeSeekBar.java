/*
 * A two-thumb range selector view that maps values from 0 to maxValue onto a horizontal pixel
 * track running from minPixel to maxPixel. It tries to keep the gap between the thumbs between
 * minSpan and maxSpan. onMeasure must run before pixel positions mean anything, because
 * valueToPixel and pixelToValue scale by totalPixelsWidth, which is computed there. Touch handling
 * works in three steps: ACTION_DOWN picks and snaps a thumb, ACTION_MOVE shifts it by the pixel
 * delta since the last event (or shifts both thumbs together), and ACTION_UP releases it. Each
 * thumb stores both a value and a pixel position, and every change sets them together and then
 * notifies the registered listeners. Drawing first dims the areas outside the selection and then
 * draws a bordered box with circular handles.
 */
package com.calvoto.videotomp3.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {

    /**
     * Paints are built once in init() and reused on every draw instead of being allocated in
     * onDraw.
     */
    private final Paint linePaint = new Paint();
    private final Paint thumbPaint = new Paint();

    private final Paint shadowPaint = new Paint();

    /**
     * Set to the pressed thumb size, so the track is inset by half a pressed thumb on each side
     * and the touch hit zone scales with it.
     */
    private int thumbWidth;
    private List<Thumb> thumbs;
    /**
     * Value units are the caller's, for example a duration passed to setDuration; a thumb's value
     * 0 maps to minPixel and maxValue maps to maxPixel.
     */
    private long maxValue = 1000L;
    private long maxSpan = 1000L;
    private long minSpan = 0L;
    /**
     * Last x seen during a gesture; ACTION_MOVE works from the delta since this point, so every
     * exit path of a move updates it to stop deltas from building up.
     */
    private float lastTouchX;
    /**
     * A value of -1 means no thumb is held; move events are ignored until ACTION_DOWN sets a thumb
     * here.
     */
    private int pressedThumbIndex = -1;
    private int minPixel;
    private int maxPixel;
    /**
     * Thumb pixels can only be placed once the track width is known, so the first onMeasure lays
     * the thumbs out and clears this flag.
     */
    private boolean pendingLayout;
    private int totalPixelsWidth;
    private int thumbSize;
    private int pressedThumbSize;
    private int borderWidth;
    private int barHeight;
    private boolean enabled = true;
    private List<RangeSeekBarListener> listeners;

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        thumbs = Thumb.createPair();

        // Pixel sizes come from dimension resources, so they already match the device density.
        thumbSize = getContext().getResources().getDimensionPixelOffset(R.dimen.range_seek_thumb_height_width);
        pressedThumbSize = getContext().getResources().getDimensionPixelOffset(R.dimen.range_seek_pressed_thumb_height_width);
        borderWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.range_seek_border_width);
        barHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.range_seek_height);

        // round sizes down to even values
        if (pressedThumbSize % 2 != 0) {
            // Integer halving then doubling drops the odd pixel, for example 15 / 2 * 2 = 14, so
            // the later halves used for radii and track insets divide exactly.
            pressedThumbSize = pressedThumbSize / 2 * 2;
        }
        if (thumbSize % 2 != 0) {
            thumbSize = thumbSize / 2 * 2;
        }
        thumbWidth = pressedThumbSize;
        if (borderWidth % 2 != 0) {
            borderWidth = borderWidth / 2 * 2;
        }

        // Focusable in touch mode so the view can take focus when it is touched.
        setFocusable(true);
        setFocusableInTouchMode(true);
        pendingLayout = true;

        int shadowColor = ContextCompat.getColor(getContext(), R.color.range_seek_box_shadow_color);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);

        int colorAccent = ContextCompat.getColor(getContext(), R.color.range_seek_box_line_color);
        linePaint.setAntiAlias(true);
        linePaint.setColor(colorAccent);


        int whiteColor = ContextCompat.getColor(getContext(), R.color.range_seek_thumb_color);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(whiteColor);
    }

    /**
     * Sets the value range and resets the selection to the span [0, maxSpan]. The spans are
     * clamped first, for example a duration of 600 with maxSpan 1000 lowers maxSpan to 600. If
     * minSpan ends up above maxSpan, maxSpan is raised to match it.
     */
    public void setDuration(long duration) {
        maxValue = duration;

        if (maxValue < maxSpan) {
            maxSpan = maxValue;
        }

        if (maxValue < minSpan) {
            minSpan = maxValue;
        }

        if (maxSpan < minSpan) {
            maxSpan = minSpan;
        }
        // Thumb i gets value i * maxSpan, so thumb 0 sits at 0 and thumb 1 sits one maximum span
        // to the right.
        for (int i = 0; i < thumbs.size(); ++i) {
            Thumb thumb = thumbs.get(i);
            thumb.setValue(i * maxSpan);
            thumb.setPosition(valueToPixel(thumb.getValue()));
        }

        invalidate();
    }

    /**
     * Clamps the arguments against maxValue before storing them, then resets the thumbs the same
     * way setDuration does. For example, with maxValue 500, setSpanRange(100, 800) stores maxSpan
     * 500, and setSpanRange(300, 200) raises maxSpan to 300.
     */
    public void setSpanRange(long minSpan, long maxSpan) {
        if (maxValue < maxSpan) {
            maxSpan = maxValue;
        }
        if (maxValue < minSpan) {
            minSpan = maxValue;
        }
        if (maxSpan < minSpan) {
            maxSpan = minSpan;
        }
        this.maxSpan = maxSpan;
        this.minSpan = minSpan;

        for (int i = 0; i < thumbs.size(); ++i) {
            Thumb thumb = thumbs.get(i);
            thumb.setValue(i * maxSpan);
            thumb.setPosition(valueToPixel(thumb.getValue()));
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The desired width is just padding plus the suggested minimum, so in practice the
        // parent's measure spec decides the width; the height is padding plus barHeight.
        int minW = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        minW = resolveSizeAndState(minW, widthMeasureSpec, 1);

        int minH = getPaddingBottom() + getPaddingTop() + barHeight;
        minH = resolveSizeAndState(minH, heightMeasureSpec, 1);

        setMeasuredDimension(minW, minH);

        // Insets the track by half a thumb so a thumb at either end is fully visible. For example,
        // with thumbWidth 40, no padding and a width of 1000: minPixel 20, maxPixel 980,
        // totalPixelsWidth 960.
        minPixel = thumbWidth / 2 + getPaddingLeft();
        maxPixel = minW - thumbWidth / 2 - getPaddingRight();
        totalPixelsWidth = maxPixel - minPixel;

        // Later measures keep the current thumb pixels and only update the bounds.
        if (pendingLayout) {
            for (int i = 0; i < thumbs.size(); ++i) {
                Thumb thumb = thumbs.get(i);
                thumb.setValue(i * maxSpan);
                thumb.setPosition(valueToPixel(thumb.getValue()));
            }
            pendingLayout = false;
        }
    }

    /**
     * Returns 0 until the first onMeasure has run.
     */
    public int getTotalPixelsWidth() {
        return totalPixelsWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Shadows are drawn first so the border box and the thumbs paint over them.
        drawShadows(canvas);
        drawBarAndThumbs(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled bar still consumes every event, so touches do not reach the views behind it.
        if (!enabled) {
            return true;
        }

        float x = ev.getX();

        switch (ev.getAction()) {
            // On press, the nearest thumb is chosen and jumps to the touch point, limited by the
            // span rules measured against the other thumb.
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                pressedThumbIndex = getClosestThumb(x);
                if (pressedThumbIndex == -1) {
                    return true;
                }

                Thumb startThumb = thumbs.get(0);
                Thumb endThumb = thumbs.get(1);
                // The touch x is clamped to the track so the snapped position never leaves
                // [minPixel, maxPixel].
                if (x < minPixel) {
                    x = minPixel;
                }
                if (x > maxPixel) {
                    x = maxPixel;
                }
                float pixelValue = pixelToValue(x);
                boolean spanOverflow = endThumb.getValue() - startThumb.getValue() > maxSpan;
                boolean spanEqualsLimit = endThumb.getValue() - startThumb.getValue() == maxSpan;
                boolean spanLess = endThumb.getValue() - startThumb.getValue() < minSpan;
                if (pressedThumbIndex == 0) {
                    // Worked example for thumb 0 with end 800, minSpan 100 and maxSpan 500. A tap
                    // at value 100 gives a gap of 700, which is at least 500, so the thumb goes to
                    // 300. A tap at 750 gives a gap of 50, which is at most 100, so the thumb goes
                    // to 700. A tap at 500 lands on the touch point.
                    if (endThumb.getValue() - pixelValue >= maxSpan) {
                        setThumbPixel(0, valueToPixel(endThumb.getValue() - maxSpan));
                    } else if (endThumb.getValue() - pixelValue <= minSpan) {
                        setThumbPixel(0, valueToPixel(endThumb.getValue() - minSpan));
                    } else if (endThumb.getValue() - pixelValue < maxSpan && endThumb.getValue() - pixelValue > minSpan) {
                        setThumbPixel(0, x);
                    } else {
                        pressedThumbIndex = -1;
                        return true;
                    }

                } else {

                    // Mirror of the thumb 0 case: the gap is measured from the start thumb
                    // rightwards and snapped to start + maxSpan or start + minSpan.
                    if (pixelValue - startThumb.getValue() >= maxSpan) {
                        setThumbPixel(1, valueToPixel(startThumb.getValue() + maxSpan));
                    } else if (pixelValue - startThumb.getValue() <= minSpan) {
                        setThumbPixel(1, valueToPixel(startThumb.getValue() + minSpan));
                    } else if (pixelValue - startThumb.getValue() < maxSpan && pixelValue - startThumb.getValue() > minSpan) {
                        setThumbPixel(1, x);
                    } else {
                        pressedThumbIndex = -1;
                        return true;
                    }

                }
                // Listeners hear the press only after the snap, so they see the thumb's new value
                // first through onRangeChanged.
                notifyStartTrackingTouch();
                invalidate();

                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressedThumbIndex == -1) {
                    // we have not grabbed a thumb yet
                    return true;
                }

                float xDiff = x - lastTouchX;
                float spaceBetweenAnchor = thumbs.get(1).getPosition() - thumbs.get(0).getPosition();

                // Index 2 moves both thumbs together with their gap kept. Nothing happens if the
                // leading thumb already sits on the track end in the direction of motion.
                if (pressedThumbIndex == 2) {
                    boolean isMovingLeft = xDiff < 0;
                    float leftDiff = thumbs.get(1).getValue() - thumbs.get(0).getValue();
                    if (isMovingLeft) {
                        if (thumbs.get(0).getPosition() == minPixel) {
                            lastTouchX = x;
                            return true;
                        }
                    } else {
                        if (thumbs.get(1).getPosition() == maxPixel) {
                            lastTouchX = x;
                            return true;
                        }
                    }


                    shiftThumbs(xDiff, xDiff < 0, spaceBetweenAnchor);
                    lastTouchX = x;
                    return true;
                }

                Thumb pressedThumb = thumbs.get(pressedThumbIndex);
                Thumb theOtherThumb = thumbs.get(pressedThumbIndex == 0 ? 1 : 0);
                // Candidate position and value for the pressed thumb; the checks below may replace
                // both before they are stored.
                float thumbPos = pressedThumb.getPosition() + xDiff;
                float value = pixelToValue(thumbPos);
                // The span is truncated to whole units, so the equality tests against minSpan and
                // maxSpan below compare integers.
                long span = (long) thumbs.get(1).getValue() - (long) thumbs.get(0).getValue();


                if (pressedThumbIndex == 0) {
                    boolean isMovingLeft = xDiff < 0;
                    boolean endLine = pressedThumb.getPosition() == minPixel;
                    // Dragging thumb 0 left when the span is already at or above the maximum drags
                    // the whole selection instead of widening it. This is skipped once thumb 0
                    // touches minPixel.
                    if (isMovingLeft && span >= maxSpan) {
                        if (!endLine) {
                            shiftThumbs(xDiff, true, span > maxSpan ? valueToPixel(theOtherThumb.getValue() - maxSpan) : spaceBetweenAnchor);
                        }

                        lastTouchX = x;
                        return true;
                    }

                    // When the span is already at its minimum, thumb 0 cannot move right toward
                    // thumb 1.
                    if (!isMovingLeft && span == minSpan) {
                        lastTouchX = x;
                        return true;
                    }

                    // Caps the gap at maxSpan. For example, with the other thumb at 800 and
                    // maxSpan 500, dragging to value 250 (gap 550) is pulled back to 300.
                    if (isMovingLeft && (long) (theOtherThumb.getValue() - pixelToValue(thumbPos)) > maxSpan) {
                        value = theOtherThumb.getValue() - maxSpan;
                        thumbPos = valueToPixel(value);
                    }


                    if (!isMovingLeft && (long) (theOtherThumb.getValue() - pixelToValue(thumbPos)) < minSpan) {
                        value = theOtherThumb.getValue() - minSpan;
                        thumbPos = valueToPixel(value);
                    }

                    // Keeps thumb 0 from reaching or crossing thumb 1 by pinning it minSpan before
                    // thumb 1.
                    if (thumbPos >= theOtherThumb.getPosition()) {
                        value = theOtherThumb.getValue() - minSpan;
                        thumbPos = valueToPixel(value);
                    }

                    if (thumbPos < minPixel) {
                        thumbPos = minPixel;
                        value = pixelToValue(thumbPos);
                    }

                    lastTouchX = x;

                } else {
                    boolean isMovingRight = xDiff > 0;
                    boolean endLine = pressedThumb.getPosition() == maxPixel;
                    // Mirror of the thumb 0 rules: moving right at maximum span drags both thumbs,
                    // and moving left at minimum span is blocked.
                    if (isMovingRight && span >= maxSpan) {

                        if (!endLine) {
                            shiftThumbs(xDiff, false, span > maxSpan ? valueToPixel(theOtherThumb.getValue() + maxSpan) : spaceBetweenAnchor);
                        }
                        lastTouchX = x;
                        return true;
                    }

                    if (!isMovingRight && span == minSpan) {
                        lastTouchX = x;
                        return true;
                    }

                    if (!isMovingRight && (long) (pixelToValue(thumbPos) - theOtherThumb.getValue()) < minSpan) {
                        value = theOtherThumb.getValue() + minSpan;
                        thumbPos = valueToPixel(value);
                    }

                    if (isMovingRight && (long) (pixelToValue(thumbPos) - theOtherThumb.getValue()) > maxSpan) {
                        value = theOtherThumb.getValue() + maxSpan;
                        thumbPos = valueToPixel(value);
                    }

                    // Keeps thumb 1 from reaching or crossing thumb 0 by pinning it minSpan after
                    // thumb 0.
                    if (thumbPos <= theOtherThumb.getPosition()) {
                        value = theOtherThumb.getValue() + minSpan;
                        thumbPos = valueToPixel(value);
                    }

                    if (thumbPos > maxPixel) {
                        thumbPos = maxPixel;
                        value = pixelToValue(thumbPos);
                    }

                    lastTouchX = x;
                }

                // Value and position are stored together so the drawing and the reported value
                // agree; listeners receive the value truncated to a long.
                pressedThumb.setValue(value);
                pressedThumb.setPosition(thumbPos);

                notifyThumbChanged(this, pressedThumbIndex, (long) value);
                invalidate();

                return true;
            // Cancel falls through to the final return false.
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                // Stop is reported only when a thumb was held, matching the start reported on
                // ACTION_DOWN.
                if (pressedThumbIndex != -1) {
                    notifyStopTrackingTouch();
                    pressedThumbIndex = -1;
                    invalidate();
                }

                return true;
        }

        return false;
    }


    /**
     * With movingLeft true, thumb 0 is the anchor (kept at or after minPixel) and thumb 1 is placed
     * spaceBetweenAnchor after it. Otherwise thumb 1 anchors and thumb 0 is placed before it. The
     * final clamps can shorten the gap at the far end.
     */
    private void shiftThumbs(float xDiff, boolean movingLeft, float spaceBetweenAnchor) {
        Thumb startThumb = thumbs.get(0);
        Thumb endThumb = thumbs.get(1);

        float pos1 = 0;
        float pos2 = 0;
        if (movingLeft) {
            pos1 = startThumb.getPosition() + xDiff;
            if (pos1 < minPixel) {
                pos1 = minPixel;
            }
            pos2 = pos1 + spaceBetweenAnchor;
        } else {
            pos2 = endThumb.getPosition() + xDiff;
            if (pos2 > maxPixel) {
                pos2 = maxPixel;
            }

            pos1 = pos2 - spaceBetweenAnchor;
        }

        if (pos1 < minPixel) {
            pos1 = minPixel;
        }

        if (pos2 > maxPixel) {
            pos2 = maxPixel;
        }

        // Values are recomputed from the clamped pixels, so a clamp at either end also clamps the
        // reported value to 0 or maxValue.
        float value1 = pixelToValue(pos1);
        startThumb.setPosition(pos1);
        startThumb.setValue(value1);


        float value2 = pixelToValue(pos2);
        endThumb.setPosition(pos2);
        endThumb.setValue(value2);
        // Reports both ends in one callback, along with the current pressedThumbIndex.
        notifyRangeChanged(this, (long) startThumb.getValue(), (long) endThumb.getValue());
        invalidate();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This only sets the local flag that onTouchEvent checks and does not call the View
        // implementation.
        this.enabled = enabled;
    }


    /**
     * Linear inverse of valueToPixel, clamped to [0, maxValue]. For example, with minPixel 20, a
     * width of 960 and maxValue 1000, pixel 500 gives 480 * 1000 / 960 = 500.
     */
    private float pixelToValue(float pixel) {
        if (pixel <= minPixel) {
            return 0;
        }
        if (pixel >= maxPixel) {
            return maxValue;
        }
        return (pixel - minPixel) * maxValue / totalPixelsWidth;
    }

    /**
     * This mapping is not clamped, so a value outside [0, maxValue] maps off the track. For
     * example, value 500 gives 500 * 960 / 1000 + 20 = 500. With maxValue zero, the float division
     * gives NaN or infinity instead of throwing.
     */
    private float valueToPixel(float value) {

        return value * totalPixelsWidth / maxValue + minPixel;
    }

    private void syncValueFromPixel(int index) {
        // Indices beyond the list are ignored.
        if (index >= thumbs.size() || thumbs.isEmpty()) return;
        Thumb thumb = thumbs.get(index);
        thumb.setValue(pixelToValue(thumb.getPosition()));
    }

    private void syncPixelFromValue(int index) {
        if (index >= thumbs.size() || thumbs.isEmpty()) return;
        Thumb thumb = thumbs.get(index);
        thumb.setPosition(valueToPixel(thumb.getValue()));
    }

    /**
     * Sets the pixel first and then derives the value from it, so the stored value is clamped to
     * [0, maxValue] even when the pixel is not.
     */
    private void setThumbPixel(int index, float pixel) {
        thumbs.get(index).setPosition(pixel);
        syncValueFromPixel(index);

        notifyThumbChanged(this, index, (long) thumbs.get(index).getValue());
        invalidate();
    }

    /**
     * Rejects an empty range scale, a negative start, or an end before the start. Values that pass
     * are stored as given, without applying the span limits, and the pixels are derived from them.
     */
    public boolean setSelectedRange(long start, long end) {
        if (maxValue <= 0 || start < 0 || end < start) {
            return false;
        }

        Thumb startThumb = thumbs.get(0);
        Thumb endThumb = thumbs.get(1);
        startThumb.setValue(start);
        endThumb.setValue(end);
        syncPixelFromValue(0);
        syncPixelFromValue(1);
        invalidate();
        return true;
    }

    /**
     * Resolves a touch x to a thumb index. Each thumb claims x within two thumb widths on either
     * side. If both thumbs claim it, the choice is kept only when x lies at least half a thumb
     * outside the pair; otherwise the fallback below picks the nearer thumb.
     */
    private int getClosestThumb(float x) {
        if (thumbs.isEmpty()) {
            return -1;
        }

        boolean twoThumbsOverlap = false;
        int returnThumb = -1;
        for (int i = 0; i < thumbs.size(); ++i) {

            // Worked example with thumbWidth 40 and thumbs at 100 and 150. x = 120 falls in both
            // zones (±80), so the overlap is flagged and the result reset to -1.
            if (x >= (thumbs.get(i).getPosition() - thumbWidth * 2) && x <= (thumbs.get(i).getPosition() + thumbWidth * 2)) {
                if (returnThumb > -1) {
                    twoThumbsOverlap = true;
                    returnThumb = -1;
                } else {
                    returnThumb = thumbs.get(i).getIndex();
                }
            }
        }
        // In the example, 120 is neither at or below 80 nor at or above 170, so this leaves -1 for
        // the fallback.
        if (twoThumbsOverlap) {
            if (x <= (thumbs.get(0).getPosition() - thumbWidth * 0.5)) {
                returnThumb = 0;
            } else if (x >= (thumbs.get(1).getPosition() + thumbWidth * 0.5)) {
                returnThumb = 1;
            }
        }

        if (returnThumb == -1) {
            // Between the thumbs, the nearer one wins, with ties going to thumb 1. In the example
            // the distances are 20 and 30, so thumb 0 wins. Touches left or right of both thumbs
            // go to the outer thumb on that side.
            if (x >= thumbs.get(0).getPosition() && x <= thumbs.get(1).getPosition()) {
                float distanceToAnchor1 = Math.abs(x - thumbs.get(0).getPosition());
                float distanceToAnchor2 = Math.abs(x - thumbs.get(1).getPosition());

                if (distanceToAnchor1 < distanceToAnchor2) {
                    returnThumb = 0;
                } else {
                    returnThumb = 1;
                }
            } else if (x < thumbs.get(0).getPosition()) {
                returnThumb = 0;
            } else if (x > thumbs.get(1).getPosition()) {
                returnThumb = 1;
            }

        }
        return returnThumb;
    }


    /**
     * Dims the track from its start up to thumb 0 and from thumb 1 to its end. A region is skipped
     * when its thumb sits at the matching end, and a new Rect is allocated for each region on
     * every draw.
     */
    private void drawShadows(Canvas canvas) {
        for (Thumb thumb : thumbs) {
            if (thumb.getIndex() == 0) {
                if (thumb.getPosition() > minPixel) {
                    canvas.drawRect(new Rect(minPixel, 0, (int) thumb.getPosition(), barHeight), shadowPaint);
                }
            } else {
                if (thumb.getPosition() < maxPixel) {
                    canvas.drawRect(new Rect((int) thumb.getPosition(), 0, maxPixel, barHeight), shadowPaint);
                }
            }
        }
    }

    private void drawBarAndThumbs(Canvas canvas) {

        // Four rectangles outline the selected region, with edges borderWidth thick and the
        // vertical edges drawn from each thumb's x rightward.
        if (!thumbs.isEmpty()) {
            Thumb thumb0 = thumbs.get(0);
            Thumb thumb1 = thumbs.get(1);

            // draw top border
            canvas.drawRect(thumb0.getPosition(), getPaddingTop(),
                    thumb1.getPosition() + borderWidth, getPaddingTop() + borderWidth,
                    linePaint);
            // draw bottom border
            canvas.drawRect(thumb0.getPosition(), getPaddingTop() + barHeight - borderWidth,
                    thumb1.getPosition() + borderWidth / 2, getPaddingTop() + barHeight + borderWidth,
                    linePaint);
            // draw vertical line at thumb0
            canvas.drawRect(thumb0.getPosition(), getPaddingTop(),
                    thumb0.getPosition() + borderWidth, getPaddingTop() + barHeight + borderWidth,
                    linePaint);
            // draw vertical line at thumb1
            canvas.drawRect(thumb1.getPosition(), getPaddingTop(),
                    thumb1.getPosition() + borderWidth, getPaddingTop() + barHeight + borderWidth,
                    linePaint);

            // Circles are centred at half of paddingTop + barHeight, and only the thumb whose
            // index is held is drawn at the pressed size.
            canvas.drawCircle(thumb0.getPosition(), (getPaddingTop() + barHeight) / 2f,
                    pressedThumbIndex == 0 ? pressedThumbSize / 2 : thumbSize / 2, thumbPaint);
            canvas.drawCircle(thumb1.getPosition(), (getPaddingTop() + barHeight) / 2f,
                    pressedThumbIndex == 1 ? pressedThumbSize / 2 : thumbSize / 2, thumbPaint);
        }
    }

    /**
     * The list is created on first use; adding the same listener twice registers it twice, and
     * there is no removal.
     */
    public void addListener(RangeSeekBarListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * A single-thumb change goes to onRangeChanged with that thumb's index and its truncated
     * value.
     */
    private void notifyThumbChanged(RangeSeekBar rangeSeekBar, int thumbIndex, long newThumbValue) {
        if (listeners == null) return;
        for (RangeSeekBarListener listener : listeners) {
            listener.onRangeChanged(rangeSeekBar, thumbIndex, newThumbValue);
        }
    }

    /**
     * The callback carries pressedThumbIndex, which is -1 when this is reached from moveThumb
     * outside a gesture.
     */
    private void notifyRangeChanged(RangeSeekBar rangeSeekBar, long newStartValue, long newEndValue) {
        if (listeners == null) return;
        for (RangeSeekBarListener listener : listeners) {
            listener.onRangeSeekBarValuesChanged(rangeSeekBar, pressedThumbIndex, newStartValue, newEndValue);
        }
    }

    private void notifyStartTrackingTouch() {
        if (listeners == null) return;
        for (RangeSeekBarListener listener : listeners) {
            listener.onStartTrackingTouch(this);
        }
    }

    private void notifyStopTrackingTouch() {
        if (listeners == null) return;
        for (RangeSeekBarListener listener : listeners) {
            listener.onStopTrackingTouch(this);
        }
    }


    /**
     * Moves one thumb by amount in value units, backward when rewind is true, applying the same
     * span and edge limits as dragging. When the span is exactly maxSpan and the thumb moves
     * outward, the other thumb is moved too so the span is kept, and one range callback replaces
     * the thumb callback. Indices other than 0 and 1 are ignored.
     */
    public void moveThumb(int index, long amount, boolean rewind) {
        if (index != 0 && index != 1) {
            return;
        }
        boolean bothMoved = false;
        float value = 0;
        float pos;
        if (index == 0) {
            if (rewind) {
                value = getThumbValue(index) - amount;
                pos = valueToPixel(value);
                if (pos <= minPixel) {
                    pos = minPixel;
                    value = pixelToValue(pos);
                }

                // Worked example: thumbs at 200 and 700 with maxSpan 500, rewinding thumb 0 by
                // 100. The span equals 500, so thumb 1 moves to 600 and the pair keeps its span.
                if ((long) (getThumbValue(1) - getThumbValue(0)) == maxSpan) {
                    thumbs.get(1).setValue(value + maxSpan);
                    thumbs.get(1).setPosition(valueToPixel(value + maxSpan));
                    bothMoved = true;
                }
            } else {
                value = getThumbValue(index) + amount;
                pos = valueToPixel(value);
                float anchorPos = getThumbPixel(1);
                // Moving thumb 0 forward stops at thumb 1's pixel, and the value is copied from
                // thumb 1.
                if (pos >= anchorPos) {
                    pos = anchorPos;
                    value = getThumbValue(1);
                }
            }

            // This reads thumb 1's value after any pair move above, so in the example the gap is
            // 600 - 100 = 500 and no clamp applies.
            if ((long) (getThumbValue(1) - value) > maxSpan) {
                value = getThumbValue(1) - maxSpan;
                pos = valueToPixel(value);
            } else if ((long) (getThumbValue(1) - value) < minSpan) {
                value = getThumbValue(1) - minSpan;
                pos = valueToPixel(value);
            }

            if (pos <= minPixel) {
                pos = minPixel;
                value = pixelToValue(pos);
            }
        } else {
            if (rewind) {
                value = getThumbValue(index) - amount;
                pos = valueToPixel(value);
                float anchorPos = getThumbPixel(0);
                // Rewinding thumb 1 stops at thumb 0's pixel, and the value is copied from thumb
                // 0.
                if (pos <= anchorPos) {
                    pos = anchorPos;
                    value = getThumbValue(0);
                }
            } else {
                value = getThumbValue(index) + amount;
                pos = valueToPixel(value);
                if (pos >= maxPixel) {
                    pos = maxPixel;
                    value = pixelToValue(pos);
                }

                // Mirror of the thumb 0 rewind: at maximum span, moving thumb 1 forward drags
                // thumb 0 along, keeping it maxSpan behind.
                if ((long) (getThumbValue(1) - getThumbValue(0)) == maxSpan) {
                    thumbs.get(0).setValue(value - maxSpan);
                    thumbs.get(0).setPosition(valueToPixel(value - maxSpan));
                    bothMoved = true;
                }
            }

            if ((long) (value - getThumbValue(0)) > maxSpan) {
                value = getThumbValue(0) + maxSpan;
                pos = valueToPixel(value);
            } else if ((long) (value - getThumbValue(0)) < minSpan) {
                value = getThumbValue(0) + minSpan;
                pos = valueToPixel(value);
            }

            if (pos >= maxPixel) {
                pos = maxPixel;
                value = pixelToValue(pos);
            }
        }
        // Position and value are written together only after every clamp has run.
        thumbs.get(index).setPosition(pos);
        thumbs.get(index).setValue(value);

        if (bothMoved) {
            notifyRangeChanged(this, (long) thumbs.get(0).getValue(), (long) thumbs.get(1).getValue());
        } else {
            notifyThumbChanged(this, index, (long) value);
        }
        invalidate();
    }

    public float getThumbPixel(int index) {
        return thumbs.get(index).getPosition();
    }

    public float getThumbValue(int index) {
        return thumbs.get(index).getValue();
    }

    /**
     * Returns the left end of the track in pixels; it is only meaningful after onMeasure.
     */
    public float getMinPos() {
        return minPixel;
    }
}
