package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Shrinks its own text in 1px steps until the wrapped lines fit the padded height. It never starts
 * above the first text size it saw.
 */
public class AutoResizeButtonView extends AppCompatButton {

    private float originalTextSize;

    public AutoResizeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    private void fitTextToBounds(String strText, int viewWidth, int viewHeight) {
        if(viewWidth>0)
        {
            Paint paint = new Paint();
            // Multiline
            String[] strText_arr = strText.split("\n");
            paint.set(this.getPaint());

            int widthUsable = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
            int heightUsable = viewHeight - this.getPaddingTop() - this.getPaddingBottom();

            float[] col_widths;
            // Sized to the whole string, so it can hold the widths of any single line taken from
            // it.
            col_widths = new float[strText.length()];
            boolean need_reduce_text = true;
            float aw;
            Rect bounds = new Rect();

            // Captured once, on the first draw with a width. Setting the size below changes
            // getTextSize(), so later fits must restart from this value.
            if(originalTextSize == 0)
            {
                originalTextSize = this.getTextSize();
            }

            // Initial set our test size to same as original font so sizes
            // only reduce rather than both increase or decrease, depending on string lengths
            float test_size = originalTextSize;
            while (need_reduce_text) {
                paint.setTextSize(test_size);
                float test_height = 0;
                int line_count = 0;
                for (String test_str : strText_arr) {
                    aw = 0;
                    // For Multiline grab number of lines for each string and add up
                    // So we know total number of lines for the item
                    int first_index = 0;
                    paint.getTextWidths(test_str, col_widths);
                    line_count = 0;
                    // Greedy per-character wrap: a character that pushes past widthUsable starts a
                    // new line. With widths of 10 and widthUsable 25, "abcde" gives 2 breaks plus
                    // 1, so 3 lines.
                    for (int x = first_index; x < test_str.length(); x++) {
                        // Measure advancement for each character
                        aw += col_widths[x];
                        if (aw > widthUsable) {
                            line_count = line_count + 1;
                            aw = col_widths[x];
                        }
                    }
                    line_count = line_count + 1;
                    // Up the test height for every new line of the string
                    test_height += line_count * (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);

                    if (test_height > heightUsable) {
                        // if we cannot fit this test_size then quit
                        break;
                    }
                }

                if(test_height>heightUsable)
                {
                    test_size--;
                    // The size that has just dropped below half is still applied. An original of
                    // 40 ends at 19.
                    if(test_size<(originalTextSize/2))
                    {
                        break;
                    }
                }
                else
                    break;
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Text is refitted before every draw, using the current view size.
        fitTextToBounds(this.getText().toString(), getWidth(), getHeight());
        super.onDraw(canvas);
    }
}
