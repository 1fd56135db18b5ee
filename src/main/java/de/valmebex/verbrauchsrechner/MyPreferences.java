package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The app's settings as read from the default SharedPreferences, which the settings screens write.
 * Reading them also applies the design setting as AppCompat's night mode.
 */
class MyPreferences {

    /**
     * The settings a backup carries in the database's settings table. Device state such as the
     * premium flag, the last version and the last backup check stays out.
     */
    private static final String[] BOOLEAN_KEYS = {"pref_auto_backup_db", "pref_skip_backup_check", "pref_drive_backup",
            "notifications_reading_reminder", "basic_show_meter_number", "basic_usage_averaged", "basic_skip_plausibility"};
    private static final String[] STRING_KEYS = {"pref_backup_folder_db", "notification_time", "notification_reminder_type",
            "notification_reminder_duration", "notification_reminder_weekday", "notification_reminder_monthly",
            "basic_currency", "notification_chart_size", "basic_design"};

    private final Context mContext;
    private final SharedPreferences mPrefs;

    boolean isPremium;
    String lastVersion;
    long lastBackupCheckDateInt;
    String backupFolder;
    boolean driveBackup;
    boolean autoBackup;
    boolean skipBackupCheck;
    boolean showNotification;
    String remindAt;
    String reminderType;
    String remindAfter;
    String reminderWeekday;
    String reminderDayInMonth;
    String currency;
    String notificationChartSize;
    boolean showMeterNumber;
    boolean isUsageAveraged;
    boolean skipPlausibilityCheck;

    MyPreferences(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        read();
    }

    private void read() {
        isPremium = mPrefs.getBoolean("pref_is_premium", false);
        lastVersion = mPrefs.getString("pref_last_version", "");
        lastBackupCheckDateInt = Long.parseLong(mPrefs.getString("pref_lastBackupCheckDate", "0"));
        backupFolder = mPrefs.getString("pref_backup_folder_db", "");
        driveBackup = mPrefs.getBoolean("pref_drive_backup", false);
        autoBackup = mPrefs.getBoolean("pref_auto_backup_db", false);
        skipBackupCheck = mPrefs.getBoolean("pref_skip_backup_check", false);
        showNotification = mPrefs.getBoolean("notifications_reading_reminder", false);
        remindAt = mPrefs.getString("notification_time", "18:00");
        reminderType = mPrefs.getString("notification_reminder_type", "1");
        remindAfter = mPrefs.getString("notification_reminder_duration", "2");
        reminderWeekday = mPrefs.getString("notification_reminder_weekday", "1");
        reminderDayInMonth = mPrefs.getString("notification_reminder_monthly", "1");
        currency = mPrefs.getString("basic_currency", "€");
        notificationChartSize = mPrefs.getString("notification_chart_size", "2");
        showMeterNumber = mPrefs.getBoolean("basic_show_meter_number", false);
        isUsageAveraged = mPrefs.getBoolean("basic_usage_averaged", false);
        skipPlausibilityCheck = mPrefs.getBoolean("basic_skip_plausibility", false);

        // "1" light, "2" dark, anything else follows the system.
        switch (mPrefs.getString("basic_design", "3")) {
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "2":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    void updatePreferenceBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
        read();
    }

    void updatePreferenceString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
        read();
    }

    /**
     * Copies the settings into the database's settings table, so a backup of the database holds
     * them. Booleans are stored as "true" or "false".
     */
    void settingsToDB() {
        MyDBHandler dbHandler = MyDBHandler.getInstance(mContext);
        for (String key : BOOLEAN_KEYS) {
            dbHandler.insertSettings(key, String.valueOf(mPrefs.getBoolean(key, false)));
        }
        for (String key : STRING_KEYS) {
            if (mPrefs.contains(key)) {
                dbHandler.insertSettings(key, mPrefs.getString(key, ""));
            }
        }
    }

    /**
     * Copies the settings back from the database's settings table, after a database import. A
     * setting the table does not hold keeps its current value.
     */
    void settingsFromDB() {
        MyDBHandler dbHandler = MyDBHandler.getInstance(mContext);
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : BOOLEAN_KEYS) {
            String value = dbHandler.getSettingFromName(key);
            if (!value.equals("")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            }
        }
        for (String key : STRING_KEYS) {
            String value = dbHandler.getSettingFromName(key);
            if (!value.equals("")) {
                editor.putString(key, value);
            }
        }
        editor.apply();
        read();
    }
}
