/*
 * Draws string options from details_plan_item and marks a row as selected when its text equals
 * selectedValue. The choice is therefore held by value rather than by index, and duplicate values
 * all highlight together. Selected rows get resIdCheck with white text, and the others get
 * uncheck_ring with black text. After setOneDay(true), rows past position 2 are greyed out over
 * either look, and because the setters only store fields, the list has to be refreshed for any
 * change to show.
 */
package com.bridavio.myplan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavio.myplan.utils.Utils;

import java.util.List;

import mm.com.telenor.flexiplan.R;

public class PlanAdapter extends ArrayAdapter<String> {

    List<String> values;
    int resIdCheck;
    private String selectedValue = "";
    private LayoutInflater mInflater;
    private boolean isOneDaySelected = false;

    public PlanAdapter(Context context, List<String> values, String selectedValue, int resIdCheck) {
        super(context, R.layout.listitem, values);

        this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = values;
        this.selectedValue = selectedValue;
        this.resIdCheck = resIdCheck;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setOneDay(boolean isOneDaySelected) {
        this.isOneDaySelected = isOneDaySelected;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.details_plan_item, parent, false);
            holder = new Holder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.id_layout);

            holder.textView = (TextView) convertView.findViewById(android.support.v4.R.id.title);

            // The font is loaded once for each newly inflated row, and recycled rows keep it.
            Typeface type = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/ARIAL.TTF");
            holder.textView.setTypeface(type);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText(values.get(position));
        // equals is called on the row's value, so a null selectedValue matches no row, but a null
        // entry in values throws NullPointerException.
        if (values.get(position).equals(this.selectedValue)) {
            holder.textView.setTextColor(Color.WHITE);
            holder.layout.setBackgroundResource(resIdCheck);
        } else {
            holder.layout.setBackgroundResource(R.drawable.uncheck_ring);
            holder.textView.setTextColor(Color.BLACK);
        }
        // The cut-off is fixed at 2, unlike the configurable limit in ItemAdapter. This runs after
        // the selection styling, so row 3 or later is greyed even when its text matches
        // selectedValue.
        if (this.isOneDaySelected && position > 2) {
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.grey_light));
            holder.layout.setBackgroundResource(R.drawable.inactive_circle_shape);
        }

        return convertView;
    }

    private static class Holder {
        public TextView textView;
        LinearLayout layout;
    }
}
