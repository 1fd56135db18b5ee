/*
 * Binds each Meter to a card row showing its name, latest reading, last and this month's
 * consumption with unit, an optional meter number, the last reading date, a type icon and a trend
 * percentage with an arrow. The row background takes the meter's colour. Every icon and text style
 * is picked as its dark or light variant by comparing that colour's contrast against black and
 * against white. Readings older than 30 days turn the date red and make the date area open a hint
 * dialog. Tapping a row starts MeterActivity with the meter's id, name, colour, type and comment
 * flag as extras.
 */
package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class MeterAdapter extends ArrayAdapter<Meter> {
    /**
     * Created once with the adapter; getView reads its showMeterNumber flag on each bind.
     */
    MyPreferences myPrefs;
    /**
     * The same list is handed to the superclass, so getCount() and mMeterList.get(position) index
     * the same items.
     */
    private List<Meter> mMeterList;

    MeterAdapter(Context context, ArrayList<Meter> mMeterList) {
        super(context, 0, mMeterList);
        myPrefs = new MyPreferences(context);
        this.mMeterList = mMeterList;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View listItemView, @NonNull ViewGroup parent) {
        // Inflate only when the list offers no recycled row; a recycled row still holds whatever
        // the previous meter set, so every view below is set again on each call.
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.element_meterlist, parent, false);
        }

        final Meter currentMeter = mMeterList.get(position);

        // Debug trace of each bind with its position and the current item count.
        Log.d("getItem", "position: " + position);
        Log.d("getItem", "getCount: " + getCount());

        TextView textViewHeader = listItemView.findViewById(R.id.textview_meterelement_header);
        textViewHeader.setText(currentMeter.getMeterName());

        ImageView imageViewReverse = listItemView.findViewById(R.id.imageview_reverse);
        // Type picks the small icon beside the name: 0 and unknown types hide it (INVISIBLE keeps
        // its space), 1 and 2 show a rotate or cloud icon in white or black to suit the
        // background, and 3 shows a single black icon whatever the background.
        switch (currentMeter.getType()) {
            case 0:
                imageViewReverse.setVisibility(View.INVISIBLE);
                break;

            case 1:
                imageViewReverse.setVisibility(View.VISIBLE);
                // Lower contrast to black than to white means a dark background, so the white icon
                // is used; a near-black meter colour, for example, contrasts strongly with white
                // and gets the white variant.
                if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
                    imageViewReverse.setImageResource(R.drawable.rotate_left_white_24dp);
                } else {
                    imageViewReverse.setImageResource(R.drawable.rotate_left_black_24dp);
                }
                break;

            case 2:
                imageViewReverse.setVisibility(View.VISIBLE);
                if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
                    imageViewReverse.setImageResource(R.drawable.cloud_queue_white_24dp);
                } else {
                    imageViewReverse.setImageResource(R.drawable.cloud_queue_black_24dp);
                }
                break;

            case 3:
                imageViewReverse.setImageResource(R.drawable.ic_filter_2_black_24dp);
                imageViewReverse.setVisibility(View.VISIBLE);
                break;

            default:
                imageViewReverse.setVisibility(View.INVISIBLE);
                break;
        }

        TextView textViewLastValue = listItemView.findViewById(R.id.textview_meterelement_lastvalue);
        textViewLastValue.setText(currentMeter.getLastValue());

        TextView textViewLastMonth = listItemView.findViewById(R.id.textview_meterelement_lastmonth);
        textViewLastMonth.setText(currentMeter.getLastMonth() + " " + currentMeter.getUnit());

        TextView textViewThisMonth = listItemView.findViewById(R.id.textview_meterelement_thismonth);
        textViewThisMonth.setText(currentMeter.getThisMonth() + " " + currentMeter.getUnit());

        TextView textViewLastDay = listItemView.findViewById(R.id.textview_meterelement_lastdate);

        final LinearLayout linearLayoutHeader = listItemView.findViewById(R.id.linearLayout);
        linearLayoutHeader.setBackgroundColor(currentMeter.getMeterColor());

        final LinearLayout linearLayoutMeterNumber = listItemView.findViewById(R.id.linearLayout_meternumber);
        TextView textViewMeterNumber = listItemView.findViewById(R.id.textview_meterelement_meternumber);
        // The null check has to come before equals; the row appears only when the number is
        // non-empty and the preference is on, and GONE otherwise removes its space entirely.
        if (currentMeter.getMeterNumber() != null && myPrefs.showMeterNumber && !currentMeter.getMeterNumber().equals("")) {
            linearLayoutMeterNumber.setVisibility(View.VISIBLE);
            textViewMeterNumber.setText(getContext().getString(R.string.textview_meternumber) + ": " + currentMeter.getMeterNumber());
        } else {
            linearLayoutMeterNumber.setVisibility(View.GONE);
        }

        // A last date of 0 marks a meter without any reading, which gets the no-reading text
        // instead of a date.
        if (currentMeter.getLastDateLong() != 0) {
            textViewLastDay.setText(getContext().getString(R.string.textview_lastreading) + " " + currentMeter.getLastDate());
        } else {
            textViewLastDay.setText(getContext().getString(R.string.textview_noreading));
        }

        ImageView imageView = listItemView.findViewById(R.id.imageview_announcement);
        // Reset to hidden on every bind so a recycled row does not keep the warning icon of the
        // meter it showed before.
        imageView.setVisibility(View.INVISIBLE);

        // Last reading is older than 30 days
        if ((System.currentTimeMillis() - currentMeter.getLastDateLong()) > 2592000000L && currentMeter.getLastDateLong() != 0) {
            // Reached only when the age exceeds 2592000000 ms, that is 30 × 86,400,000 ms, and a
            // reading exists; the non-zero check keeps meters without readings from counting as
            // overdue.
            imageView.setVisibility(View.VISIBLE);
            textViewLastDay.setTextColor(Color.RED);
            LinearLayout showAnnouncement = listItemView.findViewById(R.id.linearlayout_meterelement_lastdate);
            showAnnouncement.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle(R.string.dialog_title_hint);
                    alertDialog.setMessage(R.string.dialog_text_lastentry);
                    // The hint dialog offers only this OK button, which just dismisses it.
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                        }
                    });
                    alertDialog.show();
                }
            });
        } else {
            // A recycled row may still carry the hint of the meter it showed before.
            listItemView.findViewById(R.id.linearlayout_meterelement_lastdate).setOnClickListener(null);
            // Setting a listener, even null, makes a view clickable again, so clickability is
            // switched off after it.
            listItemView.findViewById(R.id.linearlayout_meterelement_lastdate).setClickable(false);
        }

        TextView textViewUnit = listItemView.findViewById(R.id.textview_meterelement_unit);
        textViewUnit.setText(getContext().getString(R.string.textview_lastvalue) + " - " + currentMeter.getUnit());

        // The current month is formatted first, then the calendar steps back one month;
        // Calendar.add carries the year, so in January the last-month subtitle shows December of
        // the year before.
        Calendar calendar = Calendar.getInstance();

        TextView thisMonthSubtitle = listItemView.findViewById(R.id.textview_subtitle_thismonth);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        String sMonthName = sdf.format(calendar.getTimeInMillis());
        thisMonthSubtitle.setText(sMonthName);

        calendar.add(Calendar.MONTH, -1);

        TextView lastMonthSubtitle = listItemView.findViewById(R.id.textview_subtitle_lastmonth);
        sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        sMonthName = sdf.format(calendar.getTimeInMillis());
        lastMonthSubtitle.setText(sMonthName);

        TextView subtitle_trend = listItemView.findViewById(R.id.subtitle_trend);
        TextView textViewTrend = listItemView.findViewById(R.id.textview_meterelement_trend);
        ImageView imageViewTrend = listItemView.findViewById(R.id.imageview_meterelement_trend);

        // Same contrast test as for the icons: a dark background gets the *_dark styles, a light
        // one the *_light styles.
        if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {

            textViewHeader.setTextAppearance(R.style.header_dark);

            textViewLastValue.setTextAppearance(R.style.values_dark);
            textViewLastMonth.setTextAppearance(R.style.values_dark);
            textViewThisMonth.setTextAppearance(R.style.values_dark);

            textViewTrend.setTextAppearance(R.style.values_dark);
            textViewLastDay.setTextAppearance(R.style.subtitle_dark);
            textViewUnit.setTextAppearance(R.style.subtitle_dark);
            thisMonthSubtitle.setTextAppearance(R.style.subtitle_dark);
            lastMonthSubtitle.setTextAppearance(R.style.subtitle_dark);
            subtitle_trend.setTextAppearance(R.style.subtitle_dark);
            textViewMeterNumber.setTextAppearance(R.style.subtitle_dark);


        } else {

            textViewHeader.setTextAppearance(R.style.header_light);

            textViewLastValue.setTextAppearance(R.style.values_light);
            textViewLastMonth.setTextAppearance(R.style.values_light);
            textViewThisMonth.setTextAppearance(R.style.values_light);

            textViewTrend.setTextAppearance(R.style.values_light);
            textViewLastDay.setTextAppearance(R.style.subtitle_light);
            textViewUnit.setTextAppearance(R.style.subtitle_light);
            thisMonthSubtitle.setTextAppearance(R.style.subtitle_light);
            lastMonthSubtitle.setTextAppearance(R.style.subtitle_light);
            subtitle_trend.setTextAppearance(R.style.subtitle_light);
            textViewMeterNumber.setTextAppearance(R.style.subtitle_light);
        }
        // The text appearance above resets the text colour, so the overdue red is applied after it.
        if (imageView.getVisibility() == View.VISIBLE) textViewLastDay.setTextColor(Color.RED);

        String sTrend;

        // Only positive trends get an explicit plus; negative ones already carry their minus sign.
        if (currentMeter.getTrend() > 0)
            sTrend = "+" + currentMeter.getTrend() + "%";
        else
            sTrend = currentMeter.getTrend() + "%";


        int colorTrendUp;
        int colorTrendDown;

        // Brighter red and green for dark backgrounds, deeper tones for light ones.
        if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
            colorTrendUp = Color.rgb(255, 100, 100);
            colorTrendDown = Color.rgb(40, 255, 40);
        } else {
            colorTrendUp = Color.rgb(200, 10, 10);
            colorTrendDown = Color.rgb(10, 150, 10);
        }
        // After this swap a meter that is not inverted shows rising consumption in the red tone
        // and falling consumption in the green one, while inverted meters keep the opposite; for a
        // trend of 8 on a light background, not inverted, colorTrendDown becomes rgb(200, 10, 10),
        // so the text turns red beside an upward arrow.
        if (!currentMeter.isTrendInverted()) {
            int temp;
            temp = colorTrendUp;
            colorTrendUp = colorTrendDown;
            colorTrendDown = temp;
        }

        int iconId;
        // Only changes beyond ±5 get a coloured text and an up or down arrow; from -5 to 5 the
        // flat arrow is shown and the text keeps the colour from its text appearance.
        if (currentMeter.getTrend() > 5) {
            if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
                textViewTrend.setTextColor(colorTrendDown);
                iconId = R.drawable.trending_up_white_24dp;

            } else {
                textViewTrend.setTextColor(colorTrendDown);
                iconId = R.drawable.trending_up_black_24dp;

            }
        } else if (currentMeter.getTrend() < -5) {
            if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
                textViewTrend.setTextColor(colorTrendUp);
                iconId = R.drawable.trending_down_white_24dp;
            } else {
                textViewTrend.setTextColor(colorTrendUp);
                iconId = R.drawable.trending_down_black_24dp;

            }
        } else {
            if (ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.BLACK) < ColorUtils.calculateContrast(currentMeter.getMeterColor(), Color.WHITE)) {
                iconId = R.drawable.trending_flat_white_24dp;
            } else {
                iconId = R.drawable.trending_flat_black_24dp;
            }
        }

        imageViewTrend.setImageResource(iconId);

        textViewTrend.setText(sTrend);

        // A new listener is set on every bind so it captures this row's meter rather than one the
        // recycled view showed earlier.
        listItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent meterIntent = new Intent(MainActivity.getAppContext(), MeterActivity.class);
                meterIntent.putExtra("meter_id", currentMeter.getId());
                meterIntent.putExtra("meter_name", currentMeter.getMeterName());
                meterIntent.putExtra("meter_color", currentMeter.getMeterColor());
                meterIntent.putExtra("meter_type", currentMeter.getType());
                meterIntent.putExtra("show_comment", currentMeter.showComment());
                getContext().startActivity(meterIntent);
            }

        });

        // Marks the row long-clickable so long presses on it are delivered.
        listItemView.setLongClickable(true);

        return listItemView;
    }
}
