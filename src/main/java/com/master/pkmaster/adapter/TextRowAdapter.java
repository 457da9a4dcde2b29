/*
 * Lets the user type one string per list entry, using each entry as the hint of its row's EditText
 * and writing every keystroke back into the same entry. Keyboard Next on a row asks TextEditAct to
 * move on from that row's index. Done is offered only on the last row and tells the activity that
 * editing is finished. The first row takes focus when it is bound.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;
import com.master.pkmaster.activity.TextEditAct;

import java.util.ArrayList;

public class TextRowAdapter extends RecyclerView.Adapter {
    /**
     * Serves as both input and output: each entry starts as a row's hint and is replaced by that
     * row's current text on every change.
     */
    private ArrayList<String> hints;
    /**
     * finishEditing and handleEditorAction cast it to TextEditAct.
     */
    private Context context;

    public TextRowAdapter(ArrayList<String> hints, Context context) {
        this.hints = hints;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return hints.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the row
        // it was created for.
        return position;
    }

    @Override
    public TextRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_zig_item, parent, false);
        return new TextRowViewHolder(view);
    }

    public void finishEditing() {
        ((TextEditAct) context).onEditingDone();
    }

    /**
     * Receives the index of the row whose Next key was pressed and passes it on to moveToNext.
     */
    public void handleEditorAction(int position) {
        ((TextEditAct) context).moveToNext(position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int index = position;
        final TextRowViewHolder rowHolder = (TextRowViewHolder) holder;
        rowHolder.editText.setHint(hints.get(index));

        if (index == 0)
            rowHolder.editText.requestFocus();
        // Only the last row offers Done, with extract UI turned off so the keyboard does not open
        // a full-screen editor; every other row offers Next.
        if (index == hints.size() - 1) {
            rowHolder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE + EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else {
            rowHolder.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        rowHolder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // index is fixed at bind, so the text always lands in this row's entry.
                hints.set(index, rowHolder.editText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rowHolder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes Next and Done, so TextView's default handling does not
                // also run; other actions return false and fall through.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    handleEditorAction(index);
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishEditing();
                    return true;
                }
                return false;
            }
        });
        rowHolder.editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While focused, the field asks its parent not to intercept touches so it can
                // scroll its own text; a scroll event hands control back to the parent. Returning
                // false leaves the touch to the EditText itself.
                if (rowHolder.editText.hasFocus()) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
    }

}
