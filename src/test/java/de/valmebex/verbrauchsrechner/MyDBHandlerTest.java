/*
 * Tests the database handler against a freshly started app: meter reordering, creating cost rows,
 * clearing a meter's cached month values when readings change, and a round trip of settings
 * through the settings table. Meters and month timestamps come from the addMeter, day and length
 * helpers of ConsumptionCalculatorTest.
 */
package de.valmebex.verbrauchsrechner;

import static de.valmebex.verbrauchsrechner.ConsumptionCalculatorTest.addMeter;
import static de.valmebex.verbrauchsrechner.ConsumptionCalculatorTest.day;
import static de.valmebex.verbrauchsrechner.ConsumptionCalculatorTest.length;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MyDBHandlerTest extends AppTest {

    @Before
    public void open() {
        // Each test starts from a new app, so the list holds the one meter that exists at start.
        startApp();
    }

    /**
     * Collects meter ids (column 0) in the order getAllMeters returns them, which is the stored
     * sort order the reorder test checks.
     */
    private List<Integer> order() {
        List<Integer> ids = new ArrayList<>();
        Cursor c = db().getAllMeters();
        while (c.moveToNext()) ids.add(c.getInt(0));
        c.close();
        return ids;
    }

    /** Moving a meter down then up the list stores the new order for every meter. */
    @Test
    public void reorderMeterDownAndUp() {
        // a is the meter present at start; the order begins as a, b, c, d.
        int a = order().get(0), b = addMeter(0), c = addMeter(0), d = addMeter(0);
        // Moving position 0 to 2 turns a, b, c, d into b, c, a, d.
        db().reorderMeter(0, 2);
        assertEquals(Arrays.asList(b, c, a, d), order());
        // Moving position 3 to 1 takes d out of b, c, a, d and puts it second, giving b, d, c, a.
        db().reorderMeter(3, 1);
        assertEquals(Arrays.asList(b, d, c, a), order());
    }

    /** A new cost row is valid from today and copies the prices of the row with the newest validity. */
    @Test
    public void newCostRowCopiesNewestPrices() {
        int m = addMeter(2);
        long first = db().insertNewCost(m);
        Cursor c = db().getCostById(first);
        c.moveToFirst();
        // Columns 2 to 7 are the six prices; the first row of a meter has nothing to copy and
        // starts at zero.
        for (int i = 2; i <= 7; i++) assertEquals(0, c.getDouble(i), 0);
        c.close();
        // This row is valid from day(-2, 1); the next one is inserted later but valid from the
        // older day(-6, 1), so the copy must follow validity, not insertion order.
        db().updateCost(first, 0.3, 9, 70, 11.2, 0.96, 0.25, day(-2, 1));
        db().updateCost(db().insertNewCost(m), 0.1, 1, 10, 1, 1, 0.1, day(-6, 1));
        long latest = db().insertNewCost(m);
        c = db().getAllCosts(m);
        c.moveToFirst();
        // The row valid from today comes first in getAllCosts.
        assertEquals(latest, c.getLong(0));
        assertEquals(m, c.getInt(1));
        double[] copied = {0.3, 9, 70, 11.2, 0.96, 0.25};
        for (int i = 0; i < 6; i++) assertEquals(copied[i], c.getDouble(i + 2), 0);
        // Column 8 holds the validity, which must equal what day gives for today's day of the
        // month.
        assertEquals(day(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), c.getLong(8));
        // Three rows in total: the first, the older one and the newest.
        assertEquals(3, c.getCount());
        c.close();
    }

    /** Adding, changing and deleting a reading clears the meter's cached month values. */
    @Test
    public void readingChangesClearTheCache() {
        int m = addMeter(0);
        // The first two readings span month -3 at 10 per unit of length, so month -1 is projected
        // at that rate.
        double b = 1000 + 10 * length(-3);
        db().insertUsage(day(-3, 1), m, 1000, 0, 0, 0, "", false);
        db().insertUsage(day(-2, 1), m, b, 0, 0, 0, "", false);
        // One calculator is reused, so a stale cache would keep returning the old value after each
        // change.
        ConsumptionCalculator calc = new ConsumptionCalculator(ctx());
        assertEquals(10 * length(-1), calc.getMonthValue(m, -1), 1e-6);
        // The new reading raises the rate over month -2 to 20, and month -1 must follow.
        long id = db().insertUsage(day(-1, 1), m, b + 20 * length(-2), 0, 0, 0, "", false);
        assertEquals(20 * length(-1), calc.getMonthValue(m, -1), 1e-6);
        db().updateUsage(id, day(-1, 1), b + 30 * length(-2), 0, 0, m, "");
        assertEquals(30 * length(-1), calc.getMonthValue(m, -1), 1e-6);
        db().deleteUsage(id, m);
        // Deleting the reading restores the rate of 10 set by the first two readings.
        assertEquals(10 * length(-1), calc.getMonthValue(m, -1), 1e-6);
    }

    /** Settings go to the settings table once per name and come back into the preferences after an import. */
    @Test
    public void settingsTableRoundTrip() {
        SharedPreferences sp = prefs();
        // commit writes synchronously, so MyPreferences reads these values at once.
        sp.edit().putString("basic_currency", "$").putBoolean("basic_usage_averaged", true).commit();
        MyPreferences prefs = new MyPreferences(ctx());
        prefs.settingsToDB();
        prefs.updatePreferenceString("basic_currency", "CHF");
        // The second call must update the existing row for the name, so the stored currency is
        // "CHF".
        prefs.settingsToDB();
        assertEquals("CHF", db().getSettingFromName("basic_currency"));
        assertEquals("true", db().getSettingFromName("basic_usage_averaged"));
        // Settings that were never set are stored with their defaults: "false" for a switch, ""
        // for the backup folder.
        assertEquals("false", db().getSettingFromName("basic_skip_plausibility"));
        assertEquals("", db().getSettingFromName("pref_backup_folder_db"));
        // The preferences are changed after the export, so every value that comes back shows the
        // table won over the preferences.
        sp.edit().putString("basic_currency", "€").putBoolean("basic_usage_averaged", false)
                .putString("pref_backup_folder_db", "x").commit();
        prefs.settingsFromDB();
        assertEquals("CHF", prefs.currency);
        assertTrue(prefs.isUsageAveraged);
        assertFalse(prefs.skipPlausibilityCheck);
        // The backup folder keeps the preference value "x" instead of the stored "", so it is not
        // taken from the table.
        assertEquals("x", prefs.backupFolder);
    }
}
