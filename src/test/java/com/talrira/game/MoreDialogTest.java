/*
 * Drives the dialog that the activity opens on its HANDLER_MORE message. It checks the six rows,
 * how the second row looks, what a click on each row does, and finally that back finishes the
 * activity. Each click is followed by a read of the shadow's next started activity, and that read
 * also takes it off the queue, so clicks and reads must stay paired in this order.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrira.hillclimb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreDialogTest {

    @Test
    public void theMoreDialogShowsItsSixRowsAndEachClickDoesItsJob() throws Exception {
        MainActivity activity = Game.launch().get();
        activity.onMessage(MainActivity.HANDLER_MORE, null);
        Dialog more = ShadowDialog.getLatestDialog();
        ListView list = more.findViewById(R.id.about_title);
        assertEquals(6, list.getAdapter().getCount());
        // Position 1 is the second row; with a null convertView the adapter has to build a fresh
        // row view.
        View share = list.getAdapter().getView(1, null, list);
        assertEquals("Share", ((TextView) share.findViewById(R.id.about_item_title)).getText().toString());
        assertEquals("Share Stunt Racing with your friends", ((TextView) share.findViewById(R.id.about_item_description)).getText().toString());
        // The swatch background must be a plain ColorDrawable; any other drawable fails here with
        // a ClassCastException.
        assertEquals(activity.getColor(R.color.com_facebook_likeboxcountview_text_color),
                ((ColorDrawable) share.findViewById(R.id.about_item_colour).getBackground()).getColor());

        // The clicks pass a null view, so the dialog's click handling is expected to go by
        // position alone; row 0 should close the dialog and open a market search URI.
        list.performItemClick(null, 0, 0);
        Game.idle();
        assertFalse(more.isShowing());
        assertEquals("market://search?q=pub:Demo Publisher", shadowOf(activity).getNextStartedActivity().getDataString());
        // Row 0 opened no further dialog, so the latest one is still this dialog.
        assertSame(more, ShadowDialog.getLatestDialog());

        // Row 1 is expected to wrap its share intent in a chooser, so only the chooser action is
        // checked.
        list.performItemClick(null, 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Row 2 starts no activity; it opens another dialog whose credits text must hold at least
        // one link span.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView credits = ShadowDialog.getLatestDialog().findViewById(R.id.info_text);
        assertTrue(credits.getText().toString().startsWith("Stunt Racing"));
        assertTrue(((Spanned) credits.getText()).getSpans(0, credits.length(), URLSpan.class).length > 0);

        // Rows 3 to 5 map in order to pages[0] to pages[2], hence the row - 3 index; for example,
        // row 4 must open pages[1].
        String[] pages = {"https://touch.facebook.com/examplegames", "http://twitter.com/#!/examplegames", "http://plus.google.com"};
        for (int row = 3; row <= 5; row++) {
            list.performItemClick(null, row, row);
            assertEquals(pages[row - 3], shadowOf(activity).getNextStartedActivity().getDataString());
        }

        // Back, pressed after all the dialogs, is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
