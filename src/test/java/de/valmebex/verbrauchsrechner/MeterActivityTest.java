/*
 * Drives the meter screen end to end under Robolectric: readings are added, edited and deleted
 * through the same dialogs, menus and list rows a user taps. Each result is checked twice, in the
 * database through db() and in the views the screen renders. Every test opens a meter from the
 * main screen's list, so MainActivity is started once per test and MeterActivity is built from the
 * Intent it fires. All started activities are kept in one list and torn down after the test, and
 * the field meter holds the controller of the last meter opened, which the import and camera steps
 * drive through pause and resume. Dates are relative to today, so expected texts are built with
 * the same day and date helpers as the input.
 */
package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.chuross.library.ExpandableLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MeterActivityTest extends AppTest {
    /**
     * Created lazily by main(); open() and addMeter() both reuse it, so the meters added in a test
     * appear in the same list that open() taps.
     */
    private MainActivity main;
    /**
     * Controller of the latest MeterActivity from open(); importCsv and the torch tests move its
     * lifecycle, so they must act on the activity open() returned last.
     */
    private ActivityController<MeterActivity> meter;
    /**
     * Every controller built here, so close() can end each one after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Ends the activities started here, so a later design change does not recreate them. */
    @After
    public void close() {
        // Some tests destroy the meter themselves to check camera release; the isDestroyed check
        // keeps a second destroy from running on those.
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views can be found and clicked right away.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private MainActivity main() {
        // Built only once per test; later calls return the same activity.
        if (main == null) main = start(MainActivity.class, null);
        return main;
    }

    /** Taps the meter's row on the main screen and starts the activity it asks for. */
    private MeterActivity open(int row) {
        // Row indexes follow list order: the tests pair row 0, named Electricity, with meter id 1,
        // and a meter from addMeter follows as row 1 with id 2.
        ListView list = main().findViewById(R.id.meter_list);
        list.getChildAt(row).performClick();
        // The click only records the Intent for MeterActivity; reading it from main's shadow and
        // building it by hand is what actually starts the meter screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Overwrites meter, so a second open() in one test leaves the earlier activity alive but
        // no longer driven by importCsv or the torch checks.
        meter = Robolectric.buildActivity(MeterActivity.class, intent).setup();
        started.add(meter);
        return meter.get();
    }

    private void addMeter(String name, int type) {
        // Opens the add-meter dialog from the main screen's options menu.
        selectMenu(main(), R.id.action_addmeter);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edittext_metername)).setText(name);
        ((Spinner) d.findViewById(R.id.metertype_spinner)).setSelection(type);
        // Idling delivers any selection callback the Spinner posted, so the dialog knows the
        // chosen type before OK is pressed.
        ShadowLooper.idleMainLooper();
        click(d, OK);
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Idling runs work that the click posted, such as dismissing the dialog and refreshing the
        // list, before the caller asserts anything.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(Dialog d, int id) {
        // Used for plain views inside a dialog, such as the date label or the expand texts; the
        // idle lets any dialog the tap opens be shown before latestDialog() is read.
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static Calendar day(int daysAgo) {
        // Keeps the current time of day and moves back by whole calendar days, so day(40) and
        // day(10) are 30 days apart as the daily averages expect.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c;
    }

    private static String date(int daysAgo) {
        // Same dd.MM.yyyy pattern as the dialog's date label and the row texts, so expected
        // strings can be built from it; date(0) is today's date.
        return new SimpleDateFormat("dd.MM.yyyy").format(day(daysAgo).getTime());
    }

    /** Opens the add dialog by the FAB, picks the day in the date picker and types the value. */
    private static Dialog entry(MeterActivity a, int daysAgo, String value) {
        // The FAB opens the add dialog; idling lets it show before it is fetched.
        a.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = latestDialog();
        // daysAgo 0 keeps the date the dialog starts with, which addReadingThroughTheDialog checks
        // is today.
        if (daysAgo != 0) pickDate(d, daysAgo);
        type(d, R.id.edittext_value, value);
        // The dialog is returned unsaved so callers can tick checkboxes or fill more fields before
        // pressing OK.
        return d;
    }

    private static void pickDate(Dialog d, int daysAgo) {
        // Tapping the date label opens a DatePickerDialog on top of the entry dialog.
        tap(d, R.id.textview_date);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar c = day(daysAgo);
        // Calendar.MONTH is zero-based like the month argument of updateDate, so it is passed on
        // unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // OK on the picker writes the chosen date back to the label of the entry dialog.
        click(picker, OK);
    }

    private static void add(MeterActivity a, int daysAgo, String value) {
        // Shorthand for a reading with no checkbox or comment; callers check the outcome only
        // through readings() or a toast.
        click(entry(a, daysAgo, value), OK);
    }

    /** The meter's stored readings, newest first: date, value, R reported, +second value, X replaced, comment. */
    private static String readings(int meterId) {
        // Columns used: 1 is the date in milliseconds, 3 the value, 4 the reported flag, 5 the
        // second value, 6 the replaced flag and 7 the comment.
        Cursor c = db().getAllUsageEntries(meterId);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // Each reading becomes an entry such as "<date> 123.5 R first|", values print as
            // doubles (70 gives 70.0), and a meter with no readings gives "".
            s.append(new SimpleDateFormat("dd.MM.yyyy").format(c.getLong(1))).append(' ').append(c.getDouble(3));
            if (c.getInt(4) == 1) s.append(" R");
            // A second value of 0 is treated as absent, so only a nonzero one adds text such as "
            // +30.5".
            if (c.getDouble(5) != 0) s.append(" +").append(c.getDouble(5));
            if (c.getInt(6) == 1) s.append(" X");
            // Blank comments are dropped, so a reading saved with an empty comment field looks the
            // same as one without a comment.
            if (c.getString(7) != null && !c.getString(7).trim().isEmpty()) s.append(' ').append(c.getString(7));
            s.append('|');
        }
        c.close();
        return s.toString();
    }

    private static String string(int id) {
        // Resolves through the app context so expected texts match the resources the screens use.
        return MainActivity.getAppContext().getString(id);
    }

    /** The visible texts of a view, joined by " | ". */
    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        collect(view, s);
        // Drops the leading " | " that collect puts before the first text; the min keeps an empty
        // result from throwing, so a view with no visible text gives "".
        return s.substring(Math.min(3, s.length()));
    }

    private static void collect(View view, StringBuilder s) {
        // An invisible or gone view hides its whole subtree, so its texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // EditText, Button and CheckBox are TextViews too, so their texts count; empty texts
            // are left out and add no separator.
            if (((TextView) view).getText().length() > 0) s.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Walks depth-first in child order, which is the order the expected strings list their
            // parts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), s);
        }
    }

    /** The texts of the header pages, a line each. */
    private static String pages(MeterActivity a) {
        String pages = "";
        // Fragments come in the order the manager holds them, and each SlideFragment adds one
        // line.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SlideFragment) pages += texts(f.getView()) + "\n";
        }
        return pages;
    }

    /** The list row of the i-th reading (0 = newest) as the screen shows it below the header. */
    private static View row(MeterActivity a, int i) {
        ListView list = a.findViewById(R.id.value_list);
        // Position 0 is the header, so reading i is at i + 1; this only works while a header
        // exists, that is once the meter has readings. A fresh view is built with no convertView,
        // so it reflects the adapter's data rather than a row on screen.
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** How many readings the list shows. */
    private static int shown(MeterActivity a) {
        ListView list = a.findViewById(R.id.value_list);
        // Subtracting the header count gives 0 for an empty meter, which has no header, and the
        // number of readings otherwise.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static int color(View row) {
        Drawable b = row.findViewById(R.id.layout_element_value).getBackground();
        // A row with no background yields 0, which the tests expect for plain readings; any
        // background is taken to be a ColorDrawable.
        return b == null ? 0 : ((ColorDrawable) b).getColor();
    }

    /** Long-presses list position p and picks item i (0 edit, 1 delete) of the context menu. */
    private static void contextMenu(MeterActivity a, int p, int i) {
        ListView list = a.findViewById(R.id.value_list);
        // p counts the header, so 1 is the newest reading; subtracting the first visible position
        // turns it into an index among the list's attached children.
        assertTrue(list.showContextMenuForChild(list.getChildAt(p - list.getFirstVisiblePosition())));
        // The idle lets the menu, shown as an AlertDialog, appear so its list item can be clicked
        // by position.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, i, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Readings newest first with value, date, difference, average and colour; two header pages and dots. */
    @Test
    public void readingsListNewestFirstWithHeaderPages() {
        MeterActivity a = open(0);
        ListView list = a.findViewById(R.id.value_list);
        // A meter with no readings has no header page.
        assertEquals(0, list.getHeaderViewsCount());
        add(a, 40, "10000");
        // The middle reading is marked reported so its row gets the highlight colour checked
        // below.
        Dialog d = entry(a, 10, "10300");
        ((CheckBox) d.findViewById(R.id.checkbox_reported)).setChecked(true);
        click(d, OK);
        // Now 10000 to 10300 over 30 days and 10300 to 10400 over 10 days both give 10 kWh per
        // day.
        add(a, 0, "10400");

        assertEquals(1, list.getHeaderViewsCount());
        // One header plus three readings.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("10400 kWh | 100 kWh | Read on " + date(0) + " | 10 kWh per day", texts(row(a, 0)));
        assertEquals("10300 kWh | 300 kWh | Read on " + date(10) + " | 10 kWh per day", texts(row(a, 1)));
        // The oldest reading has nothing before it, so its difference and daily average are 0.
        assertEquals("10000 kWh | 0 kWh | Read on " + date(40) + " | 0 kWh per day", texts(row(a, 2)));
        assertEquals(a.getColor(R.color.colorHighlight), color(row(a, 1)));
        // The newest reading is not reported and has no background.
        assertEquals(0, color(row(a, 0)));

        // 10 kWh a day: every month from the first reading's month on holds 10 kWh per day.
        int minDays = 31, sum = 0, n = 0;
        // Walks back from the current month one month at a time until it has counted the month of
        // the first reading; the month comparison keeps that month in even when c has already
        // passed day(40).
        for (Calendar c = Calendar.getInstance(); !c.before(day(40)) || c.get(Calendar.MONTH) == day(40).get(Calendar.MONTH); c.add(Calendar.MONTH, -1)) {
            // The lowest month total is the shortest month at 10 kWh per day; a 28-day month gives
            // 280.
            minDays = Math.min(minDays, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            sum += 10 * c.getActualMaximum(Calendar.DAY_OF_MONTH);
            n++;
        }
        String pages = pages(a);
        assertTrue(pages, pages.startsWith("Consumption, last 12 months | Minimum | " + minDays * 10 + " kWh | "));
        // A 31-day month at 10 kWh per day gives the 310 maximum.
        assertTrue(pages, pages.contains("Maximum | 310 kWh | "));
        // Formatted with the same "##0.#" pattern the page uses; three months of 31, 30 and 31
        // days give 920 / 3 = 306.7.
        assertTrue(pages, pages.contains("Average | " + new DecimalFormat("##0.#").format((double) sum / n) + " kWh | "));
        // With no prices set, the cost page's minimum is 0.
        assertTrue(pages, pages.contains("Costs, last 12 months | Minimum | 0 € | "));

        // The header is the adapter's view at position 0; its pager holds the two pages.
        View header = list.getAdapter().getView(0, null, list);
        ViewPager pager = header.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup dots = header.findViewById(R.id.dots);
        assertEquals(2, dots.getChildCount());
        // The dark dot marks the current page; after moving to page 1 the two dots swap drawables.
        assertEquals(R.drawable.dot_dark, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(1);
        assertEquals(R.drawable.dot_dark, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_light, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    /** FAB dialog with date picker, comma value, reported and comment; type 3 keeps its second value. */
    @Test
    public void addReadingThroughTheDialog() {
        MeterActivity a = open(0);
        a.findViewById(R.id.fab).performClick();
        Dialog d = latestDialog();
        assertEquals(string(R.string.dialog_header_new_entry), shadowOf(d).getTitle().toString());
        assertEquals(date(0), ((TextView) d.findViewById(R.id.textview_date)).getText().toString());
        pickDate(d, 3);
        assertEquals(date(3), ((TextView) d.findViewById(R.id.textview_date)).getText().toString());
        // A comma decimal is accepted and stored as 123.5.
        type(d, R.id.edittext_value, "123,5");
        type(d, R.id.edittext_comment, "first");
        ((CheckBox) d.findViewById(R.id.checkbox_reported)).setChecked(true);
        click(d, OK);
        assertEquals(date(3) + " 123.5 R first|", readings(1));
        // The row shows the value followed by the meter's unit.
        assertEquals("123.5 kWh", ((TextView) row(a, 0).findViewById(R.id.textview_value_element_value)).getText().toString());

        // Type 3 is the type whose dialog shows a second value field.
        addMeter("Two tariffs", 3);
        MeterActivity t = open(1);
        d = entry(t, 0, "70");
        assertEquals(View.VISIBLE, d.findViewById(R.id.meter_second).getVisibility());
        type(d, R.id.edittext_second, "30.5");
        click(d, OK);
        // The second value is stored beside the main one and appears as +30.5 in readings().
        assertEquals(date(0) + " 70.0 +30.5|", readings(2));
    }

    /** Counting up between neighbours, one reading a day, replacement rules, empty value, skip setting. */
    @Test
    public void countingUpEntryRules() {
        MeterActivity a = open(0);
        add(a, 20, "100");
        add(a, 10, "150");
        // 160 lies between 100 (20 days ago) and 150 (10 days ago) but is above the later 150, so
        // it is refused with the failure toast.
        add(a, 15, "160");
        assertEquals(string(R.string.toast_entry_failure), toast());
        // 120 fits between 100 and 150, so it is stored.
        add(a, 15, "120");
        // 140 today is below the 150 of ten days ago, so it is not stored.
        add(a, 0, "140");
        // 110 thirty days ago is above the later 100, so it is not stored either.
        add(a, 30, "110");
        assertEquals(date(10) + " 150.0|" + date(15) + " 120.0|" + date(20) + " 100.0|", readings(1));
        add(a, 30, "90");
        // An equal value, 150 today after 150, counts as not falling and is stored.
        add(a, 0, "150");
        assertEquals(date(0) + " 150.0|" + date(10) + " 150.0|" + date(15) + " 120.0|" + date(20) + " 100.0|" + date(30) + " 90.0|", readings(1));

        // Only one normal reading per day; another on an existing date gets toast_date_exist.
        add(a, 10, "155");
        assertEquals(string(R.string.toast_date_exist), toast());
        // An empty value is refused like an implausible one.
        add(a, 5, "");
        assertEquals(string(R.string.toast_entry_failure), toast());
        // A replacement needs a reading on the same day; day 5 has none, so it is refused and the
        // list still shows five readings.
        Dialog d = entry(a, 5, "0");
        ((CheckBox) d.findViewById(R.id.checkbox_replaced)).setChecked(true);
        click(d, OK);
        assertEquals(string(R.string.toast_date_notexist), toast());
        assertEquals(5, shown(a));

        // Today has 150, so a replacement reading of 3 is stored next to it and listed first,
        // marked X.
        d = entry(a, 0, "3");
        ((CheckBox) d.findViewById(R.id.checkbox_replaced)).setChecked(true);
        click(d, OK);
        assertTrue(readings(1), readings(1).startsWith(date(0) + " 3.0 X|" + date(0) + " 150.0|"));
        // The row follows the value with the replaced label.
        assertTrue(texts(row(a, 0)).startsWith("3 kWh | " + string(R.string.textview_meter_replaced)));
        assertEquals(a.getColor(R.color.colorReplaced), color(row(a, 0)));

        // commit writes the setting at once; the fresh activity opened next stores 1000 between
        // 100 and 90, which the rules would refuse.
        prefs().edit().putBoolean("basic_skip_plausibility", true).commit();
        add(open(0), 25, "1000");
        assertTrue(readings(1), readings(1).contains(date(25) + " 1000.0|"));
    }

    /** A counting-down meter (type 1): falling between neighbours, refills with their amount. */
    @Test
    public void countingDownEntryRules() {
        addMeter("Oil", 1);
        MeterActivity a = open(1);
        add(a, 20, "500");
        add(a, 10, "400");
        // 450 sits between 500 and 400 and falls in time order, so it is stored.
        add(a, 15, "450");
        // 460 is above the 450 before it, and 410 today is above the 400 before it; both are
        // refused.
        add(a, 12, "460");
        add(a, 0, "410");
        assertEquals(date(10) + " 400.0|" + date(15) + " 450.0|" + date(20) + " 500.0|", readings(2));

        // For this meter type the reported checkbox is labelled as a refill and shows the amount
        // field.
        Dialog d = entry(a, 0, "350");
        CheckBox refill = d.findViewById(R.id.checkbox_reported);
        assertEquals(string(R.string.dialog_meter_upload_checkbox), refill.getText().toString());
        refill.setChecked(true);
        assertEquals(View.VISIBLE, d.findViewById(R.id.meter_upload).getVisibility());
        type(d, R.id.edittext_upload, "400");
        // 350 with 400 refilled is refused.
        click(d, OK);
        assertEquals(string(R.string.toast_entry_failure), toast());
        d = entry(a, 0, "900");
        ((CheckBox) d.findViewById(R.id.checkbox_reported)).setChecked(true);
        type(d, R.id.edittext_upload, "500");
        // 900 after 400 with a 500 refill is stored with the refill as its second value, shown as
        // R +500.0.
        click(d, OK);
        // Day 5 now sits between 400 and the refilled 900; 600 is above 400 and refused, while 300
        // is below it and stored.
        add(a, 5, "600");
        add(a, 5, "300");
        assertEquals(date(0) + " 900.0 R +500.0|" + date(5) + " 300.0|" + date(10) + " 400.0|" + date(15) + " 450.0|" + date(20) + " 500.0|", readings(2));
    }

    /** Tapping a row edits it (value, comment, date) under the same rules; the context menu opens the same editor. */
    @Test
    public void editReading() {
        MeterActivity a = open(0);
        add(a, 10, "100");
        add(a, 5, "120");
        add(a, 0, "150");
        ListView list = a.findViewById(R.id.value_list);
        // Position 2 is the second-newest reading, 120 of five days ago, because position 0 is the
        // header.
        list.performItemClick(null, 2, 0);
        Dialog d = latestDialog();
        assertEquals(string(R.string.dialog_header_edit_entry), shadowOf(d).getTitle().toString());
        assertEquals("120", ((EditText) d.findViewById(R.id.edittext_value)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.checkbox_replaced).getVisibility());
        type(d, R.id.edittext_value, "125");
        type(d, R.id.edittext_comment, "fixed");
        click(d, OK);
        assertEquals(date(0) + " 150.0|" + date(5) + " 125.0 fixed|" + date(10) + " 100.0|", readings(1));

        list.performItemClick(null, 2, 0);
        d = latestDialog();
        // 160 would rise above the later 150, so the edit is refused.
        type(d, R.id.edittext_value, "160");
        click(d, OK);
        assertEquals(string(R.string.toast_entry_failure), toast());
        list.performItemClick(null, 2, 0);
        d = latestDialog();
        // Moving it onto the date of the 100 reading is refused as a duplicate day.
        pickDate(d, 10);
        click(d, OK);
        assertEquals(string(R.string.toast_date_exist), toast());
        list.performItemClick(null, 2, 0);
        d = latestDialog();
        // A free date between its neighbours is accepted, and the reading keeps its value and
        // comment.
        pickDate(d, 7);
        click(d, OK);
        assertEquals(date(0) + " 150.0|" + date(7) + " 125.0 fixed|" + date(10) + " 100.0|", readings(1));

        // Context position 1 is the newest reading; item 0 opens the editor.
        contextMenu(a, 1, 0);
        d = latestDialog();
        assertEquals(string(R.string.dialog_header_edit_entry), shadowOf(d).getTitle().toString());
        type(d, R.id.edittext_value, "151");
        click(d, OK);
        assertTrue(readings(1), readings(1).startsWith(date(0) + " 151.0|"));
    }

    /** Delete through the context menu after confirming; the last deletion removes the header. */
    @Test
    public void deleteReading() {
        MeterActivity a = open(0);
        add(a, 5, "100");
        add(a, 0, "150");
        // Item 1 asks for confirmation, naming the date of the reading at position 1.
        contextMenu(a, 1, 1);
        assertEquals("Delete the reading of " + date(0) + "?", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        // Cancelling keeps both readings.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, shown(a));
        contextMenu(a, 1, 1);
        press(OK);
        assertEquals(string(R.string.toast_entry_deleted), toast());
        assertEquals(date(5) + " 100.0|", readings(1));
        // Deleting the last reading leaves an empty list without header.
        contextMenu(a, 1, 1);
        press(OK);
        assertEquals("", readings(1));
        ListView list = a.findViewById(R.id.value_list);
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The meter dialog saves name, number, unit, decimals, comments, type and colour; cost rows are added, edited, deleted. */
    @Test
    public void editMeterWithCosts() {
        MeterActivity a = open(0);
        // With the meter's one decimal place, 100.256 is shown rounded as 100.3.
        Dialog e = entry(a, 0, "100.256");
        type(e, R.id.edittext_comment, "note");
        click(e, OK);
        assertEquals("100.3 kWh | 0 kWh | Read on " + date(0) + " | 0 kWh per day", texts(row(a, 0)));

        selectMenu(a, R.id.meter_settings);
        Dialog d = latestDialog();
        assertEquals("Electricity", ((EditText) d.findViewById(R.id.edittext_metername)).getText().toString());
        assertEquals("1", ((EditText) d.findViewById(R.id.edittext_decimals)).getText().toString());
        ExpandableLayout details = d.findViewById(R.id.expandable_meterdetails);
        ExpandableLayout prices = d.findViewById(R.id.expandable_prizedetails);
        tap(d, R.id.textview_showmore_meterdetails);
        assertTrue(details.isExpanded());
        // Expanding the price section collapses the details section, so only one is open at a
        // time.
        tap(d, R.id.textview_showmore_prizedetails);
        assertTrue(prices.isExpanded());
        assertFalse(details.isExpanded());

        type(d, R.id.edittext_metername, "Heating gas");
        type(d, R.id.edittext_meternumber, "A-1");
        type(d, R.id.edittext_unit, "m3");
        type(d, R.id.edittext_decimals, "2");
        ((CheckBox) d.findViewById(R.id.value_comment)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.invert_trend)).setChecked(true);
        Spinner spinner = d.findViewById(R.id.metertype_spinner);
        // Types 1 and 3 are disabled in this meter's spinner, while 2 can be chosen.
        assertFalse(((ArrayAdapter<?>) spinner.getAdapter()).isEnabled(1));
        assertFalse(((ArrayAdapter<?>) spinner.getAdapter()).isEnabled(3));
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        // Confirming the colour dialog unchanged sets the swatch background to the colour asserted
        // next.
        tap(d, R.id.linearLayout_color);
        click(latestDialog(), OK);
        assertEquals(0xFFC5E1A5, ((ColorDrawable) d.findViewById(R.id.linearLayout_color).getBackground()).getColor());

        TableLayout table = d.findViewById(R.id.tableLayoutCosts);
        // An empty cost table shows only the no-data text.
        assertEquals(string(R.string.text_no_data), texts(table));
        tap(d, R.id.textview_add_cost);
        Dialog c = latestDialog();
        assertEquals(View.VISIBLE, c.findViewById(R.id.edittext_heating).getVisibility());
        type(c, R.id.edittext_unitprice, "0.3");
        type(c, R.id.edittext_monthprice, "10");
        tap(c, R.id.costs_month);
        // The month and year pickers set here yield the label checked below.
        Dialog picker = latestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPickerMonth)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.numberPickerYear)).setValue(25);
        click(picker, OK);
        assertEquals("March 2024", ((TextView) c.findViewById(R.id.costs_month)).getText().toString());
        // Saving the cost dialog writes the row to the database at once, before the meter dialog
        // is saved.
        click(c, OK);
        assertEquals("0.3 10.0 March 2024|", costs());
        assertEquals(string(R.string.tableheader_valid) + " | March 2024", texts(table));

        // Child 2 is the first cost row; its cell 1 opens the cost editor and its cell 2 asks to
        // delete.
        TableRow costRow = (TableRow) table.getChildAt(2);
        costRow.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        c = latestDialog();
        assertEquals("0.3", ((EditText) c.findViewById(R.id.edittext_unitprice)).getText().toString());
        type(c, R.id.edittext_unitprice, "0.4");
        click(c, OK);
        assertEquals("0.4 10.0 March 2024|", costs());
        ((TableRow) table.getChildAt(2)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        press(OK);
        assertEquals(string(R.string.toast_cost_deleted), toast());
        assertEquals("", costs());
        assertEquals(string(R.string.text_no_data), texts(table));

        // Gas costs multiply by heating value and condition number right after Save.
        db().updateCost(db().insertNewCost(1), 1, 0, 0, 10, 0.5, 0, 0);
        db().insertUsage(day(40).getTimeInMillis(), 1, 50, 0, 0, 0, "", false);
        ConsumptionCalculator calc = new ConsumptionCalculator(a);
        double max = 0;
        // i runs from 0 to -11, the current month and the eleven before it.
        for (int i = 0; i > -12; i--) max = Math.max(max, calc.calculateMonthPrice(1, 2, i));
        click(d, OK);
        String pages = pages(a);
        // The price is rounded to cents and formatted with the default NumberFormat as the page
        // does; max > 0 keeps the check from passing on an empty page.
        assertTrue(pages, max > 0 && pages.contains("Maximum | " + NumberFormat.getInstance().format(Math.round(max * 100) / 100.0) + " € | "));
        Cursor m = db().getMeterById(1);
        m.moveToFirst();
        // Columns 1, 2 and 3 are name, number and unit, 8 the decimals, 9 the colour, 13 the type,
        // and 14 and 15 read 1 after both checkboxes were ticked.
        assertEquals("Heating gas A-1 m3 2 " + 0xFFC5E1A5 + " 2 1 1", m.getString(1) + " " + m.getString(2) + " " + m.getString(3)
                + " " + m.getInt(8) + " " + m.getInt(9) + " " + m.getInt(13) + " " + m.getInt(14) + " " + m.getInt(15));
        m.close();
        // Saving also renames the action bar title.
        assertEquals("Heating gas", a.getSupportActionBar().getTitle().toString());
        // Two decimals now: 100.256 shows as 100.26, 50.26 above the inserted 50, and 50.26 over
        // 40 days is 1.2565, shown as 1.26 per day; the comment, hidden before, now appears.
        assertEquals("100.26 m3 | 50.26 m3 | Read on " + date(0) + " | 1.26 m3 per day | note", texts(row(a, 0)));
    }

    /** The meter's cost rows: unit price, monthly price, valid-from month. */
    private static String costs() {
        // Always reads meter id 1; columns 2, 3 and 8 are unit price, monthly price and valid-from
        // milliseconds, giving entries such as "0.3 10.0 March 2024|".
        Cursor c = db().getAllCosts(1);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getDouble(2)).append(' ').append(c.getDouble(3)).append(' ')
                    .append(new SimpleDateFormat("MMMM yyyy").format(c.getLong(8))).append('|');
        }
        c.close();
        return s.toString();
    }

    /** Exports through the menu and returns the shared file's Uri after checking the chooser. */
    private static Uri export(MeterActivity a) {
        // The export item starts a chooser whose wrapped Intent carries the CSV.
        selectMenu(a, R.id.meter_export);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/csv", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the first Uri is returned; the tests check that one file.
        return uris.get(0);
    }

    private static String read(Uri uri) throws Exception {
        // The resolver opens the FileProvider Uri, and try-with-resources closes the stream even
        // if reading fails.
        try (InputStream in = MainActivity.getAppContext().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Picks uri in the document picker that the import menu starts, then returns to the meter. */
    private void importCsv(MeterActivity a, Uri uri) {
        // a must be the activity from the last open(), since the lifecycle steps below act on the
        // meter field.
        selectMenu(a, R.id.meter_import);
        // Confirms the dialog the import item shows before the picker is started.
        press(OK);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Pausing and stopping first mirrors leaving for the picker, so the result arrives as it
        // would when the user comes back.
        meter.pause().stop();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Resuming afterwards lets the screen show the imported rows, and the idle runs what the
        // resume posted.
        meter.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    private static Uri file(String name, String text) throws Exception {
        // Written to the external cache and turned into a content Uri with the export's authority;
        // the extension in name decides whether import accepts it.
        File file = new File(MainActivity.getAppContext().getExternalCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.verbrauchsrechner.provider", file);
    }

    /** Export writes a CSV in the external cache and shares it through the FileProvider. */
    @Test
    public void exportCsv() throws Exception {
        MeterActivity a = open(0);
        Dialog d = entry(a, 2, "100");
        type(d, R.id.edittext_comment, "first");
        click(d, OK);
        // "120,5" is saved as 120.5 and marked reported.
        d = entry(a, 0, "120,5");
        ((CheckBox) d.findViewById(R.id.checkbox_reported)).setChecked(true);
        click(d, OK);
        Uri uri = export(a);
        assertEquals("de.example.verbrauchsrechner.provider", uri.getAuthority());
        // The name is Export_, the meter name, then eight and six digits.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("Export_Electricity_\\d{8}_\\d{6}\\.csv"));
        assertTrue(new File(a.getExternalCacheDir(), "Verbrauchsrechner/Exports/" + uri.getLastPathSegment()).exists());
        // Rows go oldest first, values have no trailing zeros, the reported flag is 0 or 1, and an
        // empty comment leaves nothing after the last semicolon.
        assertEquals("Date;Value;Reported;Comment\n" + date(2) + ";100;0;first\n" + date(0) + ";120.5;1;\n", read(uri));
    }

    /** The picked export goes into another meter; importing it a second time adds nothing. */
    @Test
    public void importTheSameExportTwice() throws Exception {
        MeterActivity a = open(0);
        Dialog d = entry(a, 2, "100");
        type(d, R.id.edittext_comment, "first");
        click(d, OK);
        add(a, 0, "120,5");
        Uri uri = export(a);
        // A second meter of type 0 receives the import.
        addMeter("Copy", 0);
        // Auto backup is switched on so the import tries it; the reset makes only toasts from now
        // on count.
        prefs().edit().putBoolean("pref_auto_backup_db", true).commit();
        ShadowToast.reset();
        MeterActivity b = open(1);
        importCsv(b, uri);
        assertEquals(readings(1), readings(2));
        // The import shows exactly one toast, the one saying auto backup is not possible.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.toast_autobackup_not_possible), toast());
        assertEquals(2, shown(b));
        // The same file again leaves the copy unchanged, so rows already present are not added
        // twice.
        importCsv(b, uri);
        assertEquals(readings(1), readings(2));
    }

    /** Imported rows pass the entry rules (plausibility, same day as replacement, empty value); other names are refused. */
    @Test
    public void importFollowsTheRules() throws Exception {
        MeterActivity a = open(0);
        // Five rows, all on dates already past.
        String rows = "Date;Value;Reported;Comment\n" + date(5) + ";100;0;a\n" + date(3) + ";90;0;b\n"
                + date(5) + ";150;0;c\n" + date(5) + ";;0;d\n" + date(1) + ";200;1;e\n";
        // The .txt name is refused with a toast and nothing is stored.
        importCsv(a, file("rows.txt", rows));
        assertEquals("Only .csv files can be imported.", toast());
        assertEquals("", readings(1));
        ShadowToast.reset();
        importCsv(a, file("rows.csv", rows));
        // 100 on day 5 is stored, 90 on day 3 falls below it and is refused, 150 on day 5 becomes
        // a replacement marked X since that day has a reading, the empty value is refused, and 200
        // on day 1 is stored as reported.
        assertEquals(date(1) + " 200.0 R e|" + date(5) + " 150.0 X c|" + date(5) + " 100.0 a|", readings(1));
        // Two toasts are counted, the failure toast among them, and none about auto backup.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(string(R.string.toast_entry_failure)));
        assertFalse(ShadowToast.showedToast(string(R.string.toast_autobackup_not_possible)));
        assertEquals(3, shown(a));
    }

    /** The chart menu opens ChartActivity; the monthly menu opens MonthlyActivity, empty without readings. */
    @Test
    public void chartAndMonthlyMenus() {
        MeterActivity a = open(0);
        selectMenu(a, R.id.action_show_chart);
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart gets the meter id and name as extras and uses the name as its title.
        assertEquals(1, chart.getIntExtra("meter_id", 0));
        assertEquals("Electricity", chart.getStringExtra("meter_name"));
        ChartActivity c = start(ChartActivity.class, chart);
        assertEquals("Electricity", c.getSupportActionBar().getTitle().toString());
        // Without readings the monthly list has no year groups.
        assertEquals(0, monthly(a).getGroupCount());
    }

    private ExpandableListView monthlyList;

    private ExpandableListAdapter monthly(MeterActivity a) {
        selectMenu(a, R.id.action_show_monthly);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MonthlyActivity.class.getName(), intent.getComponent().getClassName());
        MonthlyActivity m = start(MonthlyActivity.class, intent);
        // The ExpandableListView is the first child of the content view; it is kept in monthlyList
        // because rows are built with it as parent and its expansion state is checked.
        monthlyList = (ExpandableListView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        return monthlyList.getExpandableListAdapter();
    }

    /** Years as groups with the 12-month consumption, months newest first with value, cost and both percentages. */
    @Test
    public void monthlyHistory() {
        MeterActivity a = open(0);
        // 1000 over 200 days is 5 kWh a day for the older stretch, and 2000 over the last 200 days
        // is 10 a day.
        add(a, 400, "10000");
        add(a, 200, "11000");
        add(a, 0, "13000");
        selectMenu(a, R.id.meter_settings);
        Dialog d = latestDialog();
        tap(d, R.id.textview_add_cost);
        Dialog c = latestDialog();
        type(c, R.id.edittext_unitprice, "0.5");
        type(c, R.id.edittext_monthprice, "2");
        // The price of 0.5 per kWh and 2 per month is saved with the cost dialog, then the meter
        // dialog.
        click(c, OK);
        click(d, OK);

        ExpandableListAdapter adapter = monthly(a);
        // The newest year's group starts expanded.
        assertTrue(monthlyList.isGroupExpanded(0));
        Calendar first = day(400);
        Calendar now = Calendar.getInstance();
        // Counts months from the first reading's month through the current one inclusive; March to
        // May of the next year gives 15.
        int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - first.get(Calendar.YEAR) * 12 - first.get(Calendar.MONTH) + 1;
        List<Double> values = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String[] group = texts(adapter.getGroupView(g, true, null, monthlyList)).split(" \\| ");
            for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                Calendar month = Calendar.getInstance();
                // Rows are expected newest first with no gaps, so the k-th row overall is k months
                // back from now.
                month.add(Calendar.MONTH, -values.size());
                String[] row = texts(adapter.getChildView(g, i, false, null, monthlyList)).split(" \\| ");
                assertEquals(new SimpleDateFormat("MMM").format(month.getTime()), row[0]);
                assertEquals(String.valueOf(month.get(Calendar.YEAR)), row[1]);
                // Each month sits under the group of its own year.
                assertEquals(row[1], group[0]);
                assertTrue(row[2], row[2].endsWith(" kWh"));
                values.add(Double.parseDouble(row[2].replace(" kWh", "")));
                rows.add(row);
            }
        }
        assertEquals(months, values.size());
        double year = 0, all = 0;
        for (int i = 0; i < values.size(); i++) {
            if (i < 12) year += values.get(i);
            all += values.get(i);
        }
        // The first group's figure is the sum of the newest 12 months, rounded with "##0.#".
        assertEquals(format(year) + " kWh", texts(adapter.getGroupView(0, true, null, monthlyList)).split(" \\| ")[1]);
        int days = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The current month runs entirely at 10 kWh a day, 300 for a 30-day month.
        assertEquals(10.0 * days, values.get(0), 0);
        // Its cost is 0.5 × 300 + 2 = 152 for a 30-day month; the month before shows 0 €.
        assertEquals(format(5.0 * days + 2) + " €", rows.get(0)[3]);
        assertEquals("0 €", rows.get(1)[3]);
        for (int k = 0; k < months; k++) {
            // Change against the same month a year before, 0 when that month lies outside the
            // history; 300 against 150 gives 100 %.
            double lastYear = k + 12 < months ? values.get(k) / values.get(k + 12) * 100 - 100 : 0;
            assertEquals(lastYear, Double.parseDouble(rows.get(k)[5].replace("%", "")), 0.06);
            // Change against the mean of all months; the 0.06 tolerance allows for the rounding of
            // the shown figure.
            assertEquals(values.get(k) / (all / months) * 100 - 100, Double.parseDouble(rows.get(k)[7].replace("%", "")), 0.06);
        }
    }

    private static String format(double d) {
        // Same pattern as the screens: at most one decimal, none for whole numbers, so 306.666
        // gives 306.7 and 310 gives 310.
        return new DecimalFormat("##0.#").format(d);
    }

    /** The torch switch shows once the camera permission is granted; without a camera (or flash) it is harmless and the dialog still saves. */
    @Test
    public void torchSwitchWithoutCamera() {
        MeterActivity a = open(0);
        Dialog d = entry(a, 0, "42");
        // Opening the entry dialog tries to start the camera; without one it shows a toast instead
        // of failing.
        assertEquals("Could not start camera", toast());
        SwitchCompat torch = d.findViewById(R.id.switch_light);
        // The switch stays hidden while the camera permission is not granted.
        assertEquals(View.INVISIBLE, torch.getVisibility());
        torch.setChecked(true);
        torch.setChecked(false);
        torch.setChecked(true);
        // Toggling it with no camera leaves the dialog open.
        assertTrue(d.isShowing());
        click(d, OK);
        assertEquals(date(0) + " 42.0|", readings(1));

        CameraCharacteristics noFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(noFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowOf((CameraManager) a.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", noFlash);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with request code 1, as after a granted
        // system prompt.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        d = entry(a, 1, "40");
        // With a camera that reports no flash, the dialog says so and shows the switch.
        assertEquals("No flash available!", toast());
        assertEquals(View.VISIBLE, d.findViewById(R.id.switch_light).getVisibility());
        ((SwitchCompat) d.findViewById(R.id.switch_light)).setChecked(true);
        // Cancelling saves nothing, and destroying the activity with the switch on leaves the
        // stored readings untouched.
        d.cancel();
        ShadowLooper.idleMainLooper();
        meter.pause().stop().destroy();
        assertEquals(date(0) + " 42.0|", readings(1));
    }

    /** With a flash camera each entry dialog opens it; the camera of the dialog before is released first. */
    @Test
    @Config(shadows = CameraWithCallerLooper.class)
    public void torchReleasesTheCameraOfTheDialogBefore() {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The stream map gives the camera one 320x240 output size.
        shadowOf(flash).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) ctx().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        // Permission is granted before the meter opens, so the first dialog can open the camera at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MeterActivity a = open(0);
        Dialog d = entry(a, 0, "42");
        // mCameraDevice is a private field of the activity, read by reflection to compare the
        // devices of two dialogs.
        CameraDevice first = ReflectionHelpers.getField(a, "mCameraDevice");
        ((SwitchCompat) d.findViewById(R.id.switch_light)).setChecked(true);
        d.cancel();
        entry(a, 1, "40");
        CameraDevice second = ReflectionHelpers.getField(a, "mCameraDevice");
        // The second dialog got a new device, the first one is closing and the second is still
        // open.
        assertTrue(first != second && closed(first) && !closed(second));
        meter.pause().stop().destroy();
        // Destroying the activity closes the camera of the open dialog as well.
        assertTrue(closed(second));
    }

    private static boolean closed(CameraDevice camera) {
        // Reads the device's mClosing flag by reflection, which is set once close() has been
        // called on it.
        return ((java.util.concurrent.atomic.AtomicBoolean) ReflectionHelpers.getField(camera, "mClosing")).get();
    }

    /** Robolectric posts the session callback to the given handler; without one the framework uses the caller's looper, as the app expects. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraWithCallerLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // Looper.myLooper() is the looper of the calling thread, so without a handler the
            // session callbacks run on that thread's looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
