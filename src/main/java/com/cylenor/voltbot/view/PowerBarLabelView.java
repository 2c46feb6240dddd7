/*
 * Draws nine current labels across a bar, evenly spaced over the middle 790/898 of the width;
 * setLabelMode picks the label set and redraws.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class PowerBarLabelView extends View {
    TextPaint textPaint;
    /**
     * A value of 8 gives whole amps from 0A to 8A; any other value gives half-amp steps from 0A to
     * 4A.
     */
    int labelMode = 4;

    public PowerBarLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(3.0f);
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MFYueHei.OTF"));
        textPaint.setARGB(255, 39, 149, 177);
    }

    public void setLabelMode(int labelMode)
    {
        this.labelMode = labelMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int show_width = 790*getMeasuredWidth()/898;
        // The unused width is split equally into left and right margins: at 898 px wide,
        // show_width is 790 and the labels start at 54.
        int show_offset = (getMeasuredWidth()-show_width)/2;
        int show_height = getMeasuredHeight();
        // Text is four fifths of the view height and is drawn with its baseline on the bottom edge
        // and its left edge at each tick.
        textPaint.setTextSize(show_height*4/5);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        if(labelMode==8)
        {
            for(int i=0;i<9;++i)
            {
                canvas.drawText(String.format(Locale.US,"%dA", i), show_offset+show_width*i/8, show_height, textPaint);
            }
        }
        else
        {
            for(int i=0;i<9;++i)
            {
                String label;
                if((i&0x01)==0)
                {
                    // Even i gives a whole number and odd i a half: i=5 gives 5/2 = 2, so the
                    // label is 2.5A.
                    label = String.format(Locale.US,"%dA", i/2);
                }
                else
                {
                    label = String.format(Locale.US,"%d.5A", i/2);
                }
                canvas.drawText(label, show_offset+show_width*i/8, show_height, textPaint);
            }
        }
    }
}
