/*
 * Robolectric tests of Utils: form factor and scale read from screen qualifiers, the intents for
 * maps, documents and the store, display rotation codes, a synthetic tap on a WebView, and the
 * connection check. Each test gets a fresh Main activity. The intent-starting calls must return 0
 * and start an intent the test reads back. On failure they return 1, show a toast and start
 * nothing.
 */
package com.dalrirex.mobileclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    private Main m_Main;
    private final Utils m_Utils = new Utils();

    @Before
    public void setUp()
    {
        // FileProvider caches its roots statically; each test has a new files directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        m_Main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Starts the app again on a screen of the given qualifiers. */
    private void onScreen(String strQualifiers)
    {
        // Qualifiers reach only activities built afterwards, so the activity is built again to
        // take them.
        RuntimeEnvironment.setQualifiers(strQualifiers);
        m_Main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private Intent nextStarted()
    {
        return shadowOf(m_Main).getNextStartedActivity();
    }

    private void assertFailedWithToast(int iResult, String strToast)
    {
        assertEquals(1, iResult);
        assertEquals(strToast, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void formFactorIsTabletOnlyOnLargeScreenAtStandardDensity()
    {
        // Pairs of qualifiers and form factor: large and xlarge at mdpi, tvdpi and xhdpi give 2,
        // while normal-mdpi and large-xxhdpi give 1.
        String[][] cases = {{"normal-mdpi", "1"}, {"large-mdpi", "2"}, {"xlarge-xhdpi", "2"}, {"large-tvdpi", "2"}, {"large-xxhdpi", "1"}};
        for (String[] c : cases)
        {
            onScreen(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), m_Utils.GetFormFactor());
        }
    }

    @Test
    public void scaleFactorTakesTheLargerOfSizeGuessAndRealDensity()
    {
        // Columns are qualifiers, scale factor and real scale factor. The real factor follows the
        // density (ldpi 0.75, hdpi 1.5, xhdpi 2). In these rows the scale factor is never below it
        // nor below 1: xlarge-hdpi rises to 2 and small-ldpi to 1.
        String[][] cases = {{"normal-mdpi", "1", "1"}, {"normal-hdpi", "1.5", "1.5"}, {"xlarge-hdpi", "2", "1.5"},
            {"normal-xhdpi", "2", "2"}, {"small-ldpi", "1", "0.75"}};
        for (String[] c : cases)
        {
            onScreen(c[0]);
            // A delta of 0 demands exact values.
            assertEquals(c[0], Float.parseFloat(c[1]), m_Utils.GetDeviceScaleFactor(), 0.f);
            assertEquals(c[0], Float.parseFloat(c[2]), m_Utils.GetDeviceRealScaleFactor(), 0.f);
        }
    }

    @Test
    public void showMapOpensRouteOrPlace()
    {
        assertEquals(0, m_Utils.ShowMap("1 Main St", "Town Hall"));
        Intent route = nextStarted();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Spaces become + and the two addresses form a saddr/daddr route; with a null start, the
        // place alone goes in q.
        assertEquals("http://maps.google.com/maps?saddr=1+Main+St&daddr=Town+Hall&sensor=true", route.getDataString());

        assertEquals(0, m_Utils.ShowMap(null, "Town Hall"));
        assertEquals("http://maps.google.com/maps?q=Town+Hall&sensor=true", nextStarted().getDataString());
    }

    @Test
    public void showMapWithoutDestinationFails()
    {
        assertFailedWithToast(m_Utils.ShowMap("1 Main St", null), "Map Error");
    }

    @Test
    public void openDocumentShowsFileThroughProviderWithReadGrant() throws Exception
    {
        File document = new File(m_Main.getFilesDir(), "claim.pdf");
        new FileOutputStream(document).close();

        assertEquals(0, m_Utils.OpenDocument(document.getPath()));

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file leaves through FilesProvider's files root as a content URI, typed as PDF. The
        // read grant lets the viewer open a URI it has no other right to.
        assertEquals("content://com.dalrirex.mobileclaims.FilesProvider/files/claim.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openDocumentFailsForMissingFileOrNoViewer() throws Exception
    {
        File document = new File(m_Main.getFilesDir(), "claim.pdf");
        // A missing file fails before any viewer is looked for.
        assertFailedWithToast(m_Utils.OpenDocument(document.getPath()), "File not found");

        new FileOutputStream(document).close();
        // checkActivities(true) makes Robolectric's startActivity throw when nothing resolves the
        // intent; by default any intent is accepted.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFailedWithToast(m_Utils.OpenDocument(document.getPath()), "No Application Available to View PDF");
    }

    @Test
    public void openStoreAppLinkOpensTheLink()
    {
        String strLink = "market://details?id=com.dalrirex.mobileclaims";
        assertEquals(0, m_Utils.OpenStoreAppLink(strLink));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(strLink, view.getDataString());
    }

    @Test
    public void openStoreAppLinkFailsWithNoStore()
    {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFailedWithToast(m_Utils.OpenStoreAppLink("market://details?id=com.dalrirex.mobileclaims"), "Google Play Error");
    }

    @Test
    public void deviceOrientationCodesEachRotation()
    {
        // Pairs of display rotation and code: 0 gives 0, 180 gives 1, 90 gives 2 and 270 gives 3.
        int[][] cases = {{Surface.ROTATION_0, 0}, {Surface.ROTATION_180, 1}, {Surface.ROTATION_90, 2}, {Surface.ROTATION_270, 3}};
        for (int[] c : cases)
        {
            shadowOf(m_Main.getWindowManager().getDefaultDisplay()).setRotation(c[0]);
            assertEquals(c[1], m_Utils.GetDeviceOrientation());
        }
    }

    @Test
    public void webViewTapSendsDownThenUpToTheFirstWebView()
    {
        // The splash's logo layout comes first, a group with no WebView that the search passes.
        WebView webView = new WebView(m_Main);
        List<MotionEvent> events = new ArrayList<>();
        // obtain copies each event because the dispatched one may be recycled after the listener
        // returns; add returns true, which marks the events handled.
        webView.setOnTouchListener((view, event) -> events.add(MotionEvent.obtain(event)));
        m_Main.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        assertEquals(0, m_Utils.OnWebViewTap(40, 60));

        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, events.get(1).getAction());
        // Only the up event's coordinates are checked.
        assertEquals(40.f, events.get(1).getX(), 0.f);
        assertEquals(60.f, events.get(1).getY(), 0.f);
    }

    @Test
    public void internetCheckConnectionAnswersOneOnlyWhenConnectionOpens() throws Exception
    {
        int iClosedPort;
        // Port 0 takes a free loopback port, and while the server is open a connection succeeds,
        // so the check gives 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            assertEquals(1, m_Utils.InternetCheckConnection("http://127.0.0.1:" + server.getLocalPort() + "/"));
            iClosedPort = server.getLocalPort();
        }
        // Once closed, the same port refuses the connection, giving 0, and a string that is not a
        // URL also gives 0.
        assertEquals(0, m_Utils.InternetCheckConnection("http://127.0.0.1:" + iClosedPort + "/"));
        assertEquals(0, m_Utils.InternetCheckConnection("not a url"));
    }
}
