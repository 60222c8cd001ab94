/*
 * Robolectric tests of the picture, splash and sign-on flows, driven through MainActivity's static
 * calls and checked through its getters and the counted completion callbacks. No camera, gallery
 * or browser runs. Each test reads the intent the activity started, writes or supplies what that
 * app would produce, and hands a result back with receiveResult. The sign-on tests also step
 * SingleSignOnAuthenticationActivity and its redirect receiver through their lifecycles by hand.
 */
package com.dalrirex.mobileclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallbacks.MainActivityShadow.class)
public class MainActivityTest
{
    private Main m_Main;

    @Before
    public void setUp()
    {
        // The counters are static and outlive a test, so they must start at zero for each test's
        // counts of one to hold.
        NativeCallbacks.reset();
        // FileProvider caches its roots statically; each test has a new files directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup runs create, start and resume, so the splash views are already in place when a
        // test begins.
        m_Main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private ViewGroup content()
    {
        return m_Main.findViewById(android.R.id.content);
    }

    @Test
    public void launchShowsWhiteLayerAndCentredLogoWithOrientationLocked()
    {
        // Child 0 of the content view is the white layer and child 1 the layout holding the logo;
        // the later tests rely on this order.
        assertEquals(Color.WHITE, ((ColorDrawable) content().getChildAt(0).getBackground()).getColor());
        LinearLayout logoLayout = (LinearLayout) content().getChildAt(1);
        assertEquals(Gravity.CENTER, logoLayout.getGravity());
        ImageView logo = (ImageView) logoLayout.getChildAt(0);
        assertEquals(128, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, m_Main.getRequestedOrientation());
    }

    @Test
    public void splashScreenDisableRemovesOverlayAndReleasesOrientation()
    {
        // The views are held before disabling because afterwards they can no longer be looked up
        // as children; a null parent then shows each was removed.
        View whiteLayer = content().getChildAt(0);
        View logo = ((ViewGroup) content().getChildAt(1)).getChildAt(0);

        MainActivity.SplashScreenDisable();

        assertNull(whiteLayer.getParent());
        assertNull(logo.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, m_Main.getRequestedOrientation());
    }

    /**
     * Stands in for a splash asset that cannot be decoded; the framework's own images, which
     * ImageDecoder reads through the same call, still decode.
     */
    @Implements(BitmapFactory.class)
    public static class UndecodableBitmapFactory extends ShadowBitmapFactory
    {
        @Implementation
        protected static Bitmap decodeStream(InputStream is)
        {
            // Walks the calling stack: a decode reached through ShadowImageDecoder goes on to the
            // normal shadow, and any other decode returns null, as a failed decode does.
            boolean bFramework = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                frame -> frame.getClassName().equals(ShadowImageDecoder.class.getName())));
            return bFramework ? ShadowBitmapFactory.decodeStream(is) : null;
        }
    }

    @Test
    @Config(shadows = UndecodableBitmapFactory.class)
    public void splashThatCannotBeLoadedLeavesWhiteLayerUntilDisabled()
    {
        // With no decodable logo, only the white layer is added.
        assertEquals(1, content().getChildCount());

        MainActivity.SplashScreenDisable();

        assertEquals(0, content().getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, m_Main.getRequestedOrientation());
    }

    private static void assertSavedPicture(int iWidth, int iHeight) throws Exception
    {
        String strPath = MainActivity.GetImagePath();
        assertTrue(strPath, strPath.startsWith("raw://"));
        BufferedImage saved = ImageIO.read(new File(strPath.substring("raw://".length())));
        assertEquals(iWidth, saved.getWidth());
        assertEquals(iHeight, saved.getHeight());
        assertEquals(1, NativeCallbacks.s_iImagePickerComplete);
    }

    /** Writes a JPEG of the given size whose EXIF says it was taken turned by 90 degrees. */
    private static void writeTurnedPhoto(File photo, int iWidth, int iHeight) throws Exception
    {
        // ImageIO writes the pixels, then ExifInterface adds only the orientation tag, and
        // saveAttributes rewrites the file with it.
        ImageIO.write(new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    @Test
    public void takePictureSavesPhotoShrunkAndUpright() throws Exception
    {
        // The camera intent must name the FilesProvider URI of files/Temp/temp.jpg as its output,
        // since the picture is later read from that file.
        assertEquals(0, MainActivity.TakePicture(false, 100));
        ShadowActivity.IntentForResult camera = shadowOf(m_Main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("content://com.dalrirex.mobileclaims.FilesProvider/files/Temp/temp.jpg",
            camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // The camera writes a 400 x 200 photo taken with the device turned by 90 degrees.
        File photo = new File(m_Main.getFilesDir(), "Temp/temp.jpg");
        writeTurnedPhoto(photo, 400, 200);

        // The result carries no data; the photo is already in the output file.
        shadowOf(m_Main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The image path names the temp file itself, so the saved picture replaces the camera's
        // photo there.
        assertEquals("raw://" + photo.getPath(), MainActivity.GetImagePath());
        // These are the sizes a 100 by 100 bound gives: 400 x 200 scales by min(100/400, 100/200)
        // = 0.25 to 100 x 50, and the 90 degree turn makes it 50 x 100.
        assertSavedPicture(50, 100);
    }

    @Test
    public void pickFromGallerySavesPickedImageShrunkAndUpright() throws Exception
    {
        MainActivity.TakePicture(true, 100);
        Intent chooser = shadowOf(m_Main).getNextStartedActivityForResult().intent;
        // With true, the activity starts a chooser, and the GET_CONTENT image pick is wrapped in
        // its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The gallery holds a 300 x 600 photo taken turned by 90 degrees; the temp file has no EXIF.
        File photo = new File(m_Main.getCacheDir(), "picked.jpg");
        writeTurnedPhoto(photo, 300, 600);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Robolectric's BitmapFactory shadow sizes decoded bitmaps from hints, so the URI is given
        // the photo's 300 x 600.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 300, 600);
        // A supplier hands out a new stream on each open, so the URI can be read more than once.
        shadowOf(m_Main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try { return new FileInputStream(photo); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(m_Main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // 300 x 600 scales by min(100/300, 100/600) = 1/6 to 50 x 100, and turning it by the
        // picked image's EXIF gives 100 x 50.
        assertSavedPicture(100, 50);
    }

    @Test
    public void cancelledPictureGivesNullPath()
    {
        MainActivity.TakePicture(false, 100);
        Intent camera = shadowOf(m_Main).getNextStartedActivityForResult().intent;

        shadowOf(m_Main).receiveResult(camera, Activity.RESULT_CANCELED, null);

        // A cancelled capture leaves no image path but still signals completion once.
        assertNull(MainActivity.GetImagePath());
        assertEquals(1, NativeCallbacks.s_iImagePickerComplete);
    }

    /**
     * Starts the sign-on as the native side does and checks that it opens the browser on the
     * request; the browser then covers it.
     */
    private ActivityController<SingleSignOnAuthenticationActivity> startSignOn(String strRequest)
    {
        // Robolectric only records the start for result, so the test builds the sign-on activity
        // from the recorded intent itself.
        MainActivity.SingleSignOnAuthenticate(strRequest);
        Intent start = shadowOf(m_Main).getNextStartedActivityForResult().intent;
        ActivityController<SingleSignOnAuthenticationActivity> signOn =
            Robolectric.buildActivity(SingleSignOnAuthenticationActivity.class, start).setup();
        // setup gives the first resume, which opens the browser on the request URL.
        Intent browser = shadowOf(signOn.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(strRequest, browser.getDataString());
        // Pausing and stopping stand for the browser covering the activity, so the next resume
        // counts as the return.
        return signOn.pause().stop();
    }

    /** Hands the finished sign-on activity's result back to the activity that started it. */
    private void returnResult(Intent start, SingleSignOnAuthenticationActivity signOn)
    {
        assertTrue(signOn.isFinishing());
        ShadowActivity shadow = shadowOf(signOn);
        // The start intent is passed so the result matches the request Main made.
        shadowOf(m_Main).receiveResult(start, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(1, NativeCallbacks.s_iSingleSignOnAuthenticateGetResult);
    }

    @Test
    public void singleSignOnReturnsRedirectUri()
    {
        ActivityController<SingleSignOnAuthenticationActivity> signOn =
            startSignOn("https://sso.localhost/authorize?client_id=claims");
        Intent start = signOn.get().getIntent();

        Uri redirect = Uri.parse("com.dalrirex.mobileclaims:/oauth2redirect?code=1234");
        Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a browsable VIEW of the redirect scheme to the receiver, or a
        // redirect from the browser could not reach the app.
        assertEquals(SingleSignOnRedirectUriReceiverActivity.class.getName(),
            m_Main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        SingleSignOnRedirectUriReceiverActivity receiver =
            Robolectric.buildActivity(SingleSignOnRedirectUriReceiverActivity.class, view).create().get();
        assertTrue(receiver.isFinishing());

        // The receiver's started intent arrives as a new intent and replaces the activity's
        // intent, so the resume that follows sees the redirect URI as data and sets RESULT_OK.
        signOn.newIntent(shadowOf(receiver).getNextStartedActivity()).restart().resume();
        returnResult(start, signOn.get());

        assertEquals(redirect.toString(), MainActivity.GetSingleSignOnAuthenticationResponse());
    }

    @Test
    public void singleSignOnWithoutRedirectGivesEmptyResponse()
    {
        ActivityController<SingleSignOnAuthenticationActivity> signOn =
            startSignOn("https://sso.localhost/authorize?client_id=claims");
        Intent start = signOn.get().getIntent();

        // Resuming with the original intent, which has no data, is a return without a redirect,
        // and gives RESULT_CANCELED; the response then reads as an empty string, not null.
        signOn.restart().resume();
        returnResult(start, signOn.get());

        assertEquals("", MainActivity.GetSingleSignOnAuthenticationResponse());
    }
}
