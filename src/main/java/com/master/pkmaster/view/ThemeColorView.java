/*
 * A horizontal row at least 48 dp high, with a 24 dp icon and a one-line title filling the rest of
 * the width. bind sets the content. The overridden setSelected changes the icon and title alpha,
 * the title weight and the background together with the view's selected state.
 */
package com.master.pkmaster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the drawer menu: an icon and a title. The selected row shows a bold title at full
 * strength over a light band; the others are dimmed.
 */
public class ThemeColorView extends LinearLayout {
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final ImageView iconView;
    private final TextView titleView;

    public ThemeColorView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (48 * density));
        setPadding(padding, 0, padding, 0);

        iconView = new ImageView(context);
        int iconSize = (int) (24 * density);
        addView(iconView, new LayoutParams(iconSize, iconSize));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = padding;
        addView(titleView, titleParams);

        // Runs last, after both child views exist, so a new row starts dimmed and plain.
        setSelected(false);
    }

    public void bind(String title, Drawable icon) {
        titleView.setText(title);
        iconView.setImageDrawable(icon);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        float alpha = selected ? 1f : UNSELECTED_ALPHA;
        iconView.setAlpha(alpha);
        titleView.setAlpha(alpha);
        titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // The selected band is grey at alpha 0x33; unselected rows are transparent.
        setBackgroundColor(selected ? 0x33808080 : 0x00000000);
    }
}
