/*
 * Manages the app's SQLite database: meter readings in usage, meters in details, dated price
 * records in costs, name/value pairs in settings, and a per-meter cache of computed values. The
 * private constructor means callers reach it only through getInstance, which keeps one instance
 * holding a writable handle in db. Almost every method first reopens that handle if it was closed,
 * so calls still work after closeDB, resetDB or importDatabase. Methods that change usage, meters
 * or costs call autoBackupDB when the autoBackup preference is on, and usage changes also drop
 * that meter's cache rows. Table creation and the migration from older schema versions live in
 * onCreate and onUpgrade.
 */
package de.valmebex.verbrauchsrechner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;

import de.valmebex.verbrauchsrechner.util.DriveServiceHelper;
import de.valmebex.verbrauchsrechner.util.GoogleDriveFileHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

//Klasse zur Verwaltung der App-Datenbank - 'Verbrauchsrechner.db'
class MyDBHandler extends SQLiteOpenHelper {

    /**
     * File name used by the helper, by resetDB and importDatabase, and for the copies autoBackupDB
     * writes locally and uploads.
     */
    static final String DATABASE_NAME = "Verbrauchsrechner.db";
    /**
     * Every branch in onUpgrade requires a newVersion of exactly 15. Raising this number means
     * adding matching upgrade branches, or no schema change will run.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String TAG = MyDBHandler.class.getSimpleName();
    /**
     * The single shared instance; getInstance sets it lazily and it then lives for the whole
     * process.
     */
    private static MyDBHandler sInstance;
    /**
     * Replaced with a new helper on each Drive backup. uploadFileToFolder reads it, so it must be
     * set before that method is called.
     */
    DriveServiceHelper mDriveServiceHelper;
    /**
     * Shared between asynchronous Drive callbacks: set first to the app folder id, then to the
     * Autobackup folder id. uploadFileToFolder uploads into whatever id it holds at that moment.
     */
    String folderID = null;
    /**
     * Holds the same application context as mContext; the Drive branch of autoBackupDB uses it for
     * its toast and for the database path.
     */
    Context dbContext;

    /**
     * Working handle shared by all methods. Closing it, here or through the helper, is undone
     * lazily by the isOpen checks, which reassign it from getWritableDatabase.
     */
    private SQLiteDatabase db;
    private final Context mContext;
    private final boolean isDBLocked = false;

    //Field Namen für Nutzerdaten
    private static final String USAGE_TABLE_NAME = "usage";
    private static final String USAGE_ID = "_id";
    private static final String USAGE_DATE = "date";
    private static final String USAGE_TYPE = "type";
    private static final String USAGE_VALUE = "value";
    private static final String USAGE_REPORTED = "reported";
    private static final String USAGE_UPLOAD = "upload";
    private static final String USAGE_RESET = "reset";
    private static final String USAGE_COMMENT = "comment";

    /**
     * Column order fixes the cursor indexes used in the methods below: 0 id, 1 date, 2 type, 3
     * value, 4 reported, 5 upload, 6 reset, 7 comment. Reordering this array silently changes what
     * getDouble(3) or getLong(6) read.
     */
    private final String[] usage_columns = new String[]{USAGE_ID, USAGE_DATE, USAGE_TYPE, USAGE_VALUE, USAGE_REPORTED, USAGE_UPLOAD, USAGE_RESET, USAGE_COMMENT};


    //Field Namen für Zwischenspeicher
    private static final String USAGE2_TABLE_NAME = "usage2";
    private static final String USAGE2_ID = "_id";
    private static final String USAGE2_DATE = "date";
    private static final String USAGE2_TYPE = "type";
    private static final String USAGE2_VALUE = "value";
    private static final String USAGE2_REPORTED = "reported";

    /**
     * Layout of the temporary table used only in onUpgrade. Its INSERT ... SELECT * copy needs the
     * usage table being upgraded to have exactly these five columns in this order.
     */
    private final String[] USAGE2_columns = new String[]{USAGE2_ID, USAGE2_DATE, USAGE2_TYPE, USAGE2_VALUE, USAGE2_REPORTED};

    //Field Namen Hauptzwischenspeicher
    private static final String CACHE_TABLE_NAME = "cache";
    private static final String CACHE_ID = "_id";
    private static final String CACHE_DATE = "date";
    private static final String CACHE_METERID = "meterid";
    private static final String CACHE_VALUE = "value";

    /**
     * Cursor indexes: 0 id, 1 date, 2 meterid, 3 value.
     */
    private final String[] cache_columns = new String[]{CACHE_ID, CACHE_DATE, CACHE_METERID, CACHE_VALUE};

    //Field Namen Details
    private static final String DETAILS_TABLE_NAME = "details";
    private static final String DETAILS_ID = "_id";
    private static final String DETAILS_METERNAME = "metername";
    private static final String DETAILS_METERNUMBER = "meternumber";
    private static final String DETAILS_UNIT = "unit";
    private static final String DETAILS_PRICEPERUNIT = "priceperunit";
    private static final String DETAILS_PRICEPERMONTH = "pricepermonth";
    private static final String DETAILS_MONTHPAYMENT = "monthpayment";
    private static final String DETAILS_ORDER = "sortorder";
    private static final String DETAILS_TYPE = "type";
    private static final String DETAILS_COLOR = "color";
    private static final String DETAILS_HEATING = "heating";
    private static final String DETAILS_CONDITION = "condition";
    private static final String DETAILS_PRICEPERUNIT2 = "priceperunit2";
    private static final String DETAILS_DECIMALS = "decimals";
    private static final String DETAILS_INVTREND = "invtrend";
    private static final String DETAILS_SHOWCOMMENT = "showcomment";

    /**
     * Cursor indexes follow this order: 0 id, 1 name, 2 number, 3 unit, 4 priceperunit, 5
     * pricepermonth, 6 monthpayment, 7 sortorder, 8 type, 9 color, 10 heating, 11 condition, 12
     * priceperunit2, 13 decimals, 14 invtrend, 15 showcomment. onUpgrade reads 4, 5, 6, 10, 11 and
     * 12, and reorderMeter reads 7.
     */
    private final String[] details_columns = new String[]{DETAILS_ID, DETAILS_METERNAME, DETAILS_METERNUMBER, DETAILS_UNIT, DETAILS_PRICEPERUNIT, DETAILS_PRICEPERMONTH, DETAILS_MONTHPAYMENT, DETAILS_ORDER, DETAILS_TYPE, DETAILS_COLOR, DETAILS_HEATING, DETAILS_CONDITION, DETAILS_PRICEPERUNIT2, DETAILS_DECIMALS, DETAILS_INVTREND, DETAILS_SHOWCOMMENT};

    //Field Namen Kosten
    private static final String COSTS_TABLE_NAME = "costs";
    private static final String COSTS_ID = "_id";
    private static final String COSTS_METERID = "meterid";
    private static final String COSTS_PRICEPERUNIT = "priceperunit";
    private static final String COSTS_PRICEPERMONTH = "pricepermonth";
    private static final String COSTS_MONTHPAYMENT = "monthpayment";
    private static final String COSTS_HEATING = "heating";
    private static final String COSTS_CONDITION = "condition";
    private static final String COSTS_PRICEPERUNIT2 = "priceperunit2";
    private static final String COSTS_VALIDITY = "validity";

    /**
     * Cursor indexes: 0 id, 1 meterid, 2 priceperunit, 3 pricepermonth, 4 monthpayment, 5 heating,
     * 6 condition, 7 priceperunit2, 8 validity. insertNewCost copies indexes 2 to 7 from the
     * newest record.
     */
    private final String[] costs_columns = new String[]{COSTS_ID, COSTS_METERID, COSTS_PRICEPERUNIT, COSTS_PRICEPERMONTH, COSTS_MONTHPAYMENT, COSTS_HEATING, COSTS_CONDITION, COSTS_PRICEPERUNIT2, COSTS_VALIDITY};

    //Field Namen Settings
    private static final String SETTINGS_TABLE_NAME = "settings";
    private static final String SETTINGS_ID = "_id";
    private static final String SETTINGS_NAME = "sname";
    private static final String SETTINGS_VALUE = "value";

    /**
     * Lookups return index 2, the value.
     */
    private final String[] settings_columns = new String[]{SETTINGS_ID, SETTINGS_NAME, SETTINGS_VALUE};


    //Tabellen erstellen
    private static final String TABLE_USAGE_CREATE = "CREATE TABLE " + USAGE_TABLE_NAME + " (" + USAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USAGE_DATE + " INTEGER, " + USAGE_TYPE + " INTEGER, " + USAGE_VALUE + " REAL, " + USAGE_REPORTED + " INTEGER, " + USAGE_UPLOAD + " REAL, " + USAGE_RESET + " INTEGER, " + USAGE_COMMENT + " VARCHAR);";
    /**
     * Used only during upgrades from versions 3 and 4, as the target of the copy that rebuilds the
     * usage table.
     */
    private static final String TABLE_USAGE2_CREATE = "CREATE TABLE " + USAGE2_TABLE_NAME + " (" + USAGE2_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USAGE2_DATE + " INTEGER, " + USAGE2_TYPE + " INTEGER, " + USAGE2_VALUE + " REAL, " + USAGE2_REPORTED + " INTEGER);";
    /**
     * Decimals defaults to 1, so meters inserted by onCreate or addMeter, which never set it, get
     * 1. The other optional columns stay NULL until updateMeter writes them.
     */
    private static final String TABLE_DETAILS_CREATE = "CREATE TABLE " + DETAILS_TABLE_NAME + " (" + DETAILS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DETAILS_METERNAME + " VARCHAR, " + DETAILS_METERNUMBER + " VARCHAR, " + DETAILS_UNIT + " VARCHAR, " + DETAILS_PRICEPERUNIT + " REAL, " + DETAILS_PRICEPERMONTH + " REAL, " + DETAILS_MONTHPAYMENT + " REAL, " + DETAILS_ORDER + " INTEGER, " + DETAILS_TYPE + " INTEGER, " + DETAILS_COLOR + " INTEGER, " + DETAILS_HEATING + " REAL, " + DETAILS_CONDITION + " REAL, " + DETAILS_PRICEPERUNIT2 + " REAL, " + DETAILS_DECIMALS + " INTEGER DEFAULT 1, " + DETAILS_INVTREND + " INTEGER, " + DETAILS_SHOWCOMMENT + " INTEGER); ";
    /**
     * The sname column has no UNIQUE constraint; insertSettings keeps one row per name by checking
     * isSettingAvailable before it inserts.
     */
    private static final String TABLE_SETTINGS_CREATE = "CREATE TABLE " + SETTINGS_TABLE_NAME + " (" + SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SETTINGS_NAME + " VARCHAR, " + SETTINGS_VALUE + " VARCHAR);";
    /**
     * Validity is a time in milliseconds, and getCostFromDate picks the record in force by it.
     * Rows copied during an upgrade from below version 11 get 0, which sorts before any real time.
     */
    private static final String TABLE_COSTS_CREATE = "CREATE TABLE " + COSTS_TABLE_NAME + " (" + COSTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COSTS_METERID + " INTEGER, " + COSTS_PRICEPERUNIT + " REAL, " + COSTS_PRICEPERMONTH + " REAL, " + COSTS_MONTHPAYMENT + " REAL, " + COSTS_HEATING + " REAL, " + COSTS_CONDITION + " REAL, " + COSTS_PRICEPERUNIT2 + " REAL, " + COSTS_VALIDITY + " INTEGER);";
    /**
     * Rows are appended by insertCacheValue and removed per meter by invalidateCache; nothing
     * keeps the date unique per meter.
     */
    private static final String TABLE_CACHE_CREATE = "CREATE TABLE " + CACHE_TABLE_NAME + " (" + CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CACHE_DATE + " INTEGER, " + CACHE_METERID + " INTEGER, " + CACHE_VALUE + " REAL);";

    // Hinweis: möglichst wenige Konstruktoren verwenden
    private MyDBHandler(Context context) {
        // Registers name and version. The helper compares the version stored in the file with
        // DATABASE_VERSION and runs onCreate or onUpgrade the first time a handle is requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Requesting the handle here means creation or migration happens during the first
        // getInstance call, on the caller's thread.
        db = getWritableDatabase();
        dbContext = context;
        mContext = context;
    }

    /**
     * Synchronized so two threads making the first call cannot create two instances. The
     * application context is stored so the singleton keeps no reference to the caller's context,
     * and later calls ignore their argument.
     */
    static synchronized MyDBHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyDBHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Reopens only when the handle was closed; an open handle is left as it is.
     */
    void openDB() {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
    }

    /**
     * Subsequent calls still work, because nearly every method reopens the handle when it finds it
     * closed.
     */
    void closeDB() {
        db.close();
    }

    /**
     * Runs when the file has no schema yet. It creates five tables (usage2 is not created) and
     * inserts one starting meter with unit kWh, named from a string resource reached through
     * MainActivity.getAppContext(), which must already be available. A failing CREATE propagates,
     * while a failing insert is only logged, which leaves an empty details table.
     */
    @Override
    public void onCreate(SQLiteDatabase DB) {
        DB.execSQL(TABLE_USAGE_CREATE);
        DB.execSQL(TABLE_DETAILS_CREATE);
        DB.execSQL(TABLE_SETTINGS_CREATE);
        DB.execSQL(TABLE_COSTS_CREATE);
        DB.execSQL(TABLE_CACHE_CREATE);
        SQLiteDatabase db = DB;
        long rowID = -1L;
        try {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }
            Log.d(TAG, "Pfad: " + db.getPath());

            ContentValues values = new ContentValues();
            values.put(DETAILS_METERNAME, MainActivity.getAppContext().getString(R.string.initial_meter_name));
            values.put(DETAILS_UNIT, "kWh");
            // The insert gets no sortorder, type or color, so those stay NULL and decimals takes
            // its default of 1.
            rowID = db.insert(DETAILS_TABLE_NAME, null, values);
        } catch (SQLiteException ex) {
            Log.e(TAG, "insert()", ex);
        } finally {
            Log.d(TAG, "insert(): rowID=" + rowID);
        }
    }

    /**
     * Each block matches one exact pair (oldVersion, 15) and applies every step from that version
     * up to 15 in one run, so at most one block runs. Any other pair skips them all, and only the
     * price copy at the end may apply. Adding a version means appending its steps to every block
     * and adding a new one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 3 lacks the type column in details; everything after it matches the version 4
        // block.
        if (oldVersion == 3 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_TYPE + " INTEGER DEFAULT 0");
            // These four statements rebuild usage with the usage2 definition while keeping its
            // rows and ids. SELECT * copies by position, so the old table must already have the
            // same five columns in order.
            db.execSQL(TABLE_USAGE2_CREATE);
            db.execSQL("INSERT INTO " + USAGE2_TABLE_NAME + " SELECT * FROM " + USAGE_TABLE_NAME);
            db.execSQL("DROP TABLE " + USAGE_TABLE_NAME);
            db.execSQL("ALTER TABLE " + USAGE2_TABLE_NAME + " RENAME TO " + USAGE_TABLE_NAME);
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_UPLOAD + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_COLOR + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_HEATING + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_CONDITION + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_PRICEPERUNIT2 + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            // The comment column is added with no type, so it has no declared affinity; CREATE
            // TABLE declares it VARCHAR. Values read back as strings either way.
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");

        }


        // From version 4 the work starts at the usage rebuild; the details type column already
        // exists.
        if (oldVersion == 4 && newVersion == 15) {
            db.execSQL(TABLE_USAGE2_CREATE);
            db.execSQL("INSERT INTO " + USAGE2_TABLE_NAME + " SELECT * FROM " + USAGE_TABLE_NAME);
            db.execSQL("DROP TABLE " + USAGE_TABLE_NAME);
            db.execSQL("ALTER TABLE " + USAGE2_TABLE_NAME + " RENAME TO " + USAGE_TABLE_NAME);
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_UPLOAD + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_COLOR + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_HEATING + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_CONDITION + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_PRICEPERUNIT2 + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 5 the usage table is already rebuilt, so only columns and tables are added,
        // starting with upload.
        if (oldVersion == 5 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_UPLOAD + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_COLOR + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_HEATING + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_CONDITION + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_PRICEPERUNIT2 + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 6 the work starts at the details color column.
        if (oldVersion == 6 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_COLOR + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_HEATING + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_CONDITION + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_PRICEPERUNIT2 + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 7 the work starts at priceperunit2.
        if (oldVersion == 7 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_PRICEPERUNIT2 + " REAL DEFAULT 0");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 8 the work starts at the usage reset column.
        if (oldVersion == 8 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_RESET + " INTEGER DEFAULT 0");
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 9 the work starts at the settings table.
        if (oldVersion == 9 && newVersion == 15) {
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 10 the work starts at the costs table, which shows that versions up to 10
        // had no costs table.
        if (oldVersion == 10 && newVersion == 15) {
            db.execSQL(TABLE_COSTS_CREATE);
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 11 only the cache table and the later columns are missing.
        if (oldVersion == 11 && newVersion == 15) {
            db.execSQL(TABLE_CACHE_CREATE);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 12 the work starts at the decimals column.
        if (oldVersion == 12 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 13 the work starts at the comment column.
        if (oldVersion == 13 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // From version 14 only showcomment is missing.
        if (oldVersion == 14 && newVersion == 15) {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_SHOWCOMMENT + " INTEGER DEFAULT 0");
        }

        // Versions below 11 had no costs table, so each meter's prices are copied into one costs
        // row with validity 0. Because 0 is below any end-of-month time, getCostFromDate will
        // choose that row for any date until a newer record exists. The query lists every column
        // in details_columns, so it depends on the block above having added them.
        if (oldVersion < 11) {
            SQLiteDatabase mydbh = db;
            if (!mydbh.isOpen()) {
                mydbh = this.getWritableDatabase();
            }

            //get all meters and copy their prices into the costs table
            Cursor cursor = mydbh.query(DETAILS_TABLE_NAME, details_columns, null, null, null, null, DETAILS_ID + " ASC");
            // With no meters the loop is skipped and the cursor is just closed.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    try {
                        ContentValues values = new ContentValues();

                        // Indexes follow details_columns: 0 is the meter id that becomes
                        // costs.meterid; 4, 5 and 6 are the three base prices; 10, 11 and 12 are
                        // heating, condition and priceperunit2.
                        values.put(COSTS_METERID, cursor.getInt(0));
                        values.put(COSTS_PRICEPERUNIT, cursor.getDouble(4));
                        values.put(COSTS_PRICEPERMONTH, cursor.getDouble(5));
                        values.put(COSTS_MONTHPAYMENT, cursor.getDouble(6));
                        values.put(COSTS_HEATING, cursor.getDouble(10));
                        values.put(COSTS_CONDITION, cursor.getDouble(11));
                        values.put(COSTS_PRICEPERUNIT2, cursor.getDouble(12));
                        // Validity 0 makes this the oldest possible record, in force from the
                        // start of all readings.
                        values.put(COSTS_VALIDITY, 0);

                        mydbh.insert(COSTS_TABLE_NAME, null, values);
                    } catch (
                            SQLiteException ex) {
                        // A failed row is logged and the loop moves on, so other meters still get
                        // their cost record.
                        Log.e(TAG, "insert()", ex);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Tries to add three columns that the upgrade blocks also add, each in its own try. An
     * "already exists" error for one column is logged and does not stop the others, so the method
     * can be called repeatedly on any schema that has the two tables.
     */
    void updateMissingColumns() {
        try {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_DECIMALS + " INTEGER DEFAULT 1");
        } catch (Exception e) {
            Log.d("Error", "Column already availably");
        }
        try {
            db.execSQL("ALTER TABLE " + USAGE_TABLE_NAME + " ADD COLUMN " + USAGE_COMMENT);
        } catch (Exception e) {
            Log.d("Error", "Column already availably");
        }
        try {
            db.execSQL("ALTER TABLE " + DETAILS_TABLE_NAME + " ADD COLUMN " + DETAILS_INVTREND + " INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.d("Error", "Column already availably");
        }
    }

    //Datenbankfunktionen

    int isEntryAvailableOnDate(long type, long date) {

        // Returns the id of the latest reading of this meter type dated within the local calendar
        // day of date, or -1. The bounds are strict and run from 00:00:00 to 23:59:00, so a
        // reading stamped exactly at midnight, or in the last minute of the day, is not found.
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_DATE + " > " + getBeginOfDay(date) + " AND " + USAGE_DATE + " < " + getEndOfDay(date), null, null, null, USAGE_DATE + " DESC");

        int rowID = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Index 0 is the id; with several readings that day, the DESC order returns the latest
            // one.
            rowID = cursor.getInt(0);
        }
        cursor.close();
        return rowID;
    }

    /**
     * Stores one reading and returns its row id, or -1 when the insert fails. The type is used as
     * the meter id for invalidateCache, so usage rows are keyed by the meter's details id in this
     * column. Backup runs only when both the preference and the backup argument are true, and the
     * cache is cleared even when the insert failed.
     */
    long insertUsage(long date, long type, double value, long reported, double upload, long reset, String comment, boolean backup) {

        long rowID = -1L;
        try {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }
            Log.d(TAG, "Pfad: " + db.getPath());

            ContentValues values = new ContentValues();

            values.put(USAGE_DATE, date);
            values.put(USAGE_TYPE, type);
            values.put(USAGE_VALUE, value);
            values.put(USAGE_REPORTED, reported);
            values.put(USAGE_UPLOAD, upload);
            values.put(USAGE_RESET, reset);
            values.put(USAGE_COMMENT, comment);

            rowID = db.insert(USAGE_TABLE_NAME, null, values);
        } catch (
                SQLiteException ex) {
            Log.e(TAG, "insert()", ex);
        } finally {
            Log.d(TAG, "insert(): rowID=" + rowID);
        }

        MyPreferences preferences = new MyPreferences(mContext);

        // The backup argument lets a caller skip the file copy for this insert while still keeping
        // the cache consistent.
        if (preferences.autoBackup && backup) {
            autoBackupDB();
        }

        // Cached values for this meter are derived from its readings, so they are dropped after
        // any change.
        invalidateCache(type);
        return rowID;
    }

    /**
     * Changes date, value, reported, upload and comment of one reading by id. The type argument is
     * not written; it only selects which meter's cache to clear, and the reset flag stays as
     * stored. A wrong type leaves stale cache rows for the real meter.
     */
    void updateUsage(long id, long date, double value, long reported, double upload, long type, String comment) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(USAGE_DATE, date);
        values.put(USAGE_VALUE, value);
        values.put(USAGE_REPORTED, reported);
        values.put(USAGE_UPLOAD, upload);
        values.put(USAGE_COMMENT, comment);
        Log.d("comment", "Comment updateUsage: " + comment);
        // Returns the number of rows changed: 0 when no reading has this id, 1 otherwise.
        int rowIDupdate = db.update(USAGE_TABLE_NAME, values, USAGE_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "update(): id = " + id + " -> " + rowIDupdate);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

        invalidateCache(type);
    }

    /**
     * Removes one reading by id; type is used only to clear that meter's cache, so it must match
     * the deleted row's type.
     */
    void deleteUsage(long id, long type) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        int rowIDdelete = db.delete(USAGE_TABLE_NAME, USAGE_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "delete(): id=" + id + " -> " + rowIDdelete);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

        invalidateCache(type);
    }


    /**
     * Newest first. For two readings with the same date, a row with a nonzero reset comes first.
     * The caller must close the cursor.
     */
    Cursor getAllUsageEntries(long type) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + type, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");
    }

    /**
     * BETWEEN includes both ends, so readings stamped exactly at firstDate or lastDate are
     * returned. The caller closes the cursor.
     */
    Cursor getUsageBetween(long type, long firstDate, long lastDate) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + type + " AND " + USAGE_DATE + " BETWEEN " + firstDate + " AND " + lastDate, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");
    }

    /**
     * At most one row, since the id is the primary key; the caller closes the cursor.
     */
    Cursor getUsageEntryById(long id) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(USAGE_TABLE_NAME, usage_columns, USAGE_ID + " = " + id, null, null, null, USAGE_DATE + " ASC");
    }

    /**
     * Returns the value column (index 3) of one reading, or 0.0 when the id is not found, which
     * looks the same as a stored value of 0.
     */
    double getUsageValueById(long id) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_ID + " = " + id, null, null, null, USAGE_DATE + " ASC");

        double value = 0.0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getDouble(3);
        }
        cursor.close();
        return value;
    }

    /**
     * Earliest reading date of the meter, or 0 when it has no readings.
     */
    long getFirstDate(int meterType) {

        long value;

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + meterType, null, null, null, USAGE_DATE + " ASC");

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(1);
            } else {
                value = 0;
            }
            cursor.close();
            return value;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Uses the same ordering as getAllUsageEntries, so when two readings share the latest date the
     * reset row's value is returned. Returns 0 for a meter without readings.
     */
    double getLastValue(long type) {

        double value;

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + type, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                value = cursor.getDouble(3);
            } else {
                value = 0;
            }
            cursor.close();
            return value;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Latest reading date, or 0 if none. Unlike getLastValue there is no reset tiebreak, which
     * does not matter here because only the date is read.
     */
    long getLastDate(long type) {

        long date;

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + type, null, null, null, USAGE_DATE + " DESC");

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                date = cursor.getLong(1);
            } else {
                date = 0;
            }
            cursor.close();
            return date;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Returns {date moved to 12:00, value, upload, reported} of the latest reading strictly before
     * date, or null when none exists. When the flag is set and the newest reading overall is a
     * reset row, reset rows are left out. Dates as doubles stay exact, since millisecond times are
     * far below 2^53.
     */
    double[] getUsageBeforeDate(long type, long date, boolean checkLastResetBool) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor;

        if (isLastEntryReplace(type) && checkLastResetBool) {
            cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_RESET + "=0 AND " + USAGE_DATE + " < " + date, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");
        } else {
            cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_DATE + " < " + date, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");
        }

        double[] values = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Indexes follow usage_columns: 1 date, 3 value, 5 upload, 4 reported, which is the
            // order callers unpack.
            values = new double[]{normalizeDate(cursor.getLong(1)), cursor.getDouble(3), cursor.getDouble(5), cursor.getInt(4)};
            cursor.close();
        } else {
            cursor.close();
        }

        return values;
    }

    /**
     * Mirror of getUsageBeforeDate: returns the same four-value array for the earliest qualifying
     * reading strictly after date, or null.
     */
    double[] getUsageAfterDate(long type, long date, boolean checkLastResetBool) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor;

        if (isLastEntryReplace(type) && checkLastResetBool) {
            cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_RESET + "=0 AND " + USAGE_DATE + " > " + date, null, null, null, USAGE_DATE + " ASC, " + USAGE_RESET + " ASC");
        } else {
            cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_DATE + " > " + date, null, null, null, USAGE_RESET + " ASC, " + USAGE_DATE + " ASC");
        }

        double[] values = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            values = new double[]{normalizeDate(cursor.getLong(1)), cursor.getDouble(3), cursor.getDouble(5), cursor.getInt(4)};
            cursor.close();
        } else {
            cursor.close();
        }

        return values;
    }

    /**
     * Returns true when the newest reading of the meter, with the same date then reset ordering as
     * getLastValue, has a nonzero reset column. Returns false for a meter without readings.
     */
    public boolean isLastEntryReplace(long type) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + " = " + type, null, null, null, USAGE_DATE + " DESC, " + USAGE_RESET + " DESC");

        if (cursor.getCount() > 0) {
            long reset;
            if (cursor.moveToFirst()) {
                reset = cursor.getLong(6);
            } else {
                reset = 0;
            }
            cursor.close();
            return reset != 0;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Sums the upload column of the meter's readings dated strictly before date; with upload
     * values 1.5 and 2.0 before date the result is 3.5. Returns 0.0 when none match, and a NULL
     * upload counts as 0.
     */
    double countUploadsToDate(long type, long date) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type + " AND " + USAGE_DATE + " < " + date, null, null, null, USAGE_DATE + " ASC");

        double values = 0.0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                values = values + cursor.getDouble(5);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
        }

        return values;
    }

    /**
     * Same sum as countUploadsToDate without the date bound.
     */
    double countAllUploads(long type) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
        Cursor cursor = db.query(USAGE_TABLE_NAME, usage_columns, USAGE_TYPE + "=" + type, null, null, null, USAGE_DATE + " ASC");

        double values = 0.0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                values = values + cursor.getDouble(5);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
        }

        return values;
    }

    /**
     * Adds a meter at the end of the user's order. Its sortorder is the row count before the
     * insert, so with meters at orders 0, 1 and 2 the new one gets 3. Other columns keep NULL or
     * their defaults until updateMeter fills them, and an insert failure is only logged.
     */
    void addMeter(String meterName, String meterNumber, String unit, double priceperunit, double pricepermonth, double monthpayment, long type) {

        long rowID = -1L;
        try {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }
            Log.d(TAG, "Pfad: " + db.getPath());

            ContentValues values = new ContentValues();

            values.put(DETAILS_METERNAME, meterName);
            values.put(DETAILS_METERNUMBER, meterNumber);
            values.put(DETAILS_UNIT, unit);
            values.put(DETAILS_PRICEPERUNIT, priceperunit);
            values.put(DETAILS_PRICEPERMONTH, pricepermonth);
            values.put(DETAILS_MONTHPAYMENT, monthpayment);
            values.put(DETAILS_TYPE, type);
            // Counted before the insert; if earlier deletions left gaps, this value may collide
            // with an existing order until reorderMeter renumbers.
            values.put(DETAILS_ORDER, DatabaseUtils.queryNumEntries(db, DETAILS_TABLE_NAME));

            rowID = db.insert(DETAILS_TABLE_NAME, null, values);
        } catch (
                SQLiteException ex) {
            Log.e(TAG, "insert()", ex);
        } finally {
            Log.d(TAG, "insert(): rowID=" + rowID);
        }
        MyPreferences preferences = new MyPreferences(mContext);
        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * Overwrites every editable column of one meter but leaves sortorder alone; reorderMeter owns
     * that column.
     */
    void updateMeter(int id, String meterName, String meterNumber, String unit, double priceperunit, double pricepermonth, double monthpayment, int type, int color, double heating, double condition, double priceperunit2, int decimals, int inverse, int showcomment) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        ContentValues values = new ContentValues();

        values.put(DETAILS_METERNAME, meterName);
        values.put(DETAILS_METERNUMBER, meterNumber);
        values.put(DETAILS_UNIT, unit);
        values.put(DETAILS_PRICEPERUNIT, priceperunit);
        values.put(DETAILS_PRICEPERUNIT2, priceperunit2);
        values.put(DETAILS_PRICEPERMONTH, pricepermonth);
        values.put(DETAILS_MONTHPAYMENT, monthpayment);
        values.put(DETAILS_TYPE, type);
        values.put(DETAILS_COLOR, color);
        values.put(DETAILS_HEATING, heating);
        values.put(DETAILS_CONDITION, condition);
        values.put(DETAILS_DECIMALS, decimals);
        values.put(DETAILS_INVTREND, inverse);
        values.put(DETAILS_SHOWCOMMENT, showcomment);
        Log.d("decimal", "" + decimals);

        int rowIDupdate = db.update(DETAILS_TABLE_NAME, values, DETAILS_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "update(): id = " + id + " -> " + rowIDupdate);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * At most one row; the caller closes the cursor.
     */
    Cursor getMeterById(long id) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(DETAILS_TABLE_NAME, details_columns, DETAILS_ID + " = " + id, null, null, null, DETAILS_ID + " ASC");
    }

    /**
     * Ordered by sortorder; reorderMeter's positions refer to this order.
     */
    Cursor getAllMeters() {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(DETAILS_TABLE_NAME, details_columns, null, null, null, null, DETAILS_ORDER + " ASC");
    }

    /**
     * Removes only the details row; usage, costs and cache rows keyed by this id are not touched
     * here.
     */
    void deleteMeter(long id) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        int rowIDdelete = db.delete(DETAILS_TABLE_NAME, DETAILS_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "delete(): id=" + id + " -> " + rowIDdelete);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * Moves the meter at position from, counted in getAllMeters order, to order value to, and
     * renumbers the rest 0, 1, 2 and so on, skipping to. With A, B, C, D and from=0, to=2: A gets
     * 2, then B 0, C 1, and D 3 after the skip, giving B, C, A, D. Positions must lie within the
     * row count.
     */
    void reorderMeter(int from, int to) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = getAllMeters();
        // Selects the moved meter; the row ids are read from this cursor opened before any update.
        cursor.moveToPosition(from);

        ContentValues values = new ContentValues();
        values.put(DETAILS_ORDER, to);
        db.update(DETAILS_TABLE_NAME, values, DETAILS_ID + " = ?", new String[]{Long.toString(cursor.getInt(0))});
        Log.d("moved", "id: " + cursor.getInt(0) + " from " + cursor.getInt(7) + " to " + to);
        int neworder = 0;
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            // Leaves the target slot free for the moved meter, so orders stay unique and
            // contiguous.
            if (neworder == to) {
                neworder++;
            }
            // The moved meter already has its new order and is skipped in the renumbering.
            if (i != from) {
                ContentValues values1 = new ContentValues();
                values1.put(DETAILS_ORDER, neworder);
                db.update(DETAILS_TABLE_NAME, values1, DETAILS_ID + " = ?", new String[]{Long.toString(cursor.getInt(0))});
                Log.d("moved", "id: " + cursor.getInt(0) + " from " + cursor.getInt(7) + " to " + neworder);
                neworder++;
            }

            cursor.moveToNext();
        }
        cursor.close();

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * Closes the handle and deletes the database file. The next method that finds the handle
     * closed calls getWritableDatabase, which creates a fresh file through onCreate with the
     * single starting meter.
     */
    void resetDB() {
        db.close();
        mContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Copies the content behind the URI over the database file and returns true, or false on any
     * exception. A partial copy can remain after a failure. Reopening the copied file runs
     * onUpgrade when its stored version is older. The db field still references the closed handle,
     * and the next call reopens it.
     */
    boolean importDatabase(Uri dbPath) throws IOException {

        // destination path (already database will be copied to this location)
        String outFileName = mContext.getDatabasePath(DATABASE_NAME).getPath();

        // Close the SQLiteOpenHelper so it will commit the created empty
        // database to internal storage.
        close();
        File newDb = new File(outFileName);
        try {
            try (InputStream from = mContext.getContentResolver().openInputStream(dbPath);
                 FileOutputStream to = new FileOutputStream(newDb)) {
                // Copies the whole stream. A failing openInputStream or copy ends in the catch and
                // the method returns false.
                IOUtils.copy(from, to);
            }
            // Access the copied database so SQLiteHelper
            // will cache it and mark it as created.
            getWritableDatabase().close();
            return true;
        } catch (Exception ex) {
            Log.d("File copy failed", ex.toString());
            return false;
        }

    }

    /**
     * Splits date into local year, month and day using the default time zone, then rebuilds that
     * day's 00:00:00 with milliseconds cleared.
     */
    private long getBeginOfDay(long date) {
        int year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(date));
        int month = Integer.parseInt(new SimpleDateFormat("MM", Locale.getDefault()).format(date));
        int day = Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault()).format(date));

        return getTimeMilliFromDate(year, month, day, 0, 0);
    }

    /**
     * Same split as getBeginOfDay, rebuilt at 23:59:00, not 23:59:59.
     */
    private long getEndOfDay(long date) {
        int year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(date));
        int month = Integer.parseInt(new SimpleDateFormat("MM", Locale.getDefault()).format(date));
        int day = Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault()).format(date));

        return getTimeMilliFromDate(year, month, day, 23, 59);
    }

    /**
     * Returns 23:59:59 on the last day of date's month in the default time zone. Calendar.set does
     * not clear milliseconds, so those carry over from date.
     */
    private long getEndOfMonth(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Takes a 1-based month and passes month - 1 because Calendar months start at 0.
     * Calendar.getInstance carries the current milliseconds, so dividing and multiplying by 1000
     * clears them: 1234567 becomes 1234000.
     */
    private long getTimeMilliFromDate(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return ((calendar.getTimeInMillis() / 1000) * 1000);
    }

    /**
     * Sets only the hour to 12 and keeps minutes, seconds and milliseconds, so 08:15:30 becomes
     * 12:15:30 on the same local day.
     */
    private long normalizeDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTimeInMillis();
    }

    /**
     * Counts meters by running the full ordered query and reading its row count.
     */
    int getNumberOfMeters() {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.query(DETAILS_TABLE_NAME, details_columns, null, null, null, null, DETAILS_ORDER + " ASC");

        int returns = cursor.getCount();
        cursor.close();

        return returns;
    }

    /**
     * Upserts by name: it inserts when no row has this name, otherwise it updates every row with
     * it. On the update path rowID stays -1, so the log shows -1 for an update.
     */
    void insertSettings(String name, String value) {

        long rowID = -1L;
        try {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }

            ContentValues values = new ContentValues();

            values.put(SETTINGS_NAME, name);
            values.put(SETTINGS_VALUE, value);

            String whereClause = SETTINGS_NAME + " = ?";
            String[] whereArgs = new String[]{name};
            if (!isSettingAvailable(name)) {
                rowID = db.insert(SETTINGS_TABLE_NAME, null, values);
            } else {
                db.update(SETTINGS_TABLE_NAME, values, whereClause, whereArgs);
            }

        } catch (
                SQLiteException ex) {
            Log.e(TAG, "insert()", ex);
        } finally {
            Log.d(TAG, "insert(): rowID=" + rowID);
        }
    }

    /**
     * Returns the value of the lowest-id row with this name, or an empty string when the name is
     * absent.
     */
    String getSettingFromName(String name) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        String whereClause = SETTINGS_NAME + " =?";
        Cursor cursor = db.query(SETTINGS_TABLE_NAME, settings_columns, whereClause, new String[]{name}, null, null, SETTINGS_ID + " ASC");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String returns = cursor.getString(2);
            cursor.close();
            return returns;
        } else {
            cursor.close();
            return "";
        }
    }

    /**
     * True when at least one settings row has this name; insertSettings uses it to choose insert
     * or update.
     */
    boolean isSettingAvailable(String name) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        String whereClause = SETTINGS_NAME + " =?";
        Cursor cursor = db.query(SETTINGS_TABLE_NAME, settings_columns, whereClause, new String[]{name}, null, null, SETTINGS_ID + " ASC");

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Makes up to two backups: a local file copy and a Drive upload. settingsToDB runs first, so
     * any database changes it makes are in the copy. The Drive part only starts asynchronous
     * tasks, so this method returns before the upload ends.
     */
    void autoBackupDB() {
        MyPreferences prefs = new MyPreferences(mContext);
        prefs.settingsToDB();

        try {
            // In WAL mode recent commits can sit in the -wal file; the checkpoint moves them into
            // the main file, which is what gets copied.
            writeWALtoDB();

            // The preference must hold a tree URI string that URLUtil accepts; otherwise a toast
            // is shown and the Drive step still runs.
            if (URLUtil.isValidUrl(prefs.backupFolder)) {
                Calendar calendar = Calendar.getInstance();
                // Time-stamped to the second, so names sort by creation time.
                String filename = "vrdb_auto_backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(calendar.getTime()) + ".db";

                //get external file writer
                Log.d("Backup Folder", prefs.backupFolder);
                DocumentFile source = DocumentFile.fromTreeUri(mContext, Uri.parse(prefs.backupFolder));

                DocumentFile backupFolder;
                // The AutoBackup subfolder is looked up and created on first use.
                if (source.findFile("AutoBackup") == null) {
                    backupFolder = source.createDirectory("AutoBackup");
                } else {
                    backupFolder = source.findFile("AutoBackup");
                }

                DocumentFile file = backupFolder.createFile("text/*", filename);

                try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(file.getUri(), "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {

                    //delete oldest backup file
                    DocumentFile[] files = backupFolder.listFiles();
                    // The new, still empty file was created before this listing, so it counts too.
                    // When more than nine files exist, the one with the oldest lastModified is
                    // deleted: ten files become nine. The new file is the newest, so it is not the
                    // one chosen.
                    if (files.length > 9) {
                        // Linear scan for the minimum, starting from the first entry; on equal
                        // times the earlier index stays.
                        long tmin = files[0].lastModified();
                        int oldestIndex = 0;
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].lastModified() < tmin) {
                                tmin = files[i].lastModified();
                                oldestIndex = i;
                            }
                        }
                        files[oldestIndex].delete();
                    }

                    File currentDB = mContext.getDatabasePath(DATABASE_NAME);

                    // Copies the full file from offset 0 through file channels; the output channel
                    // is closed along with fileOutputStream.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel()) {
                        FileChannel dst = fileOutputStream.getChannel();
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            } else {
                // Shown on whatever thread calls this method, so callers need to be on a thread
                // with a Looper for the toast.
                Toast.makeText(mContext, R.string.toast_autobackup_not_possible, Toast.LENGTH_LONG).show();
            }

            // Runs whether or not the local copy happened, and needs an account already signed in
            // through Google Sign-In.
            if (prefs.driveBackup) {
                // Use the authenticated account to sign in to the Drive service.
                GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext());

                if (googleAccount == null) {
                    Toast.makeText(dbContext, R.string.toast_drivebackup_not_possible, Toast.LENGTH_LONG).show();
                } else {
                    // A new Drive client is built for each backup from the last signed-in account
                    // and replaces the field.
                    mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(MainActivity.getAppContext(), googleAccount, "Verbrauchsrechner"));

                    // Asynchronous chain: find or create the app folder, then the Autobackup
                    // folder inside it, then start pruning and the upload. Each step runs in the
                    // previous step's success callback, and a failure is only logged.
                    mDriveServiceHelper.createFolderIfNotExist("Verbrauchsrechner", null).addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                        @Override
                        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                            folderID = googleDriveFileHolder.getId();
                            mDriveServiceHelper.createFolderIfNotExist("Autobackup", folderID).addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                @Override
                                public void onSuccess(final GoogleDriveFileHolder googleDriveFileHolder) {

                                    Calendar calendar = Calendar.getInstance();
                                    String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(calendar.getTime());

                                    Gson gson = new Gson();

                                    // Switches folderID to the Autobackup folder, so
                                    // uploadFileToFolder below writes there and not into the app
                                    // folder.
                                    folderID = googleDriveFileHolder.getId();

                                    // Pruning uses the folder listing. The upload below starts
                                    // without waiting for this listing or for the delete.
                                    mDriveServiceHelper.queryFiles(folderID).addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                        @Override
                                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolder) {
                                            Gson gson = new Gson();
                                            Log.d(TAG, "Drive: " + gson.toJson(googleDriveFileHolder));

                                            // Same rule as the local folder: above nine files the
                                            // one with the smallest modified time is removed.
                                            if (googleDriveFileHolder.size() > 9) {
                                                long tmin = googleDriveFileHolder.get(0).getModifiedTime().getValue();
                                                int oldestIndex = 0;
                                                for (int i = 0; i < googleDriveFileHolder.size(); i++) {
                                                    if (googleDriveFileHolder.get(i).getModifiedTime().getValue() < tmin) {
                                                        tmin = googleDriveFileHolder.get(i).getModifiedTime().getValue();
                                                        oldestIndex = i;
                                                    }
                                                }

                                                // Only a successful delete is logged; a failed
                                                // delete is ignored.
                                                mDriveServiceHelper.deleteFolderFile(googleDriveFileHolder.get(oldestIndex).getId())
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void avoid) {
                                                                Log.d(TAG, "Drive: deleted oldest file");
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception exception) {
                                                            }
                                                        });
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                        }
                                    });

                                    // Same name pattern as the local copy, so both places use
                                    // matching file names.
                                    String fileName = "vrdb_auto_backup_" + filename + ".db";

                                    // Uploads the file as it is at the time this callback runs;
                                    // the WAL checkpoint happened earlier, when the backup
                                    // started.
                                    File currentDB = dbContext.getDatabasePath(DATABASE_NAME);
                                    uploadFileToFolder(currentDB, fileName);
                                    Log.d(TAG, "onSuccess: " + gson.toJson(googleDriveFileHolder));
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d(TAG, "onFailure: " + e.getMessage());
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "onFailure: " + e.getMessage());
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rawQuery does not execute until the cursor is stepped, so moveToFirst is what actually runs
     * the checkpoint. The default checkpoint mode does not wait for readers or writers.
     */
    void writeWALtoDB() {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor cursor = db.rawQuery("pragma wal_checkpoint", null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Depends on mDriveServiceHelper and folderID already being set, as autoBackupDB does before
     * calling it. The result is only logged.
     */
    void uploadFileToFolder(File file, String filename) {
        mDriveServiceHelper.uploadFile(file, "application/x-sqlite3", filename, folderID)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Gson gson = new Gson();
                        Log.d(TAG, "Drive: " + gson.toJson(googleDriveFileHolder));
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Drive: " + e.getMessage());
            }
        });
    }

    /**
     * Price records of one meter, newest validity first; the caller closes the cursor.
     */
    Cursor getAllCosts(int meterId) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(COSTS_TABLE_NAME, costs_columns, COSTS_METERID + " = " + meterId, null, null, null, COSTS_VALIDITY + " DESC");
    }

    /**
     * Returns at most one row: the newest record whose validity is before the end of date's month.
     * Because the bound is the month's end, a record valid from the 15th already applies to a date
     * on the 3rd of that month.
     */
    Cursor getCostFromDate(int id, long date) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(COSTS_TABLE_NAME, costs_columns, COSTS_METERID + " = " + id + " AND " + COSTS_VALIDITY + " < " + getEndOfMonth(date), null, null, null, COSTS_VALIDITY + " DESC", "1");
    }

    /**
     * At most one row by primary key; the caller closes the cursor.
     */
    Cursor getCostById(long id) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(COSTS_TABLE_NAME, costs_columns, COSTS_ID + " = " + id, null, null, null, COSTS_ID + " ASC");
    }

    /**
     * Creates a price record valid from today at 12:00 and returns its id. Prices are copied from
     * the meter's newest record, or set to 0 when it has none.
     */
    long insertNewCost(int id) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based and getTimeMilliFromDate subtracts 1, hence the + 1.
        long date = getTimeMilliFromDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 12, 0);

        ContentValues values = new ContentValues();
        values.put(COSTS_METERID, id);
        values.put(COSTS_VALIDITY, date);

        // Queried before the insert, so the copied prices come from the previous newest record,
        // not the new one.
        Cursor cursor = db.query(COSTS_TABLE_NAME, costs_columns, COSTS_METERID + " = " + id, null, null, null, COSTS_VALIDITY + " DESC");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            values.put(COSTS_PRICEPERUNIT, cursor.getDouble(2));
            values.put(COSTS_PRICEPERMONTH, cursor.getDouble(3));
            values.put(COSTS_MONTHPAYMENT, cursor.getDouble(4));
            values.put(COSTS_HEATING, cursor.getDouble(5));
            values.put(COSTS_CONDITION, cursor.getDouble(6));
            values.put(COSTS_PRICEPERUNIT2, cursor.getDouble(7));
        } else {
            values.put(COSTS_PRICEPERUNIT, 0);
            values.put(COSTS_PRICEPERMONTH, 0);
            values.put(COSTS_MONTHPAYMENT, 0);
            values.put(COSTS_HEATING, 0);
            values.put(COSTS_CONDITION, 0);
            values.put(COSTS_PRICEPERUNIT2, 0);
        }
        long newID = db.insert(COSTS_TABLE_NAME, null, values);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }
        return newID;
    }

    /**
     * Overwrites every price column and the validity of one record; changing validity changes
     * which record getCostFromDate picks.
     */
    void updateCost(long id, double priceperunit, double pricepermonth, double monthpayment, double heating, double condition, double priceperunit2, long validity) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        ContentValues values = new ContentValues();

        values.put(COSTS_PRICEPERUNIT, priceperunit);
        values.put(COSTS_PRICEPERUNIT2, priceperunit2);
        values.put(COSTS_PRICEPERMONTH, pricepermonth);
        values.put(COSTS_MONTHPAYMENT, monthpayment);
        values.put(COSTS_HEATING, heating);
        values.put(COSTS_CONDITION, condition);
        values.put(COSTS_VALIDITY, validity);

        int rowIDupdate = db.update(COSTS_TABLE_NAME, values, COSTS_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "update(): id = " + id + " -> " + rowIDupdate);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * Removes one price record by id. Dates that used it fall back to the next older record, or to
     * none.
     */
    void deleteCost(long id) {
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        int rowIDdelete = db.delete(COSTS_TABLE_NAME, COSTS_ID + " = ?", new String[]{Long.toString(id)});
        Log.d(TAG, "delete(): id=" + id + " -> " + rowIDdelete);

        MyPreferences preferences = new MyPreferences(mContext);

        if (preferences.autoBackup) {
            autoBackupDB();
        }

    }

    /**
     * Cache rows of one meter with dates in the inclusive range, newest first; the caller closes
     * the cursor.
     */
    Cursor getValueFromCache(long meterId, long date1, long date2) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        return db.query(CACHE_TABLE_NAME, cache_columns, CACHE_METERID + " = " + meterId + " AND " + CACHE_DATE + " BETWEEN " + date1 + " AND " + date2, null, null, null, CACHE_DATE + " DESC");
    }

    /**
     * Clears every cached row for the meter, whatever its date. The usage insert, update and
     * delete methods and a change of the averaging setting call this.
     */
    void invalidateCache(long meterId) {

        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }

        //delete all cached values for this meter
        db.delete(CACHE_TABLE_NAME, CACHE_METERID + " = ?", new String[]{Long.toString(meterId)});
        Log.d(TAG, "Cache deleted for meterId: " + meterId);
    }

    /**
     * Appends one cache row and returns its id, or -1 on failure. Neither an existing row for the
     * same meter and date nor the backup preference is checked.
     */
    long insertCacheValue(long meterid, long date, double value) {
        long rowID = -1L;
        try {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }
            Log.d(TAG, "Pfad: " + db.getPath());

            ContentValues values = new ContentValues();

            values.put(CACHE_DATE, date);
            values.put(CACHE_METERID, meterid);
            values.put(CACHE_VALUE, value);

            rowID = db.insert(CACHE_TABLE_NAME, null, values);
        } catch (
                SQLiteException ex) {
            Log.e(TAG, "insert()", ex);
        } finally {
            Log.d(TAG, "insert(): rowID=" + rowID);
        }
        return rowID;
    }

}
