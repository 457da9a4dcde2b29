/*
 * Small working replacement for DuoNavigationDrawer's DuoMenuView (not served here): a vertical
 * list holding one view per adapter item, built in order, that reports a tap on an option.
 */
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class DuoMenuView extends LinearLayout {
    private OnMenuClickListener listener;

    public interface OnMenuClickListener {
        void onFooterClicked();

        void onHeaderClicked();

        void onOptionClicked(int position, Object objectClicked);
    }

    public DuoMenuView(Context context) {
        this(context, null);
    }

    public DuoMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
    }

    public void setBackground(int drawableResource) {
        setBackgroundResource(drawableResource);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub only option taps reach the listener and the header and footer callbacks never
     * fire, whereas the library's menu also reports header and footer taps.
     */
    public void setAdapter(final Adapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View option = adapter.getView(i, null, this);
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionClicked(position, adapter.getItem(position));
                    }
                }
            });
            addView(option);
        }
    }
}
