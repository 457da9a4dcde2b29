/*
 * Callback contract passing a tapped row's view and its bound item.
 */
package com.master.pkmaster.adapter;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, T item);
}
