/*
 * Produces the rows of a fixed seven-entry side menu, pairing each label in items with the icon at
 * the same index in icons. Rows are inflated from layout_material_section_icon, and their views
 * are cached in a holder kept in the tag. The position in selectedPosition, changed through its
 * setter, is drawn with a faint dark overlay and the selected colour on its text and icon. Every
 * other row is reset to a transparent background and the unselected colour, and the list must be
 * refreshed after the setter for a change to show.
 */
package com.bridavio.myplan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavio.myplan.utils.Utils;

import de.madcyph3r.materialnavigationdrawer.ripple.MaterialRippleLayout;

import mm.com.telenor.flexiplan.R;

public class MenuAdapter extends BaseAdapter {

    /**
     * items and icons are parallel arrays, and getCount follows items, so an entry added to items
     * without a matching icon makes getView throw for that index.
     */
    private String items[] = {"Make Your Plan", "Purchase History", "Talk-Time Balance", "Internet Balance", "SMS Balance", "New Offers", "Terms & Conditions"};
    private int icons[] = {R.drawable.make_plan, R.drawable.purchase_history, R.drawable.talktime_balance, R.drawable.internet_balance, R.drawable.sms_balance, R.drawable.new_offers, R.drawable.t_c};
    private int selectedPosition = 0;
    private LayoutInflater mInflater;

    public MenuAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and getItemId returns 0 for every row, so click handlers have to
        // work from the position alone.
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
            convertView = mInflater.inflate(R.layout.layout_material_section_icon, parent, false);
            holder = new Holder();
            holder.textView = (TextView) convertView.findViewById(R.id.section_text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.section_icon);
            holder.content = (MaterialRippleLayout) convertView.findViewById(R.id.section_ripple);

            // The font is loaded from assets once for each inflated row and is kept when the row
            // is recycled.
            Typeface type = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/ARIAL.TTF");
            holder.textView.setTypeface(type);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Both branches set the background, the text colour and the icon tint, so a recycled row
        // never shows the previous row's highlight.
        if (position == this.selectedPosition) {
            // #20000000 is black with an alpha of 0x20, about an eighth opaque, which dims the
            // selected row slightly.
            holder.content.setBackgroundColor(Color.parseColor("#20000000"));
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
            holder.iconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
        } else {
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
            holder.iconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
            holder.content.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.textView.setText(items[position]);
        holder.iconView.setImageResource(icons[position]);

        return convertView;
    }

    private static class Holder {
        public TextView textView;
        public ImageView iconView;
        public MaterialRippleLayout content;
    }
}
