package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.view.ThemeColorView;

import java.util.ArrayList;

/**
 * colors[i] pairs with names[i], so colors needs at least as many entries as names.
 */
public class ThemeColorAdapter extends BaseAdapter {
    Context context;
    private int[] colors;
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<ThemeColorView> colorViews = new ArrayList<>();

    public ThemeColorAdapter(ArrayList<String> list, int[] colors, MainActivity activity) {
        this.names = list;
        this.context = activity;
        this.colors = colors;
    }

    /**
     * With select true only this position is selected. With false the pattern inverts and every
     * other view is selected. Each view is matched by the position it was last bound to.
     */
    public void setItemSelected(int position, boolean select) {
        for (int i = 0; i < this.colorViews.size(); i++) {
            if ((int) this.colorViews.get(i).getTag() == position) {
                this.colorViews.get(i).setSelected(select);
            } else {
                this.colorViews.get(i).setSelected(!select);
            }
        }
    }

    @Override
    public int getCount() {
        return this.names.size();
    }

    @Override
    public Object getItem(int position) {
        return this.names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String str = this.names.get(position);
        int color = this.colors[position];
        ThemeColorView themeColorView = convertView == null ? new ThemeColorView(parent.getContext())
                : (ThemeColorView) convertView;
        themeColorView.bind(str, android.support.v4.content.ContextCompat.getDrawable(this.context, color));
        // The view keeps the position it shows; a recycled view is listed once.
        themeColorView.setTag(position);
        if (!this.colorViews.contains(themeColorView)) {
            this.colorViews.add(themeColorView);
        }
        return themeColorView;
    }
}
