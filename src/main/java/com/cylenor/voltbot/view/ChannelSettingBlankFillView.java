/*
 * Stretches one fill bitmap into two 100 dp tall strips at the left and right edges, each covering
 * half of whatever width the view has beyond a fixed 361 dp middle.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cylenor.voltrobot.R;

public class ChannelSettingBlankFillView extends View {
    public int fillOffset = 0;
    private Paint paint;
    private Rect srcRect;
    private Rect dstRect;
    private Bitmap fillBitmap;
    private Bitmap topBackgroundBitmap;

    public ChannelSettingBlankFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(255);

        srcRect = new Rect(0, 0, 0, 0);
        dstRect = new Rect(0, 0, 0, 0);

        fillBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_setting_top_background_fill)).getBitmap();
        topBackgroundBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_setting_top_background)).getBitmap();

    }
    /**
     * Rounds to the nearest pixel: 100 dp at density 2.0 gives 200.5, which truncates to 200.
     */
    public int dpToPx(float dp)
    {
        DisplayMetrics  displayMetrics = getResources().getDisplayMetrics();
        return (int)(dp*displayMetrics.density+0.5f);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int bitmapWidth = fillBitmap.getWidth();
        int bitmapHeight = fillBitmap.getHeight();
        int fixWidth = dpToPx(361);
        int fixHeight = dpToPx(100);

        // If the view is narrower than the fixed middle, there is no side space and nothing is
        // drawn.
        int pixelWidth = measuredWidth-fixWidth;
        if(pixelWidth<0)
            return;

        // The whole bitmap is the source and is scaled into each strip.
        srcRect.right = bitmapWidth;
        srcRect.bottom = bitmapHeight;

        dstRect.top = 0;
        dstRect.bottom = fixHeight;
        dstRect.left = 0;
        // Each strip extends one pixel past half the spare width; at 1000 px wide and density 2
        // the spare width is 278, so the strips span 0 to 140 and 860 to 1000.
        dstRect.right = pixelWidth/2+1;
        canvas.drawBitmap(fillBitmap, srcRect, dstRect, paint);

        dstRect.left = measuredWidth-pixelWidth/2-1;
        dstRect.right = measuredWidth;

        canvas.drawBitmap(fillBitmap, srcRect, dstRect, paint);

    }
}
