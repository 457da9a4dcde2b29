/*
 * Checks that TextEditAct gets its rows from the "texts" extra, one row for each string, and uses
 * that string as the field's hint. Next moves focus down a row, and Done on the last row sends
 * Unity all rows joined by newlines and closes the screen.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.master.pkmaster.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Editing a theme's texts, as Unity opens the screen with them. */
@RunWith(RobolectricTestRunner.class)
public class TextEditActTest {

    @Test
    public void nextGoesDownTheRowsAndDoneOnTheLastHandsTheTextsToUnity() {
        UnityPlayer.MESSAGES.clear();
        Intent intent = new Intent().putExtra("texts", new String[]{"Happy", "Birthday", "Dear"});
        TextEditAct screen = Robolectric.buildActivity(TextEditAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = screen.findViewById(R.id.rv_text_rows);
        assertEquals(3, rows.getAdapter().getItemCount());
        EditText[] fields = new EditText[3];
        for (int i = 0; i < 3; i++) {
            // findViewHolderForAdapterPosition only finds bound, laid-out rows, which setup and
            // the idle above provide. It returns null for any row that is not bound.
            fields[i] = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et_row_single);
        }
        assertEquals("Birthday", fields[1].getHint().toString());
        // Each field spans the list's width, so what is typed shows whole.
        android.view.View row = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(rows.getWidth(), row.getWidth());
        // The field's width is the row's width minus the row's left and right padding, so the
        // field fills the row.
        assertEquals(row.getWidth() - row.getPaddingLeft() - row.getPaddingRight(), fields[2].getWidth());

        fields[0].setText("Hello");
        fields[0].onEditorAction(EditorInfo.IME_ACTION_NEXT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fields[1].hasFocus());
        fields[2].setText("Friend");
        fields[2].onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The untouched middle row still sends its hint "Birthday", so an empty field sends the
        // text it was given rather than nothing.
        assertEquals(Collections.singletonList("SelectMusic/GetEditedText/Hello\nBirthday\nFriend"), UnityPlayer.MESSAGES);
        assertTrue(screen.isFinishing());
    }
}
