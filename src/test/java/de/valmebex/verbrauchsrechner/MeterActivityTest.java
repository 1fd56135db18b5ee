package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MeterActivityTest extends AppTest {
    private MainActivity main;

    private MainActivity main() {
        if (main == null) main = startApp().get();
        return main;
    }

    /** Taps the meter's row on the main screen and starts the activity it asks for. */
    private MeterActivity open(int row) {
        ListView list = main().findViewById(R.id.meter_list);
        list.getAdapter().getView(row, null, list).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MeterActivity.class, intent).setup().get();
    }

    private void addMeter(String name, int type) {
        selectMenu(main(), R.id.action_addmeter);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edittext_metername)).setText(name);
        ((Spinner) d.findViewById(R.id.metertype_spinner)).setSelection(type);
        ShadowLooper.idleMainLooper();
        click(d, OK);
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static Calendar day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c;
    }

    private static String date(int daysAgo) {
        return new SimpleDateFormat("dd.MM.yyyy").format(day(daysAgo).getTime());
    }

    /** Opens the add dialog by the FAB, picks the day in the date picker and types the value. */
    private static Dialog entry(MeterActivity a, int daysAgo, String value) {
        a.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = latestDialog();
        if (daysAgo != 0) pickDate(d, daysAgo);
        type(d, R.id.edittext_value, value);
        return d;
    }

    private static void pickDate(Dialog d, int daysAgo) {
        tap(d, R.id.textview_date);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar c = day(daysAgo);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(picker, OK);
    }

    private static void add(MeterActivity a, int daysAgo, String value) {
        click(entry(a, daysAgo, value), OK);
    }

    /** The meter's stored readings, newest first: date, value, R reported, +second value, X replaced, comment. */
    private static String readings(int meterId) {
        Cursor c = MyDBHandler.getInstance(MainActivity.getAppContext()).getAllUsageEntries(meterId);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(new SimpleDateFormat("dd.MM.yyyy").format(c.getLong(1))).append(' ').append(c.getDouble(3));
            if (c.getInt(4) == 1) s.append(" R");
            if (c.getDouble(5) != 0) s.append(" +").append(c.getDouble(5));
            if (c.getInt(6) == 1) s.append(" X");
            if (c.getString(7) != null && !c.getString(7).trim().isEmpty()) s.append(' ').append(c.getString(7));
            s.append('|');
        }
        c.close();
        return s.toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return MainActivity.getAppContext().getString(id);
    }

    /** The visible texts of a view, joined by " | ". */
    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        collect(view, s);
        return s.substring(Math.min(3, s.length()));
    }

    private static void collect(View view, StringBuilder s) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) s.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), s);
        }
    }

    /** The list row of the i-th reading (0 = newest) as the screen shows it below the header. */
    private static View row(MeterActivity a, int i) {
        ListView list = a.findViewById(R.id.value_list);
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** Job 11: readings newest first with value, date, difference, average, reported colour; two header pages and dots. */
    @Test
    public void readingsListNewestFirstWithHeaderPages() {
        MeterActivity a = open(0);
        ListView list = a.findViewById(R.id.value_list);
        assertEquals(0, list.getHeaderViewsCount());
        add(a, 20, "100");
        Dialog d = entry(a, 10, "130");
        ((CheckBox) d.findViewById(R.id.checkbox_reported)).setChecked(true);
        click(d, OK);
        add(a, 0, "150");

        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("150 kWh | 20 kWh | Read on " + date(0) + " | 2 kWh per day", texts(row(a, 0)));
        assertEquals("130 kWh | 30 kWh | Read on " + date(10) + " | 3 kWh per day", texts(row(a, 1)));
        assertEquals("100 kWh | 0 kWh | Read on " + date(20) + " | 0 kWh per day", texts(row(a, 2)));
        assertEquals(a.getColor(R.color.colorHighlight), color(row(a, 1)));
        assertEquals(0, color(row(a, 0)));

        View header = list.getAdapter().getView(0, null, list);
        androidx.viewpager.widget.ViewPager pager = header.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        StringBuilder pages = new StringBuilder();
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SlideFragment && f.getView() != null) pages.append(texts(f.getView())).append('\n');
        }
        System.out.println(pages);
        ViewGroup dots = header.findViewById(R.id.dots);
        assertEquals(2, dots.getChildCount());
    }

    private static int color(View row) {
        android.graphics.drawable.Drawable b = row.findViewById(R.id.layout_element_value).getBackground();
        return b == null ? 0 : ((android.graphics.drawable.ColorDrawable) b).getColor();
    }
}
