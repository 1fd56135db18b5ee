/*
 * Builds a meter's monthly history from ConsumptionCalculator values and shows it in an expandable
 * list through MonthAdapter. onCreate takes the meter's id, unit and decimals from the intent and
 * looks up its type in the database. It then walks months backwards from the current one, wraps
 * each in a Month and files them under one MonthHeader per calendar year, newest year first.
 */
package de.valmebex.verbrauchsrechner;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A meter's monthly history: one group a year with the year's consumption, and its months from
 * this month back to the first month with readings.
 */
public class MonthlyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras as MeterActivity puts them.
        Bundle b = getIntent().getExtras();
        int meterId = b.getInt("meter_id");
        String unit = b.getString("meter_unit");
        int decimals = b.getInt("meter_decimals");

        getSupportActionBar().setTitle(b.getString("meter_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyDBHandler dbHandler = MyDBHandler.getInstance(getApplicationContext());
        Cursor meter = dbHandler.getMeterById(meterId);
        // If no meter has this id, the cursor is empty and the next getInt fails.
        meter.moveToFirst();
        // Column 8 is the meter type, which the price calculation needs.
        int type = meter.getInt(8);
        meter.close();

        ArrayList<MonthHeader> monthHeaders = new ArrayList<>();
        // Without readings no month ever returns -1, so the walks below would not end.
        if (dbHandler.getFirstDate(meterId) != 0) {
            ConsumptionCalculator calculator = new ConsumptionCalculator(this);
            double average = calculator.getAverage(meterId);
            MonthHeader monthHeader = null;
            // i is a month offset from today: 0 is this month, -1 the month before. The walk stops
            // at the first month whose value is -1.
            for (int i = 0; ; i--) {
                double value = calculator.getMonthValue(meterId, i);
                if (value == -1) {
                    break;
                }
                // The same month a year earlier, for comparison; -1 there means no data and
                // becomes 0.
                double lastYear = calculator.getMonthValue(meterId, i - 12);
                Month month = new Month(i, value, calculator.calculateMonthPrice(meterId, type, i),
                        lastYear == -1 ? 0 : lastYear, unit, average, decimals);
                Calendar calendar = Calendar.getInstance();
                // Turns the offset into a calendar year. In March, offset -3 lands in December of
                // the year before, which starts a new header.
                calendar.add(Calendar.MONTH, i);
                int year = calendar.get(Calendar.YEAR);
                // Months arrive newest first, so one year's months are contiguous and comparing
                // with the last header is enough.
                if (monthHeader == null || !monthHeader.getYear().equals(String.valueOf(year))) {
                    monthHeader = new MonthHeader();
                    monthHeader.setYear(String.valueOf(year));
                    monthHeader.setUnit(unit);
                    monthHeader.setYearConsumption(month.formatDoubleToX(calculator.getYearConsumption(meterId, year), decimals) + " " + unit);
                    monthHeaders.add(monthHeader);
                }
                monthHeader.getMonthList().add(month);
            }
        }

        ExpandableListView listView = new ExpandableListView(this);
        listView.setAdapter(new MonthAdapter(this, monthHeaders));
        setContentView(listView);
        if (!monthHeaders.isEmpty()) {
            // Group 0 is the newest year because the walk runs backwards.
            listView.expandGroup(0);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
