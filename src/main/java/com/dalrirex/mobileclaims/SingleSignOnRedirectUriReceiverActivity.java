/*
 * Receives the sign-on redirect, passes its URI on to SingleSignOnAuthenticationActivity as a
 * response intent, then closes itself at once.
 */
package com.dalrirex.mobileclaims;

import android.app.Activity;
import android.os.Bundle;

public class SingleSignOnRedirectUriReceiverActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        startActivity(SingleSignOnAuthenticationActivity.createResponseHandlingIntent(this, getIntent().getData()));

        finish();
    }
}
