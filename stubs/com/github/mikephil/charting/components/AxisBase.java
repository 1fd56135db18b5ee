// Stand-in for MPAndroidChart's AxisBase: keeps an axis' label settings as given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    private int mTextColor;
    private float mTextSize;
    private float mGranularity;
    private int mLabelCount;
    private IAxisValueFormatter mValueFormatter;

    public int getTextColor() { return mTextColor; }

    public void setTextColor(int color) { mTextColor = color; }

    public float getTextSize() { return mTextSize; }

    public void setTextSize(float size) { mTextSize = size; }

    public float getGranularity() { return mGranularity; }

    public void setGranularity(float granularity) { mGranularity = granularity; }

    public int getLabelCount() { return mLabelCount; }

    /**
     * Stores any count here, whereas the library clamps the label count to between 2 and 25.
     */
    public void setLabelCount(int count) { mLabelCount = count; }

    public IAxisValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { mValueFormatter = formatter; }
}
