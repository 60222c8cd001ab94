/*
 * Runs one single sign-on for MainActivity. Started with the request and a VIEW intent for the
 * request URL, it opens that intent (the browser) and waits. The sign-on server redirects to the
 * app's scheme, where SingleSignOnRedirectUriReceiverActivity hands the URI back here through
 * createResponseHandlingIntent; this activity then finishes with RESULT_OK and the URI as the
 * result's data. Coming back from the browser without a redirect finishes with RESULT_CANCELED.
 */
package com.dalrirex.mobileclaims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SingleSignOnAuthenticationActivity extends Activity
{
    private static final String KEY_AUTHENTICATION_INTENT  = "authenticationIntent";
    private static final String KEY_COMPLETE_INTENT        = "completeIntent";
    private static final String KEY_CANCEL_INTENT          = "cancelIntent";
    private static final String KEY_AUTHENTICATION_STARTED = "authenticationStarted";

    private Intent  m_AuthenticationIntent   = null;
    private Intent  m_CompleteIntent         = null;
    private Intent  m_CancelIntent           = null;
    private boolean m_bAuthenticationStarted = false;

    /**
     * The request travels as intentAuthentication's URI. intentComplete and intentCancel, when not
     * null, are started as the flow ends with or without a response.
     */
    public static Intent createStartIntent(Context context, String strAuthenticationRequest,
        Intent intentAuthentication, Intent intentComplete, Intent intentCancel)
    {
        Intent intent = new Intent(context, SingleSignOnAuthenticationActivity.class);
        intent.putExtra(KEY_AUTHENTICATION_INTENT, intentAuthentication);
        intent.putExtra(KEY_COMPLETE_INTENT, intentComplete);
        intent.putExtra(KEY_CANCEL_INTENT, intentCancel);
        return intent;
    }

    /**
     * Brings the running activity back to the top with the redirect URI as its data.
     */
    public static Intent createResponseHandlingIntent(Context context, Uri responseUri)
    {
        Intent intent = new Intent(context, SingleSignOnAuthenticationActivity.class);
        intent.setData(responseUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle state = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        m_AuthenticationIntent   = state.getParcelable(KEY_AUTHENTICATION_INTENT);
        m_CompleteIntent         = state.getParcelable(KEY_COMPLETE_INTENT);
        m_CancelIntent           = state.getParcelable(KEY_CANCEL_INTENT);
        m_bAuthenticationStarted = state.getBoolean(KEY_AUTHENTICATION_STARTED, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_AUTHENTICATION_INTENT, m_AuthenticationIntent);
        outState.putParcelable(KEY_COMPLETE_INTENT, m_CompleteIntent);
        outState.putParcelable(KEY_CANCEL_INTENT, m_CancelIntent);
        outState.putBoolean(KEY_AUTHENTICATION_STARTED, m_bAuthenticationStarted);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The first resume opens the browser; a later one is the return from it, with the redirect
     * URI as data when the receiver handed one back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (!m_bAuthenticationStarted)
        {
            m_bAuthenticationStarted = true;
            startActivity(m_AuthenticationIntent);
            return;
        }

        Uri responseUri = getIntent().getData();
        if (responseUri != null)
        {
            setResult(RESULT_OK, new Intent().setData(responseUri));
            if (m_CompleteIntent != null)
                startActivity(m_CompleteIntent);
        }
        else
        {
            setResult(RESULT_CANCELED);
            if (m_CancelIntent != null)
                startActivity(m_CancelIntent);
        }
        finish();
    }
}
