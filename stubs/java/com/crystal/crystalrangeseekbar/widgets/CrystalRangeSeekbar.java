// Stand-in for the CrystalRangeSeekbar library, which no registry serves: a bar between minValue and
// maxValue with two thumbs, starting at the two ends; a touch moves the nearer thumb to that point.
// The listener is called once when it is set and on each change, with the thumbs' integer values.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Nothing is drawn here, unlike the library widget, which draws the bar and both thumbs.
 */
public class CrystalRangeSeekbar extends View {

    private float minValue = 0f, maxValue = 100f;
    private float minThumb = 0f, maxThumb = 1f;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        notifyListener();
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        notifyListener();
        return this;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
        if (Math.abs(position - minThumb) <= Math.abs(position - maxThumb)) {
            minThumb = position;
        } else {
            maxThumb = position;
        }
        notifyListener();
        return true;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(Math.round(minValue + minThumb * (maxValue - minValue)),
                    Math.round(minValue + maxThumb * (maxValue - minValue)));
        }
    }
}
