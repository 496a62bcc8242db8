/*
 * Shows purchase records, one row for each PurchaseModel in the list passed to the constructor.
 * Each row binds the price, the discount with a percent sign, the purchase number and the date.
 * The stored date string is parsed with a fixed pattern and then formatted again in the device's
 * default date style.
 */
package com.bridavio.myplan.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavio.myplan.model.PurchaseModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mm.com.telenor.flexiplan.R;

public class HistoryAdapter extends BaseAdapter {

    private ArrayList<PurchaseModel> list = new ArrayList<>();
    /**
     * The English locale keeps parsing independent of the device language. The pattern expects
     * year-month-day followed by 24-hour time with seconds.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public HistoryAdapter(ArrayList<PurchaseModel> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed, and getItemId returns 0 for every row, so the row data is
        // reached only through getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            holder = new Holder();

            holder.textDate = (TextView) convertView.findViewById(R.id.textView_date);
            holder.textNumber = (TextView) convertView.findViewById(R.id.textView_no);
            holder.textAmount = (TextView) convertView.findViewById(R.id.textView_amount);
            holder.textSavings = (TextView) convertView.findViewById(R.id.textView_item_savings);

            // Every label in a newly inflated row gets the same font loaded from assets; recycled
            // rows keep the font they already have.
            Typeface type = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/ARIAL.TTF");
            holder.textDate.setTypeface(type);
            holder.textNumber.setTypeface(type);
            holder.textAmount.setTypeface(type);
            holder.textSavings.setTypeface(type);

            // The savings colour is set only at inflation, because no bind step ever changes it.
            holder.textSavings.setTextColor(Color.parseColor("#5d7c0a"));
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }


        holder.textAmount.setText(list.get(position).getPrice());
        // The discount is joined with a percent sign, so a discount of 10 is shown as 10%.
        holder.textSavings.setText(list.get(position).getDiscount() + "%");
        holder.textNumber.setText(list.get(position).getPurchaseNumber());

        // If the stored date does not match the pattern, it is shown as stored.
        try {
            Date date = format.parse(list.get(position).getDate());
            // getDateInstance uses the medium style of the default locale, so the time part of the
            // stored value is dropped.
            holder.textDate.setText(DateFormat.getDateInstance().format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.textDate.setText(list.get(position).getDate());
        }
        return convertView;
    }


    private static class Holder {
        public TextView textAmount;
        public TextView textDate;
        public TextView textSavings;
        public TextView textNumber;
    }
}
