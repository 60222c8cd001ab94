/*
 * Robolectric tests of MessageBox: the buttons, labels and icon a dialog gets from its type or its
 * own labels, and what GetReturnValue reports for each way of closing it. The call returns 0 while
 * the dialog still shows. A test reads the result only after close has run the dismissal on the
 * main looper, and counts that each dialog signalled completion once.
 */
package com.dalrirex.mobileclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallbacks.MessageBoxShadow.class)
public class MessageBoxTest
{
    private MessageBox m_MessageBox;

    @Before
    public void setUp()
    {
        // Zeroes the static completion count, so each test's totals come only from its own
        // dialogs.
        NativeCallbacks.reset();
        Robolectric.buildActivity(Main.class).setup();
        // Language 0 gives the English labels the other tests expect, whatever language an earlier
        // test left set.
        new Utils().SetExtensionsLanguage(0);
        m_MessageBox = new MessageBox();
    }

    private static AlertDialog dialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Positive, neutral and negative labels of the shown dialog; "" for a button left out. */
    private static String labels()
    {
        StringBuilder strLabels = new StringBuilder();
        // Order is positive, neutral, negative. An invisible button adds an empty field, so Yes
        // and No alone read Yes//No.
        for (int iWhich : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
        {
            Button button = dialog().getButton(iWhich);
            strLabels.append('/').append(button.getVisibility() == Button.VISIBLE ? button.getText() : "");
        }
        return strLabels.substring(1);
    }

    private static int iconId()
    {
        // AlertDialog has no getter for its icon, so the id is read from its AlertController's
        // mIconId field; 0 means no icon.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(dialog(), "mAlert"), "mIconId");
    }

    /** Presses a button, or closes the dialog without one when iWhich is 0, and lets it finish. */
    private static void close(int iWhich)
    {
        if (iWhich == 0)
            dialog().cancel();
        else
            dialog().getButton(iWhich).performClick();
        // Dismissal runs through messages on the main looper, so they must be handled before the
        // return value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void typedBoxReportsPressedButtonAndRestoresFocusLossFlag()
    {
        // Type 4 | 64 gives Yes and No with the info icon. Focus loss is ignored while the box
        // shows and no longer once a button closes it, and No then reports 7.
        assertEquals(0, m_MessageBox.MessageBox("Claim", "Submit the claim?", 4 | 64));
        assertTrue(LoaderActivity.m_Activity.getIgnoreFocusLoss());
        assertEquals("Yes//No", labels());
        assertEquals(android.R.drawable.ic_dialog_info, iconId());

        close(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(7, m_MessageBox.GetReturnValue());
        assertFalse(LoaderActivity.m_Activity.getIgnoreFocusLoss());
        assertEquals(1, NativeCallbacks.s_iMessageBoxComplete);
    }

    @Test
    public void ownLabelsReportTheirPosition()
    {
        m_MessageBox.MessageBox("Photo", "Keep this photo?", "Keep", "Retake", "Delete");
        assertEquals("Keep/Retake/Delete", labels());

        close(DialogInterface.BUTTON_NEUTRAL);

        // Own labels report their position, so the neutral one is 2.
        assertEquals(2, m_MessageBox.GetReturnValue());
        assertEquals(1, NativeCallbacks.s_iMessageBoxComplete);
    }

    @Test
    public void buttonLabelsFollowTheExtensionsLanguage()
    {
        String[] strExpected = {"Yes/No/Cancel", "Oui/Non/Annuler", "Ja/Nein/Abbrechen", "はい/いいえ/キャンセル", "Ja/Nee/Annuleren", "Tak/Nie/Anuluj"};
        for (int iLanguage = 0; iLanguage < strExpected.length; iLanguage++)
        {
            new Utils().SetExtensionsLanguage(iLanguage);
            m_MessageBox.MessageBox("", "", 3);
            assertEquals(strExpected[iLanguage], labels());
        }
    }

    @Test
    public void typeChoosesButtonsAndIcon()
    {
        // In these rows, 0 gives OK, 1 OK and Cancel, 3 Yes, No and Cancel, and 4 Yes and No.
        // Adding 16 or 48 gives the alert icon, and a type with neither has none.
        Object[][] cases = {
            {0, "OK//", 0},
            {1 | 16, "OK//Cancel", android.R.drawable.ic_dialog_alert},
            {4 | 48, "Yes//No", android.R.drawable.ic_dialog_alert},
            {3, "Yes/No/Cancel", 0},
            {4 | 16, "Yes//No", android.R.drawable.ic_dialog_alert},
        };
        for (Object[] c : cases)
        {
            m_MessageBox.MessageBox("", "", (Integer) c[0]);
            assertEquals(Arrays.toString(c), c[1], labels());
            assertEquals(Arrays.toString(c), c[2], iconId());
        }
    }

    @Test
    public void closingWithoutClickReportsTheLastSlot()
    {
        // Pairs of type and result for a cancel: OK alone reports 1, a Cancel button 2 and Yes/No
        // 7; three own labels report 3.
        int[][] cases = {{0, 1}, {1, 2}, {4, 7}, {3, 2}};
        for (int[] c : cases)
        {
            m_MessageBox.MessageBox("", "", c[0]);
            close(0);
            assertEquals("type " + c[0], c[1], m_MessageBox.GetReturnValue());
        }
        m_MessageBox.MessageBox("", "", "A", "B", "C");
        close(0);
        assertEquals(3, m_MessageBox.GetReturnValue());
        // Five dialogs and five completions, so a cancelled dialog also signals completion.
        assertEquals(5, NativeCallbacks.s_iMessageBoxComplete);
    }

    @Test
    public void ownLabelsWithoutMiddleLabelNumberTheLastButtonTwo()
    {
        // A null middle label hides the neutral button and the buttons are numbered as shown, so
        // the negative one reports 2, not 3.
        m_MessageBox.MessageBox("", "", "A", null, "C");
        assertEquals("A//C", labels());

        close(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(2, m_MessageBox.GetReturnValue());
    }
}
