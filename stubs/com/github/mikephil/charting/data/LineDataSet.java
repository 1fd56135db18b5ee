// Stand-in for MPAndroidChart's LineDataSet: keeps its entries, label and settings as given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> mEntries;
    private final String mLabel;
    /**
     * Starts at 0 here, while the library gives every data set a default color.
     */
    private int mColor;
    private int mValueTextColor;
    private int mHighLightColor;
    private boolean mHighlightEnabled = true;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    /**
     * Null until set here, whereas the library's data sets default to LEFT.
     */
    private YAxis.AxisDependency mAxisDependency;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    @Override
    public String getLabel() { return mLabel; }

    @Override
    public int getColor() { return mColor; }

    @Override
    public int getEntryCount() { return mEntries.size(); }

    @Override
    public Entry getEntryForIndex(int index) { return mEntries.get(index); }

    public void setColor(int color) { mColor = color; }

    public int getValueTextColor() { return mValueTextColor; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    public int getHighLightColor() { return mHighLightColor; }

    public void setHighLightColor(int color) { mHighLightColor = color; }

    public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }

    public boolean isDrawCirclesEnabled() { return mDrawCircles; }

    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }

    public boolean isDrawValuesEnabled() { return mDrawValues; }

    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }
}
