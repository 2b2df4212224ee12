package com.dorrebex.hawthorncallit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider built in code over the range minimum..maximum: a track with a thumb that follows the
 * finger and reports the value under it.
 */
public class StartPointSeekBar<T extends Number> extends View {

    private final T minimum;
    private final T maximum;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double normalizedValue = 0d;
    private OnSeekBarChangeListener<T> listener;

    public StartPointSeekBar(T minimum, T maximum, Context context) {
        super(context);
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Moves the thumb to a position from 0 (minimum) to 1 (maximum) without reporting a change.
     */
    public void setNormalizedValue(double value) {
        normalizedValue = Math.max(0d, Math.min(1d, value));
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return getHeight() / 4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2f);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.rgb(251, 191, 21));
        canvas.drawCircle(radius + (float) normalizedValue * (getWidth() - 2 * radius), y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return action == MotionEvent.ACTION_UP;
        }
        // Keeps a surrounding scroll view from taking the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float radius = thumbRadius();
        setNormalizedValue((event.getX() - radius) / (getWidth() - 2 * radius));
        if (listener != null) {
            listener.onOnSeekBarValueChange(this, value());
        }
        return true;
    }

    /** The whole number under the thumb; the app's sliders are all over Integer ranges. */
    @SuppressWarnings("unchecked")
    private T value() {
        double value = minimum.doubleValue() + normalizedValue * (maximum.doubleValue() - minimum.doubleValue());
        return (T) Integer.valueOf((int) Math.round(value));
    }

    public interface OnSeekBarChangeListener<T> {
        void onOnSeekBarValueChange(StartPointSeekBar<?> bar, T value);
    }
}
