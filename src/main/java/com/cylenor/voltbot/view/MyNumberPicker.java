/*
 * Styles the picker's text field as children are added: each of the three addView overloads calls
 * the superclass first and then styleChild, which changes only EditText children.
 */
package com.cylenor.voltbot.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class MyNumberPicker extends NumberPicker
{

    public MyNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void styleChild(View child)
    {
        if(child instanceof EditText) {
            EditText numberPickerEditText = (EditText) child;
            // Gives the field the lcd font from assets, white text and a size of 10 scaled pixels;
            // other child types are left unchanged.
            Typeface numberPickerTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/lcd.TTF");
            numberPickerEditText.setTypeface(numberPickerTypeface);
            numberPickerEditText.setTextColor(Color.parseColor("#FFFFFF"));
            numberPickerEditText.setTextSize(10f);
        }
    }

    @Override
    public void addView(View child)
    {
        // Styling after super.addView means the child is already attached when it is changed.
        super.addView(child);
        styleChild(child);
    }

    @Override
    public void addView(View child, int index,
                        android.view.ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
        styleChild(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params)
    {
        super.addView(child, params);
        styleChild(child);
    }

}
