/*
 * Shows one meter's readings as a list under a two-page swipe header. It lets the user add, edit
 * and delete readings, edit the meter and its cost periods, export and import semicolon-separated
 * files, and light the camera torch while a reading dialog is open. updateDisplay is the hub: it
 * reloads the meter row and every usage row from MyDBHandler, rebuilds the Value list through
 * ConsumptionCalculator and recreates the header pages, and each dialog that writes a reading or
 * the meter calls it afterwards. The dialogs share state through fields such as mSelectedDate,
 * mValidity and mSpinnerTypeID, so each dialog sets them before its callbacks read them. The
 * camera is opened asynchronously by initCamera, and startFlash and stopFlash only take effect
 * once both camera callbacks have stored the device, the request builder and the session.
 */
package de.valmebex.verbrauchsrechner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chuross.library.ExpandableLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Serves as its own list click listener and its own dialog cancel listener. The reading dialogs
 * register it through setOnCancelListener, so onCancel turns the torch off when such a dialog is
 * closed by back or by a touch outside it.
 */
public class MeterActivity extends AppCompatActivity implements ListView.OnItemClickListener, DialogInterface.OnCancelListener {

    private static final long DAYINMILLI = 86400000L;
    /**
     * Backing list of mValueAdapter. updateDisplay clears and refills it in place so the adapter
     * keeps the same reference. While the header is attached, index i of this list is shown at
     * list position i + 1.
     */
    ArrayList<Value> values;
    private int mMeterId;
    ListView mListView;
    /**
     * Date of the reading being entered or edited. showAddEntryDialog and the date pickers set it
     * to 12:00 local time, and showEditEntryDialog takes it from the stored row. The save buttons
     * read it back.
     */
    private long mSelectedDate = 0L;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Page count of the header pager, and also the number of dots that drawDots draws.
     */
    private static final int NUM_PAGES = 2;
    private ViewGroup mDotsLayout;
    private String mMeterName;
    ActionBar mActionBar;
    /**
     * Meter type taken from the intent and replaced when the meter dialog saves. It selects which
     * input fields, CSV columns and plausibility rule apply.
     */
    private int mMeterType;
    private CameraDevice mCameraDevice;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mBuilder;
    /**
     * Decides whether the reading dialogs show the torch switch. It is set in onCreate and
     * refreshed by onRequestPermissionsResult.
     */
    private boolean mIsCameraGranted = false;
    /**
     * Header holding the pager and the dots. It is attached to the list only while the meter has
     * readings.
     */
    private View mViewHeader;
    /**
     * Start month of the cost period in the open cost editor. It is loaded from the cost row,
     * changed by the month picker and written back when the editor saves.
     */
    private long mValidity = 0;
    /**
     * Request code for the document picker, matched again in onActivityResult.
     */
    private static final int PICK_CSV_FILE = 333;
    private int mMeterColor = 0;
    private String mUnit;
    private int mDecimals;
    private int mShowComment = 0;
    /**
     * Meter type as chosen in the meter dialog's spinner. The spinner's enabled rules and the cost
     * editor's visible fields read it, and it becomes mMeterType when the meter dialog saves. It
     * stays 0 until the meter dialog is first opened.
     */
    private long mSpinnerTypeID = 0;
    private final boolean mMeterReplace = false;
    ExpandableLayout expandableMeterDetails;
    ExpandableLayout expandablePrizeDetails;
    private CameraManager mCameraManager;
    private MyDBHandler mDBHandler;
    MyPreferences prefs;
    ValueAdapter mValueAdapter;
    /**
     * Creation time that the elapsed-time log lines subtract from the current time.
     */
    private long timeStamp = 0;

    /**
     * Reads id, name, type, color and comment flag from the intent extras, which must be present
     * because getExtras is dereferenced directly. Unit and decimals are not passed in:
     * updateDisplay loads them from the database when onResume runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeStamp = System.currentTimeMillis();
        setContentView(R.layout.activity_meter);

        prefs = new MyPreferences(this);
        mDBHandler = MyDBHandler.getInstance(getApplicationContext());

        Intent startingIntent = getIntent();
        Bundle b = startingIntent.getExtras();
        mMeterId = b.getInt("meter_id");
        mMeterName = b.getString("meter_name");
        mMeterType = b.getInt("meter_type");
        mMeterColor = b.getInt("meter_color");
        mShowComment = b.getInt("show_comment");

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(mMeterName);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setNotificationBarColor();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEntryDialog();
            }
        });
        // Default date before any dialog runs; showAddEntryDialog overwrites it with today at
        // noon.
        mSelectedDate = System.currentTimeMillis();

        // When the permission is missing, this call also starts the permission request or its
        // rationale dialog. The answer arrives later in onRequestPermissionsResult.
        mIsCameraGranted = isCameraPermissionGranted(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because it is added to the ListView as a header view, not
        // placed in the activity layout.
        mViewHeader = inflater.inflate(R.layout.header_meter, null);

        mDotsLayout = mViewHeader.findViewById(R.id.dots);
        mPager = mViewHeader.findViewById(R.id.viewpager);
        // The adapter reads the activity's fields when it creates each page, so every page shows
        // the meter data current at that moment.
        mPagerAdapter = new MeterActivity.ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        values = new ArrayList<>();
        mValueAdapter = new ValueAdapter(this, values);
        mListView = findViewById(R.id.value_list);
        mListView.setAdapter(mValueAdapter);

        Log.d("Timestamp", "onCreate: " + (System.currentTimeMillis() - timeStamp));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_meter, menu);
        return true;
    }

    /**
     * Export and import catch their own exceptions and then fall through to the superclass call
     * instead of returning true. The chart and monthly screens receive the meter data as extras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.meter_settings) {
            showEditMeterDialog();
            return true;
        } else if (id == R.id.meter_export) {
            try {
                exportCSV();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.meter_import) {
            try {
                importCheckDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_show_chart) {
            Intent i = new Intent(getApplicationContext(), ChartActivity.class);
            i.putExtra("meter_id", mMeterId);
            i.putExtra("meter_name", mMeterName);
            i.putExtra("meter_color", mMeterColor);
            startActivity(i);
            return true;
        } else if (id == R.id.action_show_monthly) {
            Intent i = new Intent(getApplicationContext(), MonthlyActivity.class);
            i.putExtra("meter_id", mMeterId);
            i.putExtra("meter_name", mMeterName);
            i.putExtra("meter_unit", mUnit);
            i.putExtra("meter_decimals", mDecimals);
            i.putExtra("meter_color", mMeterColor);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The torch is turned off whenever the activity leaves the foreground. stopFlash catches the
     * exception raised when no camera session exists yet.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopFlash();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopFlash();

    }

    /**
     * Reloads everything on each resume, so changes made in the chart or monthly screens show up
     * on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateDisplay();
        Log.d("Timestamp", "onResume: " + (System.currentTimeMillis() - timeStamp));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_valuelist, menu);
    }

    /**
     * The header takes list position 0, so the long-pressed row is values[position − 1]. For
     * example, position 3 maps to values index 2.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            showEditEntryDialog((values.get(info.position - 1).getId()));
            return true;
        } else if (itemId == R.id.action_delete) {
            deleteValueDialog((values.get(info.position - 1).getId()));
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Rebuilds the screen from the database: the meter title, unit and decimals from the meter
     * row, the header pages, and one Value per usage row. In a usage row, as read below, column 1
     * is the date, 3 the reading, 4 the reported flag, 5 the second value, 6 the replaced flag and
     * 7 the comment.
     */
    @SuppressLint("DefaultLocale")
    void updateDisplay() {
        setNotificationBarColor();
        mDBHandler = MyDBHandler.getInstance(this);
        ConsumptionCalculator calc = new ConsumptionCalculator(MeterActivity.this);
        Cursor meter = mDBHandler.getMeterById(mMeterId);
        // Meter column 1 is the title, 3 the unit and 13 the decimal count that every
        // formatDoubleToX call in this method uses.
        meter.moveToFirst();
        mActionBar.setTitle(meter.getString(1));
        mUnit = meter.getString(3);
        mDecimals = meter.getInt(13);
        meter.close();

        try {
            // getItemPosition returns POSITION_NONE, so this recreates both pages with the current
            // type, unit, color and decimals.
            mPagerAdapter.notifyDataSetChanged();
            drawDots(0);
            // The old listener is cleared first because updateDisplay runs on every resume, and
            // each run would otherwise add one more listener.
            mPager.clearOnPageChangeListeners();
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    drawDots(position);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        } catch (Exception e) {
            Log.d("adapter", e.toString());
        }

        Log.d("Timestamp", "updateDisplay - pager: " + (System.currentTimeMillis() - timeStamp));
        Cursor usageEntry = mDBHandler.getAllUsageEntries(mMeterId);
        int rows = usageEntry.getCount();

        Log.d("Timestamp", "updateDisplay - database: " + (System.currentTimeMillis() - timeStamp));
        if (rows > 0) {

            usageEntry.moveToFirst();
            values.clear();
            Log.d("testing", "rows > 0: " + rows);


            // Builds one Value per row in cursor order. A replaced row shows a fixed text as its
            // difference and no average. For any other row, the difference is the absolute gap
            // between getValuePlus and column 5. The daily average divides that gap by the
            // getDuration days, and zero days keeps the average at 0.0. For example, a gap of 30
            // over 10 days shows as 3 per day, with mDecimals places and the unit.
            for (int i = 0; i < rows; i++) {
                int id = usageEntry.getInt(0);
                String value = formatDoubleToX(usageEntry.getDouble(3), mDecimals);
                int reported = usageEntry.getInt(4);
                int replaced = usageEntry.getInt(6);
                String comment;
                // A null comment becomes an empty string, so no Value receives null.
                if (usageEntry.getString(7) != null) {
                    comment = usageEntry.getString(7);
                } else comment = "";
                String date = new SimpleDateFormat("dd.MM.yyyy").format(usageEntry.getLong(1));
                String difference;
                if (replaced == 1) {
                    difference = getString(R.string.textview_meter_replaced);
                } else {
                    double diffValue = Math.abs(calc.getValuePlus(mMeterId, usageEntry.getDouble(3), usageEntry.getLong(1)) - usageEntry.getDouble(5));
                    difference = formatDoubleToX(diffValue, mDecimals);
                }
                Log.d("Timestamp", "updateDisplay - entry mitte: " + (System.currentTimeMillis() - timeStamp));

                long days = calc.getDuration(mMeterId, usageEntry.getLong(1));
                double average = 0.0;
                if (days != 0) {
                    average = Math.abs((calc.getValuePlus(mMeterId, usageEntry.getDouble(3), usageEntry.getLong(1)) - usageEntry.getDouble(5)) / days);
                }
                String averagePerDay = "";
                if (replaced == 0) {
                    averagePerDay = getString(R.string.textview_average_usager_per_day, formatDoubleToX(average, mDecimals) + " " + mUnit);
                }
                values.add(new Value(id, value, date, difference, averagePerDay, mUnit, reported, replaced, mMeterColor, mShowComment, comment));

                usageEntry.moveToNext();
                Log.d("Timestamp", "updateDisplay - entry ende: " + (System.currentTimeMillis() - timeStamp));
            }
            usageEntry.close();
            Log.d("Timestamp", "updateDisplay - List: " + (System.currentTimeMillis() - timeStamp));

            try {
                // The check adds the header only once across repeated refreshes. The click
                // listener and the context menu are registered here, so they are set up once a
                // refresh has found rows.
                if (mListView.getHeaderViewsCount() < 1) {
                    mListView.addHeaderView(mViewHeader);
                }
                mValueAdapter.notifyDataSetChanged();
                mListView.setOnItemClickListener(this);
                registerForContextMenu(mListView);

            } catch (Exception e) {
                Log.d("adapter", e.toString());
            }
        } else {
            // With no readings, the header is removed and the list emptied, so the swipe pages
            // appear only when there is data.
            mListView.removeHeaderView(mViewHeader);
            usageEntry.close();

            values.clear();
            mValueAdapter.notifyDataSetChanged();
        }
    }


    //Manage Meter Dialog Start

    public void showEditMeterDialog() {
        // Fills the meter dialog from the stored meter row and writes the meter back on save. Cost
        // periods are written at once by their own dialogs, so cancelling this dialog leaves them
        // as they are.
        final MeterActivity activity = this;
        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.dialog_meter, null);
        // Draws the current cost periods into the dialog's table before the dialog is shown.
        drawList(promptsView);

        final EditText name = promptsView.findViewById(R.id.edittext_metername);
        final EditText number = promptsView.findViewById(R.id.edittext_meternumber);
        final EditText unit = promptsView.findViewById(R.id.edittext_unit);
        final EditText decimals = promptsView.findViewById(R.id.edittext_decimals);
        final CheckBox invert = promptsView.findViewById(R.id.invert_trend);
        final CheckBox showComment = promptsView.findViewById(R.id.value_comment);
        final TextView metercosts = promptsView.findViewById(R.id.textview_add_cost);
        final LinearLayout meterColor = promptsView.findViewById(R.id.linearLayout_color);
        final TextView colorText = promptsView.findViewById(R.id.colortextview);


        Cursor meterEntry = mDBHandler.getMeterById(mMeterId);
        meterEntry.moveToFirst();

        name.setText(meterEntry.getString(1));
        number.setText(meterEntry.getString(2));
        unit.setText(meterEntry.getString(3));
        decimals.setText(meterEntry.getInt(13) + "");
        // Columns 14 and 15 show as checked only when they hold 1.
        invert.setChecked(meterEntry.getInt(14) == 1);
        showComment.setChecked(meterEntry.getInt(15) == 1);

        // Column 8 is the stored type. It seeds the spinner selection and the enabled rules below.
        mSpinnerTypeID = meterEntry.getInt(8);

        expandableMeterDetails = promptsView.findViewById(R.id.expandable_meterdetails);
        final TextView tvExpandMeterdatails = promptsView.findViewById(R.id.textview_showmore_meterdetails);
        expandablePrizeDetails = promptsView.findViewById(R.id.expandable_prizedetails);
        final TextView tvExpandPrizedatails = promptsView.findViewById(R.id.textview_showmore_prizedetails);

        // The two expandable sections behave as an accordion: expanding one collapses the other
        // and swaps both arrow icons. The keyboard is hidden first so it does not cover the opened
        // section.
        tvExpandMeterdatails.setOnClickListener(view -> {
            hideSoftKeyboard(activity, promptsView);
            if (expandableMeterDetails.isExpanded()) {
                expandableMeterDetails.collapse(false);
                tvExpandMeterdatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_down_24dp, 0, 0, 0);
            } else {
                expandableMeterDetails.expand(false);
                expandablePrizeDetails.collapse(false);
                tvExpandMeterdatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_up_24dp, 0, 0, 0);
                tvExpandPrizedatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_down_24dp, 0, 0, 0);
            }
        });

        tvExpandPrizedatails.setOnClickListener(view -> {
            hideSoftKeyboard(activity, promptsView);
            if (expandablePrizeDetails.isExpanded()) {
                expandablePrizeDetails.collapse(false);
                tvExpandPrizedatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_down_24dp, 0, 0, 0);
            } else {
                expandablePrizeDetails.expand(false);
                expandableMeterDetails.collapse(false);
                tvExpandMeterdatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_down_24dp, 0, 0, 0);
                tvExpandPrizedatails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyboard_arrow_up_24dp, 0, 0, 0);
            }
        });

        // A new cost row is inserted in the database before its editor opens, and the table is
        // redrawn to show it. Cancelling the editor leaves that row in place.
        metercosts.setOnClickListener(view -> {
            long costsID = mDBHandler.insertNewCost(mMeterId);
            drawList(promptsView);
            showEditCostDialog(costsID, promptsView);
        });


        //Spinner Start
        Spinner spinner = promptsView.findViewById(R.id.metertype_spinner);
        List<String> spinnerlist = Arrays.asList(getResources().getStringArray(R.array.metertype_spinner_list));

        // Initializing an ArrayAdapter
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerlist) {
            // Limits the choice of type by the stored type. From 0 or 2, only positions 0 and 2
            // stay enabled; from 1, only 1; from 3, only 3. Any other stored value leaves every
            // entry enabled.
            @Override
            public boolean isEnabled(int position) {
                if ((mSpinnerTypeID == 0 || mSpinnerTypeID == 2) && (position == 1 || position == 3)) {
                    return false;
                } else if (mSpinnerTypeID == 1 && (position == 0 || position == 2 || position == 3)) {
                    return false;
                } else if (mSpinnerTypeID == 3 && (position == 0 || position == 1 || position == 2)) {
                    return false;
                } else {
                    return true;
                }

            }

            // Colors each entry by the same rules as isEnabled, so the disabled types look
            // different in the open list.
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                if (mSpinnerTypeID == 0 || mSpinnerTypeID == 2) {
                    if (position == 1 || position == 3) {
                        tv.setTextColor(getColor(R.color.colorSpinnerInValid));
                    } else {
                        tv.setTextColor(getColor(R.color.colorSpinnerValid));
                    }
                }
                if (mSpinnerTypeID == 1) {
                    if (position == 0 || position == 2 || position == 3) {
                        tv.setTextColor(getColor(R.color.colorSpinnerInValid));
                    } else {
                        tv.setTextColor(getColor(R.color.colorSpinnerValid));
                    }
                }
                if (mSpinnerTypeID == 3) {
                    if (position == 0 || position == 1 || position == 2) {
                        tv.setTextColor(getColor(R.color.colorSpinnerInValid));
                    } else {
                        tv.setTextColor(getColor(R.color.colorSpinnerValid));
                    }
                }
                return view;
            }
        };

        // Drop down layout style
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the item id equals the position, so the id is the type
                // number that is stored with the meter.
                mSpinnerTypeID = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the stored type, relying on type numbers matching positions in the string array.
        spinner.setSelection((int) mSpinnerTypeID);
        //Spinner Ende


        //Meter color picker start
        mMeterColor = meterEntry.getInt(9);
        // A stored color of 0 counts as no color chosen, and a fixed light color is shown instead.
        if (mMeterColor == 0) {
            mMeterColor = Color.parseColor("#C5E1A5");
        }
        meterColor.setBackgroundColor(mMeterColor);

        // Picks the text style by whether black or white contrasts more with the background. The
        // same test runs again after a new color is picked.
        if (ColorUtils.calculateContrast(mMeterColor, Color.BLACK) < ColorUtils.calculateContrast(mMeterColor, Color.WHITE)) {
            colorText.setTextAppearance(R.style.values_dark);
        } else {
            colorText.setTextAppearance(R.style.values_light);
        }


        meterColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current color and writes its result straight into
                // mMeterColor, which the save button stores. The field keeps the new color even if
                // the meter dialog is then cancelled.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(v.getContext(), mMeterColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        mMeterColor = color;

                        meterColor.setBackgroundColor(mMeterColor);
                        if (ColorUtils.calculateContrast(mMeterColor, Color.BLACK) < ColorUtils.calculateContrast(mMeterColor, Color.WHITE)) {
                            colorText.setTextAppearance(R.style.values_dark);
                        } else {
                            colorText.setTextAppearance(R.style.values_light);
                        }

                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
                dialog.show();
            }
        });
        // The cursor stays open until here because the color column is read above.
        meterEntry.close();
        //Meter color picker ende

        name.setSelection(name.getText().length());
        number.setSelection(number.getText().length());
        unit.setSelection(unit.getText().length());


        // build alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.dialog_header_edit_meter)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    // Turns the checkboxes into 1 or 0 and the decimals text into an int, falling
                    // back to 1 when the field is empty. Integer.parseInt throws on any other text
                    // that is not a number.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                        int isInvert = 0;
                        if (invert.isChecked()) {
                            isInvert = 1;
                        }

                        int isShowComment = 0;
                        if (showComment.isChecked()) {
                            isShowComment = 1;
                        }

                        int entryDecimal = 1;
                        if (!decimals.getText().toString().equals("")) {
                            entryDecimal = Integer.parseInt(decimals.getText().toString());
                        }

                        // Writes every edited field in one call. The type is whichever item the
                        // spinner last reported as selected.
                        mDBHandler.updateMeter(mMeterId, name.getText().toString(), number.getText().toString(), unit.getText().toString(), 0.0, 0.0, 0.0, (int) mSpinnerTypeID, mMeterColor, 0.0, 0.0, 0.0, entryDecimal, isInvert, isShowComment);
                        // Set before updateDisplay so the rebuilt rows and header pages use the
                        // new type and comment setting.
                        mMeterType = (int) mSpinnerTypeID;
                        mShowComment = isShowComment;
                        updateDisplay();
                        dialog.dismiss();


                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        alertDialogBuilder.setView(promptsView).create();

        // display the dialog
        alertDialogBuilder.show();

    }

    //Manage Meter Dialog End
    void drawList(View promptsView) {
        // Rebuilds the cost table from scratch. All rows are removed first; then come a header row
        // and, for each cost period, a divider row and a row with the month, an edit icon and a
        // delete icon. The edit and delete callbacks call drawList again, so the table redraws
        // after each change.
        Context activityContext = getApplicationContext();
        TableLayout costTable = promptsView.findViewById(R.id.tableLayoutCosts);
        costTable.removeAllViews();
        Cursor costEntry = mDBHandler.getAllCosts(mMeterId);
        int months = costEntry.getCount();

        // The right params push the icons to the end of the row. The left params let the month
        // label span 10 columns so it takes the width before the icons.
        TableRow.LayoutParams rightParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.RIGHT;

        TableRow.LayoutParams leftParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        leftParams.gravity = Gravity.LEFT;
        leftParams.span = 10;

        if (months > 0) {

            TableRow tr_head = new TableRow(activityContext);

            TextView label_month = new TextView(activityContext);
            label_month.setText(R.string.tableheader_valid);
            label_month.setTextAppearance(R.style.tableheader);
            tr_head.addView(label_month);

            TextView lable_full = new TextView(activityContext);
            lable_full.setText("");
            tr_head.addView(lable_full);

            TextView lable_full2 = new TextView(activityContext);
            lable_full2.setText("");
            tr_head.addView(lable_full2);
            costTable.addView(tr_head);


            costEntry.moveToFirst();
            for (int j = 0; j < costEntry.getCount(); j++) {
                // An empty row whose background color and 2 px top padding draw a thin line
                // between periods.
                TableRow rowline = new TableRow(MeterActivity.this);
                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

                int leftMargin = 0;
                int rightMargin = 0;

                tableRowParams.setMargins(leftMargin, 10, rightMargin, 10);
                rowline.setLayoutParams(tableRowParams);
                rowline.setPadding(0, 2, 0, 0);
                rowline.setBackgroundColor(getColor(R.color.colorDivider));
                costTable.addView(rowline);


                TableRow tr_head1 = new TableRow(activityContext);

                // Column 0 is the cost id that the click listeners capture; column 8 is the
                // validity month shown as the label.
                final int id = costEntry.getInt(0);

                TextView date_label = new TextView(activityContext);
                date_label.setText(new SimpleDateFormat("MMMM yyyy").format(costEntry.getLong(8)));
                date_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                date_label.setTextColor(getColor(R.color.colorClickable));
                // The label and the pencil icon open the same editor. drawList runs right after
                // the editor is shown, before the user saves, and the editor's own OK button
                // redraws again.
                date_label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditCostDialog(id, promptsView);
                        drawList(promptsView);
                    }
                });
                date_label.setLayoutParams(leftParams);
                tr_head1.addView(date_label);

                ImageView date_edit = new ImageView(activityContext);
                date_edit.setImageDrawable(getDrawable(R.drawable.edit_24dp));
                date_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditCostDialog(id, promptsView);
                        drawList(promptsView);
                    }
                });
                date_edit.setLayoutParams(rightParams);
                tr_head1.addView(date_edit);


                ImageView img_delete = new ImageView(activityContext);
                img_delete.setImageDrawable(getDrawable(R.drawable.delete_forever_24dp));
                img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteCostDialog(id, promptsView);
                    }
                });
                img_delete.setLayoutParams(rightParams);
                tr_head1.addView(img_delete);
                costTable.addView(tr_head1);

                costEntry.moveToNext();
            }
        } else {
            // With no cost periods, the table holds a single row with the no-data text.
            TableRow tr_head = new TableRow(activityContext);

            TextView date_label = new TextView(activityContext);
            date_label.setText(R.string.text_no_data);
            tr_head.addView(date_label);

            costTable.addView(tr_head);
        }
        costEntry.close();
    }

    //Mangage Costs Dialog Start
    void showEditCostDialog(final long selectedCost, final View promptsView) {
        // Opens the editor for one cost period, fills it from the row, and on OK writes every
        // field plus mValidity back. Empty fields are saved as 0.0. Here Double.parseDouble is
        // called directly, so only a dot works as the decimal separator, unlike the activity's own
        // parseDouble.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View promptsViewCost = layoutInflater.inflate(R.layout.dialog_meter_costs, null);

        Cursor costEntry = mDBHandler.getCostById(selectedCost);
        costEntry.moveToFirst();
        final double pricep;
        final double price2p;
        final double cost;
        final double payment;
        final double heating;
        final double condition;

        final int year = costEntry.getInt(1);
        // Columns 2 to 7 feed, in order, the unit price, monthly price, payment, heating,
        // condition and second unit price fields below, and column 8 is the validity month.
        pricep = costEntry.getDouble(2);
        cost = costEntry.getDouble(3);
        payment = costEntry.getDouble(4);
        heating = costEntry.getDouble(5);
        condition = costEntry.getDouble(6);
        price2p = costEntry.getDouble(7);
        mValidity = costEntry.getLong(8);
        costEntry.close();

        final TextView costs_month = promptsViewCost.findViewById(R.id.costs_month);
        costs_month.setText(new SimpleDateFormat("MMMM yyyy").format(mValidity));
        costs_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Opens a month and year picker seeded from mValidity. The year list runs from
                // 2000 to one past the current year: for a current year Y it holds Y − 1998
                // entries. Picker values are 1-based, so the chosen year is valuesYear[value − 1].
                int validYear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.GERMAN).format(mValidity));
                int validMonth = Integer.parseInt(new SimpleDateFormat("MM", Locale.GERMAN).format(mValidity));
                int currentyear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.GERMAN).format(System.currentTimeMillis()));
                LayoutInflater li = LayoutInflater.from(view.getContext());
                @SuppressLint("InflateParams")
                View promptsView = li.inflate(R.layout.picker_month, null);
                final NumberPicker monthPicker = promptsView.findViewById(R.id.numberPickerMonth);
                String[] valuesMonth = new DateFormatSymbols().getMonths();
                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(valuesMonth.length);
                monthPicker.setValue(validMonth);
                monthPicker.setDisplayedValues(valuesMonth);

                final NumberPicker yearPicker = promptsView.findViewById(R.id.numberPickerYear);
                String[] valuesYear = new String[currentyear - 1998];
                // When the stored year is not in the list, this default leaves the picker on the
                // second entry.
                int yearPosition = 1;
                for (int i = 0; i < valuesYear.length; i++) {
                    valuesYear[i] = (2000 + i) + "";
                    if (valuesYear[i].equals(validYear + "")) {
                        yearPosition = i;
                    }
                }
                yearPicker.setMinValue(1);
                yearPicker.setMaxValue(valuesYear.length);
                yearPicker.setValue(yearPosition + 1);
                yearPicker.setDisplayedValues(valuesYear);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

                alertDialogBuilder.setTitle(R.string.dialog_header_monthpicker)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {


                                // The chosen month is stored as its first day at 12:00:00.000
                                // local time.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
                                calendar.set(Calendar.YEAR, Integer.parseInt(valuesYear[yearPicker.getValue() - 1]));
                                calendar.set(Calendar.HOUR_OF_DAY, 12);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                mValidity = calendar.getTimeInMillis();
                                String formatDate = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mValidity);
                                costs_month.setText(formatDate);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


                alertDialogBuilder.setView(promptsView);

                // create alert dialog
                alertDialogBuilder.create();

                // show it
                alertDialogBuilder.show();
            }
        });

        final EditText pricepE = promptsViewCost.findViewById(R.id.edittext_unitprice);
        pricepE.setText(pricep + "");
        final EditText costE = promptsViewCost.findViewById(R.id.edittext_monthprice);
        costE.setText(cost + "");
        final EditText paymentp = promptsViewCost.findViewById(R.id.edittext_payment);
        paymentp.setText(payment + "");
        final TextView heatingtv = promptsViewCost.findViewById(R.id.textview_heating);
        final EditText heatingp = promptsViewCost.findViewById(R.id.edittext_heating);
        heatingp.setText(heating + "");
        final TextView conditiontv = promptsViewCost.findViewById(R.id.textview_condition);
        final EditText conditionp = promptsViewCost.findViewById(R.id.edittext_condition);
        conditionp.setText(condition + "");
        final TextView priceper2tv = promptsViewCost.findViewById(R.id.textview_priceperunit2);
        final EditText priceper2p = promptsViewCost.findViewById(R.id.edittext_priceperunit2);
        priceper2p.setText(price2p + "");

        // Type 2 shows the heating and condition fields, and type 3 shows the second unit price
        // with " 2" appended to its label. Any other type hides heating and condition.
        if (mSpinnerTypeID == 2) {
            heatingtv.setVisibility(View.VISIBLE);
            heatingp.setVisibility(View.VISIBLE);
            conditiontv.setVisibility(View.VISIBLE);
            conditionp.setVisibility(View.VISIBLE);
        } else if (mSpinnerTypeID == 3) {
            priceper2tv.setVisibility(View.VISIBLE);
            priceper2tv.setText(priceper2tv.getText() + " 2");
            priceper2p.setVisibility(View.VISIBLE);
        } else {
            heatingtv.setVisibility(View.GONE);
            heatingp.setVisibility(View.GONE);
            conditiontv.setVisibility(View.GONE);
            conditionp.setVisibility(View.GONE);
        }

        // Moves each cursor to the end of the prefilled text so typing appends.
        pricepE.setSelection(pricepE.getText().length());
        costE.setSelection(costE.getText().length());
        paymentp.setSelection(paymentp.getText().length());
        heatingp.setSelection(heatingp.getText().length());
        conditionp.setSelection(conditionp.getText().length());


        // build alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.dialog_header_edit_cost)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        double pricep = 0.0;
                        if (!pricepE.getText().toString().equals("")) {
                            pricep = Double.parseDouble(pricepE.getText().toString());
                        }
                        double price2Value = 0.0;
                        if (!priceper2p.getText().toString().equals("")) {
                            price2Value = Double.parseDouble(priceper2p.getText().toString());
                        }
                        double costp = 0.0;
                        if (!costE.getText().toString().equals("")) {
                            costp = Double.parseDouble(costE.getText().toString());
                        }
                        double paymentValue = 0.0;
                        if (!paymentp.getText().toString().equals("")) {
                            paymentValue = Double.parseDouble(paymentp.getText().toString());
                        }
                        double heatingValue = 0.0;
                        if (!heatingp.getText().toString().equals("")) {
                            heatingValue = Double.parseDouble(heatingp.getText().toString());
                        }
                        double conditionValue = 0.0;
                        if (!conditionp.getText().toString().equals("")) {
                            conditionValue = Double.parseDouble(conditionp.getText().toString());
                        }
                        // Writes the cost row, then redraws the table of the meter dialog that
                        // opened this editor.
                        mDBHandler.updateCost(selectedCost, pricep, costp, paymentValue, heatingValue, conditionValue, price2Value, mValidity);
                        drawList(promptsView);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        alertDialogBuilder.setView(promptsViewCost);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Reads the period's month only for the confirmation text. On confirm, the row is deleted and
     * the meter dialog's table redrawn.
     */
    void showDeleteCostDialog(final long selectedCost, View promptsView) {
        Cursor costEntry = mDBHandler.getCostById(selectedCost);
        costEntry.moveToFirst();
        String validityDate = new SimpleDateFormat("MMMM yyyy").format(costEntry.getLong(8));
        costEntry.close();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.dialog_title_delete_cost)
                .setMessage(String.format(getResources().getString(R.string.message_delete_cost), validityDate))
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mDBHandler.deleteCost(selectedCost);
                        Toast.makeText(getApplicationContext(), R.string.toast_cost_deleted, Toast.LENGTH_LONG).show();
                        drawList(promptsView);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }
    //Mangage Costs Dialog End

    //Mangage Entry Dialog Start

    public void showAddEntryDialog() {
        // Opens the camera first so the torch switch can work, then shows an empty reading dialog
        // dated today at noon. A failure in initCamera only shows a toast; the dialog still opens.
        try {
            initCamera();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Could not start camera", Toast.LENGTH_LONG).show();
        }
        final Calendar c = Calendar.getInstance();
        // The month is passed 1-based because getTimeMilliFromDate subtracts 1. The time is fixed
        // at 12:00, so every new entry on one day gets the same timestamp.
        mSelectedDate = getTimeMilliFromDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 12, 0);

        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.dialog_value, null);

        final TextView date = promptsView.findViewById(R.id.textview_date);
        final EditText value = promptsView.findViewById(R.id.edittext_value);
        final EditText valueSecond = promptsView.findViewById(R.id.edittext_second);
        final CheckBox isReported = promptsView.findViewById(R.id.checkbox_reported);
        final EditText upload = promptsView.findViewById(R.id.edittext_upload);
        final CheckBox metersReplaced = promptsView.findViewById(R.id.checkbox_replaced);
        final ImageView metersReplacedInfo = promptsView.findViewById(R.id.imageview_replace_info);
        final EditText comment = promptsView.findViewById(R.id.edittext_comment);

        metersReplacedInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(MeterActivity.this);
                infoDialogBuilder.setTitle("Info");
                infoDialogBuilder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

                infoDialogBuilder.setMessage(R.string.replaceHint);
                AlertDialog infoDialog = infoDialogBuilder.create();
                infoDialog.show();
            }
        });

        // For type 1, the reported checkbox gets another label and toggles the upload field and
        // its hint.
        if (mMeterType == 1) {
            isReported.setText(R.string.dialog_meter_upload_checkbox);
            isReported.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View uploadLayout = promptsView.findViewById(R.id.meter_upload);
                    TextView refillHint = promptsView.findViewById(R.id.refill_hint);
                    if (isChecked) {
                        uploadLayout.setVisibility(View.VISIBLE);
                        refillHint.setVisibility(View.VISIBLE);
                    } else {
                        uploadLayout.setVisibility(View.GONE);
                        refillHint.setVisibility(View.GONE);
                    }
                }
            });
        } else if (mMeterType == 3) {
            // Type 3 always shows the second value field.
            View uploadLayout = promptsView.findViewById(R.id.meter_second);
            uploadLayout.setVisibility(View.VISIBLE);
        }

        SpannableString content = new SpannableString(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mSelectedDate));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        date.setTextColor(getResources().getColor(R.color.colorClickable));
        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mSelectedDate);
                // DatePickerDialog months are 0-based, hence the + 1 before getTimeMilliFromDate.
                // The picked date is again set to noon.
                DatePickerDialog dateDialog = new DatePickerDialog(MeterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mSelectedDate = getTimeMilliFromDate(year, monthOfYear + 1, dayOfMonth, 12, 0);
                        SpannableString content = new SpannableString(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mSelectedDate));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        date.setText(content);
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                dateDialog.show();
            }
        });

        date.setText(content);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.dialog_header_new_entry)
                .setPositiveButton(R.string.button_enter, new DialogInterface.OnClickListener() {
                    // Saving has three outcomes. If the date is free (isEntryAvailableOnDate
                    // returns −1) and replacement is unchecked, a non-empty reading that passes
                    // isValuePlausible is inserted. If replacement is checked, an entry must
                    // already exist on that date, and the reading is inserted without the
                    // plausibility check. Otherwise a toast names the conflict.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        double valueD;
                        double valueSecondD;
                        String commentText = comment.getText().toString();
                        long isReplaced = 0;
                        if (metersReplaced.isChecked()) {
                            isReplaced = 1;
                        }

                        long reported = 0;
                        if (isReported.isChecked()) {
                            reported = 1;
                        }

                        if (mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) == -1 && isReplaced == 0) {
                            if (!(value.getText().toString().equals(""))) {
                                valueD = parseDouble(value.getText().toString());

                                // The second value comes from the upload field, except for type 3,
                                // which uses the separate second field. An empty field parses as
                                // 0.
                                valueSecondD = parseDouble(upload.getText().toString());
                                if (mMeterType == 3) {
                                    valueSecondD = parseDouble(valueSecond.getText().toString());
                                }

                                if (isValuePlausible(mSelectedDate, mMeterId, valueD, reported, valueSecondD, isReplaced)) {
                                    mDBHandler.insertUsage(mSelectedDate, mMeterId, valueD, reported, valueSecondD, isReplaced, commentText, true);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (isReplaced == 0) {
                                Toast.makeText(getApplicationContext(), R.string.toast_date_exist, Toast.LENGTH_LONG).show();
                            } else {
                                if (mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) != -1) {
                                    if (!(value.getText().toString().equals(""))) {
                                        valueD = parseDouble(value.getText().toString());

                                        valueSecondD = parseDouble(upload.getText().toString());
                                        if (mMeterType == 3) {
                                            valueSecondD = parseDouble(valueSecond.getText().toString());

                                        }
                                        mDBHandler.insertUsage(mSelectedDate, mMeterId, valueD, reported, valueSecondD, isReplaced, commentText, true);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.toast_date_notexist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        // Runs after every outcome, so the list refreshes and the torch turns off
                        // whether or not anything was stored.
                        updateDisplay();
                        stopFlash();
                        dialog.dismiss();


                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopFlash();
                        dialog.dismiss();
                    }
                });
        // Back or an outside touch triggers onCancel, which turns the torch off.
        alertDialogBuilder.setOnCancelListener(this);

        alertDialogBuilder.setView(promptsView);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Asks for the keyboard to open with the dialog so the reading can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // show it
        alertDialog.show();

        // The switch is wired after show. INVISIBLE, unlike GONE, keeps its space in the layout
        // when the camera is not allowed.
        SwitchCompat switchOnOff = promptsView.findViewById(R.id.switch_light);
        switchOnOff.setChecked(false);

        if (mIsCameraGranted) {
            switchOnOff.setVisibility(View.VISIBLE);
            switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        startFlash();
                    } else {
                        stopFlash();
                    }
                }
            });
        } else {
            switchOnOff.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads one usage row and shows it in the reading dialog. The replaced flag cannot be changed
     * here: its checkbox is hidden, and the stored flag decides which save rule applies.
     */
    public void showEditEntryDialog(final int selectedEntry) {
        try {
            initCamera();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Could not start camera", Toast.LENGTH_LONG).show();
        }
        mDBHandler = MyDBHandler.getInstance(this);
        Cursor meterEntry = mDBHandler.getUsageEntryById(selectedEntry);
        meterEntry.moveToFirst();

        mSelectedDate = meterEntry.getLong(1);
        final double usage = meterEntry.getDouble(3);
        long reported = meterEntry.getLong(4);
        final double uploadValue = meterEntry.getDouble(5);
        final long replaced = meterEntry.getInt(6);
        final String comment = meterEntry.getString(7);

        meterEntry.close();
        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View promptsView = li.inflate(R.layout.dialog_value, null);

        final TextView date = promptsView.findViewById(R.id.textview_date);
        final EditText value = promptsView.findViewById(R.id.edittext_value);

        final CheckBox isReported = promptsView.findViewById(R.id.checkbox_reported);
        final CheckBox metersReplaced = promptsView.findViewById(R.id.checkbox_replaced);
        final ImageView metersReplacedInfo = promptsView.findViewById(R.id.imageview_replace_info);
        metersReplaced.setVisibility(View.GONE);
        metersReplacedInfo.setVisibility(View.GONE);

        final EditText upload = promptsView.findViewById(R.id.edittext_upload);
        final EditText valueSecond = promptsView.findViewById(R.id.edittext_second);
        final EditText comment_edit = promptsView.findViewById(R.id.edittext_comment);

        View uploadLayout = promptsView.findViewById(R.id.meter_upload);

        // For type 1, the reported checkbox is hidden. The upload field and hint show only when
        // the stored entry was reported, and the flag is kept because the hidden checkbox is still
        // set checked below.
        if (mMeterType == 1 && reported == 1) {
            isReported.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.VISIBLE);
            TextView refillHint = promptsView.findViewById(R.id.refill_hint);
            refillHint.setVisibility(View.VISIBLE);
        } else if (mMeterType == 1) {
            isReported.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        } else if (mMeterType == 3) {
            View uploadLayoutSecond = promptsView.findViewById(R.id.meter_second);
            uploadLayoutSecond.setVisibility(View.VISIBLE);
            // formatDoubleForEditText writes a dot and no grouping, so parseDouble reads the text
            // back unchanged.
            valueSecond.setText(formatDoubleForEditText(uploadValue));
        }

        value.setText(formatDoubleForEditText(usage));
        comment_edit.setText(comment);
        value.setSelection(value.getText().length());
        upload.setText(formatDoubleForEditText(uploadValue));

        SpannableString content = new SpannableString(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mSelectedDate));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        if (reported == 1) {
            isReported.setChecked(true);
        }
        date.setTextColor(getResources().getColor(R.color.colorClickable));
        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mSelectedDate);
                DatePickerDialog dateDialog = new DatePickerDialog(MeterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mSelectedDate = getTimeMilliFromDate(year, monthOfYear + 1, dayOfMonth, 12, 0);
                        SpannableString content = new SpannableString(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mSelectedDate));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        date.setText(content);
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                dateDialog.show();
            }
        });

        date.setText(content);

        // build alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.dialog_header_edit_entry)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    // A non-replaced entry may keep its date or move to a free one:
                    // isEntryAvailableOnDate must return −1 or this entry's id. A replaced entry
                    // is saved only when some entry exists on the date. Both paths pass the stored
                    // replaced flag to isValuePlausible, which always accepts a replaced entry.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String commentText = comment_edit.getText().toString();

                        if ((mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) == -1 || mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) == selectedEntry) && replaced == 0) {
                            if (!value.getText().toString().equals("")) {
                                double usage = parseDouble(value.getText().toString());

                                double secondValue = parseDouble(upload.getText().toString());
                                if (mMeterType == 3) {
                                    secondValue = parseDouble(valueSecond.getText().toString());
                                }

                                long isReported = 0;
                                // The reported flag is read from the checkbox; for type 1 it stays
                                // at its stored value because the checkbox is hidden.
                                if (((CheckBox) promptsView.findViewById(R.id.checkbox_reported)).isChecked()) {
                                    isReported = 1;
                                }

                                if (isValuePlausible(mSelectedDate, mMeterId, usage, isReported, secondValue, replaced)) {
                                    mDBHandler.updateUsage(selectedEntry, mSelectedDate, usage, isReported, secondValue, mMeterId, commentText);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                            }


                        } else if ((mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) != -1 || mDBHandler.isEntryAvailableOnDate(mMeterId, mSelectedDate) == selectedEntry) && replaced == 1) {
                            if (!value.getText().toString().equals("")) {
                                double usage = parseDouble(value.getText().toString());

                                double secondValue = parseDouble(upload.getText().toString());
                                if (mMeterType == 3) {
                                    secondValue = parseDouble(valueSecond.getText().toString());
                                }
                                long isReported = 0;
                                if (((CheckBox) promptsView.findViewById(R.id.checkbox_reported)).isChecked()) {
                                    isReported = 1;
                                }

                                if (isValuePlausible(mSelectedDate, mMeterId, usage, isReported, secondValue, replaced)) {
                                    mDBHandler.updateUsage(selectedEntry, mSelectedDate, usage, isReported, secondValue, mMeterId, commentText);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                            }
                        } else if (replaced == 0) {
                            Toast.makeText(getApplicationContext(), R.string.toast_date_exist, Toast.LENGTH_LONG).show();
                        } else {

                            Toast.makeText(getApplicationContext(), R.string.toast_date_notexist, Toast.LENGTH_LONG).show();
                        }
                        updateDisplay();
                        stopFlash();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopFlash();
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setOnCancelListener(this);

        alertDialogBuilder.setView(promptsView);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // show it
        if (!isFinishing()) {
            alertDialog.show();
        }
        SwitchCompat switchOnOff = promptsView.findViewById(R.id.switch_light);
        switchOnOff.setChecked(false);
        if (mIsCameraGranted) {
            switchOnOff.setVisibility(View.VISIBLE);
            switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        startFlash();
                    } else {
                        stopFlash();
                    }
                }
            });
        } else {
            switchOnOff.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts everything when the preference skips the check or the entry is a replacement. For
     * type 1, a second value larger than the reading is rejected first. For types 0 and 2,
     * readings must not fall over time: the value before the date (index 1) must be at most the
     * new reading, and the value after it at least the new reading. For example, neighbours 80 and
     * 100 accept 90 and reject 105.
     */
    private boolean isValuePlausible(long date, int meterId, double usage, long upload, double secondValue, long replaced) {
        if (prefs.skipPlausibilityCheck) {
            return true;
        }
        if (replaced == 1) {
            return true;
        }

        if (mMeterType == 1 && replaced == 0) {
            if (secondValue > usage) {
                return false;
            }
        }
        if (mMeterType == 0 || mMeterType == 2) {
            double[] afterDATA = mDBHandler.getUsageAfterDate(meterId, date, false);
            double[] beforeDATA = mDBHandler.getUsageBeforeDate(meterId, date, false);

            // With no neighbour on either side there is nothing to compare, so the value passes.
            if (afterDATA == null && beforeDATA == null) {
                return true;
            } else if (afterDATA == null) {

                if (beforeDATA[1] <= usage) {
                    return true;
                }
            } else if (beforeDATA == null) {

                if (usage <= afterDATA[1]) {
                    return true;
                }
            } else {

                if (beforeDATA[1] <= usage && usage <= afterDATA[1]) {
                    return true;
                }
            }
        } else if (mMeterType == 1) {
            // Type 1 reverses the order: the value before the date must be at least the reading,
            // and the value after it at most the reading. A neighbour whose index 3 equals 1 lifts
            // its bound. For example, neighbours 100 and 80 accept 90. A reported entry is
            // accepted without neighbours; other types are always accepted.
            if (upload != 1) {

                double[] afterDATA = mDBHandler.getUsageAfterDate(meterId, date, false);
                double[] beforeDATA = mDBHandler.getUsageBeforeDate(meterId, date, false);

                if (afterDATA == null && beforeDATA == null) {
                    return true;
                } else if (afterDATA == null) {

                    if (beforeDATA[1] >= usage || beforeDATA[3] == 1) {
                        return true;
                    }
                } else if (beforeDATA == null) {
                    if (usage >= afterDATA[1] || afterDATA[3] == 1) {
                        return true;
                    }
                } else {

                    if ((beforeDATA[1] >= usage || beforeDATA[3] == 1) && (usage >= afterDATA[1] || afterDATA[3] == 1))

                    {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private void deleteValueDialog(final int selectedUsage) {
        // Reads the entry's date only for the confirmation text.
        Cursor meterEntry = mDBHandler.getUsageEntryById(selectedUsage);
        meterEntry.moveToFirst();
        String date = new SimpleDateFormat("dd.MM.yyyy").format(meterEntry.getLong(1));
        meterEntry.close();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.dialog_title_delete_entry)
                .setMessage(String.format(getResources().getString(R.string.message_delete_entry), date))
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes by entry id together with the meter id, then refreshes the list.
                        mDBHandler.deleteUsage(selectedUsage, mMeterId);
                        Toast.makeText(getApplicationContext(), R.string.toast_entry_deleted, Toast.LENGTH_LONG).show();
                        updateDisplay();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }
    //Manage Entry Dialog Ende

    // Milliseconds of the given local date and time, truncated to full seconds
    public static long getTimeMilliFromDate(int year, int month, int day, int hour, int minute) {
        // Calendar.getInstance keeps the current milliseconds, which set(...) leaves untouched.
        // Dividing and multiplying by 1000 drops them, so 537 ms past the second becomes 0, and
        // two calls for the same date and time return equal values.
        Calendar mc = Calendar.getInstance();
        mc.set(year, month - 1, day, hour, minute, 0);
        return mc.getTimeInMillis() / 1000L * 1000L;
    }

    /**
     * Builds the two header pages as SlideFragments, passing the page number and meter data as
     * arguments. POSITION_NONE makes the pager drop and recreate every page on
     * notifyDataSetChanged, which is how updateDisplay passes a new type, unit, color and decimals
     * to them.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            SlideFragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt("PAGENUMBER", position);
            args.putInt("METERID", mMeterId);
            args.putInt("TYPE", mMeterType);
            args.putString("UNIT", mUnit);
            args.putInt("COLOR", mMeterColor);
            args.putInt("DECIMALS", mDecimals);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }
    }

    //permission alert dialog start
    public boolean isCameraPermissionGranted(Activity activity) {
        // Returns true only when the permission is already held. Otherwise it starts the request,
        // either directly or after the rationale dialog, and returns false;
        // onRequestPermissionsResult later updates mIsCameraGranted.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("Permissions", "Permission is granted");
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showPermissionHintCamera(activity);
            } else {
                grantPermissionsCamera();
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because the request asks for the camera permission alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The torch switch shows once the camera permission asked for in onCreate is granted.
        mIsCameraGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains the camera use, and its OK button asks for the permission.
     */
    public void showPermissionHintCamera(Activity activity) {
        LayoutInflater li = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View textView = li.inflate(R.layout.note_permission, null);
        final TextView headerText = textView.findViewById(R.id.textview_note_permission);
        headerText.setText(R.string.text_hint_permissioncamera);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.dialog_header_permission);

        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                grantPermissionsCamera();
                dialogInterface.dismiss();
            }
        });
        alertDialogBuilder.setView(textView);
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    public void grantPermissionsCamera() {
        // The answer arrives in onRequestPermissionsResult, which does not check the request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }
    //permission alert dialog end

    //Manage DB Start
    private void exportCSV() throws IOException {

        // Writes every reading of this meter to a new semicolon-separated file under the app's
        // external cache directory and passes it to shareFile. The file name holds the meter name
        // and the export time to the second, so exports in different seconds get different files.
        File Verbrauchsrechner = new File(MainActivity.getAppContext().getExternalCacheDir(), "Verbrauchsrechner");
        Verbrauchsrechner.mkdir();
        // When the folder cannot be written, nothing is exported and nothing shared.
        if (Verbrauchsrechner.canWrite()) {
            File Exports = new File(Verbrauchsrechner, "Exports");
            Exports.mkdir();
            Calendar calender = Calendar.getInstance();
            SimpleDateFormat df_dateTimeFile = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String strDateTimeFile = df_dateTimeFile.format(calender.getTime());

            try {
                File file = new File(Exports, "/Export_" + mMeterName + "_" + strDateTimeFile + ".csv");
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);

                OutputStreamWriter out = new OutputStreamWriter(fos);
                // Type 1 files have five columns (date, value, flag, upload value, comment),
                // others four. readCSV expects this same layout.
                if (mMeterType == 1) {
                    out.append(getString(R.string.csv_date) + ";" + getString(R.string.csv_value) + ";" + getString(R.string.dialog_meter_upload_checkbox) + ";" + getString(R.string.dialog_meter_upload) + ";" + getString(R.string.dialog_entry_comment) + "\n");
                } else {
                    out.append(getString(R.string.csv_date) + ";" + getString(R.string.csv_value) + ";" + getString(R.string.dialog_meter_reported) + ";" + getString(R.string.dialog_entry_comment) + "\n");
                }


                mDBHandler = MyDBHandler.getInstance(this);
                Cursor usageEntry = mDBHandler.getAllUsageEntries(mMeterId);
                int rows = usageEntry.getCount();


                if (rows > 0) {

                    // Rows are written from the last cursor row to the first, which reverses the
                    // order returned by getAllUsageEntries.
                    usageEntry.moveToLast();

                    for (int i = rows - 1; i > -1; i--) {
                        // Values keep up to 3 decimals, with the default locale's separator and no
                        // grouping, so 1234.5 is written as 1234,5 in a comma locale. parseDouble
                        // on import accepts either separator.
                        String value = formatDoubleToX(usageEntry.getDouble(3), 3);
                        int reported = usageEntry.getInt(4);
                        String date = new SimpleDateFormat("dd.MM.yyyy").format(usageEntry.getLong(1));
                        String comment = usageEntry.getString(7);
                        if (comment != null) {
                            // Line breaks in comments become spaces so each entry stays on one CSV
                            // line; a null comment becomes a single space.
                            comment = comment.replace(System.lineSeparator(), " ");
                        } else {
                            comment = " ";
                        }
                        if (mMeterType == 1) {
                            String secondValue = formatDoubleToX(usageEntry.getDouble(5), 3);
                            out.append(date + ";" + value + ";" + reported + ";" + secondValue + ";" + comment + "\n");
                        } else {
                            out.append(date + ";" + value + ";" + reported + ";" + comment + "\n");
                        }
                        usageEntry.moveToPrevious();

                    }
                }
                // The writer is closed before sharing so that the file is complete when another
                // app reads it.
                out.close();
                fos.close();
                shareFile(file);
                usageEntry.close();

            } catch (SQLiteException se) {
                Log.d("Verbrauchsrechner", "Could not create or Open the database");
            }
        }
    }

    /**
     * Shares the file through a FileProvider content URI, because a plain file path cannot be
     * passed to other apps; the authority must match the provider declared for the app. The
     * subject and text carry the meter name and the time of sharing.
     */
    public void shareFile(File file) {

        Calendar calender = Calendar.getInstance();
        SimpleDateFormat df_dateTimeFile = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String strDateTimeFile = df_dateTimeFile.format(calender.getTime());

        Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
        File fileWithinExternalCacheDir = new File(String.valueOf(file));

        if (fileWithinExternalCacheDir.exists()) {
            intentShareFile.setType("text/csv");

            String subject = "Export " + mMeterName;
            String emailBody = "Export " + mMeterName + " " + strDateTimeFile + "";

            Uri attachmentUri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.verbrauchsrechner.provider", file);

            ArrayList<Uri> arrayofUris = new ArrayList<Uri>(Arrays.asList(attachmentUri));

            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayofUris);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, subject);
            intentShareFile.putExtra(Intent.EXTRA_TEXT, emailBody);


            startActivity(Intent.createChooser(intentShareFile, getString(R.string.export_intent_send)));
        }
    }


    //Manage DB End

    //Manage Import Start

    public void importCheckDialog() {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.dialog_importcsv);
        // The import hint differs for type 1, whose rows carry the extra upload columns.
        if (mMeterType == 1) {
            alertDialogBuilder.setMessage(R.string.text_importcsvreverse);
        } else {
            alertDialogBuilder.setMessage(R.string.text_importcsvstandard);
        }
        alertDialogBuilder
                .setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        importCSV();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        alertDialogBuilder.create();

        // show it
        alertDialogBuilder.show();
    }

    public void importCSV() {
        // Opens the system document picker for any file type, starting in the public Downloads
        // folder. The result comes back in onActivityResult under PICK_CSV_FILE.
        Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Uri direktorySelected = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, direktorySelected);
        startActivityForResult(intent, PICK_CSV_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only names ending in .csv are read; other files get a toast. Any exception is printed
        // and swallowed, so a bad result does not close the activity.
        if (requestCode == PICK_CSV_FILE && resultCode == Activity.RESULT_OK) {
            try {
                if (resultData != null) {
                    Uri selectedUri = resultData.getData();
                    DocumentFile file = DocumentFile.fromSingleUri(MainActivity.getAppContext(), resultData.getData());
                    String docName = file.getName();
                    if (docName.endsWith(".csv")) {
                        readCSV(selectedUri);
                    } else {
                        Toast.makeText(MainActivity.getAppContext(), String.format(getResources().getString(R.string.toast_import_wrongfilename), ".csv"), Toast.LENGTH_LONG).show();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Reads rows split on ';' and inserts each one as a usage entry. Column 0 is the date, 1 the
     * value and 2 the reported flag as an integer. Type 1 rows also carry the second value in
     * column 3 and the comment in column 4; other rows carry the comment in column 3. This matches
     * the layout exportCSV writes.
     */
    private void readCSV(Uri uri) {
        try (InputStream is = getApplicationContext().getContentResolver().openInputStream(uri)) {
            InputStreamReader isr = new InputStreamReader(is);
            CSVParser parser = new CSVParserBuilder()
                    .withSeparator(';')
                    .build();
            CSVReader reader = new CSVReaderBuilder(isr)
                    .withCSVParser(parser)
                    .build();
            String[] nextLine;
            {
                // Any exception thrown by a row ends the import at that row with a toast. Rows
                // inserted before it stay, and the backup below still runs if it is on.
                while ((nextLine = reader.readNext()) != null) {

                    // The header row, and any row without a valid date, fails parseDate, gets 0
                    // and is skipped below.
                    long date = parseDate(nextLine[0]);

                    // A row whose date already has an entry is imported with the replaced flag,
                    // which isValuePlausible always accepts.
                    long replaced = 0;
                    if (mDBHandler.isEntryAvailableOnDate(mMeterId, date) != -1) {
                        replaced = 1;
                    }

                    double value = parseDouble(nextLine[1]);

                    double valueFromDB = mDBHandler.getUsageValueById(mDBHandler.isEntryAvailableOnDate(mMeterId, date));

                    // Skips rows without a date, and rows whose value equals the value stored on
                    // that date, so importing an export again skips dates whose value is
                    // unchanged.
                    if (date == 0 || value == valueFromDB) {
                        continue;
                    } else {
                        // An empty value cell shows a toast and skips the row instead of storing
                        // 0.
                        if (nextLine[1].equals("")) {
                            Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                            continue;
                        }
                    }
                    double valueSecond = 0.0;
                    String comment = " ";
                    if (mMeterType == 1) {
                        valueSecond = parseDouble(nextLine[3]);
                        comment = nextLine[4];

                    } else {
                        comment = nextLine[3];
                    }


                    // The reported column goes through Integer.parseInt, so text that is not a
                    // number throws and ends the import at that row.
                    if (isValuePlausible(date, mMeterId, parseDouble(nextLine[1]), Integer.parseInt(nextLine[2]), valueSecond, replaced)) {
                        mDBHandler.insertUsage(date, mMeterId, parseDouble(nextLine[1]), Integer.parseInt(nextLine[2]), valueSecond, replaced, comment, false);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_entry_failure, Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_import_failed, Toast.LENGTH_LONG).show();
        }

        // Runs after every import attempt, including one that stopped early, when automatic
        // backup is on.
        if (prefs.autoBackup) {
            mDBHandler.autoBackupDB();
        }
    }

    /**
     * Parses dd.MM.yyyy in local time and adds 12 hours, so imported entries sit at noon like
     * those created in the dialogs. Returns 0 on any parse failure, which readCSV treats as a row
     * to skip.
     */
    private long parseDate(String sDate) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        long time = 0;
        try {
            time = format.parse(sDate).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        time += 12 * 3600000;

        return time;
    }
    //Manage Import End

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header with the swipe pages; every other position maps to
        // values[position − 1].
        if (position == 0) {
            return;
        }
        showEditEntryDialog(values.get(position - 1).getId());
    }

    /**
     * Redraws one dot per page, dark for the given page and light for the others.
     */
    private void drawDots(int page) {
        mDotsLayout.removeAllViews();
        for (int i = 0; i < NUM_PAGES; i++) {
            if (i == page) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.dot_dark);
                imageView.setPadding(2, 0, 0, 0);
                mDotsLayout.addView(imageView);
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.dot_light);
                imageView.setPadding(2, 0, 0, 0);
                mDotsLayout.addView(imageView);
            }

        }
    }

    //Cancel Dismiss Listener start

    // Turn the flash off when a dialog is cancelled

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the reading dialogs register this listener, so a cancelled reading dialog never
        // leaves the torch on.
        stopFlash();
    }

    //Cancel Dismiss Listener end

    //Number Converter start

    /*
     converts a string to a double,
     accepting "," as decimal separator

      returns the double or 0 if an error occurrs
    */
    double parseDouble(String doublevalue) {
        // A comma becomes a dot first, so "12,5" parses as 12.5. Text that Double.parseDouble
        // rejects yields 0 through the empty catch.
        doublevalue = doublevalue.replace(",", ".");
        double result = 0;
        if (doublevalue != null && doublevalue.length() > 0) {
            try {
                result = Double.parseDouble(doublevalue);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /*
     format a double to the given number of decimal places
      returns formated string
    */
    @SuppressLint("DefaultLocale")
    String formatDoubleToX(double doublevalue, int decimals) {
        // Builds a pattern with one '#' per decimal: 2 decimals give "##0.##", so 3.456 shows as
        // 3.46 and 3.5 as 3.5, since '#' drops trailing zeros. 0 decimals give "##0" with no
        // separator. The pattern has no grouping, so large values show no thousands separator, and
        // the decimal sign follows the default locale.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        String format = "##0";
        for (int i = 0; i < decimals; i++) {
            if (i == 0) {
                format += ".";
            }
            format += "#";
        }
        ((DecimalFormat) formatter).applyPattern(format);

        return formatter.format(doublevalue);
    }

    /*
     format a double to 3 decimal places
     without adding a thousands seperator

     returns formated string
    */
    @SuppressLint("DefaultLocale")
    String formatDoubleForEditText(double doublevalue) {
        // Locale.ROOT always writes a dot, so parseDouble reads the text back on any device
        // locale. For example, 1234.5678 becomes 1234.568.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ROOT);
        ((DecimalFormat) formatter).applyPattern("##0.###");
        return formatter.format(doublevalue);
    }

    //Number Converter end

    //Color start

    //Color manipulation
    private int manipulateColor(int color, float factor) {
        // Scales each channel by factor, then raises the strongest channel by 50 and lowers
        // another one by 30, clamping to 0–255; alpha is kept. For example, factor 0.5 with
        // channels 200, 100, 50 scales to 100, 50, 25. Red is largest, so red becomes 150, and
        // green, being smaller, becomes 20, giving 150, 20, 25.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int absR;
        int absG;
        int absB;
        absR = Math.round(r * factor);
        absG = Math.round(g * factor);
        absB = Math.round(b * factor);

        if (absR >= absG && absR >= absB && absR != 255) {

            absR = absR + 50;
            if (absG < absR) {
                absG = absG - 30;
            } else {
                absR = absR + 20;
            }
        } else if (absG >= absR && absG >= absB && absG != 255) {

            absG = absG + 50;
            if (absB < absR) {
                absB = absB - 30;
            } else {
                absR = absR - 30;
            }
        } else if (absB != 255) {

            absB = absB + 50;
            if (absG < absR) {
                absG = absG - 30;
            } else {
                absR = absR - 30;
            }
        }

        if (absG < 0) {
            absG = 0;
        }
        if (absB < 0) {
            absB = 0;
        }
        if (absR < 0) {
            absR = 0;
        }
        if (absR > 255) {
            absR = 255;
        }
        if (absG > 255) {
            absG = 255;
        }
        if (absB > 255) {
            absB = 255;
        }
        return Color.argb(a, absR, absG, absB);
    }

    @SuppressLint("ResourceType")
    private void setNotificationBarColor() {
        // The action bar uses the meter color with factor 0.5 and the status bar with factor 0.2.
        mActionBar.setBackgroundDrawable(new ColorDrawable(manipulateColor(mMeterColor, 0.5f)));
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);

        Log.d("color", "Color Int: " + mMeterColor);

        Window window = this.getWindow();
        // setStatusBarColor only takes effect when the window is not translucent and draws the
        // system bar backgrounds, hence the two flag changes.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color --
        window.setStatusBarColor(manipulateColor(mMeterColor, 0.2f));
    }

    //Color end

    //Keyboard manager start
    public static void hideSoftKeyboard(Activity activity, View view) {
        // Uses the view's window token, so the view must be attached to a shown window for the
        // keyboard to be hidden.
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    //Keyboard manager end

    //Manage Camera Start
    private void initCamera() throws CameraAccessException {
        // The camera of an earlier dialog is released before it is opened again.
        close();
        // Uses camera id "0" only, and opens it only when it reports a flash and the permission is
        // held. The device arrives later in MyCameraDeviceStateCallback.onOpened. The callers
        // catch any exception here and show a toast.
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Boolean flashAvailable = mCameraManager.getCameraCharacteristics("0").get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (flashAvailable) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCameraManager.openCamera("0", new MyCameraDeviceStateCallback(), null);
        } else {
            Toast.makeText(this, "No flash available!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On open, builds a preview request aimed at an off-screen SurfaceTexture at the smallest
     * supported size, then creates a session for it. The torch needs a running session, but no
     * frames are displayed.
     */
    class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            try {
                mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> list = new ArrayList<>();
                mSurfaceTexture = new SurfaceTexture(1);
                Size smallestSize = getSmallestSize(mCameraDevice.getId());
                mSurfaceTexture.setDefaultBufferSize(smallestSize.getWidth(), smallestSize.getHeight());
                mSurface = new Surface(mSurfaceTexture);
                list.add(mSurface);
                mBuilder.addTarget(mSurface);
                camera.createCaptureSession(list, new MyCameraCaptureSessionStateCallback(), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
        }

        @Override
        public void onError(CameraDevice camera, int error) {
        }

    }

    /**
     * Stores the session and starts the repeating request. Until this runs, mSession is null, and
     * startFlash and stopFlash only log the resulting exception.
     */
    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            try {
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }

    }

    /**
     * Sets the builder's flash mode to torch and replaces the repeating request, so the torch
     * stays on while the session runs.
     */
    private void startFlash() {
        try {
            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mSession.setRepeatingRequest(mBuilder.build(), null, null);
        } catch (Exception e) {
            Log.e("Error opening cam", "" + e);
        }
    }

    /**
     * Called from pause, back, the dialog buttons and cancel. When no session exists yet, the null
     * access is caught and logged.
     */
    private void stopFlash() {
        try {
            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mSession.setRepeatingRequest(mBuilder.build(), null, null);
        } catch (Exception e) {
            Log.e("Error opening cam", "" + e);
        }
    }

    /**
     * Moves to any size no larger in both width and height than the current choice. For example,
     * 1920×1080, 640×480 and 320×240 end at 320×240. A size that is smaller in only one dimension
     * is not taken. Throws when the camera lists no sizes.
     */
    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = sizes[0];
        for (Size s : sizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    /**
     * Releases the session and the device, each when it exists.
     */
    private void close() {
        // The fields are cleared so a later close does not close them twice, and the flash calls
        // then fail on the null session instead of using a closed one.
        if (mSession != null) mSession.close();
        if (mCameraDevice != null) mCameraDevice.close();
        mCameraDevice = null;
        mSession = null;
    }
    //Manage Camera End

    @Override
    protected void onDestroy() {
        // Releases the camera when the activity goes away.
        super.onDestroy();
        close();
    }
}
