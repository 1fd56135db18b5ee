/*
 * Tests the chart screen against numbers that follow from a fixed setup. openChart stores a
 * reading of 0 on the first of the month 26 months back and a reading of the days elapsed at noon
 * today. It adds a cost that the assertions show as 0.5 per unit, 10 a month and a payment of 30.
 * It then follows the app's own intents from the meter list through MeterActivity to
 * ChartActivity. The tests switch the spinner between three charts, toggle last year from the
 * options menu and save charts to the public pictures folder. AppTest's UTC default keeps every
 * day 24 hours long, so day counts come out whole.
 */
package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChartActivityTest extends AppTest {

    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private long mFirst;
    private long mLast;

    /** Starts the app, gives the default meter a steady 1 unit a day since 26 months ago and opens its chart. */
    private ChartActivity openChart() {
        MainActivity main = startApp().get();
        Calendar c = Calendar.getInstance();
        // Both readings end up at noon with seconds and milliseconds cleared, so their difference
        // is an exact number of days.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        mLast = c.getTimeInMillis();
        // 26 months covers the 12 shown months and the 12 before them, offsets -11 down to -23,
        // with months to spare.
        c.add(Calendar.MONTH, -26);
        c.set(Calendar.DAY_OF_MONTH, 1);
        mFirst = c.getTimeInMillis();
        db().insertUsage(mFirst, 1, 0, 0, 0, 0, "", false);
        // The value is the whole number of days between the readings, so usage is exactly 1 a day.
        // About 26 months gives roughly 790.
        db().insertUsage(mLast, 1, (double) (mLast - mFirst) / DAY, 0, 0, 0, "", false);
        long cost = db().insertNewCost(1);
        // From the assertions below, 0.5 is the price per unit, 10 is added each month and 30 is
        // the monthly payment.
        db().updateCost(cost, 0.5, 10, 30, 0, 0, 0, 0);

        ListView list = main.findViewById(R.id.meter_list);
        // Clicks the first row's view. Robolectric records the intent this starts instead of
        // launching it, and the next line builds MeterActivity from that intent.
        list.getAdapter().getView(0, null, list).performClick();
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        selectMenu(meter, R.id.action_show_chart);
        Intent chart = shadowOf(meter).getNextStartedActivity();
        return Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
    }

    /**
     * At 1 unit a day this is the expected usage for the month at that offset; February of a leap
     * year gives 29.
     */
    private static int daysOfMonth(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, offset);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static Menu menu(ChartActivity activity) {
        // Built fresh each time, so isChecked and isVisible reflect the activity's current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void select(ChartActivity activity, int position) {
        Spinner spinner = activity.findViewById(R.id.chart_spinner);
        // The spinner's selection callback arrives later, so the looper is idled before anything
        // is checked.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** The 12-month chart holds this and last year's month usage; the menu item toggles last year. */
    @Test
    public void twelveMonthsWithLastYearToggledByMenu() {
        ChartActivity activity = openChart();
        assertEquals(MainActivity.getAppContext().getString(R.string.initial_meter_name),
                activity.getSupportActionBar().getTitle().toString());
        LineChart chart = activity.findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chart2).getVisibility());
        LineData data = chart.getData();
        assertEquals(2, data.getDataSets().size());
        ILineDataSet now = data.getDataSets().get(0);
        ILineDataSet before = data.getDataSets().get(1);
        // Index 11 is the current month and index 0 is eleven months ago. The last-year set sits
        // 12 months further back, so x = 0 expects offsets -11 and -23.
        for (int x = 0; x < 12; x++) {
            // The current month is expected to hold its full length in days, not only the days
            // that have passed.
            assertEquals(daysOfMonth(x - 11), now.getEntryForIndex(x).getY(), 0.001);
            assertEquals(daysOfMonth(x - 23), before.getEntryForIndex(x).getY(), 0.001);
        }
        String month = new SimpleDateFormat("MMM", Locale.getDefault()).format(System.currentTimeMillis());
        // X value 11 is labelled with the current month's short name.
        assertEquals(month, chart.getXAxis().getValueFormatter().getFormattedValue(11, chart.getXAxis()));
        assertTrue(now.getLabel().endsWith(new SimpleDateFormat("MMM yyyy", Locale.getDefault())
                .format(System.currentTimeMillis())));
        // Usage values show one decimal with grouping: 1234.56 becomes "1,234.6".
        assertEquals("1,234.6", data.getValueFormatter().getFormattedValue(1234.56f, null, 0, null));
        assertTrue(chart.getDescription().getText().endsWith("kWh"));

        Menu menu = menu(activity);
        // Last year starts shown, and each selection flips it: two data sets, then one, then two.
        assertTrue(menu.findItem(R.id.action_lastyear).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_lastyear));
        assertEquals(1, chart.getData().getDataSets().size());
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.action_lastyear).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_lastyear));
        assertEquals(2, chart.getData().getDataSets().size());
    }

    /** The spinner shows all readings by date, then the month price against the payment. */
    @Test
    public void spinnerShowsAllReadingsThenPriceAgainstPayment() {
        ChartActivity activity = openChart();
        // Position 1 is the all-readings chart, drawn in chart2 while chart is hidden.
        select(activity, 1);
        LineChart chart2 = activity.findViewById(R.id.chart2);
        assertEquals(View.VISIBLE, chart2.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chart).getVisibility());
        ILineDataSet all = chart2.getData().getDataSets().get(0);
        assertEquals(2, all.getEntryCount());
        // X is the reading's timestamp in milliseconds as a float; with delta 0 both sides round
        // the same way.
        assertEquals((float) mFirst, all.getEntryForIndex(0).getX(), 0);
        assertEquals(0, all.getEntryForIndex(0).getY(), 0);
        // Y is the meter value, the days elapsed.
        assertEquals((float) ((mLast - mFirst) / DAY), all.getEntryForIndex(1).getY(), 0.01);
        // The last-year toggle is hidden while this chart is shown.
        assertFalse(menu(activity).findItem(R.id.action_lastyear).isVisible());

        // Position 2 is the price chart in chart3, with price, last year's price and payment as
        // its three sets.
        select(activity, 2);
        LineChart chart3 = activity.findViewById(R.id.chart3);
        assertEquals(View.VISIBLE, chart3.getVisibility());
        assertEquals(View.GONE, chart2.getVisibility());
        LineData data = chart3.getData();
        assertEquals(3, data.getDataSets().size());
        ILineDataSet price = data.getDataSets().get(0);
        ILineDataSet lastYear = data.getDataSets().get(1);
        ILineDataSet payment = data.getDataSets().get(2);
        for (int x = 0; x < 12; x++) {
            // A 31-day month gives 31 × 0.5 + 10 = 25.5.
            assertEquals(daysOfMonth(x - 11) * 0.5 + 10, price.getEntryForIndex(x).getY(), 0.001);
            assertEquals(daysOfMonth(x - 23) * 0.5 + 10, lastYear.getEntryForIndex(x).getY(), 0.001);
            // The payment is the same 30 in every month.
            assertEquals(30, payment.getEntryForIndex(x).getY(), 0);
        }
        assertEquals(activity.getString(R.string.textview_payment), payment.getLabel());
        // Prices show two decimals: 3.5 becomes "3.50".
        assertEquals("3.50", data.getValueFormatter().getFormattedValue(3.5f, null, 0, null));
        assertTrue(menu(activity).findItem(R.id.action_lastyear).isVisible());
    }

    /** Saving first asks for the storage permission; once granted the chart is written as a JPEG. */
    @Test
    public void saveAsksPermissionThenWritesJpeg() throws Exception {
        ChartActivity activity = openChart();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        selectMenu(activity, R.id.action_save);
        // Without the permission, the first save only requests it and writes nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The folder may not exist yet, in which case list() returns null; that counts as empty.
        assertTrue(pictures.list() == null || pictures.list().length == 0);

        // Grants the permission in the shadow application, then delivers the result directly, as
        // the system would, with request code 1.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File[] files = pictures.listFiles();
        // The granted result alone is expected to finish the pending save, writing exactly one
        // file.
        assertEquals(1, files.length);
        String name = activity.getSupportActionBar().getTitle() + "_chart_";
        assertTrue(files[0].getName().startsWith(name) && files[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // Every JPEG starts with the bytes FF D8, the start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // With the permission already granted, saving the price chart writes at once, which makes
        // two files.
        select(activity, 2);
        selectMenu(activity, R.id.action_save);
        assertEquals(2, pictures.listFiles().length);
    }
}
