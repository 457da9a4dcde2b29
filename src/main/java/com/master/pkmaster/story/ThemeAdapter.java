/*
 * Gives the parent adapter an anonymous ThemeFragment. Its instance initializer sets the themes
 * field to the page's list, and its onThemeClicked passes each click, arguments unchanged, to the
 * story page.
 */
package com.master.pkmaster.story;

import com.master.pkmaster.fragment.ThemeFragment;
import com.master.pkmaster.model.ThemeItem;

import java.util.ArrayList;

/**
 * The story grid: the theme pages' adapter (same rows, states and clicks) over a story page's
 * list. That adapter reads its rows from, and hands its clicks to, a ThemeFragment; here a bare
 * one holds the page's list and passes each click on to the page.
 */
public class ThemeAdapter extends com.master.pkmaster.adapter.ThemeAdapter {

    public ThemeAdapter(final ArrayList<ThemeItem> list, final ThemeStoryFragment page) {
        super(list, new ThemeFragment() {
            {
                // Shares the list object rather than a copy, so the page and the adapter see the
                // same rows.
                themes = list;
            }

            @Override
            public void onThemeClicked(ThemeItem item, boolean download, int pos) {
                page.onThemeClicked(item, download, pos);
            }
        });
    }
}
