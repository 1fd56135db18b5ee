package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

public class ConsumptionCalculatorTest extends AppTest {
    private static final double E = 1e-6;

    @Before
    public void open() {
        startApp();
    }

    /** Noon of a day in the month at offset month from this one. */
    static long day(int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static int length(int month) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, month);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    static long days(long from, long to) {
        return (to - from) / 86400000L;
    }

    static int addMeter(int type) {
        db().addMeter("M", "", "kWh", 0, 0, 0, type);
        Cursor c = db().getAllMeters();
        c.moveToLast();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    private long read(int meter, long date, double value, long upload, long reset) {
        return db().insertUsage(date, meter, value, upload > 0 ? 1 : 0, upload, reset, "", false);
    }

    /** Interpolated between readings, extrapolated before the first and after the last from the nearest pair. */
    @Test
    public void monthValueInsideAndOutsideTheReadings() {
        int m = addMeter(0);
        double b = 1000 + 10 * length(-3), c = b + 20 * length(-2);
        read(m, day(-3, 1), 1000, 0, 0);
        read(m, day(-2, 1), b, 0, 0);
        read(m, day(-1, 1), c, 0, 0);
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(-1, calc.getMonthValue(m, -4), E);
        assertEquals(10 * length(-3), calc.getMonthValue(m, -3), E);
        // half a day at 10, the rest at 20
        assertEquals(20 * length(-2) - 5, calc.getMonthValue(m, -2), E);
        assertEquals(20 * length(-1), calc.getMonthValue(m, -1), E);
        assertEquals(20 * length(0), calc.getMonthValue(m, 0), E);
    }

    /** A replaced meter: the old meter's count up to the change is added, also while the replacement is the last entry. */
    @Test
    public void meterReplacedWithinAMonth() {
        int m = addMeter(0);
        double old = 5000 + 10 * days(day(-3, 1), day(-2, 15));
        read(m, day(-3, 1), 5000, 0, 0);
        read(m, day(-2, 15), old, 0, 0);
        read(m, day(-2, 15), 0, 0, 1);
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(10 * length(-2), calc.getMonthValue(m, -2), E);
        assertEquals(10 * length(-1), calc.getMonthValue(m, -1), E);
        read(m, day(-1, 1), 10 * days(day(-2, 15), day(-1, 1)), 0, 0);
        assertEquals(10 * length(-3), calc.getMonthValue(m, -3), E);
        assertEquals(10 * length(-2), calc.getMonthValue(m, -2), E);
        assertEquals(10 * length(-1), calc.getMonthValue(m, -1), E);
    }

    /** A tank counting down 10 a day with a refill of 2000 in between uses 10 a day in every month. */
    @Test
    public void refillOfACountingDownMeter() {
        int m = addMeter(1);
        double b = 3000 - 10 * length(-3), f = b - 140 + 2000;
        read(m, day(-3, 1), 3000, 0, 0);
        read(m, day(-2, 1), b, 0, 0);
        read(m, day(-2, 15), f, 2000, 0);
        read(m, day(-1, 1), f - 10 * days(day(-2, 15), day(-1, 1)), 0, 0);
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(10 * length(-3), calc.getMonthValue(m, -3), E);
        assertEquals(10 * length(-2), calc.getMonthValue(m, -2), E);
        assertEquals(10 * length(-1), calc.getMonthValue(m, -1), E);
    }

    /** Averaged to 30 days, as MonthlyActivity reads them: a year six years back (readings from March), the last twelve months, the average; that year's costs and payments. */
    @Test
    public void averagedMonthsYearConsumptionAndAverage() {
        new MyPreferences(ctx()).updatePreferenceBoolean("basic_usage_averaged", true);
        int m = addMeter(0);
        int year = Calendar.getInstance().get(Calendar.YEAR) - 6;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.MARCH, 1, 12, 0);
        read(m, c.getTimeInMillis(), 1000, 0, 0);
        c.set(year + 1, Calendar.JANUARY, 1, 12, 0);
        read(m, c.getTimeInMillis(), 1000 + 10 * 306, 0, 0);
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(300, calc.getMonthValue(m, -1), E);
        // March to December; January and February lie before the first reading
        assertEquals(3000, calc.getYearConsumption(m, year), E);
        assertEquals(3600, calc.getYearConsumption(m, year + 6), E);
        assertEquals(300, calc.getAverage(m), E);
        c.set(year, Calendar.JANUARY, 1, 12, 0);
        db().updateCost(db().insertNewCost(m), 0.5, 8, 40, 0, 0, 0, c.getTimeInMillis());
        c.set(year, Calendar.DECEMBER, 1, 12, 0);
        db().updateCost(db().insertNewCost(m), 0.5, 8, 60, 0, 0, 0, c.getTimeInMillis());
        assertEquals(10 * (300 * 0.5 + 8), calc.getYearCosts(m, 0, year), E);
        // January to December of that year
        assertEquals(11 * 40 + 60, calc.getPaymentPerYear(m, c.getTimeInMillis()), E);
    }

    /** A price row applies to the whole month of its validity date; gas multiplies by heating value and condition number; the basic cost is added. */
    @Test
    public void monthPriceFromTheValidCostRow() {
        int m = addMeter(2);
        read(m, day(-5, 1), 1000, 0, 0);
        read(m, day(-1, 1), 1000 + 10 * days(day(-5, 1), day(-1, 1)), 0, 0);
        db().updateCost(db().insertNewCost(m), 0.5, 8, 50, 10, 0.95, 0, day(-4, 20));
        db().updateCost(db().insertNewCost(m), 0.2, 4, 60, 11, 0.9, 0, day(-2, length(-2)));
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(0, calc.calculateMonthPrice(m, 2, -5), E);
        assertEquals(10 * length(-4) * 0.5 * 10 * 0.95 + 8, calc.calculateMonthPrice(m, 2, -4), E);
        assertEquals(10 * length(-3) * 0.5 * 10 * 0.95 + 8, calc.calculateMonthPrice(m, 2, -3), E);
        assertEquals(10 * length(-3) * 0.5 + 8, calc.calculateMonthPrice(m, 0, -3), E);
        assertEquals(10 * length(-2) * 0.2 * 11 * 0.9 + 4, calc.calculateMonthPrice(m, 2, -2), E);
        assertEquals(0, calc.getMonthPayment(m, -5), E);
        assertEquals(50, calc.getMonthPayment(m, -3), E);
        assertEquals(60, calc.getMonthPayment(m, -2), E);
    }
}
