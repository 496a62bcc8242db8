/*
 * Builds the rows of an expandable navigation menu. Group rows come from a list of header titles,
 * and child rows come from a map keyed by those titles; each row keeps a holder in its tag so
 * recycled rows skip the view lookups. Two fields drive highlighting: selectedPosition marks one
 * group, and childSelectedPosition marks a child only while group 3 is the selected group. The
 * setters only store values, so notifyDataSetChanged has to follow before rows repaint with the
 * new selection.
 */
package com.bridavio.myplan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavio.myplan.utils.Utils;

import de.madcyph3r.materialnavigationdrawer.ripple.MaterialRippleLayout;

import java.util.HashMap;
import java.util.List;

import mm.com.telenor.flexiplan.R;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader; // header titles
    private HashMap<String, List<String>> _listDataChild;
    /**
     * The index of the highlighted group, which starts at the first group.
     */
    private int selectedPosition = 0;
    /**
     * A value of -1 means no child is highlighted, because no child position can equal it.
     */
    private int childSelectedPosition = -1;
    /**
     * getGroupView indexes this array by group position, so the header list may hold at most seven
     * titles; an eighth group throws ArrayIndexOutOfBoundsException.
     */
    private Integer[] icons = {R.drawable.make_plan, R.drawable.purchase_history, R.drawable.internet_balance, R.drawable.settings_icon, R.drawable.share_icon, R.drawable.t_c, R.drawable.logout};
    /**
     * getChildView indexes this array by child position, so any shown group with a third child
     * fails on that child.
     */
    private Integer[] iconsChild = {R.drawable.gp_gp, R.drawable.any_network};

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    public int getChildSelectedPosition() {
        return childSelectedPosition;
    }

    public void setChildSelectedPosition(int childSelectedPosition) {
        this.childSelectedPosition = childSelectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Looks up the group's title first, then the child list stored under that title. A title
        // that is absent from the map gets null from HashMap.get, and the following get then
        // throws NullPointerException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);
        ChildHolder holder;
        // A new row is inflated and its views are found only once. A recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ChildHolder();

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.child_view, null);

            holder.txt_Title = (TextView) convertView.findViewById(R.id.textView_child);
            holder.childContent = (MaterialRippleLayout) convertView.findViewById(R.id.child_section_ripple);
            holder.childIconView = (ImageView) convertView.findViewById(R.id.section_child_icon);
            // The font is loaded from assets for each newly inflated row and is not shared between
            // rows.
            Typeface type = Typeface.createFromAsset(_context.getAssets(), "fonts/zawgyi.ttf");
            holder.txt_Title.setTypeface(type);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        holder.txt_Title.setText(childText);

        if (childPosition > -1) {
            holder.childIconView.setImageResource(iconsChild[childPosition]);
        }

        // A child is highlighted when its index equals childSelectedPosition and the selected
        // group is 3. The test reads selectedPosition, not this row's groupPosition. Both branches
        // set the text colour, the background and the icon tint, because a recycled row may still
        // carry the other state.
        if (childPosition == this.childSelectedPosition && selectedPosition == 3) {
            holder.childIconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
            // #20000000 is black with an alpha of 0x20, which lays a faint grey overlay on the
            // row.
            holder.childContent.setBackgroundColor(Color.parseColor("#20000000"));
            holder.txt_Title.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
        } else {
            holder.txt_Title.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
            holder.childContent.setBackgroundColor(Color.TRANSPARENT);
            holder.childIconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same title-then-map lookup as getChild, so a title with no entry in the map
        // fails in the same way.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.layout_material_section_icon, null);
            holder.textView = (TextView) convertView.findViewById(R.id.section_text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.section_icon);
            holder.content = (MaterialRippleLayout) convertView.findViewById(R.id.section_ripple);

            Typeface type = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/zawgyi.ttf");
            holder.textView.setTypeface(type);
            holder.arrow = (ImageView) convertView.findViewById(R.id.imageView_arrow);
            // The arrow is hidden once, when the row is inflated, and nothing in this adapter
            // shows it again.
            holder.arrow.setVisibility(View.INVISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.textView.setText(headerTitle);
        holder.iconView.setImageResource(icons[groupPosition]);
        // Each branch resets all three properties, so a recycled row never keeps the highlight of
        // the group it showed before.
        if (groupPosition == this.selectedPosition) {
            holder.content.setBackgroundColor(Color.parseColor("#20000000"));
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
            holder.iconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_selected));
        } else {
            holder.textView.setTextColor(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
            holder.iconView.setColorFilter(Utils.getColor(parent.getContext(), R.color.menu_item_unselected));
            holder.content.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the views of a group row so that getGroupView can rebind a recycled row without
     * calling findViewById.
     */
    private static class GroupHolder {
        private ImageView arrow;
        public TextView textView;
        public ImageView iconView;
        public MaterialRippleLayout content;
    }

    private static class ChildHolder {
        private TextView txt_Title;
        public ImageView childIconView;
        public MaterialRippleLayout childContent;
    }

}
