/*
 * Draws a two-state switch from bitmaps. When on, the on knob sits at the left and an icon picked
 * by the channel type sits at the right; when off, only the off knob is drawn, at the right.
 * setOnOff starts a slide by setting animating and resetting animationProgress to 1. Each onDraw
 * then draws the knob at the interpolated spot, lowers progress by 0.1 and invalidates again until
 * progress hits 0, so the slide lasts about ten frames. The type icon is not drawn during the
 * slide.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.cylenor.voltrobot.R;

public class ChannelWidgetView extends View {
    private int type = 0;
    private int status;
    /**
     * Nonzero means on; only setOnOff changes it.
     */
    private int switchState = 0;
    /**
     * Nonzero while a slide is running; setOnOff ignores calls until onDraw clears it.
     */
    private int animating = 0;
    /**
     * Runs from 1 down to 0 during a slide; 0 means the knob has reached its final spot.
     */
    private float animationProgress = 1.0f;
    private int index;
    private Paint paint;
    private Rect srcRect;
    private Rect dstRect;
    private Bitmap offBitmap;
    private Bitmap onBitmap;
    private Bitmap fastBitmap;
    private Bitmap dcBitmap;
    private Bitmap usbBitmap;
    private Bitmap meterBitmap;
    private Bitmap currentBitmap;
    public ChannelWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        offBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_off)).getBitmap();
        srcRect = new Rect(0, 0, 0, 0);
        dstRect = new Rect(0, 0, 0, 0);
        onBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_on)).getBitmap();
        fastBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_fast)).getBitmap();
        dcBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_dc)).getBitmap();
        usbBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_usb)).getBitmap();
        meterBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fragment_channel_choose_widget_meter)).getBitmap();

    }

    /**
     * Stores the values and redraws; onDraw reads type to choose the right-hand icon when on.
     */
    public void setChannelState(int type, int index, int state)
    {
        this.type = type;
        this.index = index;
        this.status = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every bitmap is inset 4 px from the top, the bottom and the edge it sits against, so the
        // drawn height is the measured height minus 8.
        int iconOffset = 4;
        int widgetWidth = getMeasuredWidth();
        int widgetHeight = getMeasuredHeight()-iconOffset*2;
        int offsetX;
        if(animating!=0)
        {
            int maxRight = widgetWidth -iconOffset;
            if( switchState!=0 )
            {
                currentBitmap = onBitmap;
                int bitmapWidth = currentBitmap.getWidth();
                int bitmapHeight = currentBitmap.getHeight();
                // Icon width keeps the bitmap's aspect ratio at that height: a 60 px tall view
                // gives a height of 52, so an 80x40 bitmap becomes 104 wide.
                int iconWidth = (int)(widgetHeight/(float)bitmapHeight*bitmapWidth);
                srcRect.right = bitmapWidth;
                srcRect.bottom = bitmapHeight;
                dstRect.top = iconOffset;
                dstRect.bottom = iconOffset+widgetHeight;
                // The knob moves from the right end at progress 1 to the left inset at 0: with
                // width 200 and icon width 104, left goes from 92 to 4.
                dstRect.left = (int)(iconOffset + (maxRight - iconWidth - iconOffset)*animationProgress);
                dstRect.right = dstRect.left+iconWidth;

                canvas.drawBitmap(onBitmap, srcRect, dstRect, paint);
                // Clamped so progress never goes below 0; once it reaches 0 no further frame is
                // requested and animating is cleared, so later draws use the static layout.
                animationProgress = animationProgress-0.1f>0.0f?(animationProgress-0.1f):0.0f;
                if(animationProgress>0.0f)
                {
                    invalidate();
                }
                else
                {
                    animating = 0 ;
                }
            }
            else
            {
                currentBitmap = offBitmap;
                int bitmapWidth = currentBitmap.getWidth();
                int bitmapHeight = currentBitmap.getHeight();
                int iconWidth = (int)(widgetHeight/(float)bitmapHeight*bitmapWidth);
                srcRect.right = bitmapWidth;
                srcRect.bottom = bitmapHeight;
                dstRect.top = iconOffset;
                dstRect.bottom = iconOffset+widgetHeight;
                // Mirror of the on case: left starts at the inset 4 at progress 1 and ends at
                // maxRight minus the icon width, which is 92 in the same example.
                dstRect.left = (int)(maxRight - iconWidth + (iconOffset - (maxRight - iconWidth))*animationProgress);
                dstRect.right = dstRect.left+iconWidth;

                canvas.drawBitmap(currentBitmap, srcRect, dstRect, paint);
                animationProgress = animationProgress-0.1f>0.0f?(animationProgress-0.1f):0.0f;
                if(animationProgress>0.0f)
                {
                    invalidate();
                }
                else
                {
                    animating = 0 ;
                }
            }
            return;
        }

        if( switchState!=0 )
        {
            currentBitmap = onBitmap;
            int bitmapWidth = onBitmap.getWidth();
            int bitmapHeight = onBitmap.getHeight();
            int iconWidth = (int)(widgetHeight/(float)bitmapHeight*bitmapWidth);
            srcRect.right = bitmapWidth;
            srcRect.bottom = bitmapHeight;
            dstRect.top = iconOffset;
            dstRect.bottom = iconOffset+widgetHeight;
            dstRect.left = iconOffset;
            dstRect.right = dstRect.left+iconWidth;
            canvas.drawBitmap(onBitmap, srcRect, dstRect, paint);

            // Type 0 picks the fast icon, 1 and 2 the DC icon, 3 the meter icon, and any other
            // value, negatives included, the USB icon.
            switch(type)
            {
                case 0:
                    currentBitmap = fastBitmap;
                    break;
                case 1:
                {
                    currentBitmap = dcBitmap;
                }
                break;
                case 2:
                    currentBitmap = dcBitmap;
                    break;
                case 3:
                    currentBitmap = meterBitmap;
                    break;
                default:
                    currentBitmap = usbBitmap;
                    break;
            }

            bitmapWidth = currentBitmap.getWidth();
            bitmapHeight = currentBitmap.getHeight();
            iconWidth = (int)(widgetHeight/(float)bitmapHeight*bitmapWidth);
            // Right-aligned against the 4 px inset: 200 - 4 - 104 = 92 in the example above.
            offsetX = widgetWidth-iconOffset-iconWidth;
            srcRect.right = bitmapWidth;
            srcRect.bottom = bitmapHeight;
            dstRect.top = iconOffset;
            dstRect.bottom = iconOffset+widgetHeight;
            dstRect.left = offsetX;
            dstRect.right = dstRect.left+iconWidth;
            canvas.drawBitmap(currentBitmap, srcRect, dstRect, paint);
            return;
        }
        else
        {
            currentBitmap = offBitmap;
        }
        int bitmapWidth = currentBitmap.getWidth();
        int bitmapHeight = currentBitmap.getHeight();
        int iconWidth = (int)(widgetHeight/(float)bitmapHeight*bitmapWidth);
        offsetX = widgetWidth-iconOffset-iconWidth;
        srcRect.right = bitmapWidth;
        srcRect.bottom = bitmapHeight;
        dstRect.top = iconOffset;
        dstRect.bottom = iconOffset+widgetHeight;
        dstRect.left = offsetX;
        dstRect.right = dstRect.left+iconWidth;
        canvas.drawBitmap(currentBitmap, srcRect, dstRect, paint);
    }

    /**
     * Passing the current state just redraws with no slide; a different value starts a slide from
     * progress 1. A call made while animating is dropped, so the state stays as it was.
     */
    public void setOnOff(int onOffStatus)
    {
        if(animating == 0)
        {
            if(switchState == onOffStatus)
            {
                animating = 0;
            }
            else
            {
                animating = 1;
                animationProgress = 1.0f;
            }
            switchState = onOffStatus;
            invalidate();
        }
    }

}
