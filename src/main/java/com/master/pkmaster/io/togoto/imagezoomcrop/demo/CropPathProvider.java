/*
 * Turns picked image paths into fixed-size JPEG crops. startCrop splits the joined paths. On a
 * worker thread, cropCenter decodes each image with loadBitmap, upright and downsampled, picks the
 * centred rectangle of the target ratio and passes it to saveCrop, which scales it into a new
 * file. The results replace MyApplication.cropPathMap on the UI thread before
 * ImageEditActivityAfterCrop starts.
 */
package com.master.pkmaster.io.togoto.imagezoomcrop.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.ImageEditActivityAfterCrop;
import com.master.pkmaster.model.CropItem;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Owns the folder of cropped images (kept out of the gallery, emptied when My Videos opens) and
 * writes the crops into it: all picked images at once for auto crop, one region at a time for
 * SampleCropActivity.
 */
public class CropPathProvider {

    public String getBasePath() {
        return StoragePaths.baseDir + File.separator;
    }

    public String getCropFolderPath() {
        return getBasePath() + "CropTempImg" + File.separator;
    }

    /**
     * Deletes what the folder holds; the folder itself stays.
     */
    public void clearFolder(File folder) {
        // listFiles returns null when the folder is missing or is not a folder, and the call then
        // ends quietly.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Contents go first because a folder deletes only when it is empty.
                clearFolder(file);
            }
            file.delete();
        }
    }

    /**
     * Auto crop: every path (joined with MyApplication.pathSeparator) is cut to the middle of the
     * image at the size the picker was started with ("hight" x "width", 640 x 520 by default), in
     * the background. cropPathMap then holds one CropItem per path, in the picked order, and the
     * reorder screen opens.
     */
    public void startCrop(final Activity activity, String paths) {
        // Pattern.quote makes the separator match literally, even if it contains regex characters.
        final String[] originals = paths.split(Pattern.quote(MyApplication.pathSeparator));
        final int height = activity.getIntent().getIntExtra("hight", 640);
        final int width = activity.getIntent().getIntExtra("width", 520);
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            // Filled only on the worker thread and read in onPostExecute, which AsyncTask runs
            // afterwards.
            ArrayList<CropItem> crops = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Please wait...");
                // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (String original : originals) {
                    // A path that fails to crop still gets an entry, holding its original path, so
                    // the list keeps one entry per picked image.
                    crops.add(new CropItem(original, cropCenter(original, width, height)));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The list is replaced on the UI thread in one step, only after all crops are
                // done.
                MyApplication.cropPathMap.clear();
                MyApplication.cropPathMap.addAll(crops);
                activity.startActivity(new Intent(activity, ImageEditActivityAfterCrop.class));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The largest middle part of the image with the width:height ratio, scaled to width x height.
     * An image that cannot be read is passed on as it is.
     */
    private String cropCenter(String path, int width, int height) {
        Bitmap bitmap = loadBitmap(path, width, height);
        if (bitmap == null) {
            AppLogger.logError("CropPathProvider", "Not an image: " + path);
            return path;
        }
        // For example, a 1000x600 bitmap with width 520 and height 640 gives cropWidth = min(1000,
        // 600*520/640 = 487) = 487 and cropHeight = min(600, 1000*640/520 = 1230) = 600. That
        // yields left = 256 and top = 0: a full-height strip from the middle.
        int cropWidth = Math.min(bitmap.getWidth(), bitmap.getHeight() * width / height);
        int cropHeight = Math.min(bitmap.getHeight(), bitmap.getWidth() * height / width);
        int left = (bitmap.getWidth() - cropWidth) / 2;
        int top = (bitmap.getHeight() - cropHeight) / 2;
        String cropped = saveCrop(bitmap, new Rect(left, top, left + cropWidth, top + cropHeight), width, height);
        bitmap.recycle();
        return cropped != null ? cropped : path;
    }

    /**
     * Decodes the image upright (EXIF orientation applied), shrunk by a power of two as far as it
     * still covers minWidth x minHeight. Null if it is no image.
     */
    public Bitmap loadBitmap(String path, int minWidth, int minHeight) {
        int rotation = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; mirrored orientations are decoded
            // unrotated.
            rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            // A file whose EXIF cannot be read is decoded without rotation.
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        // Sizes as shown, so a turned photo is measured the way it is cropped.
        int shownWidth = rotation % 180 == 0 ? options.outWidth : options.outHeight;
        int shownHeight = rotation % 180 == 0 ? options.outHeight : options.outWidth;
        options.inSampleSize = 1;
        // For example, a 4000x3000 image with a minimum of 520x640 doubles the sample size to 2
        // (2000x1500), then to 4 (1000x750), and stops before 8 because 500 < 520. A file that is
        // not an image reports sizes of -1, so the loop never runs and the full decode returns
        // null.
        while (shownWidth / (options.inSampleSize * 2) >= minWidth && shownHeight / (options.inSampleSize * 2) >= minHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same object, and recycling it then would destroy the
        // result.
        if (upright != bitmap) {
            bitmap.recycle();
        }
        return upright;
    }

    /**
     * Draws the area of the bitmap at width x height into a new JPEG in the crop folder and
     * returns its path, or null if it could not be written.
     */
    public String saveCrop(Bitmap bitmap, Rect area, int width, int height) {
        File folder = new File(getCropFolderPath());
        folder.mkdirs();
        // nanoTime gives each crop of a run a different file name.
        File file = new File(folder, "crop_" + System.nanoTime() + ".jpg");
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG smooths the scaling from the crop area to width x height.
        new Canvas(cropped).drawBitmap(bitmap, area, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The scaled copy is freed whether or not the write worked. The caller keeps and frees
            // the source bitmap.
            cropped.recycle();
        }
    }
}
