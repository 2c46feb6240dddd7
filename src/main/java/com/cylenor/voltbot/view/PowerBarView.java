/*
 * Draws a horizontal progress bar with three parts: a pill-shaped foreground image shown from the
 * left in proportion to progress, a circle image at the moving end, and a text label centred on
 * that circle. The constructor decodes the images once and stores their sizes as fractions of a
 * reference background image. onDraw multiplies those fractions by the measured width and height,
 * so each part scales to whatever size the view has. setProgressLabel and setActive change state
 * and then call invalidate so that onDraw runs again with the new values.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cylenor.voltrobot.R;

/**
 * Custom power bar view
 */
public class PowerBarView extends View {
    // progress 0-100
    int progress = 50;
    String label = "0A";

    // paint to draw the bar
    Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // paint for write text
    TextPaint textPaint;

    // bar foreground image
    Bitmap foregroundBitmap;
    /**
     * Foreground size as a fraction of the reference background image; onDraw multiplies these by
     * the view's width and height to size the bar rect.
     */
    float foregroundWidthRatio;
    float foregroundHeightRatio;
    float textSizeRatio;

    // bar circle image
    Bitmap circleBitmap;
    float circleWidthRatio;
    float circleHeightRatio;


    boolean active;

    public PowerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(3);
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MFYueHei.OTF"));

        textPaint.setARGB(0xFF, 0xC8, 0xCDF, 0xEA);

        // setup the background
        this.setBackgroundResource(R.mipmap.power_bar_background);

        // calculate ratios for foreground and circle images
        Bitmap backgroundImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.power_bar_orgin_background);
        int backgroundWidth = backgroundImageBitmap.getWidth();
        int backgroundHeight = backgroundImageBitmap.getHeight();

        foregroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.power_bar_foreground);
        int foreWidth = foregroundBitmap.getWidth();
        int foreHeight = foregroundBitmap.getHeight();

        foregroundWidthRatio = foreWidth / (float)backgroundWidth;
        foregroundHeightRatio = foreHeight / (float)backgroundHeight;
        // Text height is 44/200 of the bar height. With a 200px-tall foreground on a 400px-tall
        // reference, foregroundHeightRatio is 0.5 and textSizeRatio is 0.11, so a 100px-tall view
        // gets 11px text.
        textSizeRatio = foregroundHeightRatio * 44f / 200f;

        circleBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.power_bar_circle);
        int circleWidth = circleBitmap.getWidth();
        int circleHeight = circleBitmap.getHeight();

        circleWidthRatio = circleWidth / (float)backgroundWidth;
        circleHeightRatio = circleHeight / (float)backgroundHeight;
    }

    /**
     * Both values are stored as given. onDraw clamps progress above 100 to a full bar, but a value
     * below 0 gives a negative ratio that pulls the rect's right edge left of its empty position.
     */
    public void setProgressLabel(int progress, String label)
    {
        this.progress = progress;
        this.label = label;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        textPaint.setTextSize(height * textSizeRatio);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Baseline offset from the vertical centre that centres the text box. With top -20 and
        // bottom 6, baselineOffset = -13 + 20 = 7.
        float baselineOffset = -(fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.top;


        // calculate the clip rect
        float radius = height * foregroundHeightRatio / 2;

        float foreleft = width * (1 - foregroundWidthRatio) / 2;
        float foreright = width * (1 + foregroundWidthRatio) / 2;

        float foreTop = height * (1 - foregroundHeightRatio) / 2;
        float foreBottom = height * (1 + foregroundHeightRatio) / 2;

        // calculate the draw length in the foreground rect
        float progressRatio = progress > 100 ? 1 : (progress / 100f);

        // The right edge runs from one bar height past foreleft up to foreright. Take width 400,
        // height 100, width ratio 0.9 and height ratio 0.5: foreleft is 20 and the bar is 360 by
        // 50. Right is then (360-50)*p + 70 - 1, which gives 69 at progress 0 (a 48px round stub)
        // and 379 at 100, one pixel inside foreright.
        RectF clipRect = new RectF(foreleft + 1, foreTop + 1, // 1px offset
                (width * foregroundWidthRatio -  foregroundHeightRatio * height) * progressRatio + foreleft + foregroundHeightRatio * height - 1, foreBottom - 1);

        // The centre of the rounded right cap lies half a bar height left of clipRect.right.
        // Subtracting half the circle size places the circle, and the label drawn after it, on
        // that centre.
        float circleLeft = clipRect.right - foregroundHeightRatio * height / 2 - circleHeightRatio * height / 2;
        float circleTop = height / 2f - circleHeightRatio * height / 2;

        Matrix foreMatrix = new Matrix();
        float scaleX = width * foregroundWidthRatio / (float)(foregroundBitmap.getWidth());
        float scaleY = height * foregroundHeightRatio / (float)(foregroundBitmap.getHeight());
        foreMatrix.postScale(scaleX, scaleY);
        foreMatrix.postTranslate(foreleft, foreTop);

        // The off-screen layer is limited to the bar rect, so the SRC_IN step below blends only
        // with the round rect drawn into this layer and not with the view background.
        int restoreCount = canvas.saveLayer(foreleft, foreTop, foreright, foreBottom, null, Canvas.ALL_SAVE_FLAG);

        // draw the clip rect path
        canvas.drawRoundRect(clipRect, radius, radius, barPaint);

        Xfermode previousXferMode = barPaint.getXfermode();

        // SRC_IN keeps bitmap pixels only where the round rect already has coverage, which trims
        // the image to the progress shape.
        barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // 在之前的基础上，绘制图像
        canvas.drawBitmap(foregroundBitmap, foreMatrix, barPaint);

        // barPaint is reused on every frame, so the mode must be reset here or the next onDraw
        // would draw its round rect with SRC_IN.
        barPaint.setXfermode(previousXferMode);
        canvas.restoreToCount(restoreCount);

        Matrix circleMatrix = new Matrix();
        // Both axes are scaled from the circle height, so the circle keeps its aspect ratio.
        float circleScaleX = circleHeightRatio * height / (float)(circleBitmap.getHeight());
        float circleScaleY = circleHeightRatio * height / (float)(circleBitmap.getHeight());
        circleMatrix.postScale(circleScaleX, circleScaleY);
        circleMatrix.postTranslate(circleLeft, circleTop);

        canvas.drawBitmap(circleBitmap, circleMatrix, null);

        // draw the text
        canvas.drawText(label, clipRect.right - foregroundHeightRatio * height / 2 - textPaint.measureText(label) / 2 + 1, height/2 + baselineOffset, textPaint);
    }

    /**
     * A new foreground is decoded only when the flag actually changes. The ratios still come from
     * the inactive image, but onDraw scales from the current bitmap's own size, so either image
     * fills the same rect.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;

            Resources resources = this.getResources();
            foregroundBitmap = BitmapFactory.decodeResource(resources, this.active ? R.mipmap.power_bar_foreground_active : R.mipmap.power_bar_foreground);

            invalidate();
        }
    }
}
