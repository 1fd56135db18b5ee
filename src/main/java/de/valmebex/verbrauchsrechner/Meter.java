/*
 * Holds one meter's readings and settings as fixed values given at construction. The number
 * getters return locale-formatted strings cut to the meter's configured decimal count, and the
 * last date is shown as day.month.year. getTrend compares this month with last month after
 * rounding both to the same decimal count.
 */
package de.valmebex.verbrauchsrechner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Meter {
    private final int mId;
    private final String mMeterName;
    private final String mMeterNumber;
    private final double mLastValue;
    private final double mLastMonth;
    private final double mThisMonth;
    private final long mLastDate;
    private final String mUnit;
    private final int mType;
    private final int mMeterColor;
    /**
     * Number of decimals used both by the getters' formatting and by roundDouble in the trend
     * calculation.
     */
    private final int mMeterDecimals;
    private final boolean mIsTrendInverted;
    /**
     * Kept as an int and returned unchanged by showComment.
     */
    private final int mShowComment;

    public Meter(int meterId, String meterName, double lastValue, double lastMonth,
                 double thisMonth, long lastDate, String unit, int meterType, int meterColor,
                 String meterNumber, int meterDecimals, boolean isTrendInverted, int showComment) {
        mId = meterId;
        mMeterName = meterName;
        mMeterNumber = meterNumber;
        mLastValue = lastValue;
        mLastMonth = lastMonth;
        mThisMonth = thisMonth;
        mLastDate = lastDate;
        mUnit = unit;
        mType = meterType;
        mMeterColor = meterColor;
        mMeterDecimals = meterDecimals;
        mIsTrendInverted = isTrendInverted;
        mShowComment = showComment;
    }

    public int getId() {
        return mId;
    }


    String getMeterName() {
        return mMeterName;
    }

    String getMeterNumber() {
        return mMeterNumber;
    }

    String getLastValue() {
        return formatDoubleToX(mLastValue, mMeterDecimals);
    }

    String getLastMonth() {
        return formatDoubleToX(mLastMonth, mMeterDecimals);
    }

    String getThisMonth() {
        return formatDoubleToX(mThisMonth, mMeterDecimals);
    }

    String getLastDate() {
        // Formats the stored millisecond timestamp as dd.MM.yyyy in the default locale.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mLastDate);
    }

    long getLastDateLong() {
        return mLastDate;
    }

    String getUnit() {
        return mUnit;
    }

    int getType() {
        return mType;
    }

    int getMeterColor() {
        return mMeterColor;
    }

    /**
     * Percent change of this month against last month, after rounding both to the meter's
     * decimals. For example, 120 against 100 gives 20. Returns 0 when either rounds to zero, which
     * avoids division by zero. The percentage is rounded to whole numbers, so 29 against 100 gives
     * -71.
     */
    long getTrend() {
        if (roundDouble(mThisMonth) == 0 || roundDouble(mLastMonth) == 0) return 0;
        return Math.round(roundDouble(mThisMonth) / roundDouble(mLastMonth) * 100) - 100;
    }

    boolean isTrendInverted() {
        return mIsTrendInverted;
    }

    int showComment() {
        return mShowComment;
    }

    /**
     * Builds a pattern with up to x optional decimals. For x = 2 the pattern is "##0.##", so 3.5
     * prints as 3.5. For x = 0 or less it stays "##0", which gives whole numbers.
     */
    String formatDoubleToX(double d, int x) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        String format = "##0";
        for (int i = 0; i < x; i++) {
            if (i == 0)
                format += ".";
            format += "#";
        }
        ((DecimalFormat) formatter).applyPattern(format);
        return formatter.format(d);
    }

    /**
     * Rounds to the meter's decimal count. With 2 decimals, 1.236 * 100 = 123.6 rounds to 124,
     * which gives 1.24.
     */
    private double roundDouble(double d) {
        double factor = Math.pow(10, mMeterDecimals);
        return Math.round(d * factor) / factor;
    }
}
