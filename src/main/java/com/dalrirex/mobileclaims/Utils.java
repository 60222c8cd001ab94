/*
 * Android helper calls for a native app, each working through the activity held in
 * LoaderActivity.m_Activity: choosing the language for localized strings, classifying screen size
 * and scale, opening maps, documents and store links in other apps, reporting display rotation,
 * sending synthetic taps to a WebView, and probing a URL. SetExtensionsLanguage writes a static
 * language that the static GetString reads on every later lookup, so the order of those calls
 * decides which translation is returned. Most failures are caught, printed, and often shown to the
 * user as a short Toast, and the caller gets an integer code.
 */
package com.dalrirex.mobileclaims;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

class Utils {
    /**
     * Codes returned by SetExtensionsLanguage, ShowMap, OpenDocument, OpenStoreAppLink and
     * OnWebViewTap; InternetCheckConnection instead returns 1 on success and 0 on failure.
     */
    final int S3E_RESULT_SUCCESS = 0;
    final int S3E_RESULT_ERROR = 1;

    /**
     * Values 0 to 5 match the ExtensionsLanguage constants, and any other value, including
     * negatives, falls to the default and selects English. The result goes into a static field, so
     * it is shared by every Utils instance and always reports success.
     */
    public int SetExtensionsLanguage(int iLanguage) {
        switch (iLanguage) {
            case 0: /*EXT_LANGUAGE_ENGLISH*/
            default:
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_ENGLISH;
                break;
            case 1: /*EXT_LANGUAGE_FRENCH*/
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_FRENCH;
                break;
            case 2: /*EXT_LANGUAGE_GERMAN*/
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_GERMAN;
                break;
            case 3: /*EXT_LANGUAGE_JAPANESE*/
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_JAPANESE;
                break;
            case 4: /*EXT_LANGUAGE_DUTCH*/
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_DUTCH;
                break;
            case 5: /*EXT_LANGUAGE_POLISH*/
                m_eExtensionsLanguage = ExtensionsLanguage.EXT_LANGUAGE_POLISH;
                break;
        }
        return S3E_RESULT_SUCCESS;
    }

    private static Resources GetResourcesByLocale(String strLanguage) {
        Resources sCurrentResources = LoaderActivity.m_Activity.getResources();

        // The live configuration is copied first so that changing the locale here does not alter
        // the activity's own resources.
        Configuration sConfigCurrent = new Configuration(sCurrentResources.getConfiguration());
        sConfigCurrent.locale = new Locale(strLanguage);

        // The new Resources shares the app's assets and display metrics and differs only in
        // locale, so the same resource IDs resolve to that language's strings.
        return new Resources(sCurrentResources.getAssets(), sCurrentResources.getDisplayMetrics(), sConfigCurrent);
    }

     public static String GetString(int iResourceID) {
        String strLanguage = "en";
        // If SetExtensionsLanguage has never run, the field is still null, no branch matches, and
        // "en" is used. For example, after SetExtensionsLanguage(2) the lookup runs against a "de"
        // Resources.
        if (m_eExtensionsLanguage == ExtensionsLanguage.EXT_LANGUAGE_FRENCH)
            strLanguage = "fr";
        else  if (m_eExtensionsLanguage == ExtensionsLanguage.EXT_LANGUAGE_GERMAN)
            strLanguage = "de";
        else if (m_eExtensionsLanguage == ExtensionsLanguage.EXT_LANGUAGE_JAPANESE)
            strLanguage = "ja";
        else if (m_eExtensionsLanguage == ExtensionsLanguage.EXT_LANGUAGE_DUTCH)
            strLanguage = "nl";
        else if (m_eExtensionsLanguage == ExtensionsLanguage.EXT_LANGUAGE_POLISH)
            strLanguage = "pl";


        // A fresh Resources object is built on every call rather than cached.
        Resources sResources = GetResourcesByLocale(strLanguage);
        return sResources.getString(iResourceID);
    }

    /**
     * Returns 1 for a phone and 2 for a tablet.
     */
    public int GetFormFactor() {
        int iReturnFactor = 1; //phone
        int iScreenSize = LoaderActivity.m_Activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Only large and xlarge screen layouts can count as a tablet; small and normal screens
        // always give 1.
        boolean bTablet = (iScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) || (iScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        boolean bStandardPhoneDensity = false;
        if (bTablet == true) {

            DisplayMetrics metrics = new DisplayMetrics();
            LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // A large screen whose density is outside this set, for example xxhdpi at 480 dpi,
            // stays at 1.
            bStandardPhoneDensity = (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) // (mdpi)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) // (hdpi)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_TV) //(tvdpi)
                    || (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH); //(xhdpi)

            if (bStandardPhoneDensity == true && bTablet == true)
                iReturnFactor = 2; //7' android tablet
        }


        return iReturnFactor;
    }

    /**
     * The result is a UI scale chosen from density and screen size, never below the device's real
     * density.
     */
    float GetDeviceScaleFactor() {

        float fFactorAccordingToDPI = 1.f;

        DisplayMetrics metrics = new DisplayMetrics();
        LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This value of 2 survives only when the next block does not override it, for example on a
        // small screen.
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            //for 10' android tablet
            fFactorAccordingToDPI = 2;
        }

        if (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT) {
            //for 7' android tablet
            int iScreenSize = LoaderActivity.m_Activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            // The second block replaces the first one's result for normal, large and xlarge
            // screens. A normal screen at 320 dpi first gets 2, then 1.5 here; with a real density
            // of 2.0, max returns 2.0. A large screen at 240 dpi gets 1.5, and real density 1.5
            // keeps it at 1.5.
            switch (iScreenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    fFactorAccordingToDPI = 1.5f;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    fFactorAccordingToDPI = 2;
                    break;
            }
        }

        return Math.max(GetDeviceRealScaleFactor(), fFactorAccordingToDPI);
    }

    float GetDeviceRealScaleFactor() {
        // Density is the ratio of densityDpi to 160, so a 480 dpi screen gives 3.0.
        return LoaderActivity.m_Activity.getResources().getDisplayMetrics().density;
    }

    public int ShowMap(String geoURIFromField, String geoURIToField) {

        try {
            String HTTPMapURLString = "http://maps.google.com/maps?";

            String address = "";
            // With a start point the query is "saddr=<from>&daddr=<to>"; without one it is a
            // single "q=<to>" search.
            if (geoURIFromField != null) {
                // Encoding keeps spaces and ampersands in an address from splitting the query, so
                // "A & B" becomes "A+%26+B".
                address = "saddr=" + URLEncoder.encode(geoURIFromField, "UTF-8") + "&daddr="; //source & destination
            } else
                address = "q=";

            address += URLEncoder.encode(geoURIToField, "UTF-8");
            String strCompleteMapURLString = HTTPMapURLString + address + "&sensor=true";

            // An ActivityNotFoundException from startActivity, when no app can handle the intent,
            // falls into the catch below, which shows the error toast.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strCompleteMapURLString ));
            LoaderActivity.m_Activity.startActivity(intent);

        } catch (Exception e) {
            Toast toast = Toast.makeText(LoaderActivity.m_Activity, "Map Error", Toast.LENGTH_SHORT);
            toast.show();

            e.printStackTrace();
            return S3E_RESULT_ERROR;
        }

        return S3E_RESULT_SUCCESS;
    }

    /**
     * The file is shared through the FileProvider authority
     * "com.dalrirex.mobileclaims.FilesProvider", which must match the provider declared for the
     * app. The read grant lets the viewer open the content URI.
     */
    public int OpenDocument(String strFullPath) {
        int iResult = S3E_RESULT_SUCCESS;

        try {
            File file = new File(strFullPath);
            if (file.exists()) {
                // The MIME type is guessed from the file name's extension by the JDK's file name
                // map and is null when the extension is unknown.
                String strMIME = URLConnection.getFileNameMap().getContentTypeFor(strFullPath);
                // getUriForFile throws IllegalArgumentException when the file is outside the
                // provider's configured paths; the outer catch then returns an error without a
                // toast.
                Uri uri = FileProvider.getUriForFile(LoaderActivity.m_Activity, "com.dalrirex.mobileclaims.FilesProvider", file);
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(uri, strMIME);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    LoaderActivity.m_Activity.startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    // The toast shows the uppercased extension, so "report.pdf" gives "PDF"; a
                    // name without a dot makes lastIndexOf return -1, and the whole name is shown.
                    String strFullFileName = file.getName();
                    int lastIndexOfDot =  strFullFileName.lastIndexOf('.');
                    String strExtension = strFullFileName.substring(lastIndexOfDot + 1);
                    strExtension = strExtension.toUpperCase();
                    Toast toast = Toast.makeText(LoaderActivity.m_Activity, "No Application Available to View " + strExtension, Toast.LENGTH_SHORT);
                    toast.show();

                    iResult = S3E_RESULT_ERROR;
                }
            } else {
                Toast toast = Toast.makeText(LoaderActivity.m_Activity, "File not found", Toast.LENGTH_SHORT);
                toast.show();

                iResult = S3E_RESULT_ERROR;
            }

        } catch (Exception e) {
            e.printStackTrace();
            iResult = S3E_RESULT_ERROR;
        }

        return iResult;
    }

    /**
     * Any URI string is accepted. Whichever app handles ACTION_VIEW for that URI opens it, and
     * failures show a toast.
     */
    public int OpenStoreAppLink(String strStoreLink) {
        int iResult = S3E_RESULT_SUCCESS;
        try {
            Intent sIntent = new Intent(android.content.Intent.ACTION_VIEW);
            sIntent.setData(Uri.parse(strStoreLink));
            LoaderActivity.m_Activity.startActivity(sIntent);
        } catch (Exception e) {
            Toast toast = Toast.makeText(LoaderActivity.m_Activity, "Google Play Error", Toast.LENGTH_SHORT);
            toast.show();

            e.printStackTrace();

            iResult = S3E_RESULT_ERROR;
        }

        return iResult;
    }

    public int GetDeviceOrientation() {
        int iRotation = 0;

            try {
                Display display = LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();


                // Maps the display rotation to codes 0 for ROTATION_0, 1 for 180, 2 for 90 and 3
                // for 270. If getting the display fails, the result stays 0.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        iRotation = 2;
                        break;
                    case Surface.ROTATION_270:
                        iRotation = 3;
                        break;
                    case Surface.ROTATION_180:
                        iRotation = 1;
                        break;
                    case Surface.ROTATION_0:
                        iRotation = 0;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        return iRotation;
    }

    public int OnWebViewTap(int iXPosition, int iYPosition) {
        //Get the parent WebView
        View sWebView = LoaderActivity.m_Activity.getWindow().getCurrentFocus();
        // If the focused view is not a WebView, the whole window's view tree is searched for the
        // first one.
        if (sWebView == null || !(sWebView instanceof WebView)) {
            ViewGroup parentView = (ViewGroup) LoaderAPI.getActivity().getWindow().getDecorView();
            sWebView = GetWebView(parentView);
        }

        if (sWebView != null) {
            // The down and up events both use the current time as down time and that time plus 100
            // ms as event time. The coordinates go straight to the WebView, so they are taken as
            // local to that view.
            sWebView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, iXPosition, iYPosition, 0));
            sWebView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, iXPosition, iYPosition, 0));
        }

        // Success is reported even when no WebView was found and no tap was sent.
        return S3E_RESULT_SUCCESS;
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null if there is
     * none. A WebView is tested before ViewGroup, so the search never goes inside it.
     */
    private View GetWebView(ViewGroup parentView) {
        View sWebView = null;

        for (int i = 0; i < parentView.getChildCount(); ++i) {
            View childView = parentView.getChildAt(i);

            if (childView instanceof WebView) {
                sWebView = childView;
                break;
            } else if (childView instanceof ViewGroup) {
                View result = GetWebView((ViewGroup) childView);

                if (result == null)
                    continue;

                sWebView = result;
                break;
            }
        }

        return sWebView;
    }

    public int InternetCheckConnection(String strURL) {
        int iReturn = 1;

        // Allow network access on the calling thread for this check
        StrictMode.ThreadPolicy prevPolicy = StrictMode.getThreadPolicy();

        // Network access on this thread would otherwise be rejected by a strict thread policy. The
        // previous policy is saved and put back after the attempt, on both success and failure.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);

        try {
            int iTimeoutMs = 5000;
            URL url = new URL(strURL);
            // A malformed URL or failed connection lands in the catch and gives 0.
            URLConnection urlConnection = url.openConnection();
            // The 5000 ms limit covers only opening the connection; no response is read.
            urlConnection.setConnectTimeout(iTimeoutMs);
            // For HTTP, connect does not read the status code, so any server that answers counts
            // as reachable, even one that returns an error status.
            urlConnection.connect();
            if (urlConnection instanceof HttpURLConnection)
                ((HttpURLConnection) urlConnection).disconnect();

            //If it connects we let it continue, if it fails we catch the error.
        } catch (Exception e) {
            e.printStackTrace();
            iReturn = 0;
        }

        StrictMode.setThreadPolicy(prevPolicy);

        return iReturn;
    }

    /**
     * The numbers in these constants match the integers accepted by SetExtensionsLanguage.
     */
    private enum ExtensionsLanguage {

        EXT_LANGUAGE_ENGLISH(0),
        EXT_LANGUAGE_FRENCH(1),
        EXT_LANGUAGE_GERMAN(2),
        EXT_LANGUAGE_JAPANESE(3),
        EXT_LANGUAGE_DUTCH(4),
        EXT_LANGUAGE_POLISH(5);


        private int value;

        private ExtensionsLanguage(int value) {
            this.value = value;
        }
    }

    /**
     * Null until SetExtensionsLanguage runs, and static so that GetString can read it without an
     * instance.
     */
    private static ExtensionsLanguage m_eExtensionsLanguage;
}
