/*
 * Test shadows standing in for the native side's completion callbacks: each counts its calls, so a
 * test can see that a request signalled completion once.
 */
package com.dalrirex.mobileclaims;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class NativeCallbacks
{
    static int s_iImagePickerComplete;
    static int s_iSingleSignOnAuthenticateGetResult;
    static int s_iMessageBoxComplete;

    static void reset()
    {
        s_iImagePickerComplete = 0;
        s_iSingleSignOnAuthenticateGetResult = 0;
        s_iMessageBoxComplete = 0;
    }

    @Implements(MainActivity.class)
    public static class MainActivityShadow extends ShadowActivity
    {
        @Implementation
        protected static void ImagePickerComplete()
        {
            s_iImagePickerComplete++;
        }

        @Implementation
        protected static void SingleSignOnAuthenticateGetResult()
        {
            s_iSingleSignOnAuthenticateGetResult++;
        }
    }

    @Implements(MessageBox.class)
    public static class MessageBoxShadow
    {
        @Implementation
        protected static void MessageBoxComplete()
        {
            s_iMessageBoxComplete++;
        }
    }
}
