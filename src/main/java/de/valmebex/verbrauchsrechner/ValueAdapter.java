/*
 * Fills one list row per Value for a ListView, reusing recycled row views. Each call colours the
 * row by its flags, writes the reading, date, increase and per-day texts, and shows or hides the
 * comment line.
 */
package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

class ValueAdapter extends ArrayAdapter<Value> {

    private final MyDBHandler mDBHandler;
    private final Context mContext;

    /**
     * Passing 0 as the layout resource works here because getView inflates its own row layout and
     * never uses the ArrayAdapter default.
     */
    ValueAdapter(Context context, ArrayList<Value> values) {
        super(context, 0, values);
        mContext = context;
        mDBHandler = MyDBHandler.getInstance(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous item's colour, texts and comment visibility,
        // which is why every branch below sets them again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.element_valuelist, parent, false);
        }

        Value current_value = getItem(position);

        View layout_values  = convertView.findViewById(R.id.layout_element_value);
        // Replaced takes precedence over reported, so a value with both flags set gets the
        // replaced colour.
        if (current_value.getIsReplaced() == 1) {
            layout_values.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorReplaced));
        } else if (current_value.getIsReported() == 1) {
            layout_values.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorHighlight));
        } else {
            layout_values.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView textview_valueElementValue  = convertView.findViewById(R.id.textview_value_element_value);
        textview_valueElementValue.setText(current_value.getValue());

        TextView textview_valueElementdate  = convertView.findViewById(R.id.textview_monthelement_date);
        textview_valueElementdate.setText(mContext.getString(R.string.textview_read_on) + " " + current_value.getValueDate());

        TextView textview_valuePlus  = convertView.findViewById(R.id.textview_value_element_plus);
        textview_valuePlus.setText(current_value.getValuePlus());

        TextView textview_valuePerDay  = convertView.findViewById(R.id.textview_value_element_dayvalue);
        textview_valuePerDay.setText(current_value.getValuePerDay());

        // show comment if it is entered

        TextView textview_comment = convertView.findViewById(R.id.textview_value_comment);

        // The comment shows only when the flag is 1 and the text is non-empty. A null comment
        // makes length() throw; the exception is caught and logged, and the comment view stays as
        // the recycled row left it.
        try {
            if (current_value.getShowComment() == 1) {
                if (current_value.getComment().length() > 0) {
                    textview_comment.setVisibility(View.VISIBLE);
                    textview_comment.setText(current_value.getComment());
                } else {
                    textview_comment.setVisibility(View.GONE);
                }
            } else {
                textview_comment.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("showcomment", "Exception: " + e.toString());
        }

        return convertView;
    }
}
