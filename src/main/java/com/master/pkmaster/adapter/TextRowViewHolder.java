/*
 * Holds the single EditText of a row_zig_item row, so that TextRowAdapter can bind its hint, IME
 * options and listeners.
 */
package com.master.pkmaster.adapter;

import android.view.View;
import android.widget.EditText;

import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;

public class TextRowViewHolder extends RecyclerView.ViewHolder {

    public EditText editText;

    public TextRowViewHolder(View itemView) {
        super(itemView);
        editText = (EditText) itemView.findViewById(R.id.et_row_single);
    }
}
