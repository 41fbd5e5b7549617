package com.PrivaVia.YouCutVideoEditor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.PrivaVia.YouCutVideoEditor.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File locations and bitmap helpers. Output goes to MyApplication.VIDEO_PATH, intermediate files
 * to its ".temp" folder; both are created on demand.
 */
public class ImageUtility {
    private static final String TAG = "ImageUtility";
    private static ImageUtility instance;
    private int tempCounter;
    private int outputCounter;

    private ImageUtility() {
    }

    public static synchronized ImageUtility getInstance() {
        if (instance == null) {
            instance = new ImageUtility();
        }
        return instance;
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public String getFileDirectoryPath() {
        return makeDir(MyApplication.VIDEO_PATH);
    }

    public String getOutputMediaFileVideoFolder() {
        return getFileDirectoryPath();
    }

    /**
     * The temporary folder, without a trailing slash.
     */
    public String getTempDir() {
        return makeDir(getFileDirectoryPath() + "/.temp");
    }

    /**
     * A new output path that does not exist yet and was not handed out before; the file is not
     * created.
     */
    public synchronized File getOutputMediaFile(Context ctx, String ext) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = new File(getFileDirectoryPath());
        File file;
        do {
            outputCounter++;
            file = new File(dir, "Video_" + stamp + "_" + outputCounter + ext);
        } while (file.exists());
        return file;
    }

    /**
     * The same temporary path on every call, overwritten by each export.
     */
    public File getOutputMediaFileSameName(Context ctx, String ext) {
        return new File(getTempDir(), "merged" + ext);
    }

    /**
     * A new temporary path that does not exist yet; the file is not created, since ffmpeg
     * commands without -y fail on an existing output.
     */
    public synchronized File getOutputMediaTempFile(String ext) {
        File dir = new File(getTempDir());
        File file;
        do {
            tempCounter++;
            file = new File(dir, "tmp" + tempCounter + ext);
        } while (file.exists());
        return file;
    }

    public boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public void updateGallery(Context ctx, String path) {
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
    }

    /**
     * Copies a content:, file: or bare-path Uri to a new temporary file and returns its path, or
     * null on failure. It always copies, because later screens may delete their input.
     */
    public String selectedImage(Context ctx, Uri uri, String ext) {
        if (uri == null) {
            return null;
        }
        File out = getOutputMediaTempFile(ext);
        InputStream in = null;
        OutputStream os = null;
        boolean copied = false;
        try {
            in = uri.getScheme() == null ? new FileInputStream(uri.getPath()) : ctx.getContentResolver().openInputStream(uri);
            if (in != null) {
                os = new FileOutputStream(out);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                copied = true;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy failed: " + uri, e);
        } finally {
            close(in);
            copied &= close(os);
        }
        if (!copied) {
            out.delete();
            return null;
        }
        return out.getPath();
    }

    private static boolean close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Scales src to cover w x h and crops the centre, so the result is exactly w x h.
     */
    public Bitmap getExactSizeBitmap(Bitmap src, int w, int h) {
        if (src == null) {
            return null;
        }
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // The largest centred part of src with the target's aspect ratio.
        int cropW = srcW;
        int cropH = srcH;
        if ((long) srcW * h > (long) srcH * w) {
            cropW = Math.max(1, (int) ((long) srcH * w / h));
        } else {
            cropH = Math.max(1, (int) ((long) srcW * h / w));
        }
        int left = (srcW - cropW) / 2;
        int top = (srcH - cropH) / 2;
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, new Rect(left, top, left + cropW, top + cropH), new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Decodes the image at a power-of-two reduction that keeps its long side at least
     * Constants.IMAGE_SIZE, then turns it upright by its EXIF orientation. Null if it cannot be
     * decoded.
     */
    public Bitmap checkExifAndManageRotation(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= Constants.IMAGE_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            Log.e(TAG, "no EXIF: " + path, e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
