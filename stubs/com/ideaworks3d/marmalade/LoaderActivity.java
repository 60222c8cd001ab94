/*
 * Stand-in for the Marmalade loader's activity, which hosts the app's native code on a device and
 * is not served by any registry. It keeps only what the app calls: the running activity in
 * m_Activity, set when it is created, and the focus-loss flag.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity = null;
    private boolean m_bIgnoreFocusLoss = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }

    public boolean getIgnoreFocusLoss()
    {
        return m_bIgnoreFocusLoss;
    }

    public void setIgnoreFocusLoss(boolean bIgnoreFocusLoss)
    {
        m_bIgnoreFocusLoss = bIgnoreFocusLoss;
    }
}
