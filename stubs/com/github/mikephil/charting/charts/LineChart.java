// Stand-in for MPAndroidChart's LineChart: keeps what it is given and draws each data set as a plain line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LineChart extends View {

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint();
    private LineData mData;
    private Description mDescription;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(3);
    }

    public LineData getData() { return mData; }

    public void setData(LineData data) { mData = data; }

    /**
     * Null until setDescription is called here, whereas the library's chart starts with a default
     * Description.
     */
    public Description getDescription() { return mDescription; }

    public void setDescription(Description description) { mDescription = description; }

    public Legend getLegend() { return mLegend; }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        // Scales all entries into the view, with 0 inside the value range.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        for (ILineDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float scaleX = getWidth() / (maxX > minX ? maxX - minX : 1);
        float scaleY = getHeight() / (maxY > minY ? maxY - minY : 1);
        for (ILineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1);
                Entry b = set.getEntryForIndex(i);
                canvas.drawLine((a.getX() - minX) * scaleX, getHeight() - (a.getY() - minY) * scaleY,
                        (b.getX() - minX) * scaleX, getHeight() - (b.getY() - minY) * scaleY, mPaint);
            }
        }
    }

    /** Writes what the view draws as fileName.jpg into the public pictures folder. */
    public boolean saveToGallery(String fileName, int quality) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName + ".jpg"))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
