/*
 * Builds a ShareDialog grid with two items and taps the item labelled Mail. The listener must get
 * the id that item was added with, not its position, and the dialog must close.
 */
package com.master.pkmaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareDialogTest {
    /**
     * Stays -1 if the listener is never called.
     */
    private int chosen = -1;

    @Test
    public void aTapHandsTheItemsOwnIdToTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Mail is the second item, at position 1, but it was added with id 7.
        ShareDialog dialog = new ShareDialog.ShareDialogBuilder(activity).asGrid().setTitle("Share")
                .addItem(0, null, "Facebook")
                .addItem(7, null, "Mail")
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        chosen = which;
                    }
                })
                .build();
        dialog.show();

        ((View) findLabel(dialog.getWindow().getDecorView(), "Mail").getParent()).performClick();
        // The tap goes to the label's parent, which holds the item. Idling then runs what the
        // click posted to the main looper, such as the dismissal.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, chosen);
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none matches.
     */
    private static TextView findLabel(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLabel(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
