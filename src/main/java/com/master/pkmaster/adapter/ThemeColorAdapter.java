package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.view.ThemeColorView;

import java.util.ArrayList;

/**
 * icons[i], a drawable id, pairs with names[i], so icons needs at least as many entries as names.
 */
public class ThemeColorAdapter extends BaseAdapter {
    Context context;
    private int[] icons;
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<ThemeColorView> colorViews = new ArrayList<>();

    public ThemeColorAdapter(ArrayList<String> names, int[] icons, MainActivity activity) {
        this.names = names;
        this.context = activity;
        this.icons = icons;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = this.names.get(position);
        int icon = this.icons[position];
        ThemeColorView themeColorView = convertView == null ? new ThemeColorView(parent.getContext())
                : (ThemeColorView) convertView;
        themeColorView.bind(name, android.support.v4.content.ContextCompat.getDrawable(this.context, icon));
        // The view keeps the position it shows; a recycled view is listed once.
        themeColorView.setTag(position);
        if (!this.colorViews.contains(themeColorView)) {
            this.colorViews.add(themeColorView);
        }
        return themeColorView;
    }
}
