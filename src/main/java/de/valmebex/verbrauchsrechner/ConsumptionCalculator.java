/*
 * Computes monthly and yearly consumption, costs and payments for a meter from the readings and
 * cost rows that MyDBHandler returns. Months are addressed relative to the current month, so 0 is
 * this month and -1 the previous one. A month's consumption is the interpolated reading at the
 * month's first moment subtracted from the one at its last moment, adjusted by a reset correction.
 * getMonthValue caches each result in the database, and the cost and yearly methods build on it. A
 * result of -1 means the month has no value, and the summing methods skip it.
 */
package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

class ConsumptionCalculator {

    /**
     * Just under half a day in milliseconds (43199999), added to reading dates when counting
     * uploads or searching for a neighbouring reading.
     */
    private static final long HALFDAY = (86400000 - 1) / 2;
    private static final long DAYINMILLI = 24 * 60 * 60 * 1000;
    private final MyDBHandler mDBHandler;
    private final MyPreferences mPref;
    private final Context mContext;

    ConsumptionCalculator(Context context) {
        mDBHandler = MyDBHandler.getInstance(context);
        mPref = new MyPreferences(context);
        mContext = context;
    }

    /**
     * Returns the cached value when a cache row exists inside the month's bounds. Otherwise it
     * computes the value and stores it, so each month is calculated once. A -1 result is cached as
     * well.
     */
    double getMonthValue(long meterId, int relativePosition) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, relativePosition);
        //check database-cache for month-value first (so each value needs to be calculated only once)
        Cursor cursor = mDBHandler.getValueFromCache(meterId,
                getBeginOfMonth(calendar.getTimeInMillis()),
                getEndOfMonth(calendar.getTimeInMillis()));
        double value;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Column 3 of the cache row holds the stored consumption.
            value = cursor.getDouble(3);
        } else {
            value = calculateMonthValue(meterId, relativePosition);
            // The cache entry is dated on the 15th, which keeps it between the month's begin and
            // end bounds used by the lookup.
            calendar.set(Calendar.DAY_OF_MONTH, 15);
            mDBHandler.insertCacheValue(meterId, calendar.getTimeInMillis(), value);
        }

        cursor.close();
        return value;
    }

    /**
     * Example: an interpolated reading of 100 at the start and 162 at the end of a 31-day month
     * gives 62, or 60 when averaging is enabled.
     */
    double calculateMonthValue(long meterId, int relativePosition) {
        //Interpolates values from database for the beginning of the month and the end
        //substract them from each other to get consumption
        //correct this value if meterreset took place within this month

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, relativePosition);

        long currentMonth = calendar.getTimeInMillis();

        //What is my installation-date?
        long installationDateMillis = mDBHandler.getFirstDate((int) meterId);

        //determine if current month layes after my installation date. if not return no value for consumption!
        if (installationDateMillis > getEndOfMonth(currentMonth)) {
            // A month that ends before the first recorded date has no consumption.
            return -1;
        }

        double startValInterpolated = getDayValue(meterId, getBeginOfMonth(currentMonth));
        double endValInterpolated = getDayValue(meterId, getEndOfMonth(currentMonth));
        double resetCorrection = getResetCorrectionPerMonth(meterId, currentMonth);
        // The absolute value keeps the result non-negative after the reset correction is added.
        double value = Math.abs(endValInterpolated - startValInterpolated + resetCorrection);

        // Scales the month to 30 days, for example 62 / 31 * 30 = 60.
        if (mPref.isUsageAveraged)
            value = (value / calendar.getActualMaximum(Calendar.DATE)) * 30;

        return value;
    }

    /**
     * The result is the month's consumption times the price, plus the basic cost. Example: 100
     * units at price 0.3 with basic cost 10 gives 40. With no cost row for the month, all factors
     * stay 0 and the result is 0, unless the month has no value.
     */
    double calculateMonthPrice(long meterId, int meterType, int relativePosition) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, relativePosition);

        double price = 0;
        double basicCost = 0;
        double multiplyZahl = 0;
        double multiplyZaehler = 0;
        // Columns 2, 3, 5 and 6 are read as price, basic cost and the two multipliers.
        Cursor cursor = mDBHandler.getCostFromDate((int) meterId, calendar.getTimeInMillis());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            price = cursor.getDouble(2);
            basicCost = cursor.getDouble(3);
            multiplyZahl = cursor.getDouble(5);
            multiplyZaehler = cursor.getDouble(6);
        }
        cursor.close();
        double value = getMonthValue(meterId, relativePosition);
        if (value == -1) //no value for this month
            return -1;
        // meter type 2 applies the two multipliers
        if (meterType == 2 && (multiplyZahl != 0 && multiplyZaehler != 0))
            value = value * price * multiplyZahl * multiplyZaehler;
        else
            value *= price;
        value += basicCost;

        return value;
    }

    /**
     * Uses the same pricing as calculateMonthPrice, but takes the consumption as a parameter
     * instead of looking it up. It returns -1 when that value is -1.
     */
    double calculateMonthPriceFromValue(long meterId, int meterType, int relativePosition, double value) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, relativePosition);
        double price = 0;
        double basicCost = 0;
        double multiplyZahl = 0;
        double multiplyZaehler = 0;
        Cursor cursor = mDBHandler.getCostFromDate((int) meterId, calendar.getTimeInMillis());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            price = cursor.getDouble(2);
            basicCost = cursor.getDouble(3);
            multiplyZahl = cursor.getDouble(5);
            multiplyZaehler = cursor.getDouble(6);
        }
        cursor.close();
        if (value == -1)
            return -1;
        if (meterType == 2 && (multiplyZahl != 0 && multiplyZaehler != 0))
            value = value * price * multiplyZahl * multiplyZaehler;
        else
            value *= price;
        value += basicCost;
        return value;
    }

    /**
     * Returns column 4 of the month's cost row, or 0 when no row matches.
     */
    double getMonthPayment(long meterId, int relativePosition) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, relativePosition);
        double payment = 0;
        Cursor cursor = mDBHandler.getCostFromDate((int) meterId, calendar.getTimeInMillis());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            payment = cursor.getDouble(4);
        }
        cursor.close();
        return payment;
    }

    /**
     * The month is set to December and decremented after each query. So the twelve lookups cover
     * December of the date's year back to January.
     */
    public double getPaymentPerYear(int meterId, long date) {
        Calendar calendar = Calendar.getInstance();
        double payment = 0;
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.MONTH, 11);
        for (int i = 0; i < 12; i++) {
            Cursor cursor = mDBHandler.getCostFromDate(meterId, calendar.getTimeInMillis());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Log.d("costs", cursor.getDouble(4) + "");
                // Adds column 4 of each month's cost row. Months without a row add nothing.
                payment += cursor.getDouble(4);
                Log.d("PaymentperYear", payment + " " + calendar.getTimeInMillis());
            }
            cursor.close();
            calendar.add(Calendar.MONTH, -1);
        }
        return payment;
    }


    /**
     * Walks back from the current month until a month returns -1 and averages the months it found.
     * If the current month already returns -1, the result is 0.0 / 0, which is NaN.
     */
    double getAverage(long meterId) {
        double sum = 0;
        int monthCount = 0;
        int monthPosition = 0;
        double lastMonth;
        do {
            // The post-decrement reads position 0 first, then -1, -2 and so on.
            lastMonth = getMonthValue(meterId, monthPosition--);
            if (lastMonth != -1) {
                sum += lastMonth;
                monthCount++;
            }
        } while (lastMonth != -1);
        return sum / monthCount;
    }

    double getYearConsumption(int meterId, int year) {
        Calendar calendar = Calendar.getInstance();
        double usageThisYear = 0;
        // For the current year, the last twelve months are summed, not January to December. Seen
        // from March 2024, this covers April 2023 through March 2024.
        if (calendar.get(Calendar.YEAR) == year) {
            for (int i = -11; i <= 0; i++) {
                double lastMonth = getMonthValue(meterId, i);
                if (lastMonth != -1)
                    usageThisYear += lastMonth;
            }
            return usageThisYear;
        } else {
            Calendar nowCal = Calendar.getInstance();
            // januaryOffset holds the month offset of that year's January. For example, 2023 seen
            // from March 2024 gives -14, so months -14..-3 are summed; months before the readings
            // count 0.
            long januaryOffset = -((nowCal.get(Calendar.YEAR) - year) * 12L + nowCal.get(Calendar.MONTH));
            for (int i = 0; i < 12; i++) {
                double month = getMonthValue(meterId, (int) januaryOffset + i);
                if (month != -1)
                    usageThisYear += month;
            }
            return usageThisYear;
        }
    }

    double getYearCosts(int meterId, int meterType, int year) {
        Calendar calendar = Calendar.getInstance();
        double costsThisYear = 0;
        if (calendar.get(Calendar.YEAR) == year) {
            for (int i = -11; i <= 0; i++) {
                double lastMonth = getMonthCosts(meterId, meterType, i);
                if (lastMonth != -1)
                    costsThisYear += lastMonth;
                Log.d("costs", costsThisYear + "");
            }
            return costsThisYear;
        } else {
            Calendar nowCal = Calendar.getInstance();
            long januaryOffset = -((nowCal.get(Calendar.YEAR) - year) * 12L + nowCal.get(Calendar.MONTH));
            for (int i = 0; i < 12; i++) {
                double month = getMonthCosts(meterId, meterType, (int) januaryOffset + i);
                if (month != -1)
                    costsThisYear += month;
            }
            return costsThisYear;
        }
    }

    /**
     * Looks up the month's consumption, using the cache, and prices it for the same month.
     */
    private double getMonthCosts(int meterId, int meterType, int relativePosition) {
        return calculateMonthPriceFromValue(meterId, meterType, relativePosition,
                getMonthValue(meterId, relativePosition));
    }

    /**
     * Estimates the reading at startPoint by linear interpolation between the nearest readings on
     * either side. When readings exist on only one side, it extrapolates from the two nearest
     * readings on that side. It returns -1 when there are fewer than two usable readings. The
     * arrays hold the date at index 0 and the value at index 1.
     */
    private double getDayValue(long meterId, long startPoint) {
        double firstValueBefore[] = mDBHandler.getUsageBeforeDate(meterId, startPoint, true);
        double firstValueAfter[] = mDBHandler.getUsageAfterDate(meterId, startPoint, true);

        // Each reading is raised by the number of uploads counted after it: all uploads minus
        // those counted up to the reading's date plus HALFDAY.
        double allUploads = mDBHandler.countAllUploads(meterId);

        double value;

        if (firstValueBefore != null && firstValueAfter != null) {
            double uploadsAfter = mDBHandler.countUploadsToDate(meterId, (long) firstValueAfter[0] + HALFDAY);
            double uploadsBefore = mDBHandler.countUploadsToDate(meterId, (long) firstValueBefore[0] + HALFDAY);
            firstValueAfter[1] += allUploads - uploadsAfter;
            firstValueBefore[1] += allUploads - uploadsBefore;
            double diffValue = firstValueAfter[1] - firstValueBefore[1];
            double diffDates = (firstValueAfter[0] - firstValueBefore[0]) / DAYINMILLI;
            double step = diffValue / diffDates;
            double daysDiff = (startPoint - firstValueBefore[0]) / DAYINMILLI;
            // Example: 100 on day 0 and 160 on day 30 gives a step of 2 per day. For a startPoint
            // 10 days after the first reading, the result is 100 + 10 * 2 = 120. The day distance
            // is rounded to one decimal first.
            value = firstValueBefore[1] + roundDouble(daysDiff) * step;
        } else if (firstValueBefore == null && firstValueAfter != null) {
            // The search starts HALFDAY past the first later reading, so that it finds a second
            // reading after it.
            double secondValueAfter[] = mDBHandler.getUsageAfterDate(meterId, (long) firstValueAfter[0] + HALFDAY, true);
            if (secondValueAfter != null) {
                double uploadsFirst = mDBHandler.countUploadsToDate(meterId, (long) firstValueAfter[0] + HALFDAY);
                double uploadsSecond = mDBHandler.countUploadsToDate(meterId, (long) secondValueAfter[0] + HALFDAY);
                firstValueAfter[1] += allUploads - uploadsFirst;
                secondValueAfter[1] += allUploads - uploadsSecond;

                double diffValue = secondValueAfter[1] - firstValueAfter[1];
                double diffDates = (secondValueAfter[0] - firstValueAfter[0]) / DAYINMILLI;

                double step = diffValue / diffDates;

                double daysDiff = (firstValueAfter[0] - startPoint) / DAYINMILLI;

                // Extrapolates backwards from the earlier of the two later readings.
                value = firstValueAfter[1] - roundDouble(daysDiff) * step;
            } else
                return -1;
        } else if (firstValueBefore != null && firstValueAfter == null) {
            // The search starts HALFDAY before the first earlier reading, so that it finds a
            // second reading before it.
            double secondValueBefore[] = mDBHandler.getUsageBeforeDate(meterId, (long) firstValueBefore[0] - HALFDAY, true);
            if (secondValueBefore != null) {
                double uploadsFirst = mDBHandler.countUploadsToDate(meterId, (long) firstValueBefore[0] + HALFDAY);
                double uploadsSecond = mDBHandler.countUploadsToDate(meterId, (long) secondValueBefore[0] + HALFDAY);
                firstValueBefore[1] += allUploads - uploadsFirst;
                secondValueBefore[1] += allUploads - uploadsSecond;

                double diffValue = firstValueBefore[1] - secondValueBefore[1];
                double diffDates = (firstValueBefore[0] - secondValueBefore[0]) / DAYINMILLI;
                double step = diffValue / diffDates;
                double daysDiff = (startPoint - firstValueBefore[0]) / DAYINMILLI;
                // Extrapolates forwards from the newer of the two earlier readings.
                value = firstValueBefore[1] + roundDouble(daysDiff) * step;
            } else
                return -1;
        } else
            return -1;
        // negative or undefined (NaN) results count as 0
        if (!(value >= 0))
            value = 0;
        return value;
    }

    /**
     * date is a point in time in millis; the month containing it is examined. In
     * cursor order, two consecutive rows with the same date, where the first has column 6 equal to
     * 1, add the later value minus the earlier one.
     */
    private double getResetCorrectionPerMonth(long meterId, long date) {
        double sum = 0;
        int added;
        Cursor cursor = mDBHandler.getUsageBetween(meterId, getBeginOfMonth(date),
                getEndOfMonth(date));

        final int num = cursor.getCount();
        if (num > 0) {
            cursor.moveToFirst();
            long datesum = 0;
            double value = 0;
            long changeMeter = 0;

            for (int i = 0; i < num; i++) {
                // datesum and changeMeter start at 0, so the first row never pairs with a
                // predecessor. Example: rows (D, 5000, column 6 = 1) then (D, 20) add 20 - 5000 =
                // -4980.
                if (datesum == cursor.getLong(1) && changeMeter == 1) {
                    sum += cursor.getDouble(3) - value;
                }
                datesum = cursor.getLong(1);
                value = cursor.getDouble(3);
                changeMeter = cursor.getLong(6);
                cursor.moveToNext();
            }
        }
        cursor.close();

        //no reset correction to be made if the last entry is replace!
        added = 1;
        // When the meter's last entry is a replace entry, the whole correction becomes 0.
        if (mDBHandler.isLastEntryReplace(meterId))
            added = 0;
        return sum * added;
    }

    private long getBeginOfMonth(long date) {
        Calendar underMonth = Calendar.getInstance();
        underMonth.setTimeInMillis(date);
        // This set call leaves the millisecond field as it was, so the result carries the input's
        // milliseconds.
        underMonth.set(underMonth.get(Calendar.YEAR), underMonth.get(Calendar.MONTH), 1, 0, 0, 0);
        return underMonth.getTimeInMillis();
    }

    private long getEndOfMonth(long date) {
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(date);
        // Sets the month's last day at 23:59:59, using the month's actual length, for example the
        // 29th in a leap-year February.
        calCurrent.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.getActualMaximum(Calendar.DATE), 23, 59, 59);
        return calCurrent.getTimeInMillis();
    }

    /**
     * Returns the difference between value and the latest reading before date, or 0 when no
     * earlier reading exists.
     */
    double getValuePlus(int meterId, double value, long date) {
        double[] valueBefore;
        double plus = 0;
        valueBefore = mDBHandler.getUsageBeforeDate(meterId, date, true);
        if (valueBefore != null) {
            plus = value - valueBefore[1];
        }
        return plus;
    }

    long getDuration(int meterId, long date) {
        double[] valueBefore;
        long timePlus = 0;
        valueBefore = mDBHandler.getUsageBeforeDate(meterId, date, true);
        if (valueBefore != null) {
            // Rounds to whole days, so 36 hours gives 1.5, which rounds to 2.
            timePlus = Math.round((date - valueBefore[0]) / DAYINMILLI);
        }
        return timePlus;
    }

    /**
     * The pattern allows at most one decimal place and uses the default locale's separators, so
     * 3.25 prints as 3.2 and 3.0 prints as 3.
     */
    String formatDouble(double d) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        ((DecimalFormat) formatter).applyPattern("##0.#");
        return formatter.format(d);
    }

    /**
     * Rounds to one decimal place, for example 1.26 becomes 12.6, rounds to 13, and gives 1.3.
     */
    private double roundDouble(double d) {
        return Math.round(d * 10) / 10.0;
    }
}
