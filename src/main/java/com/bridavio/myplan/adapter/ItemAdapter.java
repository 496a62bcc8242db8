/*
 * Renders selectable option rows, each made of a text inside a LinearLayout whose background shows
 * whether that row is at the selected position. The selected row gets resIdCheck and white text,
 * and every other row gets uncheck_ring and black text. When setOneDay has turned one-day mode on,
 * each row past maxValue is then drawn greyed out over either look. With isData set, each value is
 * parsed as an integer and shown through Utils.getDataConversion instead of as raw text.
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

public class ItemAdapter extends ArrayAdapter<String> {

    List<String> values;
    int resIdCheck;
    int resIdUnCheck;
    /**
     * Selection is kept by index, and the setter only stores it, so the list has to be refreshed
     * before the highlight moves.
     */
    private int selectedPosition = 0;
    private LayoutInflater mInflater;
    boolean isData = false;
    private boolean isOneDaySelected = false;
    /**
     * The highest position that stays active in one-day mode. With the default of 2, rows 0 to 2
     * look normal and rows from 3 onward are greyed.
     */
    private int maxValue = 2;

    public ItemAdapter(Context context, List<String> values, int selectedPosition, int resIdCheck, boolean isData) {
        super(context, R.layout.listitem, values);

        this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = values;
        this.selectedPosition = selectedPosition;
        this.resIdCheck = resIdCheck;
        this.resIdUnCheck = R.drawable.uncheck_ring;
        this.isData = isData;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOneDay(boolean isOneDaySelected, int maxValue) {
        this.isOneDaySelected = isOneDaySelected;
        this.maxValue = maxValue;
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
            convertView = mInflater.inflate(R.layout.listitem, parent, false);
            holder = new Holder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.id_layout);
            // The text view is found by the support library's title id, so listitem has to give
            // its label that id.
            holder.textView = (TextView) convertView.findViewById(android.support.v4.R.id.title);

            Typeface type = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/ARIAL.TTF");
            holder.textView.setTypeface(type);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (selectedPosition == position) {
            holder.textView.setTextColor(Color.WHITE);
            holder.layout.setBackgroundResource(resIdCheck);
        } else {
            holder.layout.setBackgroundResource(resIdUnCheck);
            holder.textView.setTextColor(Color.BLACK);
        }

        // This runs after the selection styling, so the grey look replaces even the selected look.
        // For example, with maxValue 2 and selectedPosition 4, row 4 is drawn grey.
        if (this.isOneDaySelected && position > this.maxValue) {
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.grey_light));
            holder.layout.setBackgroundResource(R.drawable.inactive_circle_shape);
        }

        if (isData) {
            // In data mode each value has to be a plain integer string; any other value throws
            // NumberFormatException while the row is being bound.
            holder.textView.setText(Utils.getDataConversion(Integer.parseInt(values.get(position))));
        } else {
            holder.textView.setText(values.get(position));
        }

        return convertView;
    }

    private static class Holder {
        public TextView textView;
        LinearLayout layout;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
