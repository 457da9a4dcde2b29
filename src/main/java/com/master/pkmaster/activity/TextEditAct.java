/*
 * Fills a list with the texts Unity passed and shows them in a RecyclerView through
 * TextRowAdapter, which calls back moveToNext and onEditingDone. The adapter is given the same
 * list object, so onEditingDone sends whatever the list holds at that moment. Both Done and back
 * finish the screen after messaging Unity.
 */
package com.master.pkmaster.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.master.pkmaster.R;
import com.master.pkmaster.adapter.TextRowAdapter;
import com.master.pkmaster.adapter.TextRowViewHolder;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Edits a theme's texts, one row each. Unity starts it with the String[] extra "texts"; Done on
 * the last row sends the texts, joined with new lines, to the Unity object "SelectMusic" as
 * "GetEditedText". A row left alone keeps the text it came with. Back sends "GetNullSong", as the
 * other screens that Unity opens do.
 */
public class TextEditAct extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Shared with TextRowAdapter; this is the list read when the texts are sent.
     */
    private ArrayList<String> texts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] extra = getIntent().getStringArrayExtra("texts");
        if (extra != null) {
            // Without the extra, the list stays empty and no rows appear.
            Collections.addAll(texts, extra);
        }
        recyclerView = (RecyclerView) findViewById(R.id.rv_text_rows);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new TextRowAdapter(texts, this));
    }

    /**
     * Next on a row puts the cursor in the row below, scrolling it into view first.
     */
    public void moveToNext(final int position) {
        // Scrolling first makes the next row get laid out, so its holder can be found in the
        // posted step. When no holder exists for position + 1, focus stays where it is.
        recyclerView.scrollToPosition(position + 1);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position + 1);
                if (holder != null) {
                    ((TextRowViewHolder) holder).editText.requestFocus();
                }
            }
        });
    }

    public void onEditingDone() {
        // Rows are joined in list order, separated by a newline.
        UnityPlayer.UnitySendMessage("SelectMusic", "GetEditedText", TextUtils.join("\n", texts));
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finish alone closes the screen after the GetNullSong
        // message.
        UnityPlayer.UnitySendMessage("SelectMusic", "GetNullSong", "");
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same path, so Unity gets GetNullSong either way.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
