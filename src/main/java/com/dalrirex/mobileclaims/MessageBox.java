/*
 * Shows Android alert dialogs for native code and reports the chosen button back asynchronously.
 * Both MessageBox overloads store a default answer, build and show the dialog, and return 0
 * straight away. A button click records its value and cancels the dialog. onDismiss then restores
 * the loader's focus-loss flag and calls the native MessageBoxComplete, after which GetReturnValue
 * holds the answer. Button layout and answer live in instance fields, so each call overwrites what
 * an earlier dialog left there.
 */
package com.dalrirex.mobileclaims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.ideaworks3d.marmalade.ResourceUtility;

class MessageBox implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    static final String TAG = "MessageBox";
    /**
     * Flags passed to the typed overload: a button layout value combined with an icon value.
     */
    private    int      m_iType;
    private    int      m_iNbButtons;
    /**
     * Indices into BUTTONS_ID and STRINGS_RES_ID chosen by InitButtons; index 0 (OK) is the
     * default for all three.
     */
    private    int      m_iIndexPositiveBtn;
    private    int      m_iIndexNeutralBtn;
    private    int      m_iIndexNegativeBtn;
    /**
     * The loader's focus-loss flag as it was before the dialog opened, put back in onDismiss.
     */
    private boolean     m_IgnoreFocusLoss;
    private    int      m_iReturnValue;

    private static final int IDOK      = 1;
    private static final int IDCANCEL  = 2;
    private static final int IDYES     = 6;
    private static final int IDNO      = 7;

    /**
     * Parallel to STRINGS_RES_ID and indexed by the INDEX_ constants; for example, index 2 gives
     * IDYES (6) and the yes string.
     */
    private static final int[] BUTTONS_ID =
    {
        IDOK,
        IDCANCEL,
        IDYES,
        IDNO
    };
    private static final int INDEX_OK     = 0;
    private static final int INDEX_CANCEL = 1;
    private static final int INDEX_YES    = 2;
    private static final int INDEX_NO     = 3;

    private static final int[] STRINGS_RES_ID =
    {
        ResourceUtility.getResId("string", "ok"),
        ResourceUtility.getResId("string", "cancel"),
        ResourceUtility.getResId("string", "yes"),
        ResourceUtility.getResId("string", "no")
    };
    private static final int MB_OK                  = 0;
    private static final int MB_OKCANCEL            = 1;
    private static final int MB_YESNO               = 4;
    private static final int MB_YESNOCANCEL         = 3;
    private static final int MB_ICONERROR           = 16;
    private static final int MB_ICONWARNING         = 48;
    private static final int MB_ICONINFORMATION     = 64;
 
    /**
     * True when every bit of iFlagToCheck is set in iFlag, so a zero mask is always true.
     */
    private static final boolean CheckFlag(int iFlag,int iFlagToCheck)
    {
        return ((iFlag & iFlagToCheck)==iFlagToCheck);
    }
    /**
     * Order matters because MB_YESNOCANCEL (3) contains MB_OKCANCEL's bit (1). For example, 3
     * fails the YESNO test (3 & 4 = 0) and passes YESNOCANCEL, while 1 falls through to OKCANCEL.
     * Type 0 matches nothing and keeps the single OK button, and 20 (Yes/No plus the error icon)
     * still gives Yes/No.
     */
    private void InitButtons()
    {
        if (CheckFlag(m_iType,MB_YESNO))
        {
            m_iNbButtons = 2;
            m_iIndexPositiveBtn = INDEX_YES;
            m_iIndexNegativeBtn = INDEX_NO;
        }
        else if (CheckFlag(m_iType,MB_YESNOCANCEL))
        {
            m_iNbButtons = 3;
            m_iIndexPositiveBtn = INDEX_YES;
            m_iIndexNegativeBtn = INDEX_CANCEL;
            // With three buttons, No sits in the neutral slot and Cancel in the negative one.
            m_iIndexNeutralBtn = INDEX_NO;
        }
        else if (CheckFlag(m_iType,MB_OKCANCEL))
        {
            m_iNbButtons = 2;
            m_iIndexPositiveBtn = INDEX_OK;
            m_iIndexNegativeBtn = INDEX_CANCEL;
        }
    }

    public int GetReturnValue() { return m_iReturnValue; }

    public int MessageBox(String strTitle, String strMessage, int iType)
    {
        // All button state is reset before InitButtons so values from an earlier dialog cannot
        // carry over.
        m_iType = iType;
        m_iNbButtons = 1;
        m_iReturnValue = MB_OK;
        m_iIndexPositiveBtn = INDEX_OK;
        m_iIndexNeutralBtn = INDEX_OK;
        m_iIndexNegativeBtn = INDEX_OK;

        // A finishing activity gets no dialog and no MessageBoxComplete call; the 0 return is the
        // only signal.
        if (LoaderActivity.m_Activity.isFinishing())
        {
            Log.i(TAG, "activity is finishing... skipping messageBox");
            return 0;
        }
        // Keeps the caller's focus-loss flag and forces it on while the dialog is up; onDismiss
        // restores it.
        m_IgnoreFocusLoss = LoaderActivity.m_Activity.getIgnoreFocusLoss();
        LoaderActivity.m_Activity.setIgnoreFocusLoss(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.m_Activity);
        InitButtons();

        builder.setTitle(strTitle);

        builder.setMessage(strMessage);

        builder.setPositiveButton(Utils.GetString(STRINGS_RES_ID[m_iIndexPositiveBtn]),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int iWhich)
            {
                // Each button writes its BUTTONS_ID value and cancels the dialog; cancelling
                // dismisses it, which runs onDismiss and the native callback.
                m_iReturnValue = BUTTONS_ID[m_iIndexPositiveBtn];
                dialog.cancel();
            }
        });
        if (m_iNbButtons>=2)
        {
            builder.setNegativeButton(Utils.GetString(STRINGS_RES_ID[m_iIndexNegativeBtn]),
              new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int iWhich)
                {
                  m_iReturnValue = BUTTONS_ID[m_iIndexNegativeBtn];
                  dialog.cancel();
                }
            });
            if (m_iNbButtons>=3)
            {
                builder.setNeutralButton(Utils.GetString(STRINGS_RES_ID[m_iIndexNeutralBtn]),
                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int iWhich)
                    {
                      m_iReturnValue = BUTTONS_ID[m_iIndexNeutralBtn];
                      dialog.cancel();
                    }
                });

            }
        }

        // Warning (48) also contains the error bit (48 & 16 = 16), so it takes this branch, which
        // sets the same alert icon.
        if (CheckFlag(m_iType,MB_ICONERROR) == true)
        {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        else if (CheckFlag(m_iType,MB_ICONWARNING) == true)
        {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        else if (CheckFlag(m_iType,MB_ICONINFORMATION) == true)
        {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }

        // Answer used when the dialog closes without a button press: the negative button's code.
        // For a single OK box the index is still INDEX_OK, so this is IDOK.
        m_iReturnValue=BUTTONS_ID[m_iIndexNegativeBtn];
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(this);

        dialog.show();

        return 0;
    }

    /**
     * Custom-label variant where buttons report their position: 1, 2, 3. When p_strBtn2 is null,
     * the third button reports 2. A null label leaves that button out.
     */
    public int MessageBox(String strTitle, String strMessage, String p_strBtn1, String p_strBtn2, String p_strBtn3)
    {
        m_iReturnValue = 0;
        if (LoaderActivity.m_Activity.isFinishing())
        {
            Log.i(TAG, "activity is finishing... skipping messageBox");
            return 0;
        }
        m_IgnoreFocusLoss = LoaderActivity.m_Activity.getIgnoreFocusLoss();
        LoaderActivity.m_Activity.setIgnoreFocusLoss(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.m_Activity);

        builder.setTitle(strTitle);

        builder.setMessage(strMessage);

        builder.setPositiveButton(p_strBtn1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int iWhich)
            {
                m_iReturnValue = 1;
                dialog.cancel();
            }
        });
        if (p_strBtn2 != null )
        {
            builder.setNeutralButton(p_strBtn2, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int iWhich)
                {
                  m_iReturnValue = 2;
                  dialog.cancel();
                }
            });
        }
        if (p_strBtn3 != null )
        {
            builder.setNegativeButton(p_strBtn3, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int iWhich)
                {
                  m_iReturnValue=(p_strBtn2 != null ? 3 : 2);
                  dialog.cancel();
                }
            });
        }
        // Closing without a click reports the last slot's value: 3 when p_strBtn2 is set,
        // otherwise 2, even if p_strBtn3 is also null.
        m_iReturnValue=(p_strBtn2 != null ? 3 : 2);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(this);

        dialog.show();

        return 0;
    }
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs on every dismissal, with or without a click, so native code gets one completion per
        // shown dialog.
        LoaderActivity.m_Activity.setIgnoreFocusLoss(m_IgnoreFocusLoss);
        MessageBoxComplete();
    }

    /**
     * Implemented natively; signals that GetReturnValue now holds the answer.
     */
    public static native void MessageBoxComplete();
}
