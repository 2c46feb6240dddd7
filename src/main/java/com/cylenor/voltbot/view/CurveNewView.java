/*
 * setData stores the samples, the point count and the two indices that pick a label set and a time
 * row, then invalidates. onDraw rebuilds everything from those fields and from fractions of the
 * measured size. It draws the time row, picks a full-scale value with 10% headroom over the
 * largest sample, and draws nine value labels plus a zero. It then stops for null values, shows a
 * centered no-data image for empty values, or plots the line.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cylenor.voltrobot.R;

/**
 * Chart over a background image. Time labels run along the bottom and value labels up the left,
 * using the smallest scale that fits the data, else the largest. The values are drawn as a polyline.
 */
public class CurveNewView extends View {
    Paint paint;
    TextPaint textPaint;
    float[] values;
    int pointCount = 1;
    /**
     * Selects a row of yRanges and labels: 0 is volts, 1 amps and 2 watts, going by the label
     * text.
     */
    int rangeType = 2;
    /**
     * Selects one of the four rows of timeLabels.
     */
    int timeIndex = 3;
    Bitmap noDataBitmap;


    /**
     * The full-scale value of each scale; it matches the tenth label at the same index in labels,
     * e.g. 10 and 10V.
     */
    float[][] yRanges = {
            {
                    5, 10, 15, 25, 40
            },
            {
                    0.1f, 0.5f, 1, 2, 5
            },
            {
                    5, 10, 20, 40, 100
            }
    };

    /**
     * Ten evenly spaced labels per scale; onDraw draws only the first nine, so the top grid line
     * has no label.
     */
    String[][][] labels = {
            {
                    {"0.5V","1V","1.5V","2V","2.5V","3V","3.5V","4V","4.5V","5V"},
                    {"1V","2V","3V","4V","5V","6V","7V","8V","9V","10V"},
                    {"1.5V","3V","4.5V","6V","7.5V","9V","10.5V","12V","13.5V","15V"},
                    {"2.5V","5V","7.5V","10V","12.5V","15V","17.5V","20V","22.5V","25V"},
                    {"4V","8V","12V","16V","20V","24V","28V","32V","36V","40V"}
            },
            {
                    {"0.01A","0.02A","0.03A","0.04A","0.05A","0.06A","0.07A","0.08A","0.09A","0.1A"},
                    {"0.05A","0.1A","0.15A","0.2A","0.25A","0.3A","0.35A","0.4A","0.45A","0.5A"},
                    {"0.1A","0.2A","0.3A","0.4A","0.5A","0.6A","0.7A","0.8A","0.9A","1A"},
                    {"0.2A","0.4A","0.6A","0.8A","1A","1.2A","1.4A","1.6A","1.8A","2A"},
                    {"0.5A","1A","1.5A","2A","2.5A","3A","3.5A","4A","4.5A","5A"}
            },
            {
                    {"0.5W","1Watt","1.5W","2W","2.5W","3W","3.5W","4W","4.5W","5W"},
                    {"1Watt","2W","3W","4W","5W","6W","7W","8W","9W","10W"},
                    {"2Watt","4W","6W","8W","10W","12W","14W","16W","18W","20W"},
                    {"4Watt","8W","12W","16W","20W","24W","28W","32W","36W","40W"},
                    {"10Watt","20W","30W","40W","50W","60W","70W","80W","90W","100W"}
            }
    };

    /**
     * Twelve labels per row, one for each column the plot spans.
     */
    String[][] timeLabels = {
            {"0.5s", "1second", "1.5s", "2s", "2.5s", "3s", "3.5s", "4s", "4.5s", "5s", "5.5s", "6s"},
            {"5second", "10s", "15s", "20s", "25s", "30s", "35s", "40s", "45s", "50s", "55s", "1m"},
            {"5minute", "10m", "15m", "20m", "25m", "30m", "35m", "40m", "45m", "50m", "55m", "1h"},
            {"2hour", "4h", "6h", "8h", "10h", "12h", "14h", "16h", "18h", "20h", "22h", "1d"}
    };

    public CurveNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3.0f);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(3.0f);
        paint.setARGB(0xFF, 0x29, 0x93, 0x67);
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MFYueHei.OTF"));
        textPaint.setARGB(0xFF, 0x6F, 0xCB, 0xE6);
        this.setBackgroundResource(R.mipmap.figure_curve_new);
        noDataBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.figure_curve_new_no_data_en);

    }

    public void setData(float[] values, int pointCount, int rangeType, int timeIndex)
    {
        this.values = values;
        this.pointCount = pointCount;
        this.rangeType = rangeType;
        this.timeIndex = timeIndex;
        invalidate();
    }

    /**
     * This and bitmapScaleY size the no-data image as fractions of the view's width and height.
     */
    float bitmapScaleX = 0.6663265f;

    float bitmapScaleY = 0.23759398f;

    /**
     * Grid layout as fractions of the view: twelve columns span 0.918 of the width and ten rows
     * 0.902 of the height, the plot starts leftMargin in from the left, and its zero line lies
     * bottomMargin down.
     */
    float columnSpacing = 0.07653061f;
    float rowSpacing = 0.09022556f;
    float leftMargin = 0.075510204f;
    float bottomMargin = 0.9067669f;
    /**
     * Text is about 0.029 of the view height, and the time row sits near 0.929 of it, in the strip
     * below the zero line.
     */
    float textSizeRatio = (1f-bottomMargin)*0.3125f;
    float labelYRatio = bottomMargin+(1f-bottomMargin)*30f/126f;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int widgetWidth = getMeasuredWidth();
        int widgetHeight = getMeasuredHeight();
        textPaint.setTextSize(widgetHeight*textSizeRatio);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textCenterVertical = fontMetrics.ascent + (fontMetrics.descent - fontMetrics.ascent) / 2;
        // This equals half of descent minus ascent, so adding it moves the baseline down by half
        // the text height.
        float yOffset = -fontMetrics.ascent + textCenterVertical;

        int columnCount = timeLabels[timeIndex].length;
        float columnFullWidth = widgetWidth*columnSpacing;
        for(int i=0;i<columnCount;++i)
        {
            float textWidth = textPaint.measureText(timeLabels[timeIndex][i]);
            if(i!=columnCount-1)
            {
                // Label i is centered on grid line i+1; the last label is instead placed 1.5 text
                // widths in from the right edge.
                float x = widgetWidth*leftMargin + columnFullWidth*(i+1) - textWidth/2;
                canvas.drawText(timeLabels[timeIndex][i], x, widgetHeight*labelYRatio+yOffset, textPaint);
            }
            else
            {
                float x = widgetWidth-textWidth*1.5f;
                canvas.drawText(timeLabels[timeIndex][i], x, widgetHeight*labelYRatio+yOffset, textPaint);
            }
        }

        float maxValue = 0;
        if(values!=null)
        {
            for(int i=0;i<values.length;++i)
            {
                if(maxValue<values[i])
                {
                    maxValue = values[i];
                }
            }
        }
        // Dividing by 0.9 leaves 10% headroom; the first scale strictly above the result is
        // chosen, else the largest. Example: volts with a peak of 8.5 gives 9.44, so the 10 scale
        // and labels 1V to 10V.
        maxValue /= 0.9f;
        int rangeIndex = yRanges[rangeType].length-1;
        for(int i=0;i<yRanges[rangeType].length;++i)
        {
            if(maxValue<yRanges[rangeType][i])
            {
                rangeIndex = i;
                break;
            }
        }

        int rowCount = labels[rangeType][rangeIndex].length;
        float rowFullHeight = widgetHeight*rowSpacing;
        for(int i=0;i<rowCount;++i)
        {
            float textWidth = textPaint.measureText(labels[rangeType][rangeIndex][i]);
            if(i!=rowCount-1)
            {
                float x = widgetWidth*leftMargin/2-textWidth/2;
                // Row label i is drawn at grid line i+1 above the zero line.
                float y = widgetHeight*bottomMargin-rowFullHeight*(i+1)+yOffset;
                canvas.drawText(labels[rangeType][rangeIndex][i], x, y, textPaint);
            }
        }
        String zeroStr = "0";
        float textWidth = textPaint.measureText(zeroStr);

        float x = widgetWidth*leftMargin/2 - textWidth/2*0.9f;
        // The zero label sits half a row below the zero line.
        float y = widgetHeight*(bottomMargin+rowSpacing/2)+yOffset;
        canvas.drawText(zeroStr, x,y, textPaint);

        if(values==null)
        {
            return;
        }
        else if(values.length==0)
        {
            Matrix matrix = new Matrix();
            // The image is scaled to the configured fraction of the view, then shifted by half the
            // leftover space so it is centered.
            matrix.postScale(widgetWidth*bitmapScaleX/noDataBitmap.getWidth(), widgetHeight*bitmapScaleY/noDataBitmap.getHeight());
            matrix.postTranslate((1f-bitmapScaleX)*widgetWidth/2f, (1f-bitmapScaleY)*widgetHeight/2f);
            canvas.drawBitmap(noDataBitmap, matrix, paint);
            return;
        }

        // Samples are spread over pointCount minus one intervals across the twelve columns; 61
        // points at 1000 px wide are placed 15.3 px apart.
        float xScale = widgetWidth*columnSpacing*12/(pointCount-1);
        // A sample equal to full scale rises 0.902 of the height above the zero line; at 500 px
        // tall, a value of 5 on the 10 scale rises 225.6 px.
        float yScale = widgetHeight*rowSpacing*10;

        if(values.length>0)
        {
            // The first sample is drawn as a point so that a single-sample series still shows.
            canvas.drawPoint(widgetWidth*leftMargin, widgetHeight*bottomMargin-values[0]/yRanges[rangeType][rangeIndex]*yScale, paint);
        }

        for(int i=1;i<values.length;++i)
        {
            canvas.drawLine(widgetWidth*leftMargin+xScale*(i-1), widgetHeight*bottomMargin-values[i-1]/yRanges[rangeType][rangeIndex]*yScale, widgetWidth*leftMargin+xScale*(i), widgetHeight*bottomMargin-values[i]/yRanges[rangeType][rangeIndex]*yScale, paint);
        }
    }
}
