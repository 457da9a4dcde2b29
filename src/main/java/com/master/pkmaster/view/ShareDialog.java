/*
 * A dialog that lays out share targets collected by ShareDialogBuilder. The builder stores the
 * title, items, row limit and listener; build wraps it in a dialog. onCreate builds the views, and
 * fillRows makes the grid from builder.items and the showAll flag. Tapping "More" sets showAll and
 * calls fillRows again in the same dialog; tapping a target dismisses the dialog and reports its
 * id.
 */
package com.master.pkmaster.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IntegerRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet at the bottom of the screen listing share targets in a grid of three columns. A tap
 * closes it and hands the target's id, the one given to addItem, to the listener as "which". With
 * a limit, only that many rows show at first and the last cell is "More", which shows them all.
 */
public class ShareDialog extends Dialog {
    /**
     * Cells per grid row; the limit is counted in rows of this many.
     */
    private static final int GRID_COLUMNS = 3;

    private final ShareDialogBuilder builder;
    private LinearLayout rows;
    /**
     * Once "More" sets it, it stays set for this dialog, so any later fillRows shows every item.
     */
    private boolean showAll;

    private ShareDialog(ShareDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, because window features must be requested before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int padding = dp(16);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setPadding(0, 0, 0, padding);
            content.addView(titleView);
        }
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The grid scrolls when its rows are taller than the space.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        content.addView(scroll);
        setContentView(content);
        fillRows();

        Window window = getWindow();
        // A white, full-width window docked at the bottom; a tap outside cancels it.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }

    private int dp(int value) {
        // dp to pixels, truncated.
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    private void fillRows() {
        rows.removeAllViews();
        List<ShareItem> items = builder.items;
        // Example: 10 items with a limit of 2 rows: 10 > 6, so 6 cells show, 5 items and "More" in
        // the sixth. With 6 items, or a limit of 0 or less, every item shows.
        boolean more = !showAll && builder.limit > 0 && items.size() > builder.limit * GRID_COLUMNS;
        int cells = more ? builder.limit * GRID_COLUMNS : items.size();
        LinearLayout row = null;
        // An empty list makes no rows; row stays null and the filler loop below does nothing.
        for (int i = 0; i < cells; i++) {
            // Every third cell starts a new row, so row is set before the first addView.
            if (i % GRID_COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                rows.addView(row);
            }
            View cell;
            // "More" takes the last place, so items.get is reached only for indexes below the item
            // count.
            if (more && i == cells - 1) {
                cell = makeCell(null, "More");
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAll = true;
                        fillRows();
                    }
                });
            } else {
                final ShareItem item = items.get(i);
                cell = makeCell(item.icon, item.label);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed before the listener runs; which is the id given to addItem,
                        // not the cell's position.
                        dismiss();
                        if (builder.listener != null) {
                            builder.listener.onClick(ShareDialog.this, item.id);
                        }
                    }
                });
            }
            // Width 0 with weight 1 gives the three columns equal widths.
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Empty cells keep the last grid row's columns aligned.
        while (row != null && row.getChildCount() < GRID_COLUMNS) {
            // Example: 10 items fill four rows, the last holding one cell and two fillers.
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
        }
    }

    private View makeCell(Drawable icon, CharSequence label) {
        Context context = getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(4), dp(8), dp(4), dp(8));
        TypedValue background = new TypedValue();
        // Uses the theme's touch feedback as the cell background when the theme defines it;
        // otherwise the cell has none.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            cell.setBackgroundResource(background.resourceId);
        }
        ImageView iconView = new ImageView(context);
        // A null icon, as for "More", leaves an empty 48 dp square, so labels line up with the
        // other cells.
        iconView.setImageDrawable(icon);
        cell.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(Color.DKGRAY);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Labels wrap to two lines at most.
        labelView.setMaxLines(2);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setPadding(0, dp(4), 0, 0);
        cell.addView(labelView);
        return cell;
    }

    private static class ShareItem {
        final int id;
        final Drawable icon;
        final CharSequence label;

        ShareItem(int id, Drawable icon, CharSequence label) {
            this.id = id;
            this.icon = icon;
            this.label = label;
        }
    }

    public static class ShareDialogBuilder {
        private final Context context;
        /**
         * Items keep the order of addItem calls, which is the grid order.
         */
        private final List<ShareItem> items = new ArrayList<>();
        private CharSequence title;
        /**
         * Rows shown before "More"; 0 until setLimit, which means every item shows.
         */
        private int limit;
        private DialogInterface.OnClickListener listener;

        public ShareDialogBuilder(Context context) {
            this.context = context;
        }

        /** The targets always show as a grid. */
        public ShareDialogBuilder asGrid() {
            return this;
        }

        public ShareDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public ShareDialogBuilder addItem(int id, Drawable icon, CharSequence label) {
            items.add(new ShareItem(id, icon, label));
            return this;
        }

        public ShareDialogBuilder setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** @param rowsRes integer resource: rows shown before "More" */
        public ShareDialogBuilder setLimit(@IntegerRes int rowsRes) {
            // Read at once from the builder's context.
            limit = context.getResources().getInteger(rowsRes);
            return this;
        }

        public ShareDialog build() {
            return new ShareDialog(this);
        }
    }
}
