package com.lantara.android.shared.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for downscaling, rotating, writing and deleting image files.
 */
public class ImageUtils {

    /**
     * Calculates the sample size to apply to create a properly sized image.
     *
     * @param options   the options from the decoded image
     * @param reqWidth  the requested image width
     * @param reqHeight the requested image height
     * @return The sample size to apply to create a properly sized image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth,
                                            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size stays 1 unless the image is larger than the request in at least one
        // dimension.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Only powers of two are used, and both decoded sides stay at least the requested
                // size. For example, 4000x3000 with a 200x200 request gives halves of 2000x1500.
                // Doubling stops once 1500/8 = 187 is no longer above 200, so 8 is returned and
                // the decode is 500x375.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Compress and rotate the image file if need be and then write it back to
     * disk.
     *
     * @param mediaFile the media file
     * @return The pre-processed file
     */
    public static File compressImageFile(File mediaFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels, so the
            // sample size can be worked out before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 200, 200);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // inJustDecodeBounds must be false for this second pass, or no bitmap is returned.
            Bitmap bmp = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);

            // A file that isn't an image decodes to null and is left as it is.
            if (bmp == null) {
                return mediaFile;
            }

            // Rotate the bitmap if necessary
            bmp = rotateBitmapIfNecessary(mediaFile.getAbsolutePath(), bmp);

            // Write the image back to disk
            FileOutputStream out = new FileOutputStream(mediaFile);
            // Bitmap.compress writes no EXIF orientation, so the pixels must already be upright
            // here. The source file is overwritten in place at quality 80.
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The same File object is returned whether or not the rewrite succeeded.
        return mediaFile;
    }

    /**
     * Create a File for capturing/saving the new image
     *
     * @return The file which was created
     * @throws IOException IOException
     */
    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        // The timestamp is only a prefix. createTempFile adds a unique suffix, so two calls in the
        // same second still get different files.
        String imageFileName = "photo-" + timeStamp;
        File storageDir = context.getExternalCacheDir();
        // If the external cache directory is null, createTempFile falls back to the system temp
        // directory.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Generates a thumbnail from an image in a <code>File</code> object.
     *
     * @param file the image file
     * @return The image as a bitmap scaled down to fit a 128 x 128 box
     */
    public static Bitmap getThumbnailFromFile(File file) {
        int width = 128;
        int height = 128;
        Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // extractThumbnail scales and center-crops to exactly 128x128, so the edges of non-square
        // images are cut off. The full image is decoded first, with no sampling.
        return ThumbnailUtils.extractThumbnail(bMap, width, height);
    }

    /**
     * Rotate the bitmap if necessary. Queries the EXIF metadata of the media
     * file to determine if and how much it needs to be rotated.
     *
     * @param path   the path to the image file
     * @param bitmap the bitmap image
     * @return The rotated bitmap (if rotation is necessary)
     */
    public static Bitmap rotateBitmapIfNecessary(String path, Bitmap bitmap) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A file with no orientation tag reads as ORIENTATION_NORMAL and is returned
            // unchanged.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return bitmap;
                default:
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            // A -90 degree turn is the same as 270 degrees.
                            matrix.setRotate(-90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            matrix.setScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            // A 180 degree turn followed by a horizontal mirror gives a vertical
                            // flip.
                            matrix.setRotate(180);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            // Transpose and transverse are each a quarter turn combined with a
                            // horizontal mirror.
                            matrix.setRotate(90);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.setRotate(-90);
                            matrix.postScale(-1, 1);
                            break;
                        default:
                            // Orientation values not listed above leave the bitmap untouched.
                            return bitmap;
                    }
                    try {
                        // If memory runs out, the unrotated input is returned instead of failing.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                                true);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the EXIF data cannot be read, the input bitmap is also returned as it is.
        return bitmap;
    }

    /**
     * Writes a {@link Uri} object to a file.
     *
     * @param context the context
     * @param uri     the uri to write to a file
     * @return The file which was created
     */
    public static File writeUriToFile(Context context, Uri uri) {
        File mediaFile = null;
        try {
            // The result is null if the temp file cannot be created. Once it exists it is returned
            // even if the copy fails partway.
            mediaFile = createImageFile(context);
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(mediaFile);
            byte[] buf = new byte[1024];
            int len;
            // The copy runs in 1 KB chunks until read reports no more bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mediaFile;
    }

    /**
     * Delete a temporary image.
     *
     * @param mediaFile the media file
     */
    public static boolean deleteTempImage(File mediaFile) {
        // A null file gives false instead of throwing.
        return mediaFile != null && mediaFile.delete();
    }
}
