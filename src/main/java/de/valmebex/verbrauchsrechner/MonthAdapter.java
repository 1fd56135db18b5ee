/*
 * Feeds an expandable list in which each group is a MonthHeader for one year, showing the year and
 * its total consumption, and its children are the Month objects in that header's list. Counts and
 * items are read straight from the header list and each header's month list, so both must stay in
 * step with what the list view was last told. Each child row shows the month's consumption with
 * unit, its price with the currency from preferences, the month and year, and the two percentage
 * comparisons.
 */
package de.valmebex.verbrauchsrechner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class MonthAdapter extends BaseExpandableListAdapter {
    private final ArrayList<MonthHeader> mMonthHeaders;
    private final Context mContext;

    MonthAdapter(Context context, ArrayList<MonthHeader> monthHeaders) {

        mContext = context;
        mMonthHeaders = monthHeaders;
    }

    @Override
    public int getGroupCount() {
        return mMonthHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mMonthHeaders.get(groupPosition).getMonthList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mMonthHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mMonthHeaders.get(groupPosition).getMonthList().get(childPosition);
    }

    /**
     * Group and child ids are simply their positions.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final MonthHeader monthHeader = (MonthHeader) getGroup(groupPosition);

        // A recycled header view is reused as it is and only its two texts are set again.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.element_monthlist_header, null);
        }

        TextView monthHeader_Title = convertView.findViewById(R.id.textview_month_header);
        monthHeader_Title.setText(monthHeader.getYear().trim());

        TextView monthHeader_TotalYear = convertView.findViewById(R.id.textview_month_header_totalyear);
        monthHeader_TotalYear.setText(monthHeader.getYearConsumption().trim());

        return convertView;
    }


    /**
     * Children report themselves as not selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Preferences are loaded on every child bind to get the currency text shown after the
        // price.
        MyPreferences myPrefs = new MyPreferences(mContext);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.element_monthlist_child, parent, false);
        }

        Month month = (Month) getChild(groupPosition, childPosition);

        TextView textViewThisMonthValue = convertView.findViewById(R.id.textview_monthelement_thismonth_value);
        textViewThisMonthValue.setText(month.getThisMonthValue() + " " + month.getUnit());

        TextView textViewThisMonthEuro = convertView.findViewById(R.id.textview_monthelement_thismonth_euro);
        textViewThisMonthEuro.setText(month.getThisMonthPrize() + " " + myPrefs.currency);

        TextView textViewMonth = convertView.findViewById(R.id.textview_monthelement_month);
        textViewMonth.setText(month.getMonth());

        TextView textViewYear = convertView.findViewById(R.id.textview_monthelement_year);
        textViewYear.setText(month.getYear());

        TextView textViewMonthValue = convertView.findViewById(R.id.textview_meterelement_monthvalue);
        // Change against the same month of the previous year, already formatted with sign and
        // percent.
        textViewMonthValue.setText(month.getLastYearMonthValue());

        TextView textViewDayValue = convertView.findViewById(R.id.textview_value_element_dayvalue);
        textViewDayValue.setText(month.getDifferenceToAvg());

        // Long-clickable so long presses on a month row are delivered.
        convertView.setLongClickable(true);

        return convertView;
    }
}
