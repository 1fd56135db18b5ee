/*
 * Robolectric tests that drive MainActivity through its list of meters, dialogs, options menu,
 * sort mode, reading reminders and ad banner. Each test seeds the database through db() or stores
 * preferences, then pauses and resumes the controller, or starts the app again, so the screen is
 * rebuilt from that data before it is asserted. The helpers that read the list call settle()
 * first, so that work posted to the main looper has run. Dialogs are reached through
 * latestDialog() and press(), and toasts through toast(). When a menu action recreates the
 * activity, the tests read the new instance from resumed().
 */
package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screen is 1000dp tall so that every seeded row is laid out at once. ListView.getChildAt only
 * returns rows that are on screen, so a short screen would drop the later ones.
 */
@Config(qualifiers = "h1000dp")
public class MainScreenTest extends AppTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** Starts the app past its start dialogs (changelog, backup reminder). */
    private static ActivityController<MainActivity> open() {
        // Storing the current version as already seen suppresses the changelog, and the skip flag
        // suppresses the backup reminder; changelogThenBackupReminder shows both dialogs when
        // these values are absent. commit() writes synchronously, so the values are stored before
        // the activity reads them.
        prefs().edit().putString("pref_last_version", "1.4.1").putBoolean("pref_skip_backup_check", true).commit();
        return startApp();
    }

    private static void settle() {
        // Idling the paused main looper for 500 ms runs posted tasks, and delayed ones due within
        // that time, such as adapter refreshes and spinner callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View row(Activity a, int i) {
        settle();
        // The index is a laid-out child, not an adapter position. The two only match because the
        // tall screen shows every row starting from the first.
        return ((ListView) a.findViewById(R.id.meter_list)).getChildAt(i);
    }

    /** The MainActivity in front, after the app recreated it. */
    private static MainActivity resumed() {
        settle();
        // After a recreate, the controller still holds the old instance, so the activity is taken
        // from the RESUMED stage. This expects exactly one resumed activity.
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    private static List<String> rowNames(Activity a) {
        settle();
        ListView list = a.findViewById(R.id.meter_list);
        List<String> names = new ArrayList<>();
        // Rows are read in on-screen order, so the result also checks the order the list shows.
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.textview_meterelement_header));
        return names;
    }

    private static List<String> dbNames() {
        Cursor cursor = db().getAllMeters();
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(1));
        cursor.close();
        return names;
    }

    private static Menu menu(MainActivity a) {
        // A fresh menu is built on each call, so item visibility reflects the activity's state at
        // that moment and not an earlier inflation.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // Compares icons by the drawable resource they were created from, so an assertion can name
        // R.drawable ids directly.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Caches last and this month's consumption of a meter, as ConsumptionCalculator stores them. */
    private static void months(int meter, double last, double now) {
        // Day 15 exists in every month, so stepping back one month always lands mid-month of the
        // previous month, whatever today's date is. Starting from the 31st, the day would first be
        // clamped.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 15);
        db().insertCacheValue(meter, cal.getTimeInMillis(), now);
        cal.add(Calendar.MONTH, -1);
        db().insertCacheValue(meter, cal.getTimeInMillis(), last);
    }

    /** Each row shows name, type icon, last value, month values with unit, trend and last date. */
    @Test
    public void rowsShowValuesTrendAndTypeIcon() {
        // Meter 1, "Electricity", is present after startup; dbNames() holds one entry in
        // addMeterWithTypeAndRejectEmptyName.
        ActivityController<MainActivity> c = open();
        long date = System.currentTimeMillis() - 5 * DAY;
        db().insertUsage(date, 1, 1234.5, 0, 0, 0, "", false);
        db().addMeter("Oil", "", "l", 0, 0, 0, 1);
        // Gives "Oil" the dark colour rgb(20,20,80), so its row uses white icons and lighter trend
        // colours.
        db().updateMeter(2, "Oil", "", "l", 0, 0, 0, 1, Color.rgb(20, 20, 80), 0, 0, 0, 1, 1, 0);
        db().addMeter("Twin", "", "kWh", 0, 0, 0, 3);
        // Trends are computed from the two cached months: 100 to 130 gives +30%, 100 to 90 gives
        // -10%, and 100 to 105 gives +5%.
        months(1, 100, 130);
        months(2, 100, 90);
        months(3, 100, 105);
        // Pausing and resuming makes the list reload the meters, readings and cache added after
        // startup.
        c.pause().resume();

        View r = row(c.get(), 0);
        assertEquals("Electricity", text(r, R.id.textview_meterelement_header));
        // Type 0 shows no type icon. Types 1, 3 and 2 show rotate, filter-2 and cloud icons (see
        // the Oil, Twin and Gas rows).
        assertEquals(View.INVISIBLE, r.findViewById(R.id.imageview_reverse).getVisibility());
        assertEquals("1234.5", text(r, R.id.textview_meterelement_lastvalue));
        assertEquals("Last value - kWh", text(r, R.id.textview_meterelement_unit));
        assertEquals("100 kWh", text(r, R.id.textview_meterelement_lastmonth));
        assertEquals("130 kWh", text(r, R.id.textview_meterelement_thismonth));
        assertEquals("+30%", text(r, R.id.textview_meterelement_trend));
        assertEquals(Color.rgb(200, 10, 10), ((TextView) r.findViewById(R.id.textview_meterelement_trend)).getCurrentTextColor());
        assertEquals(R.drawable.trending_up_black_24dp, icon(r, R.id.imageview_meterelement_trend));
        // Formatted with the default locale, matching how the row formats the date.
        assertEquals("Last reading: " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date),
                text(r, R.id.textview_meterelement_lastdate));
        // The reading is 5 days old, under the 30-day limit, so no overdue marker shows. The meter
        // number stays hidden while the setting is off.
        assertEquals(View.INVISIBLE, r.findViewById(R.id.imageview_announcement).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.linearLayout_meternumber).getVisibility());

        // dark colour: white icons and light trend colours; inverted trend: a fall shows red
        View oil = row(c.get(), 1);
        assertEquals(R.drawable.rotate_left_white_24dp, icon(oil, R.id.imageview_reverse));
        assertEquals("-10%", text(oil, R.id.textview_meterelement_trend));
        assertEquals(Color.rgb(255, 100, 100), ((TextView) oil.findViewById(R.id.textview_meterelement_trend)).getCurrentTextColor());
        // "Oil" is type 1, so a fall counts against it: -10% shows in the light red used on dark
        // rows, while its icon still points down.
        assertEquals(R.drawable.trending_down_white_24dp, icon(oil, R.id.imageview_meterelement_trend));
        assertEquals("No reading yet", text(oil, R.id.textview_meterelement_lastdate));

        View twin = row(c.get(), 2);
        assertEquals(R.drawable.ic_filter_2_black_24dp, icon(twin, R.id.imageview_reverse));
        assertEquals("+5%", text(twin, R.id.textview_meterelement_trend));
        // +5% shows the flat icon, while +30% and -10% show a direction.
        assertEquals(R.drawable.trending_flat_black_24dp, icon(twin, R.id.imageview_meterelement_trend));
    }

    /** A reading older than 30 days marks the date red with an icon, and tapping it explains why. */
    @Test
    public void overdueReadingIsMarkedAndExplained() {
        ActivityController<MainActivity> c = open();
        // 31 days back is just past the 30-day limit, while "Gas" at one day back is well inside
        // it.
        db().insertUsage(System.currentTimeMillis() - 31 * DAY, 1, 10, 0, 0, 0, "", false);
        db().addMeter("Gas", "", "m3", 0, 0, 0, 0);
        db().insertUsage(System.currentTimeMillis() - DAY, 2, 10, 0, 0, 0, "", false);
        c.pause().resume();
        View r = row(c.get(), 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.imageview_announcement).getVisibility());
        assertEquals(Color.RED, ((TextView) r.findViewById(R.id.textview_meterelement_lastdate)).getCurrentTextColor());
        r.findViewById(R.id.linearlayout_meterelement_lastdate).performClick();
        assertEquals(ctx().getString(R.string.dialog_text_lastentry), message(latestDialog()));

        // the first row is reused for the recent "Gas" once "Electricity" is deleted
        db().deleteMeter(1);
        // Clearing the recorded dialogs means the later assertNull really proves that no new
        // dialog opened.
        ShadowDialog.reset();
        c.pause().resume();
        r = row(c.get(), 0);
        assertEquals("Gas", text(r, R.id.textview_meterelement_header));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.imageview_announcement).getVisibility());
        // performClick returns false when no click listener is attached. This shows the reused row
        // dropped the listener it had while it showed the overdue meter.
        assertFalse(r.findViewById(R.id.linearlayout_meterelement_lastdate).performClick());
        assertNull(latestDialog());
    }

    /** The meter number row follows the setting changed in Settings, and only meters with a number show it. */
    @Test
    public void meterNumberRowFollowsSetting() {
        ActivityController<MainActivity> c = open();
        // Gives meter 1 the number "A-77", while "Water" gets an empty number.
        db().updateMeter(1, "Electricity", "A-77", "kWh", 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
        db().addMeter("Water", "", "m3", 0, 0, 0, 0);
        c.pause().resume();
        assertEquals(View.GONE, row(c.get(), 0).findViewById(R.id.linearLayout_meternumber).getVisibility());

        selectMenu(c.get(), R.id.action_settings);
        // Stopping, changing the preference, and then restarting reproduces a return from
        // Settings, so the rows must pick up the new value on restart.
        c.pause().stop();
        prefs().edit().putBoolean("basic_show_meter_number", true).commit();
        c.restart().start().resume();
        View r = row(c.get(), 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.linearLayout_meternumber).getVisibility());
        assertEquals("Meter number: A-77", text(r, R.id.textview_meterelement_meternumber));
        assertEquals(View.GONE, row(c.get(), 1).findViewById(R.id.linearLayout_meternumber).getVisibility());

        // the first row is reused for "Water" once "Electricity" is deleted
        db().deleteMeter(1);
        c.pause().resume();
        // A reused row must hide the number line again when its new meter has no number.
        assertEquals(View.GONE, row(c.get(), 0).findViewById(R.id.linearLayout_meternumber).getVisibility());
    }

    /** The add dialog needs a name and stores the chosen type. */
    @Test
    public void addMeterWithTypeAndRejectEmptyName() {
        MainActivity a = open().get();
        selectMenu(a, R.id.action_addmeter);
        // Confirming with an empty name only shows a toast; the meter count stays at 1.
        press(OK);
        assertEquals("Please enter a name.", toast());
        assertEquals(1, dbNames().size());

        selectMenu(a, R.id.action_addmeter);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edittext_metername)).setText("Gas");
        Spinner spinner = d.findViewById(R.id.metertype_spinner);
        // The type spinner offers four types, indexes 0 to 3. Index 2 is stored as the meter's
        // type in column 8.
        assertEquals(4, spinner.getCount());
        spinner.setSelection(2);
        // Spinner selection callbacks are posted to the looper, so settling before OK makes the
        // dialog see type 2.
        settle();
        press(OK);
        assertEquals(List.of("Electricity", "Gas"), rowNames(a));
        Cursor cursor = db().getMeterById(2);
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(8));
        cursor.close();
        assertEquals(R.drawable.cloud_queue_black_24dp, icon(row(a, 1), R.id.imageview_reverse));
    }

    /** Without premium a third meter opens the premium dialog; with the stored flag it is added. */
    @Test
    public void thirdMeterNeedsPremium() {
        MainActivity a = open().get();
        db().addMeter("Gas", "", "m3", 0, 0, 0, 0);
        selectMenu(a, R.id.action_addmeter);
        Dialog d = latestDialog();
        // With two meters and no premium, the add action opens the premium dialog, which has no
        // name field. "---" is the price shown before billing answers.
        assertNull(d.findViewById(R.id.edittext_metername));
        assertEquals("---", ((TextView) d.findViewById(R.id.pro_price)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, dbNames().size());

        prefs().edit().putBoolean("pref_is_premium", true).commit();
        // The premium flag is read at start, so a new activity is needed to see it.
        a = startApp().get();
        selectMenu(a, R.id.action_addmeter);
        ((EditText) latestDialog().findViewById(R.id.edittext_metername)).setText("Water");
        press(OK);
        assertEquals(List.of("Electricity", "Gas", "Water"), rowNames(a));
    }

    /** The premium item shows "---" before billing answers; buying then is refused and unlocks nothing. */
    @Test
    public void premiumWithoutBillingIsNotPossible() {
        MainActivity a = open().get();
        selectMenu(a, R.id.action_premium);
        assertEquals("---", ((TextView) latestDialog().findViewById(R.id.pro_price)).getText().toString());
        press(OK);
        assertEquals(ctx().getString(R.string.buy_not_possible), toast());
        // The refused purchase leaves the flag unset and starts no activity.
        assertFalse(prefs().getBoolean("pref_is_premium", false));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Long press, context menu "delete", confirm; cancel keeps the meter. */
    @Test
    public void deleteMeterFromContextMenu() {
        ActivityController<MainActivity> c = open();
        db().addMeter("Gas", "", "m3", 0, 0, 0, 0);
        c.pause().resume();
        MainActivity a = c.get();
        // The first pass cancels the confirmation and the second confirms it. Only the confirmed
        // pass deletes, which the toast and both name lists check afterwards.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, OK}) {
            assertTrue(row(a, 1).performLongClick());
            ListView items = ((android.app.AlertDialog) latestDialog()).getListView();
            assertEquals(ctx().getString(R.string.action_delete), items.getAdapter().getItem(1).toString());
            // Position 1 of the context menu is "delete", as the assertion above checks.
            items.performItemClick(null, 1, 1);
            settle();
            // The confirmation names the meter, so the user sees which one will go.
            assertTrue(message(latestDialog()).contains("Gas"));
            press(button);
        }
        assertEquals("Meter deleted", toast());
        assertEquals(List.of("Electricity"), dbNames());
        assertEquals(List.of("Electricity"), rowNames(a));
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event with down time 0 at the current uptime. The coordinates are in
        // the frame of the view it is dispatched to, here the RecyclerView.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the MotionEvent pool; it is not used after dispatch.
        e.recycle();
        settle();
    }

    /** Sort mode shows the drag list; dragging a row by its handle stores the order, which a restart keeps. */
    @Test
    public void sortByDragStoresOrder() {
        ActivityController<MainActivity> c = open();
        db().addMeter("Gas", "", "m3", 0, 0, 0, 0);
        db().addMeter("Water", "", "m3", 0, 0, 0, 0);
        c.pause().resume();
        MainActivity a = c.get();
        selectMenu(a, R.id.action_sort);
        settle();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.meter_list).getVisibility());
        assertTrue(menu(a).findItem(R.id.action_endsort).isVisible());
        assertFalse(menu(a).findItem(R.id.action_addmeter).isVisible());
        // Sort mode shows one drag row for each of the three meters.
        assertEquals(3, rv.getChildCount());

        View first = rv.getChildAt(0);
        View handle = first.findViewById(R.id.imageview_reorder_handle);
        // The touch starts on the reorder handle; the item's vertical centre gives the y
        // coordinate.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // step is the distance between the tops of two neighbouring rows, so y + k * step is k
        // rows further down.
        float step = rv.getChildAt(1).getTop() - first.getTop();
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        // The row moves in small steps so it passes each neighbour's midpoint in turn: 0.6 and 1.2
        // steps move it past "Gas", and 1.6 and 2.2 steps move it past "Water". One jump would
        // skip the intermediate swaps.
        for (float dy : new float[]{0.2f, 0.6f, 1.2f, 1.6f, 2.2f}) touch(rv, MotionEvent.ACTION_MOVE, x, y + dy * step);
        touch(rv, MotionEvent.ACTION_UP, x, y + 2.2f * step);
        // The new order is already stored when the finger lifts, before sort mode ends.
        assertEquals(List.of("Gas", "Water", "Electricity"), dbNames());

        selectMenu(a, R.id.action_endsort);
        // Ending sort mode recreates the activity, so the controller's instance is stale and the
        // new one is looked up.
        a = resumed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.meter_list).getVisibility());
        assertEquals(List.of("Gas", "Water", "Electricity"), rowNames(a));
    }

    /** Back in sort mode shows the list again instead of closing the app. */
    @Test
    public void backLeavesSortMode() {
        MainActivity a = open().get();
        selectMenu(a, R.id.action_sort);
        // In sort mode, back restores the normal list and recreates the activity instead of
        // finishing.
        a.onBackPressed();
        settle();
        a = resumed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.meter_list).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.my_recycler_view).getVisibility());
        assertTrue(menu(a).findItem(R.id.action_sort).isVisible());
    }

    /** Tapping a row opens MeterActivity with that meter's extras. */
    @Test
    public void tapRowOpensMeter() {
        ActivityController<MainActivity> c = open();
        db().addMeter("Gas", "", "m3", 0, 0, 0, 2);
        // Sets a blue colour and a final argument of 1, which turns up as the "show_comment" extra
        // below.
        db().updateMeter(2, "Gas", "", "m3", 0, 0, 0, 2, Color.BLUE, 0, 0, 0, 1, 0, 1);
        c.pause().resume();
        row(c.get(), 1).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MeterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("meter_id", 0));
        assertEquals("Gas", intent.getStringExtra("meter_name"));
        assertEquals(Color.BLUE, intent.getIntExtra("meter_color", 0));
        assertEquals(2, intent.getIntExtra("meter_type", 0));
        assertEquals(1, intent.getIntExtra("show_comment", 0));
    }

    /** Settings and info open their screens (info shows name and version); privacy starts nothing. */
    @Test
    public void menuOpensSettingsInfoAndPrivacy() {
        MainActivity a = open().get();
        selectMenu(a, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        selectMenu(a, R.id.action_info);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity infoActivity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        TextView shown = (TextView) ((ViewGroup) infoActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The message argument prints the shown text when the version is missing.
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("1.4.1"));
        selectMenu(a, R.id.action_privacy);
        // Privacy starts no activity through the activity, so nothing is queued.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The changelog shows once per version; the backup reminder comes every 10 days and opens the database settings. */
    @Test
    public void changelogThenBackupReminder() {
        // Without open(), no version has been seen yet, so the first start shows the changelog and
        // stores "1.4.1". The backup check is not recorded on that start.
        startApp();
        assertEquals(ctx().getString(R.string.version_changes), message(latestDialog()));
        assertEquals("1.4.1", prefs().getString("pref_last_version", ""));
        assertFalse(prefs().contains("pref_lastBackupCheckDate"));

        MainActivity a = startApp().get();
        String reminder = message(latestDialog());
        assertTrue(reminder.contains(ctx().getString(R.string.dialog_foldernotvalid)));
        assertTrue(reminder.contains(ctx().getString(R.string.dialog_backupnotenabled)));
        // The check time is stored as a string of epoch milliseconds and must be within the last
        // minute.
        long checked = Long.parseLong(prefs().getString("pref_lastBackupCheckDate", "0"));
        assertTrue(System.currentTimeMillis() - checked < 60000);

        ShadowDialog.reset();
        // Restarting right after a check shows no reminder.
        startApp();
        assertNull(latestDialog());

        // Eleven days back is past the reminder interval, so the next start shows it again.
        prefs().edit().putString("pref_lastBackupCheckDate", (System.currentTimeMillis() - 11 * DAY) + "").commit();
        a = startApp().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is opened straight on the database page through the fragment extra.
        assertEquals("de.valmebex.verbrauchsrechner.SettingsActivity$DatabasePreferenceFragment",
                settings.getStringExtra(":android:show_fragment"));
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(page.getFragmentManager().getFragments().get(0) instanceof SettingsActivity.DatabasePreferenceFragment);

        // An epoch-zero check date would be overdue, yet the skip flag still suppresses the
        // reminder.
        prefs().edit().putString("pref_lastBackupCheckDate", "0").putBoolean("pref_skip_backup_check", true).commit();
        ShadowDialog.reset();
        startApp();
        assertNull(latestDialog());
    }

    private static ShadowAlarmManager.ScheduledAlarm remind(String type, String extraKey, String extra, String time) {
        prefs().edit().putBoolean("notifications_reading_reminder", true).putString("notification_reminder_type", type)
                .putString(extraKey, extra).putString("notification_time", time).commit();
        MainActivity.setNotification(ctx());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm after each call, so every call replaces the reminder alarm rather than
        // adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }

    private static long millis(LocalDateTime t) {
        // Converts a local time in the system zone to epoch milliseconds, the same clock the alarm
        // trigger times use.
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The reminder alarm is set for every x days, weekly and monthly at the chosen time, and cancelled when off. */
    @Test
    public void reminderSchedulesAlarm() {
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        LocalDateTime now = LocalDateTime.now();

        // Type "1" with duration "2" first fires 30 days from today at 07:30 and repeats every 30
        // days. Duration "1" repeats every 7 days and duration "3" every 60 days.
        ShadowAlarmManager.ScheduledAlarm alarm = remind("1", "notification_reminder_duration", "2", "07:30");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(millis(LocalDate.now().plusDays(30).atTime(7, 30)), alarm.triggerAtTime);
        assertEquals(30 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, remind("1", "notification_reminder_duration", "1", "07:30").interval);
        assertEquals(60 * AlarmManager.INTERVAL_DAY, remind("1", "notification_reminder_duration", "3", "07:30").interval);

        LocalDateTime wednesday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY)).atTime(18, 5);
        // nextOrSame can return today at 18:05 even though that time has passed; in that case the
        // expected trigger moves one week on.
        if (wednesday.isBefore(now)) wednesday = wednesday.plusWeeks(1);
        alarm = remind("2", "notification_reminder_weekday", "3", "18:05");
        assertEquals(millis(wednesday), alarm.triggerAtTime);
        // The weekly alarm is scheduled without a repeat interval.
        assertEquals(0, alarm.interval);

        YearMonth month = YearMonth.now();
        LocalDateTime last = month.atDay(month.lengthOfMonth()).atTime(23, 59);
        if (last.isBefore(now)) last = last.plusMonths(1);
        // Day "31" means the month's last day: in a 30-day month it fires on the 30th at 23:59. If
        // that time has passed, plusMonths(1) moves to the next month and clamps the day in the
        // same way, for example from 31 January to 28 or 29 February.
        assertEquals(millis(last), remind("3", "notification_reminder_monthly", "31", "23:59").triggerAtTime);

        prefs().edit().putBoolean("notifications_reading_reminder", false).commit();
        MainActivity.setNotification(ctx());
        // Turning the reminder off and scheduling again cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The fired alarm posts the reminder on channel "vr01", and tapping it opens the app. */
    @Test
    public void firedReminderPostsNotification() {
        open();
        ShadowAlarmManager.ScheduledAlarm alarm = remind("1", "notification_reminder_duration", "1", "18:00");
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Scheduling also creates channel "vr01" with default importance, before any alarm fires.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("vr01").getImportance());
        // Firing delivers the alarm's pending intent; settling lets the receiver post the
        // notification.
        shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("vr01", n.getChannelId());
        assertEquals(ctx().getString(R.string.notification_channel_title), shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap intent targets MainActivity and is an activity PendingIntent, so tapping opens
        // the app directly.
        assertTrue(shadowOf(n.contentIntent).isActivity());
    }

    /** Consent runs and ads are initialised; the banner shows without premium and is hidden with it. */
    @Test
    public void adsBannerAndConsent() throws Exception {
        MainActivity a = open().get();
        // The private flag is read by reflection, since the activity exposes no other sign that
        // ads were initialised.
        Field called = MainActivity.class.getDeclaredField("isMobileAdsInitializeCalled");
        called.setAccessible(true);
        assertTrue(((AtomicBoolean) called.get(a)).get());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // A height above zero shows the banner was laid out, not merely set visible.
        assertTrue(a.findViewById(R.id.adView).getHeight() > 0);
        assertTrue(menu(a).findItem(R.id.action_premium).isVisible());

        prefs().edit().putBoolean("pref_is_premium", true).commit();
        // Premium is read at start, so a new activity hides the banner and the premium menu item.
        a = startApp().get();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertFalse(menu(a).findItem(R.id.action_premium).isVisible());
    }
}
