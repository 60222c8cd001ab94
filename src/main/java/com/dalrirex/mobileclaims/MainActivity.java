/*
 * Runs the app on the Marmalade loader and links native code to three flows through static state:
 * a splash overlay, taking or picking a picture, and single sign-on. Each flow starts from a
 * static call that changes the UI or launches another activity. It ends in onActivityResult, which
 * stores the result in a static field and calls a native completion method. Native code then reads
 * the value through a static getter. All of this state is shared, so a second request made before
 * the first completes overwrites the fields.
 */
package com.dalrirex.mobileclaims;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends LoaderActivity
{
    private static MainActivity m_Activity       = null;
    private static String       m_strImagePath   = null;
    /**
     * Size from TakePicture, later passed to ResizeBitmap as both width and height.
     */
    private static int          m_iSize          = 0;
    /**
     * Request codes dispatched by onActivityResult; any other code goes to the loader.
     */
    private static final int    INTENT_CODE_TAKE_PHOTO_CODE   = 0;
    private static final int    INTENT_CODE_SELECT_PICTURE_CODE = 1;
    private static final int    INTENT_CODE_OPEN_ID_CONNECT_AUTHENTICATION = 2;
    private static Uri          m_ImageUri = null;
    /**
     * Empty while a sign-on is pending or after it fails; otherwise the returned URI as text.
     */
    private static String       m_strSingleSignOnAuthenticationResponse = null;

    /**
     * Posts the overlay removal to the UI thread, where views must be changed. It reads both
     * overlay views, so it must run after m_UiThreadStartLogo has run.
     */
    public static final void SplashScreenDisable()
    {
        LoaderActivity.m_Activity.runOnUiThread(StopLogoFromUiThread);
    }
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        // Posted after the superclass onCreate, so the overlay views are added after anything the
        // superclass created.
        LoaderActivity.m_Activity.runOnUiThread(this.m_UiThreadStartLogo);
    }

    /**
     * Implemented natively; called exactly once when an image request ends, whether it succeeded,
     * failed or was cancelled.
     */
    public static native void ImagePickerComplete();
    public static native void SingleSignOnAuthenticateGetResult();
    private static ImageView m_ImgView       = null;
    private static View      m_BackgroundView = null;
    /**
     * Removes the white layer and the logo from their parents and gives orientation back to the
     * sensor, undoing the lock set when the logo appeared.
     */
    private static final Runnable StopLogoFromUiThread = new Runnable()
    {
        @Override
        public void run()
        {
            // The logo has no parent when the splash asset failed to load.
            if (m_ImgView.getParent() != null)
                ((ViewGroup) m_ImgView.getParent()).removeView(m_ImgView);
            ((ViewGroup) m_BackgroundView.getParent()).removeView(m_BackgroundView);
            LoaderActivity.m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    };

    private final Runnable m_UiThreadStartLogo = new Runnable()
    {
        @Override
        public void run()
        {
          // Orientation stays locked while the splash is visible and is released by
          // StopLogoFromUiThread.
          LoaderActivity.m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
          int iScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
          int iScreenWidth  = getWindowManager().getDefaultDisplay().getWidth();

          // Full-screen white layer added first, so the logo layout added later sits on top of it.
          m_BackgroundView = new View(LoaderActivity.m_Activity);
          m_BackgroundView.setBackgroundColor(Color.WHITE);
          m_BackgroundView.setVisibility(View.VISIBLE);
          ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          LoaderActivity.m_Activity.addContentView(m_BackgroundView, frameLayoutParams);

          int iSize = iScreenHeight;
          if (iScreenHeight > iScreenWidth)
              iSize = iScreenWidth;

          m_ImgView = new ImageView(LoaderActivity.m_Activity);
          m_ImgView.setVisibility(View.VISIBLE);

          AssetManager assetManager = getAssets();

          InputStream istr = null;
          Bitmap bmSplashScreen = null;

          try
          {
            // Use the first asset whose name contains "splash" and ".png"
            String[] assetsList = assetManager.list("");
            // Matching ignores case, and when several assets match, the order returned by list
            // decides which one is used.
            for(int i=0;i<assetsList.length;i++)
            {
              if(assetsList[i].toLowerCase().contains("splash") && assetsList[i].toLowerCase().contains(".png"))  
              {
                istr = assetManager.open(assetsList[i]);
                break;
              }
            }
            bmSplashScreen = BitmapFactory.decodeStream(istr);
            if (istr != null)
              istr.close();
            if (bmSplashScreen == null)
              throw new IOException("No splash screen decoded");

            int iWidth  = bmSplashScreen.getWidth();
            int iHeight = bmSplashScreen.getHeight();

            bmSplashScreen = ImageTools.ResizeBitmap(bmSplashScreen,iWidth,iHeight);

            m_ImgView.setImageBitmap(bmSplashScreen);

            // A match-parent LinearLayout with centre gravity centres the logo on the screen.
            LinearLayout linLayout = new LinearLayout(LoaderActivity.m_Activity);
            linLayout.addView(m_ImgView);
            linLayout.setGravity(Gravity.CENTER);
            LoaderActivity.m_Activity.addContentView(linLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
          }
          catch (IOException e)
          {
            // IOExceptions from the assets, and a splash asset that is missing or cannot be
            // decoded, land here; the white layer is already added and stays, but no logo is shown.
            System.out.println("Error loading splash screen!");
          }
        }
    };


    public static String GetImagePath()
    {
        return m_strImagePath;
    }

    /**
     * Prepares <files dir>/Temp/temp.jpg as the one destination for both camera and gallery
     * results, starts the matching activity and returns 0 at once. The outcome arrives later
     * through ImagePickerComplete. Returns -1 only when the file cannot be created, after it has
     * already signalled completion with a null path.
     */
    public static int TakePicture(boolean bSelectFromGallery,int iSize)
    {
        int iRetErrorCode = 0;
        m_iSize = iSize;
        // mkdir creates a single level, which is enough because getFilesDir returns an existing
        // directory.
        File cacheDir = new File(LoaderActivity.m_Activity.getFilesDir(), "Temp");
        if (!cacheDir.exists())
            cacheDir.mkdir();

        File photo = new File(cacheDir, "temp.jpg");
        m_strImagePath = photo.getAbsolutePath();
        try 
        {
          // createNewFile does nothing when the file already exists, so an earlier temp.jpg is
          // reused and later overwritten.
          photo.createNewFile();
        }
        catch (IOException e1) 
        {
          Toast.makeText(LoaderActivity.m_Activity,"Error when creating file: " + m_strImagePath ,Toast.LENGTH_SHORT).show();
          System.out.println("Error when creating file: " + m_strImagePath);
          m_strImagePath = null;
          ImagePickerComplete();
          return -1;
        }

        if (bSelectFromGallery)
        {
            // For a gallery pick, the chosen image comes back as a URI in the result intent, not
            // in the temp file.
            Intent intentPickPhoto = new Intent();
            intentPickPhoto.setType("image/*");
            intentPickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            LoaderActivity.m_Activity.startActivityForResult(Intent.createChooser(intentPickPhoto,"Select Picture"),INTENT_CODE_SELECT_PICTURE_CODE);
        }
        else
        {
            Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes straight into temp.jpg through this content URI. The authority
            // string has to match a FileProvider declared for this app.
            m_ImageUri = FileProvider.getUriForFile(LoaderActivity.m_Activity, "com.dalrirex.mobileclaims.FilesProvider", photo);
            intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT,m_ImageUri);
            intentTakePicture.putExtra("return-data", true);

            LoaderActivity.m_Activity.startActivityForResult(intentTakePicture, INTENT_CODE_TAKE_PHOTO_CODE);
        }
        return iRetErrorCode;
    }

    /**
     * Loads the returned image, resizes it by m_iSize, rotates it and writes it as a JPEG over
     * m_strImagePath. It then always calls ImagePickerComplete, so native code can read the result
     * through GetImagePath.
     */
    private void onTakePictureActivityResult(int requestCode,int iResultCode, Intent data) 
    {
        // A cancelled or failed activity simply yields a null path.
        if (iResultCode != RESULT_OK) {
            m_strImagePath = null;
        } else {
            try
            {

            Bitmap bitmap = null;
            
            // Gallery images are read through the content resolver; camera images are already in
            // the temp file.
            if (requestCode == INTENT_CODE_SELECT_PICTURE_CODE)
            {
                m_ImageUri = data.getData();
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), m_ImageUri);
            }
            else
            {
                bitmap = BitmapFactory.decodeFile(m_strImagePath);
            }
            

            bitmap = ImageTools.ResizeBitmap(bitmap,m_iSize,m_iSize);

            // RotateBitmap reads the EXIF of the picked image or of the camera's temp file.
            bitmap = ImageTools.RotateBitmap(bitmap,requestCode == INTENT_CODE_SELECT_PICTURE_CODE
                ? getApplicationContext().getContentResolver().openInputStream(m_ImageUri)
                : new FileInputStream(m_strImagePath));

            // The output overwrites temp.jpg, so gallery picks also end up in that file.
            if(!ImageTools.SaveBitmapToJPEG(bitmap,m_strImagePath))
            {
              System.out.println("Error while saving picture");
              Toast.makeText(LoaderActivity.m_Activity,"Error while saving picture",Toast.LENGTH_SHORT).show();

              m_strImagePath = null;
            }
            else
            {
              m_strImagePath = "raw://"+m_strImagePath;
            }
            } 
            catch (IOException e) 
            {
            // An IOException while reading the gallery image is reported as a null path instead of
            // being thrown on.
            m_strImagePath = null;
            e.printStackTrace();
            }
        }
        // Reached on every branch, so native code gets one completion per result.
        MainActivity.ImagePickerComplete();
    }

    public static String GetSingleSignOnAuthenticationResponse()
    {
        return m_strSingleSignOnAuthenticationResponse;
    }

    /**
     * Launches SingleSignOnAuthenticationActivity with the request URL and a VIEW intent for the
     * same URL. The outcome arrives through onActivityResult under the sign-on request code.
     */
    public static void SingleSignOnAuthenticate(String strAuthenticationRequest)
    {
        try 
        {
            // Reset first so an earlier sign-on's response is never read as this one's, including
            // when launching fails below.
            m_strSingleSignOnAuthenticationResponse = "";

            Intent intentPostBrowserAuthenticationResultHandler = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(strAuthenticationRequest));

            Intent intentAuthentication = SingleSignOnAuthenticationActivity.createStartIntent(
              LoaderActivity.m_Activity,strAuthenticationRequest,
              intentPostBrowserAuthenticationResultHandler,
              null,
              null
            );
            LoaderActivity.m_Activity.startActivityForResult(intentAuthentication,INTENT_CODE_OPEN_ID_CONNECT_AUTHENTICATION);
      } 
        catch (Exception e)
        {
            // Any failure to build or start the intent completes at once, with the empty response.
            SingleSignOnAuthenticateGetResult();
      }
    }


    /**
     * Stores the returned data URI as text on RESULT_OK and an empty string on any other result,
     * then signals native code.
     */
    private void onSingleSignOnAuthenticateActivityResult(int resultCode, Intent intentData) 
    {
        if (resultCode == RESULT_OK) 
        {
            m_strSingleSignOnAuthenticationResponse = intentData.getData().toString();
        } 
        else 
        {
            m_strSingleSignOnAuthenticationResponse = "";
        }
        SingleSignOnAuthenticateGetResult();
    }


    @Override
    protected void onActivityResult(int requestCode, int iResultCode, Intent data)
    {
        // Both picture codes share one handler, which tells camera from gallery by the request
        // code it receives.
        switch(requestCode)
        {
          case INTENT_CODE_TAKE_PHOTO_CODE:
          case INTENT_CODE_SELECT_PICTURE_CODE:
      onTakePictureActivityResult(requestCode,iResultCode,data);
      break;

          case INTENT_CODE_OPEN_ID_CONNECT_AUTHENTICATION:
          onSingleSignOnAuthenticateActivityResult(iResultCode, data);
      break;

          default:
            // Unknown codes are passed to the loader so its own activity results still reach it.
            super.onActivityResult(requestCode,iResultCode,data);
      break;
        }
    }
}
