/*
 * Robolectric tests that open SettingsActivity from the main menu, tap headers and preferences,
 * answer dialogs and document pickers, and check the effects in MyPreferences, the database,
 * scheduled alarms, shared files and toasts. openPage, click, pick and pickerResult share the
 * activities in mMain and mSettings and idle the main looper after each tap, so listeners and
 * dialogs have run before a test checks anything. Docs is a content provider that maps document
 * ids to files under the app's cache folder, so import, the backup folder and automatic backups
 * work on real files. The Drive chooser test answers Drive API requests with a MockHttpTransport.
 */
package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import de.valmebex.verbrauchsrechner.util.DriveChooser;
import de.valmebex.verbrauchsrechner.util.DriveServiceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

public class SettingsActivityTest extends AppTest {

    /**
     * Kept across openPage calls in one test so the app is started once; tests that start it
     * themselves set it first.
     */
    private MainActivity mMain;
    /**
     * The settings activity opened last; pickerResult and the intent checks read its started
     * activities.
     */
    private SettingsActivity mSettings;

    /** Starts the app, opens the settings from the menu and taps the header at the given position. */
    private PreferenceFragment openPage(int header) {
        if (mMain == null) mMain = startApp().get();
        // Clears earlier intents so the next started activity is the one the settings menu item
        // launches.
        shadowOf(mMain).clearNextStartedActivities();
        selectMenu(mMain, R.id.action_settings);
        mSettings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        assertNotNull(mSettings.getSupportActionBar());
        // Header positions as the tests use them: 0 basic settings, 1 reminders, 2 backup and
        // import.
        mSettings.getListView().performItemClick(null, header, header);
        // Idling lets the fragment transaction commit, so the page is the first fragment
        // afterwards.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) mSettings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference with this key in the page's list. */
    private static void click(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the adapter item by identity with the preference; if no item matches,
            // nothing is tapped.
            if (adapter.getItem(i) == page.findPreference(key)) {
                // ListView positions count header views but adapter indexes do not, hence the
                // offset.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of the list dialog a ListPreference opened. */
    private static void pick(int index) {
        ((android.app.AlertDialog) latestDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static boolean enabled(PreferenceFragment page, String key) {
        return page.findPreference(key).isEnabled();
    }

    /** Returns what the document picker gives back to the page that asked. */
    private void pickerResult(String action, Uri uri) {
        // Takes the intent the page started for a result and checks it is the expected picker
        // action.
        Intent picker = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // Answers with RESULT_OK and the uri as data, which delivers the choice to the page's
        // result handling.
        shadowOf(mSettings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    private void importFile(PreferenceFragment page, String id) {
        // Import asks for confirmation first; OK opens the document picker, which is answered with
        // the Docs document for this id.
        click(page, "pref_import_db");
        press(OK);
        pickerResult(Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUri(Docs.AUTHORITY, id));
    }

    /** The basic settings land in MyPreferences and on the main screen. */
    @Test
    public void basicsReachTheCodeThatReadsThem() {
        PreferenceFragment page = openPage(0);
        // 10 units a day: a cached 31-day month of 310 is replaced by the 30-day average below.
        long now = System.currentTimeMillis();
        // Two readings 100 days apart that differ by 1000, which is 10 a day.
        db().insertUsage(now - 100 * 86400000L, 1, 0, 0, 0, 0, "", false);
        db().insertUsage(now, 1, 1000, 0, 0, 0, "", false);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Month -1 if last month had 31 days, else month -2; of two months in a row at least one
        // has 31 days, and both lie inside the 100 days.
        int month = last.getActualMaximum(Calendar.DATE) == 31 ? -1 : -2;
        assertEquals(310, new ConsumptionCalculator(ctx()).getMonthValue(1, month), 1e-6);
        click(page, "basic_currency");
        ((EditTextPreference) page.findPreference("basic_currency")).getEditText().setText("$");
        press(OK);
        // Entry 3 of the chart size list stores the value "4".
        click(page, "notification_chart_size");
        pick(3);
        // Entry 1 of the design list sets night mode to MODE_NIGHT_YES.
        click(page, "basic_design");
        pick(1);
        // Each tap turns one switch on.
        click(page, "basic_show_meter_number");
        click(page, "basic_skip_plausibility");
        click(page, "basic_usage_averaged");
        // A new calculator reads the averaging switch that was just turned on.
        assertEquals(300, new ConsumptionCalculator(ctx()).getMonthValue(1, month), 1e-6);

        assertEquals("$", page.findPreference("basic_currency").getSummary().toString());
        MyPreferences prefs = new MyPreferences(ctx());
        assertEquals("$", prefs.currency);
        assertEquals("4", prefs.notificationChartSize);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs.showMeterNumber && prefs.isUsageAveraged && prefs.skipPlausibilityCheck);

        // Gives meter 1 the number "A-42" so the main list row has a number to show.
        db().updateMeter(1, "Power", "A-42", "kWh", 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
        // A fresh main activity builds its list with the new preferences.
        MainActivity main = startApp().get();
        ListView list = main.findViewById(R.id.meter_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayout_meternumber).getVisibility());
    }

    /** The reminder switch enables the sub-settings of its type; every change reschedules the alarm. */
    @Test
    public void reminderSettingsEnableAndReschedule() {
        PreferenceFragment page = openPage(1);
        System.gc(); // the reschedule listener must outlive a collection
        String[] subs = {"notification_reminder_duration", "notification_time", "notification_reminder_type",
                "notification_reminder_weekday", "notification_reminder_monthly"};
        // With the reminder off, every sub-setting is disabled.
        for (String key : subs) assertFalse(enabled(page, key));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));

        // Turning the reminder on enables duration and time; the alarm repeats every 30 days.
        click(page, "notifications_reading_reminder");
        assertTrue(enabled(page, "notification_reminder_duration") && enabled(page, "notification_time"));
        assertFalse(enabled(page, "notification_reminder_weekday") || enabled(page, "notification_reminder_monthly"));
        assertEquals(30 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // Entry 1 of the type list enables the weekday and disables the duration; the alarm then
        // has no repeat interval and falls on Monday at 18 o'clock.
        click(page, "notification_reminder_type");
        pick(1);
        assertTrue(enabled(page, "notification_reminder_weekday"));
        assertFalse(enabled(page, "notification_reminder_duration"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(0, alarms.peekNextScheduledAlarm().interval);
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));

        // Entry 2 enables the monthly day and disables the weekday again.
        click(page, "notification_reminder_type");
        pick(2);
        assertTrue(enabled(page, "notification_reminder_monthly"));
        assertFalse(enabled(page, "notification_reminder_weekday"));
        click(page, "notification_reminder_monthly");
        ((NumberPicker) latestDialog().findViewById(R.id.numberPickerReminderDay)).setValue(15);
        press(OK);
        assertEquals("15", page.findPreference("notification_reminder_monthly").getSummary().toString());
        click(page, "notification_time");
        ((TimePickerDialog) latestDialog()).updateTime(7, 5);
        press(OK);
        assertEquals("07:05", page.findPreference("notification_time").getSummary().toString());
        // The rescheduled alarm combines both settings: the 15th at 07:05, in the future, so a
        // later month if that time has passed this month.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(15, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // This entry opens the system notification settings for this app's package.
        click(page, "notification_oreo");
        Intent system = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(ctx().getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Turning the reminder off disables every sub-setting and leaves no alarm scheduled.
        click(page, "notifications_reading_reminder");
        for (String key : subs) assertFalse(enabled(page, key));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** Export shares a copy of the database file from the external cache. */
    @Test
    public void exportSharesACopyOfTheDatabase() throws Exception {
        PreferenceFragment page = openPage(2);
        click(page, "pref_export_db");
        // The share goes through a chooser whose wrapped intent sends a list of streams.
        Intent chooser = shadowOf(mSettings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("de.example.verbrauchsrechner.provider", uris.get(0).getAuthority());
        // Exactly one copy must be in the external cache's Backup folder, and the shared uri must
        // point to it by name.
        File[] copies = new File(ctx().getExternalCacheDir(), "Verbrauchsrechner/Backup").listFiles();
        assertEquals(1, copies.length);
        assertTrue(uris.get(0).getPath().endsWith(copies[0].getName()));
        // The copy must match the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(ctx().getDatabasePath(MyDBHandler.DATABASE_NAME).toPath()),
                Files.readAllBytes(copies[0].toPath()));
    }

    /** Importing a .db file replaces the meters and the settings; other names are refused. */
    @Test
    public void importReplacesMetersAndSettings() throws Exception {
        File folder = Docs.register();
        mMain = startApp().get();
        // Adds meter 2 and a currency setting, which the backup below must bring back.
        db().addMeter("Water", "", "m3", 0, 0, 0, 0);
        db().insertSettings("basic_currency", "$");
        // Writes the WAL into the main file so the bytes read next include the new meter and
        // setting.
        db().writeWALtoDB();
        byte[] backup = Files.readAllBytes(ctx().getDatabasePath(MyDBHandler.DATABASE_NAME).toPath());
        Files.write(new File(folder, "save.db").toPath(), backup);
        // The same bytes under a .txt name check that import goes by the file name.
        Files.write(new File(folder, "save.txt").toPath(), backup);
        // Deleting meter 2 lets the meter count show whether the import happened: 1 before, 2
        // after.
        db().deleteMeter(2);
        PreferenceFragment page = openPage(2);

        // The .txt file is refused with a toast naming ".db" and the meters stay as they were.
        importFile(page, "backups/save.txt");
        assertEquals(String.format(ctx().getString(R.string.toast_import_wrongfilename), ".db"),
                toast());
        assertEquals(1, db().getNumberOfMeters());

        // The .db file restores meter 2 with its name and brings the currency back into the
        // preferences.
        importFile(page, "backups/save.db");
        assertEquals(ctx().getString(R.string.toast_import_successful), toast());
        assertEquals(2, db().getNumberOfMeters());
        Cursor meter = db().getMeterById(2);
        meter.moveToFirst();
        assertEquals("Water", meter.getString(1));
        meter.close();
        assertEquals("$", new MyPreferences(ctx()).currency);
    }

    /** Reset after confirming leaves only the default meter and no readings. */
    @Test
    public void resetLeavesTheDefaultMeter() {
        mMain = startApp().get();
        // A second meter and a reading on meter 1, so the reset has rows of both kinds to remove.
        db().addMeter("Water", "", "m3", 0, 0, 0, 0);
        db().insertUsage(System.currentTimeMillis(), 1, 5, 0, 0, 0, "", false);
        PreferenceFragment page = openPage(2);
        click(page, "pref_delete_db");
        press(OK);
        assertEquals(1, db().getNumberOfMeters());
        Cursor usage = db().getAllUsageEntries(1);
        assertEquals(0, usage.getCount());
        usage.close();
    }

    /** With a backup folder and automatic backup on, a new reading is copied to AutoBackup; 9 files are kept. */
    @Test
    public void autoBackupWritesIntoTheChosenFolder() throws Exception {
        File auto = new File(Docs.register(), "AutoBackup");
        auto.mkdir();
        // Nine files already in AutoBackup, modified at 100000 to 900000 ms, so old1 is the
        // oldest.
        for (int i = 1; i <= 9; i++) {
            File old = new File(auto, "vrdb_auto_backup_old" + i + ".db");
            old.createNewFile();
            old.setLastModified(i * 100000L);
        }
        PreferenceFragment page = openPage(2);
        click(page, "pref_backup_folder_db");
        Uri tree = DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "backups");
        // The chosen tree uri is stored as the backup folder and shown as the summary.
        pickerResult(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertEquals(tree.toString(), new MyPreferences(ctx()).backupFolder);
        assertEquals(tree.toString(), page.findPreference("pref_backup_folder_db").getSummary().toString());
        click(page, "pref_auto_backup_db");

        // Opens the first meter and adds a reading of 4321 through its dialog, which triggers the
        // automatic backup.
        ListView list = mMain.findViewById(R.id.meter_list);
        list.getAdapter().getView(0, null, list).performClick();
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        meter.findViewById(R.id.fab).performClick();
        ((android.widget.EditText) latestDialog().findViewById(R.id.edittext_value)).setText("4321");
        press(OK);

        String[] names = auto.list();
        // Still nine files: the new copy was added and the oldest, old1, removed.
        assertEquals(9, names.length);
        assertFalse(new File(auto, "vrdb_auto_backup_old1.db").exists());
        File copy = null;
        // The new copy is the one file without "old" in its name.
        for (File f : auto.listFiles()) if (!f.getName().contains("old")) copy = f;
        assertTrue(copy.getName().startsWith("vrdb_auto_backup_") && copy.getName().endsWith(".db"));
        // The copy is a real SQLite database whose first usage row holds the reading just added.
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = saved.rawQuery("SELECT value FROM usage", null);
        assertTrue(c.moveToFirst());
        assertEquals(4321, c.getDouble(0), 0);
        c.close();
        saved.close();
    }

    /** Skipping the backup reminder keeps it from showing on a later start. */
    @Test
    public void skipBackupReminder() {
        // With these values a start shows the backup check dialog once.
        prefs().edit().putString("pref_last_version", "1.4.1").putString("pref_lastBackupCheckDate", "0").commit();
        mMain = startApp().get();
        assertEquals(1, reminders());
        click(openPage(2), "pref_skip_backup_check");
        prefs().edit().putString("pref_lastBackupCheckDate", "0").commit();
        // getShownDialogs keeps earlier dialogs, so a count still at 1 means the second start
        // showed none.
        startApp();
        assertEquals(1, reminders());
        // The check date stays "0", so the second start did not write a new date.
        assertEquals("0", prefs().getString("pref_lastBackupCheckDate", ""));
    }

    /**
     * Counts dialogs shown so far whose title is the backup check header.
     */
    private static int reminders() {
        int count = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (ctx().getString(R.string.dialog_header_backupcheck).equals(String.valueOf(shadowOf(d).getTitle()))) count++;
        }
        return count;
    }

    /** Without a Google account the Drive switch, backup and restore end in toasts. */
    @Test
    public void driveWithoutAccountEndsInToasts() {
        PreferenceFragment page = openPage(2);
        click(page, "pref_drive_backup");
        // Turning Drive backup on starts a sign-in for a result; cancelling it still leaves the
        // setting on.
        Intent signIn = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        shadowOf(mSettings).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(new MyPreferences(ctx()).driveBackup);

        click(page, "pref_auto_backup_db");
        // With no account, this reading leads to a toast for both the automatic backup and the
        // Drive backup.
        db().insertUsage(System.currentTimeMillis(), 1, 5, 0, 0, 0, "", true);
        assertTrue(ShadowToast.showedToast(ctx().getString(R.string.toast_autobackup_not_possible)));
        assertTrue(ShadowToast.showedToast(ctx().getString(R.string.toast_drivebackup_not_possible)));

        page = openPage(2);
        // Tapping the switch again logs out with a toast and turns Drive backup off.
        click(page, "pref_drive_backup");
        assertEquals(ctx().getString(R.string.toast_logged_out), toast());
        assertFalse(new MyPreferences(ctx()).driveBackup);

        // Clears earlier toasts so toast() gives the one from the restore.
        ShadowToast.reset();
        click(page, "pref_drive_restore");
        // Restore first asks with the import dialog; after OK it ends in a toast and the dialog is
        // closed.
        assertEquals(ctx().getString(R.string.dialog_import), String.valueOf(shadowOf(latestDialog()).getTitle()));
        press(OK);
        assertEquals(ctx().getString(R.string.toast_drivebackup_not_possible), toast());
        assertFalse(latestDialog().isShowing());
    }

    /** The Drive chooser lists a subfolder (folders first, ".." on top), refuses an entry that is no backup and downloads a backup for the listener. */
    @Test
    public void driveChooserListsAndDownloads() throws Exception {
        mMain = startApp().get();
        MockHttpTransport drive = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                // Listing queries name the parent folder in q: "sub" gets three entries, the
                // lookup of a.db by name and type gets f3, every other listing is empty.
                String q = String.valueOf(Uri.parse(url).getQueryParameter("q"));
                String files = q.contains("'sub' in parents") ? "{\"id\":\"f1\",\"name\":\"notes.txt\",\"mimeType\":\"text/plain\"},"
                        + "{\"id\":\"f2\",\"name\":\"z_folder\",\"mimeType\":\"application/vnd.google-apps.folder\"},"
                        + "{\"id\":\"f3\",\"name\":\"a.db\",\"mimeType\":\"application/x-sqlite3\"}"
                        : q.contains("x-sqlite3' and name = 'a.db'") ? "{\"id\":\"f3\",\"name\":\"a.db\"}" : "";
                // Download requests (alt=media) get the content "backup", listings a JSON list of
                // files.
                String body = url.contains("alt=media") ? "backup" : "{\"files\":[" + files + "]}";
                return new MockLowLevelHttpRequest(url).setResponse(new MockLowLevelHttpResponse().setContent(body));
            }
        };
        // A one-element array lets the listener lambda store the downloaded file.
        File[] chosen = new File[1];
        DriveChooser chooser = new DriveChooser(mMain).setFileListener(file -> chosen[0] = file);
        // Sets private fields by reflection so the chooser talks to the mocked Drive and treats
        // "root" as the root folder.
        ReflectionHelpers.setField(chooser, "mDriveServiceHelper", new DriveServiceHelper(
                new Drive.Builder(drive, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build()));
        ReflectionHelpers.setField(chooser, "rootFolderID", "root");
        ListView list = ReflectionHelpers.getField(chooser, "list");

        ReflectionHelpers.callInstanceMethod(chooser, "refresh", ClassParameter.from(String.class, "empty"));
        await(() -> list.getAdapter() != null);
        // The empty folder still shows one entry, the ".." row that "sub" also has on top.
        assertEquals(1, list.getAdapter().getCount());
        ListAdapter empty = list.getAdapter();
        ReflectionHelpers.callInstanceMethod(chooser, "refresh", ClassParameter.from(String.class, "sub"));
        // refresh sets a new adapter, so waiting for a different instance waits for the second
        // listing.
        await(() -> list.getAdapter() != empty);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) list.getAdapter().getItem(i);
        // The folder comes before the files, and the files keep the order Drive returned.
        assertArrayEquals(new String[]{"..", "z_folder", "notes.txt", "a.db"}, names);

        // Position 2 is notes.txt, which is refused with the import-failed toast.
        list.performItemClick(null, 2, 2);
        await(() -> ctx().getString(R.string.toast_import_failed).equals(toast()));
        // Position 3 is a.db: its lookup by name gives f3 and its downloaded content reaches the
        // listener as a file.
        list.performItemClick(null, 3, 3);
        await(() -> chosen[0] != null);
        assertEquals("backup", new String(Files.readAllBytes(chosen[0].toPath())));
    }

    /** Runs the main looper until Drive's background answers make done true. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; idling runs callbacks that background
        // threads posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition never came true.
        assertTrue(done.getAsBoolean());
    }

    /** An imported backup of each version 3 to 14 is upgraded with its data kept. */
    @Test
    public void oldDatabasesAreUpgradedOnImport() {
        File folder = Docs.register();
        PreferenceFragment page = openPage(2);
        for (int v = 3; v <= 14; v++) {
            // Each pass writes a database of version v and imports it over the data of the
            // previous pass.
            oldDatabase(new File(folder, "v" + v + ".db"), v);
            importFile(page, "backups/v" + v + ".db");
            assertEquals("v" + v, ctx().getString(R.string.toast_import_successful), toast());
            Cursor meter = db().getAllMeters();
            assertEquals(1, meter.getCount());
            meter.moveToFirst();
            // Column 1 is the name and column 3 the unit written by oldDatabase.
            assertEquals("Old " + v, meter.getString(1));
            assertEquals("m3", meter.getString(3));
            assertEquals(1, meter.getInt(13));
            meter.close();
            Cursor usage = db().getAllUsageEntries(1);
            assertEquals(2, usage.getCount());
            // The first usage row is the newer reading (160, reported 1), so entries come newest
            // first.
            usage.moveToFirst();
            assertEquals(160, usage.getDouble(3), 0);
            assertEquals(1, usage.getInt(4));
            assertEquals(0, usage.getDouble(5), 0);
            assertEquals(0, usage.getInt(6));
            usage.close();
            Cursor costs = db().getAllCosts(1);
            // Versions below 11 have no costs table, yet each import must end with one cost row
            // holding the meter's price per unit and monthly payment.
            assertEquals("v" + v, 1, costs.getCount());
            costs.moveToFirst();
            assertEquals(2.5, costs.getDouble(2), 0);
            assertEquals(40, costs.getDouble(4), 0);
            costs.close();
        }
    }

    /** Writes a database file with the tables version v had, as MyDBHandler.onUpgrade expects them. */
    private static void oldDatabase(File file, int v) {
        // Columns grow with the version: each threshold below adds what that version introduced.
        String details = "_id INTEGER PRIMARY KEY AUTOINCREMENT, metername VARCHAR, meternumber VARCHAR, unit VARCHAR, "
                + "priceperunit REAL, pricepermonth REAL, monthpayment REAL, sortorder INTEGER";
        if (v >= 4) details += ", type INTEGER";
        if (v >= 7) details += ", color INTEGER, heating REAL, condition REAL";
        if (v >= 8) details += ", priceperunit2 REAL";
        if (v >= 13) details += ", decimals INTEGER DEFAULT 1";
        if (v >= 14) details += ", invtrend INTEGER";
        String usage = "_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type INTEGER, value REAL, reported INTEGER";
        if (v >= 6) usage += ", upload REAL";
        if (v >= 9) usage += ", reset INTEGER";
        if (v >= 14) usage += ", comment VARCHAR";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE details (" + details + ")");
        db.execSQL("CREATE TABLE usage (" + usage + ")");
        // The settings, costs and cache tables exist only from versions 10, 11 and 12 on.
        if (v >= 10) db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, sname VARCHAR, value VARCHAR)");
        if (v >= 11) db.execSQL("CREATE TABLE costs (_id INTEGER PRIMARY KEY AUTOINCREMENT, meterid INTEGER, priceperunit REAL, "
                + "pricepermonth REAL, monthpayment REAL, heating REAL, condition REAL, priceperunit2 REAL, validity INTEGER)");
        if (v >= 12) db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, meterid INTEGER, value REAL)");
        // One meter with price per unit 2.5, price per month 8 and month payment 40, the values
        // the test expects after the upgrade.
        db.execSQL("INSERT INTO details (metername, unit, priceperunit, pricepermonth, monthpayment, sortorder) "
                + "VALUES ('Old " + v + "', 'm3', 2.5, 8, 40, 0)");
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        // Two readings, 60 days ago and yesterday; only the newer one is marked reported.
        db.execSQL("INSERT INTO usage (date, type, value, reported) VALUES (" + (now - 60 * day) + ", 1, 100, 0), ("
                + (now - day) + ", 1, 160, 1)");
        if (v >= 11) db.execSQL("INSERT INTO costs (meterid, priceperunit, pricepermonth, monthpayment, validity) "
                + "VALUES (1, 2.5, 8, 40, 0)");
        // Sets the database's user version, which tells the import which upgrade steps to run.
        db.setVersion(v);
        db.close();
    }

    /** Stands in for the system's documents provider: document ids are paths under a folder of the test. */
    public static class Docs extends ContentProvider {
        /**
         * Document uris use this authority, which register maps to this class.
         */
        static final String AUTHORITY = "de.valmebex.verbrauchsrechner.test.documents";
        /**
         * Static, so register and the provider instance Robolectric creates share the same root.
         */
        static File sRoot;

        /** Registers the provider and returns its "backups" folder. */
        static File register() {
            sRoot = new File(ctx().getCacheDir(), "docs");
            new File(sRoot, "backups").mkdirs();
            // After this, resolver calls for AUTHORITY reach a Docs instance.
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
            return new File(sRoot, "backups");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            // A uri ending in "children" asks for the documents inside id; any other asks for the
            // document itself.
            boolean children = "children".equals(uri.getLastPathSegment());
            // Each listed child becomes one row; for a single document one row with an empty name
            // is used.
            String[] ids = children ? new File(sRoot, id).list() : new String[]{""};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String name : ids) {
                // A child's id is its parent id plus "/" and its name, which is also its path
                // under sRoot.
                String doc = children ? id + "/" + name : id;
                File f = new File(sRoot, doc);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Only id, display name, last modified and mime type are filled; any other
                    // requested column gets 0.
                    switch (projection[i]) {
                        case Document.COLUMN_DOCUMENT_ID: row[i] = doc; break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        case Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                        // Directories get the directory mime type, everything else a binary file
                        // type.
                        case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        default: row[i] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = new File(sRoot, DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            // Delete removes the file; every other call is handled as creating a document.
            if (method.equals("android:deleteDocument")) {
                f.delete();
            } else {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File child = new File(f, name);
                try {
                    // The mime type in the extras decides between a folder and an empty file.
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) child.mkdir();
                    else child.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // Returns the new document's uri under the same tree, with the child id built as
                // in query.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri) + "/" + name));
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id is a path under sRoot, so the file is opened directly with the
            // requested mode.
            return ParcelFileDescriptor.open(new File(sRoot, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
