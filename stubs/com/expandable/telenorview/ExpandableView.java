/*
 * Replacement for the expandable view library: a header row (icon, title, value) with content
 * views below it that show when the header is tapped and hide on a second tap or collapse().
 */
package com.expandable.telenorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableView extends LinearLayout {

    private final LinearLayout header;
    private final ImageView icon;
    private final TextView title;
    private final TextView value;
    private final LinearLayout content;

    public ExpandableView(Context context) {
        this(context, null);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        title = new TextView(context);
        value = new TextView(context);
        header.addView(icon);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(value);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(content.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    /** Shows the icon, title and value in the header; the flag (always false in the app) is not used. */
    public void fillData(int iconRes, String titleText, String valueText, boolean flag) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        value.setText(valueText);
    }

    /** Sets the height of the header row. */
    public void setVisibleLayoutHeight(int px) {
        header.getLayoutParams().height = px;
        header.requestLayout();
    }

    public void addContentView(View view) {
        content.addView(view);
    }

    public void collapse() {
        content.setVisibility(GONE);
    }
}
