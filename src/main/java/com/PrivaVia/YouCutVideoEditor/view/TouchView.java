/*
 * Moves the view with the finger and checks the finger's raw screen position against four limits.
 * On ACTION_DOWN it records the offset between the view and the finger and sets the initial out
 * state without notifying anyone. Each ACTION_MOVE repositions the view by that offset and calls
 * the limits listener only when the out state flips. ACTION_UP and ACTION_CANCEL are only
 * forwarded to the touch listener.
 */
package com.PrivaVia.YouCutVideoEditor.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker the finger drags around. The limits are in screen pixels; leaving them (for example
 * onto the delete area) is reported once on each crossing.
 */
public class TouchView extends View {

    public interface OnLimitsListener {
        void OnOutLimits(float x, float y);

        void OnInnerLimits(float x, float y);
    }

    /**
     * A separate interface from View.OnTouchListener, with one callback for each stage of the
     * drag.
     */
    public interface OnTouchListener {
        void onDown(TouchView v, MotionEvent e);

        void onMove(TouchView v, MotionEvent e);

        void onUp(TouchView v, MotionEvent e);
    }

    /**
     * With the integer extremes as defaults, no point can be outside until limits are set.
     */
    private int minX = Integer.MIN_VALUE;
    private int maxX = Integer.MAX_VALUE;
    private int minY = Integer.MIN_VALUE;
    private int maxY = Integer.MAX_VALUE;
    private boolean outLimits;
    private float offsetX;
    private float offsetY;
    private OnLimitsListener limitsListener;
    private OnTouchListener touchListener;

    public TouchView(Context context) {
        super(context);
    }

    public void setLimitsX(int min, int max) {
        minX = min;
        // The limits are inclusive: a point exactly on min or max counts as inside.
        maxX = max;
    }

    public void setLimitsY(int min, int max) {
        minY = min;
        maxY = max;
    }

    public void setOnLimitsListener(OnLimitsListener l) {
        limitsListener = l;
    }

    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    /**
     * Whether the last touched point lies outside the limits.
     */
    public boolean isOutLimits() {
        return outLimits;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The view keeps its distance to the finger while it is dragged.
                offsetX = getX() - rawX;
                offsetY = getY() - rawY;
                // The starting state is only recorded, so a drag that begins outside gets no
                // OnOutLimits call.
                outLimits = isOut(rawX, rawY);
                if (touchListener != null) {
                    touchListener.onDown(this, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with the view at x=100 and the finger down at raw x=150, the offset
                // is -50, so a finger at 300 puts the view at 250.
                setX(rawX + offsetX);
                setY(rawY + offsetY);
                boolean out = isOut(rawX, rawY);
                if (out != outLimits) {
                    outLimits = out;
                    if (limitsListener != null) {
                        if (out) {
                            limitsListener.OnOutLimits(rawX, rawY);
                        } else {
                            limitsListener.OnInnerLimits(rawX, rawY);
                        }
                    }
                }
                if (touchListener != null) {
                    touchListener.onMove(this, event);
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the same way as a lift.
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.onUp(this, event);
                }
                break;
            default:
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    private boolean isOut(float x, float y) {
        return x < minX || x > maxX || y < minY || y > maxY;
    }
}
