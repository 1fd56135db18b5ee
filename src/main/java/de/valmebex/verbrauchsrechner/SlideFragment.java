/*
 * Builds one page of a yearly summary for a single meter, chosen by the page number in the
 * fragment arguments: page 0 shows monthly consumption and page 1 shows monthly cost. It reads its
 * settings from the arguments, colours the information box and picks dark or light text styles by
 * contrast. It then walks the current month and the eleven before it through
 * ConsumptionCalculator, tracking the lowest and highest month with their labels and summing the
 * values for an average. formatDoubleToX or formatDouble turn those numbers into text.
 */
package de.valmebex.verbrauchsrechner;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SlideFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every setting comes from the arguments Bundle, so whoever creates the fragment must put
        // PAGENUMBER, METERID, TYPE, UNIT, COLOR and DECIMALS there. Bundle.getInt yields 0 for a
        // missing key, which selects page 0 and a fully transparent colour, and a missing UNIT
        // shows as "null".
        Bundle args 					= getArguments();
        int pagenumber          		= args.getInt("PAGENUMBER"); // fetches attached key-value pair
        int meterID         			= args.getInt("METERID");
        int type         			    = args.getInt("TYPE");
        String unit         			= args.getString("UNIT");
        int color           			= args.getInt("COLOR");
        int decimals        			= args.getInt("DECIMALS");
        // The calculator and preferences are built fresh from the hosting activity each time the
        // view is created; only page 1 reads the currency from the preferences.
        ConsumptionCalculator cCalc     = new ConsumptionCalculator(getActivity());

        MyPreferences myPreferences = new MyPreferences(getActivity());

        // define variables for textviews
        ViewGroup rootView 				= (ViewGroup) inflater.inflate(R.layout.header_meter_content, container, false);

        // finding the information_box and changing the background color from XML
        LinearLayout information_box    = rootView.findViewById(R.id.information_box);
        information_box.setBackgroundColor(color);

        // finding textviews from XML
        TextView textview_headline      = rootView.findViewById(R.id.textview_headline);
        TextView textview_month_min     = rootView.findViewById(R.id.textview_month_min);
        TextView textview_month_max     = rootView.findViewById(R.id.textview_month_max);
        TextView textview_month_avg     = rootView.findViewById(R.id.textview_month_avg);
        TextView textview_subtitle_minmonth = rootView.findViewById(R.id.textview_subtitle_monthmin);
        TextView textview_subtitle_maxmonth = rootView.findViewById(R.id.textview_subtitle_monthmax);
        TextView textview_subtitle_monthavg = rootView.findViewById(R.id.textview_subtitle_monthavg);
        TextView textview_minimum       = rootView.findViewById(R.id.textview_minimum);
        TextView textview_maximum       = rootView.findViewById(R.id.textview_maximum);
        TextView textview_average       = rootView.findViewById(R.id.textview_average);

        // light/dark theme logic
        if (ColorUtils.calculateContrast(color, Color.BLACK) < ColorUtils.calculateContrast(color, Color.WHITE)) {
            // Reached when white gives the higher contrast against the box colour, for example a
            // dark blue box; equal contrast falls to the light styles.
            textview_headline.setTextAppearance(R.style.header_dark);
            textview_month_min.setTextAppearance(R.style.values_dark);
            textview_month_max.setTextAppearance(R.style.values_dark);
            textview_month_avg.setTextAppearance(R.style.values_dark);
            textview_subtitle_minmonth.setTextAppearance(R.style.subtitle_dark);
            textview_subtitle_maxmonth.setTextAppearance(R.style.subtitle_dark);
            textview_subtitle_monthavg.setTextAppearance(R.style.subtitle_dark);
            textview_minimum.setTextAppearance(R.style.subtitle_dark);
            textview_maximum.setTextAppearance(R.style.subtitle_dark);
            textview_average.setTextAppearance(R.style.subtitle_dark);
        } else {
            textview_headline.setTextAppearance(R.style.header_light);
            textview_month_min.setTextAppearance(R.style.values_light);
            textview_month_max.setTextAppearance(R.style.values_light);
            textview_month_avg.setTextAppearance(R.style.values_light);
            textview_subtitle_minmonth.setTextAppearance(R.style.subtitle_light);
            textview_subtitle_maxmonth.setTextAppearance(R.style.subtitle_light);
            textview_subtitle_monthavg.setTextAppearance(R.style.subtitle_light);
            textview_minimum.setTextAppearance(R.style.subtitle_light);
            textview_maximum.setTextAppearance(R.style.subtitle_light);
            textview_average.setTextAppearance(R.style.subtitle_light);
        }

        // calculate and set headline and values for textviews
        double minvalue = 0;
        double maxvalue = 0;
        double avg;
        double valuemonth;
        // Month count for the average. It stays 12 only when no month has data, and then the sum
        // is 0 anyway.
        double avgdivider = 12;
        // An empty label means no month with data has been seen yet, which the min and max checks
        // rely on. If no month has data, the subtitles stay empty and both values stay 0.
        String minmonth = "";
        String maxmonth = "";

        // NORMALE LISTE
        if (pagenumber == 0) {
            // SEITE 1: JAHRESÜBERSICHT
            textview_headline.setText(R.string.text_yearoverview);
            // month values and average
            avg = 0;
            // i runs 0, -1, ..., -11: the current month first, then back in time, so older months
            // with data overwrite avgdivider.
            for (int i = 0; i > -12; i--) {
                // A result of -1 is treated as a month without data, kept apart from a real value
                // of 0.
                valuemonth = cCalc.getMonthValue(meterID, i);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, i); // i should be negative in order to subtract from past
                // calculate values, fetch minmonth and maxmonth
                if (valuemonth != -1) {
                    // 1 - i counts the months from now back to this one, and because the loop goes
                    // backwards the oldest month with data sets the final divider. Example: data
                    // only at i = 0 and i = -3 gives avgdivider 4, so the average is (v0 + v-3) /
                    // 4, with the two empty months between them counted as zero.
                    avgdivider = ((i - 1) * -1);
                    // An empty month name counts as unset, so the first month with data always
                    // takes it. Otherwise the strict comparisons keep the newer month on ties.
                    if ((valuemonth < minvalue) || minmonth.isEmpty()){
                        minvalue = valuemonth;
                        minmonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(c.getTimeInMillis());
                    }
                    if ((valuemonth > maxvalue) || maxmonth.isEmpty()) {
                        maxvalue = valuemonth;
                        maxmonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(c.getTimeInMillis());
                    }
                } else {
                    // A month without data adds nothing to the sum, but it still counts in the
                    // divider when an older month has data.
                    valuemonth = 0;
                }

                avg = avg + valuemonth;

            }
            avg = avg / avgdivider;

            textview_month_min.setText(formatDoubleToX(minvalue, decimals)+ " " +unit);
            textview_month_max.setText(formatDoubleToX(maxvalue, decimals)+ " " +unit);
            textview_month_avg.setText(formatDoubleToX(avg, decimals)+ " " +unit);
        } else if (pagenumber == 1) {
            // SEITE 2: KOSTENÜBERSICHT
            textview_headline.setText(R.string.text_yearcostoverview);
            // month values and average
            avg = 0;
            for (int i = 0; i > -12; i--) {
                // Cost follows the same scheme as page 0: -1 marks a month without data, and the
                // same first-month rule sets min and max. Here missing months are simply not
                // added.
                valuemonth = cCalc.calculateMonthPrice(meterID, type, i);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, i); // i should be negative in order to subtract from past
                // calculate values, fetch minmonth and maxmonth
                if (valuemonth != -1) {
                    avgdivider = ((i - 1) * -1);
                    if ((valuemonth < minvalue) || minmonth.isEmpty()) {
                        minvalue = valuemonth;
                        minmonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(c.getTimeInMillis());
                    }
                    if ((valuemonth > maxvalue) || maxmonth.isEmpty()) {
                        maxvalue = valuemonth;
                        maxmonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(c.getTimeInMillis());
                    }

                    avg = avg + valuemonth;
                }
            }
            avg = avg / avgdivider;

            // Costs use formatDouble (rounded to two decimals) and the currency from preferences,
            // not the meter unit and decimals.
            textview_month_min.setText(formatDouble(minvalue)+ " " +myPreferences.currency);
            textview_month_max.setText(formatDouble(maxvalue)+ " " +myPreferences.currency);
            textview_month_avg.setText(formatDouble(avg) + " " +myPreferences.currency);
        }

        // set subtitles
        textview_subtitle_minmonth.setText(minmonth);
        // For a page number other than 0 or 1 neither branch ran, so these subtitles are empty and
        // the headline and values keep their layout texts.
        textview_subtitle_maxmonth.setText(maxmonth);
        // The range label covers the same twelve months as the loops. Adding 0 keeps the current
        // month and stepping back 11 reaches the oldest, so a current month of March gives April
        // to March. Unlike the min and max labels, it uses two-digit years.
        Calendar c_current = Calendar.getInstance();
        c_current.add(Calendar.MONTH,0);
        String currentMonth = new SimpleDateFormat("MMM yy", Locale.getDefault()).format(c_current.getTimeInMillis());
        c_current.add(Calendar.MONTH,-11);
        String oldestMonth = new SimpleDateFormat("MMM yy", Locale.getDefault()).format(c_current.getTimeInMillis());
        textview_subtitle_monthavg.setText(oldestMonth + " - " + currentMonth);

        return rootView;
    }

    //format double in here
    String formatDouble(double val) {
        // Separators follow the default locale of the device.
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Rounds to whole cents: 12.349 becomes 12.35, and 0.29 stays 0.29.
        double d = (double)(Math.round(val*100)) / 100;
        return (numberFormat.format(d));
    }

    //format double specifying decimal places
    String formatDoubleToX(double val, int decimals) {
        // Builds a DecimalFormat pattern with up to decimals optional fraction digits. With
        // decimals 0 or negative the loop adds nothing and the pattern stays "##0"; with 3 it is
        // "##0.###", so 2.5 prints as 2.5 and 0.1234 as 0.123.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        String suffix = "##0";
        for (int i = 0; i < decimals; i++) {
            if (i == 0) {
                suffix = suffix + ".";
            }
            suffix = suffix + "#";
        }
        ((DecimalFormat) numberFormat).applyPattern(suffix);
        return numberFormat.format(val);
    }
}
