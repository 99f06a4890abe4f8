/*
 * Keeps a small on-disk cache of depth point arrays in the cache directory's photo-depth-v1
 * folder, plus the state of one load: a bound ImageServiceConnection, a depth bitmap and a version
 * counter. Each file is an int count followed by that many floats; readDepthFile and
 * writeDepthFile are matching halves of this format, and writing trims the folder to eight
 * entries. cancel bumps requestVersion, drops queued handler work and releases the connection and
 * bitmap.
 */
package app.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public final class PhotoDepthLoader {
    /**
     * A limit on floats per file, so at most 1024 x/y pairs.
     */
    private static final int MAX_DEPTH_POINTS = 2048;
    private static final int MAX_CACHE_ENTRIES = 8;
    public final Activity activity;
    public final File cacheDir;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ImageServiceConnection serviceConnection;
    public Bitmap depthBitmap;
    public boolean pending;
    public int requestVersion;
    public String currentPhotoId = "";

    public PhotoDepthLoader(Activity activity) {
        this.activity = activity;
        cacheDir = new File(activity.getCacheDir(), "photo-depth-v1");
        cacheDir.mkdirs();
    }

    /** Reads a point count followed by that many floats; a count of 0 means no points. */
    public static float[] readDepthFile(File file) throws IOException {
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            int length = input.readInt();
            // Rejects negative, oversized and odd counts, and the counts 2 and 4, which give fewer
            // than three pairs. A count of 0 is accepted as an empty entry.
            if (length < 0 || length > MAX_DEPTH_POINTS || length % 2 != 0
                    || length > 0 && length < 6) {
                throw new IOException();
            }

            float[] points = length == 0 ? null : new float[length];
            if (points != null) {
                for (int index = 0; index < points.length; index++) {
                    points[index] = input.readFloat();
                }
            }
            // A trailing byte after the floats, or a point outside the frame, invalidates the
            // file; a file holding only a 0 count returns null.
            if (input.read() != -1 || points != null && !isValidDepth(points)) {
                throw new IOException();
            }

            return points;
        }
    }

    /** Checks x/y pairs lie within a 1920x1080 frame. */
    public static boolean isValidDepth(float[] points) {
        if (points.length < 6 || points.length > MAX_DEPTH_POINTS || points.length % 2 != 0) {
            return false;
        }
        for (int index = 0; index < points.length; index++) {
            if (!Float.isFinite(points[index])) {
                return false;
            }
            // Even indices are x, capped at 1920, and odd indices are y, capped at 1080. For
            // example {0,0, 1920,1080, 10,5} passes, but a y of 1081 fails.
            if (points[index] < 0f
                    || points[index] > (index % 2 == 0 ? 1920 : 1080)) {
                return false;
            }
        }
        return true;
    }

    public void cancel() {
        // requestVersion is bumped so anything holding the previous value no longer matches it.
        requestVersion++;
        currentPhotoId = "";
        handler.removeCallbacksAndMessages(null);
        disconnectService();
    }

    public void disconnectService() {
        recycleBitmap();
        ImageServiceConnection connection = serviceConnection;
        // The field is cleared before unbinding, and an IllegalArgumentException from a service
        // that is no longer bound is ignored.
        serviceConnection = null;
        if (connection != null) {
            try {
                activity.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void recycleBitmap() {
        Bitmap bitmap = depthBitmap;
        depthBitmap = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void writeDepthFile(File destination, float[] points) throws IOException {
        // AtomicFile replaces the destination only on finishWrite, so a failed write leaves the
        // previous entry in place.
        AtomicFile atomicFile = new AtomicFile(destination);
        FileOutputStream output = atomicFile.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(points == null ? 0 : points.length);
            if (points != null) {
                for (float point : points) {
                    data.writeFloat(point);
                }
            }
            data.flush();
            atomicFile.finishWrite(output);
        } catch (Exception error) {
            atomicFile.failWrite(output);
            throw new IOException();
        }

        // Keep only the newest cache entries.
        File[] files = cacheDir.listFiles(new BinFileFilter());
        if (files != null && files.length > MAX_CACHE_ENTRIES) {
            // Sorted ascending by the LastModifiedFunction key. With 11 files, the first 3 in that
            // order are deleted and 8 remain.
            Arrays.sort(files, Comparator.comparingLong(new LastModifiedFunction()));
            for (int index = 0; index < files.length - MAX_CACHE_ENTRIES; index++) {
                files[index].delete();
            }
        }
    }
}
