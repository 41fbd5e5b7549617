/*
 * Draws freehand strokes on a transparent layer. Each touch-down in draw mode starts a Path paired
 * with a Paint that captures the current colour and width; moves extend the newest Path, and
 * onDraw replays every pair in order. The paths and paints lists are added to and removed from
 * together, so index i of one always belongs to index i of the other. Setter calls only affect
 * strokes begun afterwards, and the listener hears each stroke's start and its up or cancel.
 */
package com.PrivaVia.YouCutVideoEditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent pen layer. Each stroke keeps the colour and width that were set when it began.
 * Touches pass through while draw mode is off.
 */
public class TuyaView extends View {

    /**
     * onDown fires after the new stroke has been added; onUp fires on ACTION_UP or ACTION_CANCEL.
     */
    public interface OnTouchListener {
        void onDown();

        void onUp();
    }

    /**
     * Stroke geometry, kept in step with paints by index; the last entry is the stroke being
     * drawn.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    /**
     * Used until the setters change them: red, 10 px.
     */
    private int paintColor = Color.RED;
    private int paintWidth = 10;
    /**
     * Starts false, so a new layer lets touches through until setDrawMode(true) is called.
     */
    private boolean drawMode;
    private OnTouchListener touchListener;

    public TuyaView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Takes this class's own OnTouchListener, so it overloads rather than replaces View's setter;
     * null is allowed because every call is null-checked.
     */
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    /**
     * Stroke width in pixels for later strokes.
     */
    public void setPaintWidth(int px) {
        paintWidth = px;
    }

    /**
     * ARGB colour for later strokes.
     */
    public void setNewPaintColor(int color) {
        paintColor = color;
    }

    public void setDrawMode(boolean drawMode) {
        this.drawMode = drawMode;
    }

    /**
     * Removes the last stroke, if any.
     */
    public void backPath() {
        if (!paths.isEmpty()) {
            // Both lists drop their last entry so the remaining pairs stay aligned.
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawMode) {
            // Not consuming the down lets the gesture go to views underneath.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(x, y);
                // A tap without movement still leaves a dot.
                path.lineTo(x + 0.1f, y);
                paths.add(path);
                // A fresh Paint per stroke, so a later colour or width change leaves this stroke
                // as drawn.
                paints.add(newPaint());
                if (touchListener != null) {
                    touchListener.onDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With no stroke begun there is nothing to extend.
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.onUp();
                }
                break;
            default:
                break;
        }
        // Redraws after every handled event, including up and cancel.
        invalidate();
        // Consuming the down is what makes the following move and up events reach this view.
        return true;
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(paintColor);
        paint.setStrokeWidth(paintWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps turn the 0.1 px tap segment into a dot as wide as the stroke.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
}
