/*
 * Switches visibility between this list and an outside empty view by the adapter's item count.
 * setAdapter moves one shared observer from the old adapter to the new one, so only the current
 * adapter's changes trigger checkIfEmpty.
 */
package com.master.pkmaster.view.gallery;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view, and hides itself, while the adapter has no items.
 * The check runs when the adapter or the empty view is set and on every change the adapter
 * reports, so setEmptyView may come before or after setAdapter.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Only the changes that can alter the item count are watched; moves and in-place updates keep
     * it the same.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistered first, so the old adapter no longer drives this view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // With no empty view set, visibility is left alone.
        if (emptyView == null) {
            return;
        }
        // A missing adapter counts as empty.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
