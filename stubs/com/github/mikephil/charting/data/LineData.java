// Stand-in for MPAndroidChart's LineData: the data sets of a chart and their value text settings.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> mDataSets;
    private float mValueTextSize;
    private int mValueTextColor;
    private IValueFormatter mValueFormatter;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() { return mDataSets; }

    public float getValueTextSize() { return mValueTextSize; }

    /**
     * Kept only on this object here, while the library's LineData passes value text size, color
     * and formatter on to each data set.
     */
    public void setValueTextSize(float size) { mValueTextSize = size; }

    public int getValueTextColor() { return mValueTextColor; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    public IValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueFormatter(IValueFormatter formatter) { mValueFormatter = formatter; }
}
