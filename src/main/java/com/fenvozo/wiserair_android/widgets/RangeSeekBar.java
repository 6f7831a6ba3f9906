/*
 * Both selections are held as doubles between absMin and absMax and turned into the caller's
 * number type only when read. A touch runs through onTouchEvent, closestThumb and moveThumb, which
 * maps x to a snapped value with xToValue, clamps it against the other thumb, redraws and tells
 * the listener. onDraw maps values back to pixels with valueToX over the same inset track, so
 * drawn thumbs and touch targets line up.
 */
package com.fenvozo.wiserair_android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * The lower thumb is the heat value and the upper thumb the cool value. Built with a mode of
 * "Heating" or "Cooling", only that thumb is drawn and moved. Integer bars move in whole steps,
 * decimal bars in half steps.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told of the selected values each time a thumb is moved by touch.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int HEAT_COLOR = Color.rgb(0xE8, 0x6A, 0x1E);
    private static final int COOL_COLOR = Color.rgb(0x1E, 0x7F, 0xD8);
    private static final int TRACK_COLOR = Color.rgb(0xC8, 0xC8, 0xCC);
    private static final int TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);

    private final T absoluteMin;
    private final double absMin;
    private final double absMax;
    private final boolean wholeSteps;
    private final boolean showMinThumb;
    private final boolean showMaxThumb;

    private double selectedMin;
    private double selectedMax;
    /**
     * Only applies when both thumbs are shown; at zero the two thumbs may meet on one value.
     */
    private double minRange = 0;

    /** 0 for none, 1 for the lower thumb, 2 for the upper thumb. */
    private int pressedThumb = 0;

    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private final float thumbRadius;
    private final float lineHeight;
    private final float textSize;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        this(absoluteMinValue, absoluteMaxValue, context, null);
    }

    /**
     * @param mode "Heating" shows only the lower thumb, "Cooling" only the upper one; anything
     *             else shows both.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, String mode) {
        // Sizes are dp scaled by density, so at density 2 the thumb radius is 28 px; the selection
        // starts as the full range.
        super(context);
        absoluteMin = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        // Integer, Long, Short and any type but Double and Float give whole steps.
        wholeSteps = !(absoluteMinValue instanceof Double || absoluteMinValue instanceof Float);
        showMinThumb = !"Cooling".equals(mode);
        showMaxThumb = !"Heating".equals(mode);
        selectedMin = absMin;
        selectedMax = absMax;

        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 14 * density;
        lineHeight = 4 * density;
        textSize = 14 * density;
        setFocusable(true);
    }

    /** The smallest gap kept between the two thumbs when both are shown. */
    public void setMinRange(float range) {
        minRange = range;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toNumber(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toNumber(selectedMax);
    }

    /**
     * Clamped against the current upper value, so the order of calls matters: with both thumbs and
     * minRange 2, setting the upper to 70 and then the lower to 72 leaves the lower at 68.
     */
    public void setSelectedMinValue(T value) {
        selectedMin = clampMin(value.doubleValue());
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = clampMax(value.doubleValue());
        invalidate();
    }

    private boolean bothThumbs() {
        return showMinThumb && showMaxThumb;
    }

    private double clampMin(double value) {
        // With both thumbs, the upper value at 75 and minRange 3, a request for 80 gives 72.
        double upper = bothThumbs() ? selectedMax - minRange : absMax;
        return Math.max(absMin, Math.min(value, upper));
    }

    private double clampMax(double value) {
        // With both thumbs, the lower value at 60 and minRange 3, the upper value can't drop below
        // 63.
        double lower = bothThumbs() ? selectedMin + minRange : absMin;
        return Math.min(absMax, Math.max(value, lower));
    }

    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        Number n;
        // Math.round gives a long, narrowed by cast for Integer, Short and Byte; any class not
        // listed comes back as an Integer.
        if (absoluteMin instanceof Double) {
            n = Double.valueOf(value);
        } else if (absoluteMin instanceof Float) {
            n = Float.valueOf((float) value);
        } else if (absoluteMin instanceof Long) {
            n = Long.valueOf(Math.round(value));
        } else if (absoluteMin instanceof Short) {
            n = Short.valueOf((short) Math.round(value));
        } else if (absoluteMin instanceof Byte) {
            n = Byte.valueOf((byte) Math.round(value));
        } else {
            n = Integer.valueOf((int) Math.round(value));
        }
        return (T) n;
    }

    private float valueToX(double value) {
        // The track is inset a thumb radius at each end so end thumbs stay inside the view: with
        // no padding, width 460 and radius 30, 70 on a 50..90 bar maps to 30 + 0.5 * 400 = 230.
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // An empty range would divide by zero, so every value sits at the left end.
        if (absMax == absMin) {
            return left;
        }
        return (float) (left + (value - absMin) / (absMax - absMin) * width);
    }

    private double xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // The width is zero before layout, which would divide by zero below.
        if (width <= 0) {
            return absMin;
        }
        double fraction = Math.max(0, Math.min(1, (x - left) / width));
        // On a 50..90 decimal bar a fraction of 0.3075 gives 62.3, which doubles to 124.6, rounds
        // to 125 and halves to 62.5; an integer bar gives 62.
        double value = absMin + fraction * (absMax - absMin);
        // Whole degrees on integer bars, half degrees on decimal ones
        return wholeSteps ? Math.round(value) : Math.round(value * 2) / 2.0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 300 dp only when unconstrained. Height is the thumb diameter, the
        // label and a 12 dp gap, 108 px at density 2 plus padding; AT_MOST may shrink it and
        // EXACTLY replaces it.
        int width = (int) (300 * density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * thumbRadius + textSize + 12 * density) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumbs sit at the bottom so the value label, drawn a radius plus 4 dp above the centre,
        // fits over them.
        float centerY = getHeight() - getPaddingBottom() - thumbRadius - 2 * density;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        // Whole track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK_COLOR);
        rect.set(valueToX(absMin), centerY - lineHeight / 2, valueToX(absMax), centerY + lineHeight / 2);
        canvas.drawRect(rect, paint);

        // Selected part: between the thumbs, or from the shown thumb to its end of the bar
        paint.setColor(showMinThumb ? HEAT_COLOR : COOL_COLOR);
        // The fill takes the heating colour whenever the lower thumb is shown, both thumbs
        // included, and the cooling colour only in Cooling mode.
        if (bothThumbs()) {
            rect.set(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2);
        } else if (showMinThumb) {
            rect.set(valueToX(absMin), centerY - lineHeight / 2, minX, centerY + lineHeight / 2);
        } else {
            rect.set(maxX, centerY - lineHeight / 2, valueToX(absMax), centerY + lineHeight / 2);
        }
        canvas.drawRect(rect, paint);

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        if (showMinThumb) {
            drawThumb(canvas, minX, centerY, HEAT_COLOR, pressedThumb == 1, getSelectedMinValue());
        }
        if (showMaxThumb) {
            drawThumb(canvas, maxX, centerY, COOL_COLOR, pressedThumb == 2, getSelectedMaxValue());
        }
    }

    private void drawThumb(Canvas canvas, float x, float centerY, int color, boolean pressed, T value) {
        paint.setColor(color);
        // A pressed thumb draws at full radius, others at 85 percent; the label comes from
        // String.valueOf, so an Integer bar shows 70 and a Double bar 70.5.
        canvas.drawCircle(x, centerY, pressed ? thumbRadius : thumbRadius * 0.85f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, centerY, thumbRadius * 0.35f, paint);
        paint.setColor(TEXT_COLOR);
        canvas.drawText(String.valueOf(value), x, centerY - thumbRadius - 4 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = closestThumb(event.getX());
                // Declining the down event leaves the rest of the gesture to other views.
                if (pressedThumb == 0) {
                    return false;
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // Moving on the down event makes a tap alone jump the chosen thumb to the touch
                // point.
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel releases the thumb where its last move left it.
                if (pressedThumb != 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveThumb(event.getX());
                }
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The shown thumb nearest to x; on a tie, the one on the side of the touch. */
    private int closestThumb(float x) {
        // A single shown thumb takes every touch, wherever it lands.
        if (!showMinThumb) {
            return showMaxThumb ? 2 : 0;
        }
        if (!showMaxThumb) {
            return 1;
        }
        float minDistance = Math.abs(x - valueToX(selectedMin));
        float maxDistance = Math.abs(x - valueToX(selectedMax));
        // Ties arise mostly when the thumbs overlap: with both at x 200, a touch at 190 takes the
        // lower and one at 210 the upper, so they can still be pulled apart.
        if (minDistance == maxDistance) {
            return x < valueToX(selectedMin) ? 1 : 2;
        }
        return minDistance < maxDistance ? 1 : 2;
    }

    private void moveThumb(float x) {
        double value = xToValue(x);
        if (pressedThumb == 1) {
            selectedMin = clampMin(value);
        } else if (pressedThumb == 2) {
            selectedMax = clampMax(value);
        }
        invalidate();
        // Called on every down, move and up that reaches a thumb, even when neither value changed.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
