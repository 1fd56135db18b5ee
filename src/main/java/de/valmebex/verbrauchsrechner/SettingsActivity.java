/*
 * Builds the app's settings screen from a header list whose entries open three preference
 * fragments, and shows them side by side only on extra-large screens. A shared change listener
 * keeps each bound preference's summary equal to its stored value. The basics fragment clears
 * cached meter results when averaging is switched. The notification fragment stores the reminder
 * time and day as strings, reschedules the reminder on every change to the default preferences,
 * and enables only the fields that fit the chosen reminder type. The database fragment exports,
 * imports and resets the database, picks a backup folder and signs in to Google Drive so exports
 * can also be uploaded there.
 */
package de.valmebex.verbrauchsrechner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import de.valmebex.verbrauchsrechner.util.DriveChooser;
import de.valmebex.verbrauchsrechner.util.DriveServiceHelper;
import de.valmebex.verbrauchsrechner.util.GoogleDriveFileHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends AppCompatPreferenceActivity {

  /**
   * Shared by every bound preference. It turns the raw value into a readable summary and returns
   * true, so the framework still stores the new value after the summary is set.
   */
  private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
      new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
          String stringValue = value.toString();

          if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the stored value is not among the list's entry values; the summary
            // is then cleared rather than indexing out of range.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
          } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
              // Empty values correspond to 'silent' (no ringtone).
              preference.setSummary(R.string.pref_ringtone_silent);
            } else {
              // The stored value is a ringtone URI string, and RingtoneManager resolves it to a
              // title; a URI that no longer resolves gives null.
              Ringtone ringtone =
                  RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

              if (ringtone == null) {
                // Clear the summary if there was a lookup error.
                preference.setSummary(null);
              } else {
                // Set the summary to reflect the new ringtone display
                // name.
                String name = ringtone.getTitle(preference.getContext());
                preference.setSummary(name);
              }
            }

          } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
          }
          return true;
        }
      };

  /**
   * Masks out the size bits of screenLayout and compares them, so any size class from extra-large
   * upward counts; this decides single or multi-pane layout in onIsMultiPane.
   */
  private static boolean isXLargeTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Attaches the shared listener and then calls it once by hand, so the summary is right when the
   * screen opens and not only after the first change. The current value is read as a string from
   * the default preferences, with "" when the key has no value yet.
   */
  private static void bindPreferenceSummaryToValue(Preference preference) {
    // Set the listener to watch for value changes.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    // Trigger the listener immediately with the preference's
    // current value.
    sBindPreferenceSummaryToValueListener.onPreferenceChange(
        preference,
        PreferenceManager.getDefaultSharedPreferences(preference.getContext())
            .getString(preference.getKey(), ""));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only enables the up arrow; the arrow itself is handled in onOptionsItemSelected.
    setupActionBar();
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onIsMultiPane() {
    // True splits headers and fragment content into two panes; false shows them one after another.
    return isXLargeTablet(this);
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    // The header entries name the fragment classes to open, and each of those classes must also
    // pass isValidFragment.
    loadHeadersFromResource(R.xml.pref_headers, target);
  }

  @Override
  protected boolean isValidFragment(String fragmentName) {
    // The header activity instantiates fragments by class name, so only the names listed here may
    // be opened; adding a new settings fragment requires adding its class here as well.
    return PreferenceFragment.class.getName().equals(fragmentName)
        || BasicsPreferenceFragment.class.getName().equals(fragmentName)
        || NotificationPreferenceFragment.class.getName().equals(fragmentName)
        || DatabasePreferenceFragment.class.getName().equals(fragmentName);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The up arrow behaves like the back key at the activity level.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows the general settings, keeping the currency, chart size and design summaries bound to
   * their stored values.
   */
  public static class BasicsPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_basics);
      setHasOptionsMenu(true);
      Preference mCurrencySelect = findPreference("basic_currency");
      bindPreferenceSummaryToValue(mCurrencySelect);
      Preference chartSize = findPreference("notification_chart_size");
      bindPreferenceSummaryToValue(chartSize);
      Preference design = findPreference("basic_design");
      bindPreferenceSummaryToValue(design);
      // Cached months hold values computed under the old averaging setting.
      findPreference("basic_usage_averaged").setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              MyDBHandler dbHandler = MyDBHandler.getInstance(MainActivity.getAppContext());
              Cursor cursor = dbHandler.getAllMeters();
              while (cursor.moveToNext()) {
                // Column 0 of the meter cursor is passed as the meter id to invalidateCache.
                dbHandler.invalidateCache(cursor.getLong(0));
              }
              cursor.close();
              return true;
            }
          });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      // Up starts a fresh SettingsActivity instead of popping the fragment, which returns the user
      // to the header list.
      if (id == android.R.id.home) {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Handles the reminder settings. The time and the monthly day use custom dialogs and write their
   * values straight to the default preferences, while the other fields use the shared summary
   * binding.
   */
  public static class NotificationPreferenceFragment extends PreferenceFragment {
    Preference notificationTime;
    /**
     * Hour and minute seed the time picker; they come from the stored time and are updated each
     * time a new time is picked.
     */
    private int mHour;
    private int mMinute;
    SharedPreferences pref;
    //set context
    Context mContext;
    Preference notificationDay;
    // SharedPreferences holds its listeners only weakly, so the fragment keeps this one.
    SharedPreferences.OnSharedPreferenceChangeListener mRescheduleListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_notification);
      setHasOptionsMenu(true);
      mContext = MainActivity.getAppContext();
      pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());
      // The stored time is expected in "HH:mm" form, with "18:00" when nothing is stored. The
      // substrings 0 to 2 and 3 to 5 depend on the zero padding written in onTimeSet.
      String timeString = pref.getString("notification_time", "18:00");
      mHour = Integer.parseInt(timeString.substring(0, 2));
      mMinute = Integer.parseInt(timeString.substring(3, 5));
      Preference notificationSound = findPreference("notifications_reminder_ringtone");
      bindPreferenceSummaryToValue(notificationSound);
      Preference durationRefresh = findPreference("notification_reminder_duration");
      bindPreferenceSummaryToValue(durationRefresh);
      Preference typeRefresh = findPreference("notification_reminder_type");
      bindPreferenceSummaryToValue(typeRefresh);
      Preference weekdayRefresh = findPreference("notification_reminder_weekday");
      bindPreferenceSummaryToValue(weekdayRefresh);
      //Bind Preference notification changes to new notification
      PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(
          mRescheduleListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
              MainActivity.setNotification(mContext);
            }
          });
      // The summary shows the raw stored string, for example "07:05", which matches what onTimeSet
      // writes.
      notificationTime = findPreference("notification_time");
      // Set summary
      notificationTime.setSummary(timeString);

      notificationTime.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              // The final argument true makes the picker use the 24-hour format, which the stored
              // "HH:mm" form assumes.
              new TimePickerDialog(
                      getActivity(),
                      new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                          mHour = hour;
                          mMinute = minute;
                          String minString = "";
                          String hString = "";
                          if (hour < 10) {
                            hString += "0";
                          }
                          if (minute < 10) {
                            minString += "0";
                          }
                          // This write also triggers mRescheduleListener, so the reminder is
                          // rescheduled for the new time without a separate call.
                          pref.edit().putString("notification_time", hString + hour + ":" + minString + minute).apply();
                          findPreference("notification_time").setSummary(hString + hour + ":" + minString + minute);
                        }
                      },
                      mHour,
                      mMinute,
                      true)
                  .show();

              // Returning false leaves the default click handling in place; the dialog has already
              // been shown at this point.
              return false;
            }
          });

      // The monthly reminder day is stored as a string holding a number from 1 to 31, and "1" is
      // used when nothing is stored. The summary holds that same string, and the day dialog later
      // reads its starting value back from it.
      String reminderDay = pref.getString("notification_reminder_monthly", "1");
      notificationDay = findPreference("notification_reminder_monthly");
      notificationDay.setSummary(reminderDay);

      // Sound and vibration rows are taken off the screen, and the notification_oreo row opens the
      // system notification settings for this app instead.
      getPreferenceScreen().removePreference(findPreference("notifications_reminder_ringtone"));
      getPreferenceScreen().removePreference(findPreference("notifications_reminder_vibrate"));

      Preference button = findPreference("notification_oreo");

      button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          // EXTRA_APP_PACKAGE tells the system settings screen which app's notification settings
          // to show.
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
          startActivity(intent);
          return false;
        }
      });
      
      notificationDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_settings_day, null);
          // The day picker runs from 1 to 31 and wraps around, so scrolling past 31 goes back to
          // 1.
          NumberPicker numberPicker =  mView.findViewById(R.id.numberPickerReminderDay);
          numberPicker.setMinValue(1);
          numberPicker.setMaxValue(31);
          numberPicker.setWrapSelectorWheel(true);
          numberPicker.setValue(Integer.parseInt(notificationDay.getSummary().toString()));
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
          alertDialogBuilder
              .setTitle(R.string.dialog_header_reminderday)
                  .setPositiveButton(
                      R.string.button_ok,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // The value is stored as a string, for example picking 15 stores "15".
                          // The write triggers a reschedule through mRescheduleListener, and the
                          // summary is updated to the same text.
                          pref.edit().putString("notification_reminder_monthly", numberPicker.getValue()+"").apply();
                          findPreference("notification_reminder_monthly").setSummary(numberPicker.getValue()+"");
                          dialog.dismiss();
                        }
                      });
          // create() builds a dialog that is not used; show() on the builder creates and shows a
          // second one, which is the one the user sees.
          alertDialogBuilder.setView(mView)
              .create();
          alertDialogBuilder.show();
          return false;
        }
    });

      SwitchPreference mNotification = (SwitchPreference) findPreference("notifications_reading_reminder");

      //disable each element if switch is off
      mNotification.setOnPreferenceChangeListener(
          (preference, newValue) -> {
            // The change listener runs before the new switch state is stored, so isChecked() still
            // reports the old state; unchecked here means the switch is being turned on.
            if (!((SwitchPreference) preference).isChecked()) {
              getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(true);
              getPreferenceScreen().findPreference("notification_time").setEnabled(true);
              getPreferenceScreen().findPreference("notification_reminder_type").setEnabled(true);
              getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(true);
              getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(true);
              // The reminder type selects the single field that applies: "1" keeps the duration,
              // "2" keeps the weekday, and any other value keeps the monthly day. The same mapping
              // is repeated in the type listener and in the initial state below, so all three must
              // be changed together.
              ListPreference mType = (ListPreference) findPreference("notification_reminder_type");
              if(mType.getValue().equals("1")){
                getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
                getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
              }else if(mType.getValue().equals("2")){
                getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
                getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
              }else{
                getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
                getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
              }
            } else {
              getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
              getPreferenceScreen().findPreference("notification_time").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_type").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
            }
            return true;
          });

      ListPreference mType = (ListPreference) findPreference("notification_reminder_type");
      
      mType.setOnPreferenceChangeListener(
          (preference, newValue) -> {
            // Uses the incoming value because the stored value still holds the old type while this
            // listener runs. For example, choosing "2" leaves only the weekday enabled.
            if(newValue.toString().equals("1")){
              getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(true);
              getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
            }else if(newValue.toString().equals("2")){
              getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(true);
              getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
            }else{
              getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
              getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(true);
            }

            String stringValue = newValue.toString();

            // Look up the correct display value in the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            return true;
          });

      // Sets the starting enabled state from the values already stored. No change is pending here,
      // so isChecked() and getValue() give the current settings directly, unlike inside the
      // listeners.
      if(mNotification.isChecked()){
        getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(true);
        getPreferenceScreen().findPreference("notification_time").setEnabled(true);
        getPreferenceScreen().findPreference("notification_reminder_type").setEnabled(true);
        getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(true);
        getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(true);
        if(mType.getValue().equals("1")){
          getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
          getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
        }else if(mType.getValue().equals("2")){
          getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
          getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
        }else{
          getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
          getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
        }
      }else{
        getPreferenceScreen().findPreference("notification_reminder_duration").setEnabled(false);
        getPreferenceScreen().findPreference("notification_time").setEnabled(false);
        getPreferenceScreen().findPreference("notification_reminder_type").setEnabled(false);
        getPreferenceScreen().findPreference("notification_reminder_weekday").setEnabled(false);
        getPreferenceScreen().findPreference("notification_reminder_monthly").setEnabled(false);
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
        // Same as in the basics fragment: up reopens the header list.
        startActivity(new Intent(getActivity(), SettingsActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Handles the database settings: local and Drive export, local and Drive import, database reset,
   * backup folder choice and the Drive sign-in state. The Drive helper and folder id are filled in
   * by asynchronous callbacks and are only used by later exports.
   */
  public static class DatabasePreferenceFragment extends PreferenceFragment {
    /**
     * Both are created together with the fragment, using the application context from
     * MainActivity.
     */
    MyDBHandler dbHandler = MyDBHandler.getInstance(MainActivity.getAppContext());
    MyPreferences prefs = new MyPreferences(MainActivity.getAppContext());
    /**
     * Remains null until signIn finds an existing account or handleSignInResult succeeds; exportDB
     * skips the Drive upload while it is null.
     */
    DriveServiceHelper mDriveServiceHelper;
    /**
     * Filled in by the folder lookup in exportDB before uploadFileToFolder runs, and then passed
     * to Drive as the parent folder.
     */
    String folderID = null;

    /**
     * The three request codes must stay distinct because onActivityResult uses them to tell the
     * folder picker, the file picker and the sign-in result apart.
     */
    private static final int PICK_DB_FILE = 222;
    private static final int PICK_BACKUP_FOLDER = 444;
    private static final int REQUEST_CODE_SIGN_IN = 100;

    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_database);
      setHasOptionsMenu(true);

      Preference mExport = findPreference("pref_export_db");
      mExport.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              try {
                // Any IOException that gets out of exportDB is only printed here; failures inside
                // its body are already turned into a toast there.
                exportDB();
              } catch (IOException e) {
                e.printStackTrace();
              }
              return false;
            }
          });

      Preference mImport = findPreference("pref_import_db");
      mImport.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              // The string argument chooses the source: "drive" uses the Drive chooser, and every
              // other value opens the local document picker.
              importCheckDialog("local");
              return false;
            }
          });

      Preference mDriveRestore = findPreference("pref_drive_restore");
      mDriveRestore.setOnPreferenceClickListener(
          preference -> {
            importCheckDialog("drive");
            return false;
          });

      Preference mReset = findPreference("pref_delete_db");
      mReset.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              resetDbDialog();
              return false;
            }
          });

      Preference mBackupFolder = findPreference("pref_backup_folder_db");
      mBackupFolder.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              launchBaseDirectoryPicker();
              return false;
            }
          });

      SwitchPreference mDriveBackup = (SwitchPreference) findPreference("pref_drive_backup");

      //sign in to Google Drive when switched on, sign out when switched off
      mDriveBackup.setOnPreferenceChangeListener(
          (preference, newValue) -> {
            if (!((SwitchPreference) preference).isChecked()) {
              signIn();
            } else {
              signOut();
            }
            return true;
          });

      //sign in if drive backup is enabled
      if(prefs.driveBackup){
        signIn();
      }

      // Shows the stored folder URI string as the summary, or an empty summary when no folder has
      // been chosen yet.
      bindPreferenceSummaryToValue(mBackupFolder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the settings into the database and runs writeWALtoDB before any copy is taken, so
     * both copies include them. It then starts an optional Drive upload that runs asynchronously
     * and makes a local copy in the external cache directory, which it offers through a share
     * chooser.
     */
    public void exportDB() throws IOException {
      prefs.settingsToDB();
      try {
        MyDBHandler.getInstance(MainActivity.getAppContext()).writeWALtoDB();

        File sd = MainActivity.getAppContext().getExternalCacheDir();
        Calendar mCal = Calendar.getInstance();
        // Gives eight date digits, an underscore and six time digits, so backups sort by time and
        // only collide when two exports fall in the same second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(mCal.getTime());

        if (prefs.driveBackup && mDriveServiceHelper != null) {
          // Finds or creates the app folder on Drive, and only then uploads the database file into
          // it using the returned id. This runs alongside the local copy below, and a Drive
          // failure is only logged.
          mDriveServiceHelper.createFolderIfNotExist("Verbrauchsrechner", null)
              .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                @Override
                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                  Gson gson = new Gson();
                  folderID = googleDriveFileHolder.getId();
                  File currentDB = MainActivity.getAppContext().getDatabasePath(MyDBHandler.DATABASE_NAME);
                  uploadFileToFolder(currentDB);
                  Log.d("Verbrauchsrechner", "onSuccess: " + gson.toJson(googleDriveFileHolder));
                }
              })
              .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                  Log.d("Verbrauchsrechner", "onFailure: " + e.getMessage());
                }
              });
        }
        // Without a writable cache directory nothing is copied and the user only sees the export
        // failure toast.
        if (sd.canWrite()) {
          String backupDBPath = "/vrdb_backup_" + timestamp + ".db";
          File currentDB = MainActivity.getAppContext().getDatabasePath(MyDBHandler.DATABASE_NAME);
          File folder = new File(sd, "Verbrauchsrechner");
          // The results of mkdir are ignored, so an existing folder is reused as it is.
          folder.mkdir();
          File folderBackup = new File(folder, "Backup");
          folderBackup.mkdir();
          File backupDB = new File(folderBackup, backupDBPath);
          // try-with-resources closes both channels before the file is shared. transferFrom copies
          // src.size() bytes starting at position 0 of the target, so the copy has the length of
          // the file at the moment it is opened.
          try (FileChannel src = new FileInputStream(currentDB).getChannel();
               FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
          }
          // SEND_MULTIPLE is used with a one-element list, and the file is passed as a content URI
          // through EXTRA_STREAM.
          Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
          File file = new File(String.valueOf(backupDB));
          Log.d("BackupFile", String.valueOf(backupDB));
          if(file.exists()) {
            intent.setType("application/x-sqlite3");
            String title = "DB Export: " + timestamp;
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is configured and covers the backup folder. The exception ends in the
            // catch below, which reports that export is not possible.
            Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.verbrauchsrechner.provider", backupDB);
            ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(uri));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            startActivity(Intent.createChooser(intent, getString(R.string.display_dbexport)));
          }
        } else {
          Toast.makeText(
              MainActivity.getAppContext(),
              R.string.toast_export_not_possible,
              Toast.LENGTH_LONG)
              .show();
        }
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(MainActivity.getAppContext(), R.string.toast_export_not_possible, Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Takes its own timestamp, so the Drive file name can differ by a few seconds from the local
     * copy's name. It requires mDriveServiceHelper and folderID to be set, which the caller in
     * exportDB guarantees.
     */
    void uploadFileToFolder(File file){
      Calendar mCal = Calendar.getInstance();
      String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(mCal.getTime());
      mDriveServiceHelper.uploadFile(file, "application/x-sqlite3", "vrdb_backup_" + timestamp + ".db", folderID)
          .addOnSuccessListener(googleDriveFileHolder -> {
            Gson gson = new Gson();
            Log.d("Verbrauchsrechner", "Drive: " + gson.toJson(googleDriveFileHolder));
          })
          .addOnFailureListener(exception ->
              Log.d("Verbrauchsrechner", "Drive: " + exception.getMessage()));
    }

    public void importCheckDialog(String driveImport) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
      alertDialogBuilder
          .setTitle(R.string.dialog_import)
          .setMessage(R.string.text_all_data_delete)
          .setPositiveButton(
              R.string.button_import,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // importDB only opens the document picker; the actual import happens in
                  // onActivityResult with PICK_DB_FILE, after the user has confirmed the data loss
                  // warning. A Drive backup is chosen and downloaded by DriveChooser instead.
                  if (driveImport.equals("drive")) {
                    // The chooser delivers a downloaded local file, which goes through the same
                    // importFile path as a locally picked document.
                    DriveChooser chooser = new DriveChooser(getActivity()).setFileListener(file -> importFile(Uri.fromFile(file)));
                    // Without an account the chooser has shown its toast and has nothing to list.
                    if (GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext()) != null) {
                      chooser.showDialog();
                    }
                  } else {
                    importDB();
                  }
                  dialog.dismiss();
                }
              })
          .setNegativeButton(
              R.string.button_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              })
          .create();

      alertDialogBuilder.show();
    }

    /**
     * The type filter accepts every file, so the .db extension is checked after the pick in
     * onActivityResult. The initial URI points the picker at the Downloads folder as a starting
     * place.
     */
    public void importDB() {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
      startActivityForResult(intent, PICK_DB_FILE);

    }

    /**
     * The chosen tree URI arrives in onActivityResult under PICK_BACKUP_FOLDER, where read and
     * write access is made persistent.
     */
    public void launchBaseDirectoryPicker() {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      startActivityForResult(intent, PICK_BACKUP_FOLDER);
    }

    /**
     * With a remembered account the Drive helper is built right away. Otherwise the sign-in screen
     * opens and the helper is built later in handleSignInResult.
     */
    private void signIn(){
      Log.d("Drive", "signIn");
      GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext());
      if(lastSignedInAccount == null) {
        Log.d("Drive", "Account ist null");
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
      } else
        mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper
            .getGoogleDriveService(MainActivity.getAppContext(), lastSignedInAccount, "Verbrauchsrechner"));
    }

    private void signOut(){
      Log.d("Drive", "signOut");
      GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext());
      if(lastSignedInAccount != null) {
        mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper
            .getGoogleDriveService(MainActivity.getAppContext(), lastSignedInAccount, "Verbrauchsrechner"));
        // The account is signed out through a client built with the same options as sign-in. The
        // toast is shown whether or not an account was signed in.
        mGoogleSignInClient = buildGoogleSignInClient();
        mGoogleSignInClient.signOut();
      }
      Toast.makeText(MainActivity.getAppContext(), getString(R.string.toast_logged_out), Toast.LENGTH_LONG).show();
    }

    private GoogleSignInClient buildGoogleSignInClient() {
      Log.d("Drive", "GoogleSignInClient");
      GoogleSignInOptions signInOptions =
          new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestEmail()
              .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
              .build();
      return GoogleSignIn.getClient(MainActivity.getAppContext(), signInOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d("Drive", "onActivityResult");
      Log.d("Drive", "requestCode: " + requestCode);
      Log.d("Drive", "resultCode: " + resultCode);
      switch (requestCode) {
        case PICK_BACKUP_FOLDER:
          if (resultCode == Activity.RESULT_OK && data != null) {
            try {
              Log.d("Folder", data.getData().toString());
              // requireNonNull throws on a missing URI, and like any other failure here it is only
              // printed, so the stored folder stays as it was.
              Uri uri = Objects.requireNonNull(data.getData());
              // Taking the persistable permission keeps read and write access to the folder after
              // the app restarts; without it the stored URI would stop working later.
              MainActivity.getAppContext().getContentResolver().takePersistableUriPermission(
                  data.getData(),
                  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              prefs.updatePreferenceString("pref_backup_folder_db", uri.toString());
              Preference backupFolder = findPreference("pref_backup_folder_db");
              backupFolder.setSummary(data.getData().toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
        case PICK_DB_FILE:
          if (resultCode == Activity.RESULT_OK && data != null) {
            try {
              Log.d("filechoosen", data.getData().toString());
              Uri uri = data.getData();
              DocumentFile fileDocument = DocumentFile.fromSingleUri(MainActivity.getAppContext(), data.getData());
              // The extension check uses the display name from the document provider; a provider
              // that gives no name leads to an exception, which ends in the import failure toast.
              String fileName = fileDocument.getName();
              Log.d("Filename", fileName);
              // For example "backup.db" is imported, while "backup.sqlite" is rejected with a
              // toast that has ".db" filled into its text.
              if (!fileName.endsWith(".db")) {
                Toast.makeText(
                    MainActivity.getAppContext(),
                    String.format(
                        getResources().getString(R.string.toast_import_wrongfilename),
                        ".db"),
                    Toast.LENGTH_LONG)
                    .show();
              } else {
                importFile(uri);
              }
            } catch (Exception e) {
              e.printStackTrace();
              Toast.makeText(MainActivity.getAppContext(), R.string.toast_import_failed, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case REQUEST_CODE_SIGN_IN:
          if (resultCode == Activity.RESULT_OK && data != null) {
            // A cancelled or failed sign-in result is ignored, so the Drive helper stays unset and
            // later exports skip the Drive upload.
            handleSignInResult(data);
          }
          break;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * importDatabase reports success or failure with its result; only after success are the
     * settings read back from the imported database, mirroring settingsToDB in exportDB.
     */
    void importFile(Uri uri) {
      try {
        if (dbHandler.importDatabase(uri)) {
          prefs.settingsFromDB();
          Toast.makeText(
              MainActivity.getAppContext(),
              R.string.toast_import_successful,
              Toast.LENGTH_LONG)
              .show();
        } else {
          Toast.makeText(
              MainActivity.getAppContext(),
              R.string.toast_import_failed,
              Toast.LENGTH_LONG)
              .show();
        }
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(MainActivity.getAppContext(), R.string.toast_import_failed, Toast.LENGTH_LONG).show();
      }
    }

    private void handleSignInResult(Intent result) {
      Log.d("Drive", "handleSignInResult");
      // The account is resolved asynchronously. On success the Drive helper is built for that
      // account, and on failure only an error is logged and the helper stays as it was.
      GoogleSignIn.getSignedInAccountFromIntent(result)
          .addOnSuccessListener(googleAccount -> {
            Log.d("Verbrauchsrechner", "Signed in as " + googleAccount.getEmail());
            Toast.makeText(MainActivity.getAppContext(), getString(R.string.toast_logged_in) + " " + googleAccount.getEmail(), Toast.LENGTH_LONG).show();

            // Use the authenticated account to sign in to the Drive service.
            mDriveServiceHelper  = new DriveServiceHelper(DriveServiceHelper
                .getGoogleDriveService(MainActivity.getAppContext(), googleAccount, "Verbrauchsrechner"));
            Log.d("Verbrauchsrechner", "handleSignInResult: " + mDriveServiceHelper);
          }).addOnFailureListener(exception -> Log.e("Verbrauchsrechner", "Unable to sign in.", exception));
    }

    public void resetDbDialog() {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
      alertDialogBuilder
          .setTitle(R.string.dialog_resetdb)
          .setPositiveButton(
              R.string.button_reset,
              new DialogInterface.OnClickListener() {
                // Resetting runs right away when the button is pressed; this dialog is the only
                // confirmation step before it.
                public void onClick(DialogInterface dialog, int id) {
                  // Reset DB
                  dbHandler.resetDB();
                  dialog.dismiss();
                }
              })
          .setNegativeButton(
              R.string.button_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              })
          .create();

      alertDialogBuilder.show();
    }
  }
}
