// Stand-in for MPAndroidChart's Legend.
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * Starts at 0 here, not the library's black.
     */
    private int mTextColor;

    public int getTextColor() { return mTextColor; }

    public void setTextColor(int color) { mTextColor = color; }
}
