/*
 * Draws the text twice on every frame: first as an outline in strokeColor and strokeWidth, then
 * filled in the view's own colours on top. onDraw switches the shared Paint to STROKE and the text
 * colour to the outline colour, draws, then puts both back before the normal draw. The setters
 * only store the value and post a redraw, so they can be called from any thread.
 */
package com.dalritra.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlinedTextView extends TextView{
    private int strokeWidth=5;
    private String strokeColor="#000000";

    private boolean strokeEnabled = true;

    // True while onDraw swaps the text colour for the outline's, which must not redraw the view
    private boolean drawingStroke = false;

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeColor(String color){
        strokeColor = color;
        postInvalidate();
    }

    public void setStrokeWidth(int width){
        strokeWidth = width;
        postInvalidate();
    }

    public void setStrokeEnabled(boolean s){
        strokeEnabled = s;
        postInvalidate();
    }

    @Override
    public void invalidate() {
        if(!drawingStroke)
            super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(strokeEnabled) {
            // Saved before the swap so the full colour state list, not just the current colour,
            // comes back afterwards.
            ColorStateList textColors = getTextColors();
            drawingStroke = true;
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            // Parsed on every draw, so a colour string Color.parseColor rejects throws an
            // IllegalArgumentException from onDraw, not from setStrokeColor.
            setTextColor(Color.parseColor(strokeColor));
            super.onDraw(canvas);
            // Restoring FILL here is what makes the second super.onDraw fill the glyphs instead of
            // outlining them again.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }
}
