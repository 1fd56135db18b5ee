/*
 * Holds the figures of one month for the monthly list and turns them into display strings. The
 * month is stored as an offset from the current date, and getMonth and getYear derive the month
 * name and year from it. Consumption is formatted with the meter's decimal count and the price
 * with up to two decimals, both through locale-aware DecimalFormat patterns. Two methods give the
 * percentage change against the same month a year before and against the yearly average.
 */
package de.valmebex.verbrauchsrechner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class Month {

    /**
     * Offset in months from the current month; only its integer part is used.
     */
    private final double mMonth;
    private final double mThisMonthValue;
    private final double mThisMonthPrize;
    private final double mLastYearMonthValue;
    private final double mYearAvg;
    private final String mUnit;
    private final int mMeterDecimals;

    Month(double month, double thisMonthValue, double thisMonthPrize, double lastYearMonthValue, String unit, double yearAvg, int meterDecimals) {
        mMonth = month;
        mThisMonthValue = thisMonthValue;
        mMeterDecimals = meterDecimals;
        mLastYearMonthValue = lastYearMonthValue;
        mThisMonthPrize = thisMonthPrize;
        mUnit = unit;
        mYearAvg = yearAvg;
    }

    String getMonth() {
        Calendar calendar = Calendar.getInstance();
        // Shifts the current date by the offset before formatting the short month name; offset -2
        // in February, for example, gives December.
        calendar.add(Calendar.MONTH, (int) mMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        return sdf.format(calendar.getTimeInMillis());
    }

    String getYear() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same shifted date as getMonth, so an offset that crosses January yields the
        // previous year.
        calendar.add(Calendar.MONTH, (int) mMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        return sdf.format(calendar.getTimeInMillis());
    }

    String getThisMonthValue() {
        return formatDoubleToX(mThisMonthValue, mMeterDecimals);

    }

    String getThisMonthPrize() {
        return formatDoubleToX(mThisMonthPrize, 2);
    }

    /**
     * Percentage change against the same month of the previous year: 120 now against 100 then
     * gives 20, shown as "+20%"; a zero reference leaves the change at 0, so "0%" is shown instead
     * of dividing by zero.
     */
    String getLastYearMonthValue() {
        double dMonth = 0;
        String sMonth;
        if (mLastYearMonthValue != 0) {
            dMonth = mThisMonthValue / mLastYearMonthValue * 100 - 100;
        }
        sMonth = formatDoubleToOne(dMonth);
        sMonth += "%";
        if (dMonth > 0)
            sMonth = "+" + sMonth;

        return sMonth;
    }

    String getUnit() {
        return mUnit;
    }

    /**
     * Same scheme against the yearly average: 90 against an average of 100 gives -10, shown as
     * "-10%".
     */
    String getDifferenceToAvg() {
        double dMonth = 0;
        String sMonth;
        if (mYearAvg != 0) {
            dMonth = mThisMonthValue / mYearAvg * 100 - 100;
        }
        sMonth = formatDoubleToOne(dMonth);
        sMonth += "%";
        if (dMonth > 0)
            sMonth = "+" + sMonth;
        return sMonth;
    }

    private double roundDouble(double d) {
        return (double) Math.round(d * 10) / 10;
    }
    String formatDoubleToThree(double number) {

        NumberFormat myFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        DecimalFormat decimalFormat = (DecimalFormat) myFormatter;
        decimalFormat.applyPattern("##0.###");

        return myFormatter.format(number);
    }
    /**
     * At most one fraction digit with the locale's separators, so 12.34 becomes "12.3".
     */
    String formatDoubleToOne(double number) {

        NumberFormat myFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        DecimalFormat decimalFormat = (DecimalFormat) myFormatter;
        decimalFormat.applyPattern("##0.#");

        return myFormatter.format(number);
    }

    /**
     * Builds a pattern with up to 'decimals' optional fraction digits: 2 gives "##0.##", 0 or less
     * gives "##0". Because the digits are optional, 3.50 shows as "3.5".
     */
    String formatDoubleToX(double number, int decimals) {

        NumberFormat myFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        DecimalFormat decimalFormat = (DecimalFormat) myFormatter;

        String sDecimals = "##0";

        for (int i = 0; i < decimals; i++) {
            if(i == 0)
                sDecimals+=".";

            sDecimals += "#";
        }

        decimalFormat.applyPattern(sDecimals);

        return myFormatter.format(number);
    }

}
