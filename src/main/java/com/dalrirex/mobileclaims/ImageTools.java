/*
 * Bitmap steps of the picture flow in MainActivity: fit the picture into the requested size, turn
 * it upright by the EXIF orientation of its image, and write it as a JPEG.
 */
package com.dalrirex.mobileclaims;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ImageTools
{
    private static final int JPEG_QUALITY = 90;

    /**
     * Shrinks the bitmap to fit inside iWidth x iHeight, keeping its proportions. A bitmap that
     * already fits comes back as it is.
     */
    public static Bitmap ResizeBitmap(Bitmap bitmap, int iWidth, int iHeight)
    {
        float fScale = Math.min((float) iWidth / bitmap.getWidth(), (float) iHeight / bitmap.getHeight());
        if (fScale >= 1.f)
            return bitmap;

        int iNewWidth  = Math.max(1, Math.round(bitmap.getWidth() * fScale));
        int iNewHeight = Math.max(1, Math.round(bitmap.getHeight() * fScale));
        return Bitmap.createScaledBitmap(bitmap, iNewWidth, iNewHeight, true);
    }

    /**
     * Turns the bitmap by the EXIF orientation of the image in imageStream, which it closes: 90,
     * 180 or 270 degrees. With no orientation, or an image that holds no EXIF, the bitmap comes
     * back unchanged.
     */
    public static Bitmap RotateBitmap(Bitmap bitmap, InputStream imageStream)
    {
        int iDegrees = 0;
        try (InputStream in = imageStream)
        {
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    iDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    iDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    iDegrees = 270;
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (iDegrees == 0)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(iDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG over strPath; true when it was written.
     */
    public static boolean SaveBitmapToJPEG(Bitmap bitmap, String strPath)
    {
        try (FileOutputStream out = new FileOutputStream(strPath))
        {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
