/*
 * An ImageView that paints its picture offset by the stroke width and then outlines the view with
 * a rounded rectangle. Stroke width and colour come from res-auto XML attributes or from the
 * setters, which call postInvalidate so that the next onDraw uses them. onSizeChanged and
 * setStrokeWidth keep strokeBounds in step with the view size. onDraw creates bounds and drawPaint
 * itself when they are still unset.
 */
package com.dalritra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class OutlinedImageView extends ImageView{
    /**
     * Used as they stand by the one-argument constructor; when an AttributeSet is given, missing
     * attributes fall back to 1 and '#222222' instead.
     */
    private int strokeWidth=5;
    private String strokeColor="#000000";

    private TextPaint paint = null;
    private RectF bounds;
    private RectF strokeBounds;

    private boolean strokeEnabled = true;

    private Paint drawPaint;

    private Bitmap image = null;

    public OutlinedImageView(Context context) {
        super(context);
    }


    public OutlinedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(attrs != null) {
            String SCHEMA = "http://schemas.android.com/apk/res-auto";
            strokeWidth = attrs.getAttributeIntValue(SCHEMA, "stroke_width", 1);
            strokeColor =  attrs.getAttributeValue(SCHEMA,"stroke_color");
            if(strokeColor==null)
                strokeColor = "#222222";
            drawPaint = new Paint();
        }
    }

    public void setStrokeColor(String color){
        strokeColor = color;
        postInvalidate();
    }

    public String getStrokeColor(){
        return strokeColor;
    }

    public void setStrokeWidth(int width){
        strokeWidth = width;
        // Recomputed here as well as in onSizeChanged, because the inset depends on the width.
        strokeBounds = new RectF(strokeWidth/2,strokeWidth/2,this.getWidth()-strokeWidth/2,this.getHeight()-strokeWidth/2);
        postInvalidate();
    }

    public int getStrokeWidth(){
        return strokeWidth;
    }

    public void setStrokeEnabled(boolean s){
        strokeEnabled = s;
        postInvalidate();
    }

    public boolean getStrokeEnabled(){
        return strokeEnabled;
    }

    public void setImage(Bitmap imgBm) {

        try {
            // Crops imgBm from its top-left corner to the view size minus the stroke on each side,
            // never below 1x1 (a 100x60 view with stroke 5 gives 90x50). It then copies the crop
            // as a mutable ARGB_8888 bitmap and paints the current drawable over it at that size.
            // Failures, such as a source smaller than the crop or no drawable, are logged under
            // 'viewlib' rather than thrown.
            this.image= Bitmap.createBitmap(imgBm, 0, 0, Math.max(1,this.getWidth()-strokeWidth*2), Math.max(1,this.getHeight()-strokeWidth*2)).copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(image);
            Drawable img = getDrawable();

            img.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            img.draw(canvas);
            this.postInvalidate();
        } catch (Exception e) {
            Log.i("viewlib", "Error setting outlinedimageview's image: " + e.getMessage());
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        bounds = new RectF(0, 0, w, h);
        // A stroke is centred on its path, so the outline rectangle is inset by half the width to
        // keep it inside the view. With integer division, a width of 5 gives an inset of 2, so a
        // 100x50 view gets (2, 2, 98, 48).
        strokeBounds = new RectF(strokeWidth/2, strokeWidth/2, w-strokeWidth/2, h-strokeWidth/2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bounds==null){
            bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
        }

        if(drawPaint == null)
        {
            drawPaint = new Paint();
        }

        if(image != null || getDrawable() != null) {
            // A stored image is used before the drawable, and without one the drawable must be a
            // BitmapDrawable for the cast. The picture is scaled to the whole view size and drawn
            // at (strokeWidth, strokeWidth).
            Bitmap scaled = Bitmap.createScaledBitmap(image != null ? image : ((BitmapDrawable)getDrawable()).getBitmap(),(int)bounds.width(),(int)bounds.height(),false);

            canvas.drawBitmap(scaled, strokeWidth, strokeWidth, drawPaint);
        }


        if(strokeEnabled) {
            // strokeColor must be a string that Color.parseColor accepts, such as '#RRGGBB';
            // otherwise parseColor throws IllegalArgumentException while drawing.
            drawPaint.setColor(Color.parseColor(strokeColor));
            drawPaint.setStrokeWidth(strokeWidth);
            drawPaint.setStyle(Paint.Style.STROKE);

            canvas.drawRoundRect(strokeBounds, 5, 5, drawPaint);
        }
    }
}
