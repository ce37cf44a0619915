/*
 * Loads image files as downsampled RGB_565 bitmaps turned upright from their EXIF orientation, and
 * converts bitmaps to and from Base64 JPEG bytes. loadBitmap reads the file's bounds, picks a
 * sample size, decodes the image, then passes the bitmap and path to rotateBitmap, which gets its
 * angle from readExifRotation. The Base64 pair works on bytes only and uses the no-wrap flag in
 * both directions.
 */
package com.unionpay.client.mpos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class BitmapUtils
{
  /**
   * Maps the EXIF orientation tag to clockwise degrees: 3 gives 180, 6 gives 90 and 8 gives 270. A
   * missing tag reads as 1, and every other value, including the mirrored ones, gives 0, as does
   * any read failure.
   */
  private static int readExifRotation(String paramString)
  {
    int j = 0;
    try {
      ExifInterface localExifInterface = new ExifInterface(paramString);

      int i = localExifInterface.getAttributeInt("Orientation", 1);

      switch (i) {
      case 3:
        j = 180;
        break;
      case 6:
        j = 90;
        break;
      case 8:
        j = 270;
      case 1:
      case 2:
      case 4:
      case 5:
      case 7:
      }
    } catch (IOException localIOException) {
      j = 0;
    } catch (Exception localException) {
      j = 0;
    }
    return j;
  }

  public static Bitmap loadBitmap(Context paramContext, String paramString)
  {
    Bitmap localObject1 = null;
    FileInputStream localFileInputStream = null;
    BufferedInputStream localBufferedInputStream = null;
    try {
      localFileInputStream = new FileInputStream(paramString);
      localBufferedInputStream = new BufferedInputStream(localFileInputStream);

      BitmapFactory.Options localOptions = new BitmapFactory.Options();
      localOptions.inTargetDensity = paramContext.getResources().getDisplayMetrics().densityDpi;

      localOptions.inScaled = true;
      localOptions.inJustDecodeBounds = true;
      // This is a bounds-only pass through decodeFile, so the buffered stream opened above is
      // still unread for the real decode further down.
      BitmapFactory.decodeFile(paramString, localOptions);
      int i = localOptions.outWidth;
      int j = localOptions.outHeight;
      localOptions.inDither = false;
      localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      localOptions.inSampleSize = 4;
      if ((i != 0) && (j != 0)) {
        // The sample size averages width and height in units of 200 pixels: 4000x3000 gives
        // (20+15)/2 = 17 and 300x300 gives 1. The default of 4 is kept only when the bounds came
        // back as zero.
        int k = (i / 200 + j / 200) / 2;
        localOptions.inSampleSize = k;
      }
      localOptions.inJustDecodeBounds = false;
      Bitmap localObject2 = BitmapFactory.decodeStream(localBufferedInputStream, null, localOptions);
      localObject1 = rotateBitmap(localObject2, paramString);
    } catch (Exception localException3) {
      localException3.printStackTrace();
    } finally {
      try {
        localBufferedInputStream.close();
        localFileInputStream.close();
      } catch (Exception localException4) {
        localException4.printStackTrace();
      }
    }
    // Returns null when opening, decoding or rotating threw.
    return localObject1;
  }

  /**
   * Rotates about the center by the EXIF angle; a zero angle or a null bitmap is returned
   * unchanged. If the rotated copy can't be allocated, the original is returned. When a distinct
   * copy is made, the original is recycled, so callers must not keep using the bitmap they passed
   * in.
   */
  private static Bitmap rotateBitmap(Bitmap paramBitmap, String paramString) {
    int i = readExifRotation(paramString);
    Bitmap localObject = paramBitmap;
    if ((i != 0) && (paramBitmap != null)) {
      Matrix localMatrix = new Matrix();
      localMatrix.setRotate(i, paramBitmap.getWidth() / 2.0F, paramBitmap.getHeight() / 2.0F);
      try
      {
        localObject = Bitmap.createBitmap(paramBitmap, 0, 0, paramBitmap.getWidth(), paramBitmap.getHeight(), localMatrix, true);
      }
      catch (OutOfMemoryError localOutOfMemoryError) {
        return paramBitmap;
      }
      if (localObject != paramBitmap) {
        try {
          paramBitmap.recycle();
        } catch (OutOfMemoryError localOutOfMemoryError) {
          return localObject;
        }
      }
    }
    return localObject;
  }

  /**
   * Flag 2 is Base64.NO_WRAP, which matches the output of encodeBitmapToBase64.
   */
  public static Bitmap decodeBase64Bitmap(byte[] paramArrayOfByte) {
    byte[] arrayOfByte = Base64.decode(paramArrayOfByte, 2);
    return BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
  }

  public static byte[] encodeBitmapToBase64(Bitmap paramBitmap) {
    byte[] localObject = null;
    try {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      // Compresses as JPEG at quality 100, so any alpha channel is lost. The result is null if
      // compression or encoding throws.
      paramBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
      localObject = Base64.encode(localByteArrayOutputStream.toByteArray(), 2);
      localByteArrayOutputStream.flush();
      localByteArrayOutputStream.close();
    } catch (Exception localException) {
      localObject = null;
    }
    return localObject;
  }
}
