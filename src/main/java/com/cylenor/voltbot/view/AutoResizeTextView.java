/*
 * Shrinks the text size in one-pixel steps until the text, wrapped character by character, fits
 * the padded height, and applies that size on every draw. onDraw runs fitText before the
 * superclass paints, so the text is drawn at the new size. Each search starts from the first text
 * size seen and only goes down, stopping once the size falls below half of that start.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {

    private Paint paint;
    private float currentTextSize;
    private float originalTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void fitText(String strText, int viewWidth, int viewHeight)
    {
        if(viewWidth <=0 || strText==null || strText.isEmpty())
            return;

        paint = new Paint();

        paint.set(this.getPaint());

        // Only 90% of the padded width counts for wrapping; e.g. 300 px with 10 px padding on each
        // side gives 280*9/10 = 252.
        int widthUsable = (viewWidth - this.getPaddingLeft() - this.getPaddingRight())*9/10;
        int heightUsable = viewHeight - this.getPaddingTop() - this.getPaddingBottom();
        float[] col_widths;
        col_widths = new float[strText.length()];
        float aw;   // advancement_width of the text
        boolean needReduceText;
        Rect bounds = new Rect();
        // Captured only once because the setTextSize call below changes getTextSize; without this,
        // each draw would restart from the last shrunk size.
        if(originalTextSize == 0)
        {
            originalTextSize = this.getTextSize();
        }
        currentTextSize = originalTextSize;
        do {
            needReduceText=false;
            paint.setTextSize(currentTextSize);
            float strHeight = 0;
            String[] strText_arr;
            {
                // Multiline
                strText_arr = strText.split("\n");
            }
            int line_count = 0;
            for (String test_str : strText_arr)
            {
                paint.getTextWidths(test_str, col_widths);
                line_count = 0;
                aw = 0;
                // Simulated wrap: with 100 px per character and 252 usable, the third character
                // brings the run to 300, so a line is counted and the run restarts at that
                // character's width.
                for (int x = 0; x < test_str.length(); x++)
                {
                    // Measure advancement for each character
                    aw += col_widths[x];
                    if (aw > widthUsable)
                    {
                        line_count = line_count + 1;
                        aw = col_widths[x];
                    }
                }
                line_count = line_count + 1;
                // Up the test height for every new line of the string
                strHeight += line_count * (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
                if (strHeight>heightUsable)
                {
                    needReduceText=true;
                    break;
                }
            }
            if(needReduceText)
            {
                currentTextSize -= 1;
                if(currentTextSize<originalTextSize/2)
                    break;
            }
        }
        while (needReduceText);

        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        fitText(this.getText().toString(), getWidth(), getHeight());
        super.onDraw(canvas);
    }
}
