/*
 * Shows consumption charts for one meter whose id, name and color arrive as intent extras. A
 * spinner picks one of three line charts that share one layout: monthly usage over the last twelve
 * months, every recorded reading, or monthly price against payments. updatedDisplay rebuilds the
 * chosen chart from MyDBHandler and ConsumptionCalculator whenever the spinner or the
 * previous-year menu item changes, hides the other two charts, then invalidates the options menu
 * so onCreateOptionsMenu re-reads the flags. Saving an image goes through the write-storage
 * permission check, and when the permission has to be requested, onRequestPermissionsResult saves
 * whichever chart the spinner selects at that moment. The action bar and status bar are tinted
 * with darker shades of the meter color computed by manipulateColor.
 */
package de.valmebex.verbrauchsrechner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChartActivity extends AppCompatActivity {

    private MyPreferences mPrefs;
    /**
     * Text size for value labels and axis text, set once in onCreate from the chart-size
     * preference and reused by every chart.
     */
    private float mTextSize;
    /**
     * Spinner item id. An ArrayAdapter returns the position as the id, so 0 selects the
     * twelve-month usage chart, 1 all readings and 2 prices. Any other value leaves every chart
     * untouched in updatedDisplay and saves nothing.
     */
    private long mSpinnerSelectedID = 0;
    /**
     * Whether the previous twelve months are drawn as a second grey line in the usage and price
     * charts; it starts on.
     */
    private boolean mIsLastYearChecked = true;
    /**
     * Read by onCreateOptionsMenu to show or hide the previous-year item; updatedDisplay sets it
     * false only for the all-readings chart.
     */
    private boolean mShowLastYearCheckBox = true;
    private int mMeterId;
    private String mMeterName;
    private int mMeterColor;
    /**
     * Fetched again from MyDBHandler.getInstance on every updatedDisplay call.
     */
    private MyDBHandler mDBHandler;

    /**
     * All three charts sit in the layout together; updatedDisplay looks them up on each run and
     * makes exactly one visible. The save paths read these fields, so they are only usable after
     * updatedDisplay has run once.
     */
    LineChart chart;
    LineChart chart2;
    LineChart chart3;
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        //init preferences
        mPrefs = new MyPreferences(this);

        // Maps the stored size choice to a text size: "1" gives 9, "2" gives 10, "3" gives 11, and
        // any other string gives 12.
        if (mPrefs.notificationChartSize.equals("1")) {
            mTextSize = 9;
        } else if (mPrefs.notificationChartSize.equals("2")) {
            mTextSize = 10;
        } else if (mPrefs.notificationChartSize.equals("3")) {
            mTextSize = 11;
        } else {
            mTextSize = 12;
        }


        // The launching intent must carry meter_id, meter_name and meter_color extras. The id
        // drives every query below, and the name becomes the title and the prefix of saved file
        // names.
        Bundle bundle = getIntent().getExtras();
        Toolbar toolbar = findViewById(R.id.toolbar);

        //get meter id and name
        mMeterId = bundle.getInt("meter_id");
        mMeterName = bundle.getString("meter_name");

        //get meter color
        mMeterColor = bundle.getInt("meter_color");


        //init action bar
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(mMeterName);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The action bar gets the meter color with its channels scaled by 0.5; the status bar gets
        // a darker 0.2-scaled shade, both here and again on the lines below.
        setNotificationBarColor();

        Window window = this.getWindow();
        // A status bar color only shows when the window is not translucent and draws its own
        // system bar backgrounds, so these flags are changed before the color is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(manipulateColor(mMeterColor, 0.2f));


        //init spinner
        Spinner spinner = findViewById(R.id.chart_spinner);
        // The adapter is built from a string-array resource, so item ids equal positions, and the
        // entry order must match the 0, 1, 2 branches in updatedDisplay.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.chart_spinner_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // The choice is stored before the rebuild, so updatedDisplay and the save paths
                // agree on which chart is active.
                mSpinnerSelectedID = id;
                updatedDisplay();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Builds the chart for the default selection 0 right away.
        updatedDisplay();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chart, menu);
        // This runs again after every invalidateOptionsMenu in updatedDisplay, so the checkmark
        // and the visibility always come from the fields, not from the menu item's earlier state.
        MenuItem menuItem = menu.findItem(R.id.action_lastyear);
        menuItem.setChecked(mIsLastYearChecked);
        menuItem.setVisible(mShowLastYearCheckBox);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            case android.R.id.home:{

                onBackPressed();
                return true;
            }

            case R.id.action_lastyear:{
                // The flag takes the inverse of the item's current check state. updatedDisplay
                // then redraws with or without the grey line and invalidates the menu, which
                // applies the flag as the new checkmark.
                mIsLastYearChecked = !item.isChecked();
                updatedDisplay();
                return true;
            }

            case R.id.action_save:{
                // When permission is missing this returns false and only asks for it; the save
                // then happens in onRequestPermissionsResult. File names join the meter name,
                // "_chart_" and the current millisecond time, so repeated saves get distinct
                // names. 95 is the quality value passed to the chart library.
                if (isStoragePermissionGranted(this)){
                    if (mSpinnerSelectedID == 0){
                        chart.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                    }
                    else if (mSpinnerSelectedID == 1){
                        chart2.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                    }
                    else if (mSpinnerSelectedID == 2){
                        chart3.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                    }
                }
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds only the chart that matches mSpinnerSelectedID. Each run creates fresh data sets
     * and formatters and hands them to setData, so repeated calls replace the old lines instead of
     * adding to them. It ends by invalidating the options menu, because the chart choice decides
     * whether the previous-year item is shown.
     */
    public void updatedDisplay(){

        //init db handler
        mDBHandler = MyDBHandler.getInstance(this);

        //init calculator
        ConsumptionCalculator calculator = new ConsumptionCalculator(this);

        //get meter unit and tariff
        Cursor meter = mDBHandler.getMeterById(mMeterId);
        // Columns are read by position: 3 holds the unit used in the usage description, and 8
        // holds the tariff passed to the price calculation. moveToFirst's result is not checked,
        // so a row for mMeterId must exist.
        meter.moveToFirst();
        String meterUnit = meter.getString(3);
        int meterTariff = meter.getInt(8);
        meter.close();

        chart = findViewById(R.id.chart);
        chart2 = findViewById(R.id.chart2);
        chart3 = findViewById(R.id.chart3);

        if (mSpinnerSelectedID == 0){ //last 12 months

            mShowLastYearCheckBox = true;

            chart.setVisibility(View.VISIBLE);
            chart2.setVisibility(View.GONE);
            chart3.setVisibility(View.GONE);

            //get values for the chart
            List<Entry> aktJahrEntries = new ArrayList<>();
            String[] labelValue = new String[12];

            // Counters 0 to 11 map to month offsets -11 to 0, so the current month sits at x = 11
            // and the oldest month at x = 0. For example, counter 3 asks for the month eight
            // months back.
            for (int counter = 0; counter < 12; counter++){
                double usageValue = calculator.getMonthValue(mMeterId, counter - 11);

                // getMonthValue returns -1 for a month without a usable value; such a month is
                // plotted as 0, so the line always has twelve points.
                if (usageValue == -1) {
                    usageValue = 0;
                }

                aktJahrEntries.add(new Entry(counter, (float) usageValue));

                //generate label
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, counter - 11);
                labelValue[counter] = new SimpleDateFormat("MMM", Locale.getDefault()).format(
                        calendar.getTimeInMillis());
            }

            // The legend labels come from walking one Calendar backwards. Now, then 11 months
            // back, gives the current range. One more month back (12 in total) ends the previous
            // range, and 11 more (23 in total) starts it, which matches the offsets -23 to -12
            // used for the grey line.
            Calendar calendar = Calendar.getInstance();
            String labelRangeEnd = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());

            calendar.add(Calendar.MONTH, -11);
            String labelThisYear =  new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            labelThisYear += " - " + labelRangeEnd;

            calendar.add(Calendar.MONTH, -1);
            labelRangeEnd = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, -11);
            String labelLastYear = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            labelLastYear += " - " + labelRangeEnd;

            LineDataSet aktDataSet = new LineDataSet(aktJahrEntries, labelThisYear);
            aktDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            aktDataSet.setColor(Color.GREEN);
            aktDataSet.setValueTextColor(getColor(R.color.colorText));
            chart.getLegend().setTextColor(getColor(R.color.colorText));
            aktDataSet.setHighlightEnabled(false);


            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(aktDataSet);

            if (mIsLastYearChecked) {

                //get values for the chart
                List<Entry> lastJahrEntries = new ArrayList<>();

                for (int counter = 0; counter < 12; counter++){
                    // Offsets -23 to -12 place each month of the previous year on the same x as
                    // the month twelve months after it; counter 0 is 23 months back and counter 11
                    // is 12 months back.
                    double usageValue = calculator.getMonthValue(mMeterId, counter - 23);
                    if (usageValue == -1) {
                        usageValue = 0;
                    }
                    lastJahrEntries.add(new Entry(counter, (float) usageValue));
                }

                LineDataSet lastJahrDataSet = new LineDataSet(lastJahrEntries, labelLastYear);
                lastJahrDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lastJahrDataSet.setColor(Color.GRAY);
                lastJahrDataSet.setHighlightEnabled(false);
                dataSets.add(lastJahrDataSet);
            }

            //define data
            LineData data = new LineData(dataSets);
            data.setValueTextSize(mTextSize);
            data.setValueTextColor(getColor(R.color.colorText));
            // Usage values show at most one decimal with the default locale's grouping; for
            // example, 1234.56 is shown as 1,234.6.
            data.setValueFormatter(new MyDecimalValueFormatter());

            //set data
            chart.setData(data);

            //set desc
            Description desc = new Description();
            desc.setText(getString(R.string.chart_desc_usage) + " " + meterUnit);
            desc.setTextColor(getColor(R.color.colorText));
            chart.setDescription(desc);

            //style x axis
            XAxis xAxis = chart.getXAxis();
            // Maps x positions 0 to 11 to the month labels. Granularity 1 keeps axis labels on
            // whole positions, which the formatter's int cast depends on.
            xAxis.setValueFormatter(new MyXAxisValueFormatter(labelValue));
            xAxis.setGranularity(1f);
            xAxis.setTextColor(getColor(R.color.colorText));
            xAxis.setTextSize(mTextSize);

            //style left axis
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setTextSize(mTextSize);

            //style right axis
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setTextColor(getColor(R.color.colorText));
            rightAxis.setTextSize(mTextSize);

            //invalidate chart
            chart.invalidate();

        }
        else if (mSpinnerSelectedID == 1){ //'all values'

            // The previous-year item does not apply to raw readings, so it is hidden when the menu
            // is rebuilt at the end.
            mShowLastYearCheckBox = false;

            chart.setVisibility(View.GONE);
            chart2.setVisibility(View.VISIBLE);
            chart3.setVisibility(View.GONE);

            //get values for the chart
            List<Entry> allValuesEntries = new ArrayList<>();

            Cursor cursor = mDBHandler.getAllUsageEntries(mMeterId);

            int count = cursor.getCount();

            // With no readings, nothing new is set on chart2, so it keeps its earlier content or
            // stays empty; the cursor is still closed below.
            if (count > 0) {

                // Rows are walked from last to first, so the entries end up in the reverse of the
                // cursor's order. Column 1 becomes x and column 3 the plotted value.
                // MyXAxisDateFormatter later treats x as a millisecond time.
                cursor.moveToLast();

                for (int counter = 0; counter < count; counter++) {

                    allValuesEntries.add(new Entry(cursor.getLong(1), (float) cursor.getDouble(3)));
                    cursor.moveToPrevious();
                }

                //define data
                LineDataSet allValuesDataSet = new LineDataSet(allValuesEntries, getString(R.string.chart_label_allvalues));
                allValuesDataSet.setHighlightEnabled(false);
                allValuesDataSet.setColor(Color.GREEN);

                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(allValuesDataSet);

                LineData allValuesData = new LineData(dataSets);
                allValuesData.setValueFormatter(new MyDecimalValueFormatter());
                allValuesData.setValueTextSize(mTextSize);
                allValuesData.setValueTextColor(getColor(R.color.colorText));

                //set data
                chart2.setData(allValuesData);
                chart2.getLegend().setTextColor(getColor(R.color.colorText));

                //set desc
                Description desc = new Description();
                desc.setText(getString(R.string.chart_desc_readvalues));
                desc.setTextColor(getColor(R.color.colorText));
                chart2.setDescription(desc);

                //style x axis
                XAxis xAxis = chart2.getXAxis();
                // Each point's x is a timestamp rather than a small index, so dates are formatted
                // from the value itself, and four axis labels are requested.
                xAxis.setValueFormatter(new MyXAxisDateFormatter());
                xAxis.setLabelCount(4);
                xAxis.setTextColor(getColor(R.color.colorText));
                xAxis.setTextSize(mTextSize);

                //style left axis
                YAxis leftAxis = chart2.getAxisLeft();
                leftAxis.setTextSize(mTextSize);

                //style right axis
                YAxis rightAxis = chart2.getAxisRight();
                rightAxis.setTextColor(getColor(R.color.colorText));
                rightAxis.setTextSize(mTextSize);

                //invalidate chart
                chart2.invalidate();
            }
            cursor.close();
        }
        else if (mSpinnerSelectedID == 2){ //'price'

            // The price chart offers the previous-year line too, so the menu item is shown again.
            mShowLastYearCheckBox = true;

            chart.setVisibility(View.GONE);
            chart2.setVisibility(View.GONE);
            chart3.setVisibility(View.VISIBLE);

            //get values for the chart
            List<Entry> aktJahrEntries = new ArrayList<>();
            String[] labelValue = new String[12];

            for (int counter = 0; counter < 12; counter++){

                //get month price
                double monthPrice = calculator.calculateMonthPrice(mMeterId, meterTariff, counter - 11);

                if (monthPrice == -1) {
                    monthPrice = 0;
                }

                Log.d("monthPrice", "" + (float) formatDouble(monthPrice));

                // The price is rounded to whole cents by formatDouble before plotting.
                aktJahrEntries.add(new Entry(counter, (float) formatDouble(monthPrice)));

                //generate label
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, counter - 11);
                labelValue[counter] = new SimpleDateFormat("MMM", Locale.getDefault()).format(
                        calendar.getTimeInMillis());
            }

            Calendar calendar = Calendar.getInstance();
            String labelRangeEnd = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());

            calendar.add(Calendar.MONTH, -11);
            String labelThisYear =  new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            labelThisYear += " - " + labelRangeEnd;

            String labelLastYear;

            calendar.add(Calendar.MONTH, -1);
            labelRangeEnd = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, -11);
            labelLastYear = new SimpleDateFormat("MMM yyyy",
                    Locale.getDefault()).format(calendar.getTimeInMillis());
            labelLastYear += " - " + labelRangeEnd;

            LineDataSet aktDataSet = new LineDataSet(aktJahrEntries, labelThisYear);
            aktDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            aktDataSet.setColor(Color.GREEN);
            aktDataSet.setHighlightEnabled(false);
            chart3.getLegend().setTextColor(getColor(R.color.colorText));

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(aktDataSet);

            if (mIsLastYearChecked) {

                //get values for the chart
                List<Entry> lastJahrEntries = new ArrayList<>();

                for (int counter = 0; counter < 12; counter++){

                    // Offsets -23 to -12 give the matching months one year earlier, also rounded
                    // to cents before plotting.
                    double monthPrice = calculator.calculateMonthPrice(mMeterId, meterTariff, counter - 23);

                    if (monthPrice == -1) {
                        monthPrice = 0;
                    }
                    lastJahrEntries.add(new Entry(counter, (float) formatDouble(monthPrice)));
                }

                LineDataSet lastJahrDataSet = new LineDataSet(lastJahrEntries, labelLastYear);
                lastJahrDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lastJahrDataSet.setColor(Color.GRAY);
                lastJahrDataSet.setHighlightEnabled(false);
                dataSets.add(lastJahrDataSet);
            }

            //add payment
            List<Entry> paymentEntries = new ArrayList<>();

            for (int counter = 0; counter < 12; counter++){

                // Payments use the same offsets -11 to 0 and are rounded to cents like the prices.
                double monthPayment = calculator.getMonthPayment(mMeterId, counter - 11);
                paymentEntries.add(new Entry(counter, (float) formatDouble(monthPayment)));
            }
            LineDataSet paymentDataSet = new LineDataSet(paymentEntries, getString(R.string.textview_payment));
            paymentDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            paymentDataSet.setColor(Color.BLUE);
            paymentDataSet.setHighLightColor(getColor(R.color.colorText));
            paymentDataSet.setHighlightEnabled(false);
            // Drawn as a plain blue line without point circles or value labels, so only the price
            // lines carry numbers.
            paymentDataSet.setDrawCircles(false);
            paymentDataSet.setDrawValues(false);
            dataSets.add(paymentDataSet);

            //define data
            LineData data = new LineData(dataSets);
            // Money values always show two decimals; for example, 12.5 is shown as 12.50. The
            // formatter covers every data set in this chart, but the payment set draws no values.
            data.setValueFormatter(new MyMoneyValueFormatter());
            data.setValueTextSize(mTextSize);
            data.setValueTextColor(getColor(R.color.colorText));

            //style left axis
            YAxis leftAxis = chart3.getAxisLeft();
            leftAxis.setTextSize(mTextSize);

            //set data
            chart3.setData(data);

            //set desc
            Description desc = new Description();
            desc.setText(getString(R.string.chart_desc_price));
            desc.setTextColor(getColor(R.color.colorText));
            chart3.setDescription(desc);

            //style x axis
            XAxis xAxis = chart3.getXAxis();
            xAxis.setValueFormatter(new MyXAxisValueFormatter(labelValue));
            xAxis.setGranularity(1f);
            xAxis.setTextColor(getColor(R.color.colorText));
            xAxis.setTextSize(mTextSize);

            //style right axis
            YAxis rightAxis = chart3.getAxisRight();
            rightAxis.setTextColor(getColor(R.color.colorText));
            rightAxis.setTextSize(mTextSize);

            //invalidate chart
            chart3.invalidate();


        }

        // Makes the system call onCreateOptionsMenu again, so mShowLastYearCheckBox and
        // mIsLastYearChecked take effect.
        invalidateOptionsMenu();
    }


    /**
     * Returns true only when write access is already granted. Otherwise it returns false after one
     * of two actions. When the system says a rationale should be shown, it shows an explanation
     * dialog whose OK button requests the permission. In every other case it requests the
     * permission directly. A request leads to onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted(Activity context) {

        if (ActivityCompat.checkSelfPermission(MainActivity.getAppContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("Permissions","Permission is granted");
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showPermissionHint(context);
            }
            else {
                grantPermissions();
            }
            return false;
        }
    }

    /**
     * Shows the permission note in a dialog. Its OK button requests the permission and then closes
     * the dialog.
     */
    public void showPermissionHint(Activity context){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.note_permission, null);
        TextView noteText = dialogView.findViewById(R.id.textview_note_permission);
        noteText.setText(R.string.text_hint_permissiondatabase);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(R.string.dialog_header_permission);
        alertDialogBuilder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogBox, int id) {

                        grantPermissions();

                        dialogBox.dismiss();
                    }
                });

        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Request code 1 is the value onRequestPermissionsResult checks to recognise this request.
     */
    public void grantPermissions(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty result array counts as not granted. When the permission is granted, the
            // chart for the current spinner choice is saved with the same name pattern and quality
            // as the menu path.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSpinnerSelectedID == 0){
                    chart.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                }
                else if (mSpinnerSelectedID == 1){
                    chart2.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                }
                else if (mSpinnerSelectedID == 2){
                    chart3.saveToGallery(mMeterName +"_chart_"+System.currentTimeMillis(), 95);
                }
            }
        }
    }


    /**
     * Whole-number formatting with the default locale's grouping; for example, 1234.6 is shown as
     * 1,235.
     */
    private class MyValueFormatter implements IValueFormatter {

        private final DecimalFormat mFormat;

        MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }
    private class MyDecimalValueFormatter implements IValueFormatter {

        private final DecimalFormat mFormat;

        MyDecimalValueFormatter() {
            // At most one decimal and no trailing zero: 12.0 is shown as 12, and 12.34 as 12.3.
            mFormat = new DecimalFormat("###,###,##0.#");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }
    private class MyXAxisValueFormatter implements IAxisValueFormatter {
        private final String[] mValues;

        MyXAxisValueFormatter(String[] values) {
            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {
            // The x value is truncated to an index into the labels array, so it is only valid for
            // x values from 0 to one less than the array length, here 0 to 11.
            return mValues[(int) value];
        }
    }
    private class MyMoneyValueFormatter implements IValueFormatter {

        private final DecimalFormat mFormat;

        MyMoneyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0.00");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }

    private class MyXAxisDateFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {

            // DateFormat.format accepts a Number and treats it as milliseconds since the epoch, so
            // each reading's x time is shown as day, month and two-digit year.
            return new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(value);
        }
    }


    /**
     * Scales each RGB channel by factor, raises the largest scaled channel by 50, lowers one other
     * channel by 30, clamps each to 0 to 255 and keeps alpha. For example, (200, 100, 50) at 0.5
     * scales to (100, 50, 25); red dominates, so it becomes 150 and green drops to 20, giving
     * (150, 20, 25). At 0.2 the same color scales to (40, 20, 10) and ends as (90, 0, 10) after
     * the clamp.
     */
    private int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int sumR,sumG,sumB;

        sumR= Math.round(r * factor);
        sumG = Math.round(g * factor);
        sumB = Math.round(b * factor);

        // Ties go to the first matching branch, so equal channels count as red-dominant. A
        // dominant channel already at 255 skips its branch and falls through to the next test.
        if(sumR >= sumG && sumR >= sumB && sumR != 255) //The R is dominating
        {
            sumR+=50;
            if(sumG<sumR)
            {
                sumG-=30;
            }else{
                sumR-=30;
            }
        }
        else if(sumG >= sumR && sumG >= sumB && sumG != 255) //The G is dominating
        {
            sumG+=50;
            if(sumB<sumR)
            {
                sumB-=30;
            }else{
                sumR-=30;
            }
        }
        else if(sumB != 255) //The B is dominating
        {
            sumB+=50;
            if(sumG<sumR)
            {
                sumG-=30;
            }else{
                sumR-=30;
            }
        }

        // The -30 steps can go below zero and the +50 steps above 255, so every channel is clamped
        // before the color is built.
        if(sumR < 0){
            sumR = 0;
        }
        if(sumG < 0){
            sumG = 0;
        }
        if(sumB < 0){
            sumB = 0;
        }

        sumR = sumR > 255 ? 255 : sumR;
        sumG = sumG > 255 ? 255 : sumG;
        sumB = sumB > 255 ? 255 : sumB;

        return Color.argb(a,  sumR, sumG, sumB);
    }

    private void setNotificationBarColor() {
        // The action bar uses the lighter 0.5 shade and the status bar the darker 0.2 shade of the
        // same meter color.
        mActionBar.setBackgroundDrawable(new ColorDrawable(manipulateColor(mMeterColor, 0.5f)));
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);

        Log.d("color", "Color Int: " + mMeterColor);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(manipulateColor(mMeterColor, 0.2f));


    }


    /**
     * Rounds to two decimals: 12.349 becomes 1234.9, rounded to 1235, so 12.35; 0.29 stays 0.29.
     * Prices and payments pass through this before plotting.
     */
    double formatDouble(double value){
        // Math.round rounds halves upward, so -0.125 becomes -12.5 cents, then -12, giving -0.12.
        return Math.round(value*100) / 100.0;
    }
}
