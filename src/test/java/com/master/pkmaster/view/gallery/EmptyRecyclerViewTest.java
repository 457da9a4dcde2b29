/*
 * Checks that EmptyRecyclerView swaps visibility with its empty view as the adapter's count moves
 * between zero and non-zero. It tests both a range notification and a full data-change
 * notification.
 */
package com.master.pkmaster.view.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmptyRecyclerViewTest {

    /**
     * An adapter whose size is just the count field; a test changes the field and then sends the
     * matching notification. Its views are blank.
     */
    static class CountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void theEmptyViewShowsWhileTheAdapterHasNoItems() {
        EmptyRecyclerView list = new EmptyRecyclerView(RuntimeEnvironment.getApplication());
        View empty = new View(RuntimeEnvironment.getApplication());
        CountAdapter adapter = new CountAdapter();
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With zero items the list itself is GONE, not merely empty.
        assertEquals(View.GONE, list.getVisibility());

        adapter.count = 2;
        // A range insert alone is enough to hide the empty view.
        adapter.notifyItemRangeInserted(0, 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        adapter.count = 0;
        // A full data-set change back to zero shows the empty view again.
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
