// Stand-in for MPAndroidChart's Description: the chart's caption.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * Null here, while the library's Description starts with "Description Label".
     */
    private String mText;
    private int mTextColor;

    public String getText() { return mText; }

    public void setText(String text) { mText = text; }

    public int getTextColor() { return mTextColor; }

    public void setTextColor(int color) { mTextColor = color; }
}
