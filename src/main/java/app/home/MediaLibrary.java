/*
 * Each constructor fills the three Object fields with different types. The Context form keeps the
 * app context, the local-media preferences and a media folder in no-backup storage. The Activity
 * form keeps the activity, its PackageManager and a film id map read from an asset. A third
 * constructor stores the given objects as they are. Instance methods cast the fields to the types
 * they need. Media methods (loadItem, saveItem, posterFile, deleteIfEmptyDir) therefore need the
 * Context form, and launch methods (isLaunchable, collectSearchActivities, getLaunchIntent) need
 * the Activity form. Static helpers size, decode, parse and delete media files.
 */
package app.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Shared helper for the film-to-TMDB id map, app launch intents and locally stored media.
public final class MediaLibrary {
    public final Object context;
    public final Object prefs;
    public final Serializable storage;
    /**
     * One lock is shared by every instance, so saveItem calls from different MediaLibrary objects
     * write the preferences one at a time.
     */
    public static final Object lock = new Object();

    public MediaLibrary(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = ((Context) this.context).getSharedPreferences("local-media-v1", Context.MODE_PRIVATE);
        this.storage = new File(((Context) this.context).getNoBackupFilesDir(), "media");
    }

    public MediaLibrary(File storage, SurfaceTexture context, PendingRequest prefs) {
        this.storage = storage;
        this.context = context;
        this.prefs = prefs;
    }

    // Loads the film-to-TMDB id map; any malformed or duplicate line empties it.
    public MediaLibrary(Activity activity) {
        this.storage = new HashMap();
        this.context = activity;
        this.prefs = activity.getPackageManager();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("film-tmdb.tsv"), "UTF-8"));
            try {
                // Counts the lines read; an asset longer than 1000 lines is rejected as a whole.
                int lines = 0;
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        int i = lines + 1;
                        lines = i;
                        if (i > 1000) {
                            throw new IOException();
                        }
                        // The -1 limit keeps trailing empty fields, so a line ending in a tab
                        // after two ids splits into three parts and fails. Each side must be 1 to
                        // 10 digits with no leading zero, so 042 fails. put returns the earlier
                        // value for a repeated key, which also stops the loop.
                        String[] parts = line.split("\t", -1);
                        if (parts.length != 2 || !parts[0].matches("[1-9][0-9]{0,9}") || !parts[1].matches("[1-9][0-9]{0,9}") || ((HashMap) this.storage).put(parts[0], parts[1]) != null) {
                            break;
                        }
                    } else {
                        // End of file is the only normal exit and keeps every entry; an empty
                        // asset ends here at once with an empty map.
                        reader.close();
                        return;
                    }
                }
                // Reached only through break, so one bad line becomes an IOException and the outer
                // handler empties the map, dropping entries already put.
                throw new IOException();
            } catch (Throwable th) {
                try {
                    reader.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                // The reader is closed before rethrowing. Only IOException is then caught to clear
                // the map; other exceptions leave the constructor.
                throw th;
            }
        } catch (IOException e) {
            ((HashMap) this.storage).clear();
        }
    }

    /**
     * Sums the lengths of files inside each entry of storage. A plain file directly in storage
     * lists as null and adds 0, and a missing storage folder gives 0.
     */
    public static long sizeOfMedia(MediaLibrary library) {
        File[] folders = ((File) library.storage).listFiles();
        long size = 0;
        if (folders != null) {
            for (File folder : folders) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Adds only the lengths of the folder's direct entries; a missing or unreadable folder yields
     * 0.
     */
    public static long directorySize(File folder) {
        long total = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                total += file.length();
            }
        }
        return total;
    }

    public static Bitmap decodeSampledBitmap(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        // A failed bounds decode leaves the sizes below 1, so it is rejected here together with
        // sides over 30000 or more than 120 million pixels.
        if (sourceWidth < 1 || sourceHeight < 1 || sourceWidth > 30000 || sourceHeight > 30000 || (((long) sourceWidth) * sourceHeight) > 120000000L) {
            throw new IOException("Изображение недоступно или слишком большое");
        }
        if (sourceWidth < 1 || sourceHeight < 1) {
            throw new IllegalArgumentException("Image dimensions");
        }
        // Downsample while both sides stay at least 1920x1080, then until the pixel count fits.
        int sample = 1;
        // For 7680x4320 this stops at sample 4 (1920x1080), because sample 8 would give 960 wide.
        while (true) {
            int doubled = sample * 2;
            if (sourceWidth / doubled < 1920 || sourceHeight / doubled < 1080) {
                break;
            }
            sample = doubled;
        }
        // Ceiling division counts partial rows and columns. A 1000x20000 image skips the first
        // loop, then 20M and 5M pixels exceed 4M, so it ends at sample 4 with 250x5000.
        while ((long) ((sourceWidth + sample - 1) / sample) * ((sourceHeight + sample - 1) / sample) > 4000000L) {
            sample *= 2;
        }
        // sample is always a power of two, the step BitmapFactory honours for inSampleSize.
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("Не удалось прочитать изображение");
        }
        return bitmap;
    }

    public static MediaSource parseMediaItem(String json) throws JSONException {
        // The length is capped before parsing. id, kind, label and count are required and throw
        // JSONException when absent; seconds defaults to 30 and catalog to empty. These are the
        // keys saveItem writes.
        if (json.length() > 16384) {
            throw new JSONException("Media reference too large");
        }
        JSONObject payload = new JSONObject(json);
        return new MediaSource(payload.getString("id"), payload.getString("kind"), payload.getString("label"), payload.getInt("count"), payload.optInt("seconds", 30), payload.optString("catalog", ""));
    }

    public static void deleteRecursively(File file) {
        // Children go first because File.delete cannot remove a non-empty directory; failed
        // deletes are ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    public static String formatTitle(Entry item) {
        String year = item.source;
        // The year is appended only for four digits starting with 1 or 2: 1999 gives "Title 1999",
        // while 999 or null leaves the title alone.
        return item.title + ((year == null || !year.matches("[12][0-9]{3}")) ? "" : " " + year);
    }

    public boolean isLaunchable(ActivityInfo activity, String packageName) {
        ApplicationInfo application;
        // Requires an exported, enabled activity of the given package in an enabled app. If the
        // activity declares a permission, this app must hold it (0 is PERMISSION_GRANTED).
        return activity != null && packageName.equals(activity.packageName) && activity.exported && activity.enabled && (application = activity.applicationInfo) != null && application.enabled && (activity.permission == null || ((PackageManager) this.prefs).checkPermission(activity.permission, ((Activity) this.context).getPackageName()) == 0);
    }

    public void collectSearchActivities(ArrayList<Intent> out, Intent baseProbe, String packageName) {
        // Search intents need a well-formed package name outside the excluded apps.
        if ("android.intent.action.SEARCH".equals(baseProbe.getAction()) && (packageName == null || packageName.length() > 200 || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") || "ru.mts.mtstv".equals(packageName) || "ru.kinopoisk.tv".equals(packageName))) {
            return;
        }
        try {
            // At most 32 resolvers are examined. Collection stops once out holds 8 intents,
            // counting any it held on entry. Each match is a copy of the probe pinned to that
            // activity, and a runtime failure keeps what was already added.
            List<ResolveInfo> resolvers = ((PackageManager) this.prefs).queryIntentActivities(baseProbe, 0);
            int checked = 0;
            for (ResolveInfo resolver : resolvers) {
                int i = checked + 1;
                checked = i;
                if (i > 32) {
                    return;
                }
                if (isLaunchable(resolver.activityInfo, packageName)) {
                    ComponentName component = new ComponentName(packageName, resolver.activityInfo.name);
                    out.add(new Intent(baseProbe).setComponent(component));
                    if (out.size() >= 8) {
                        return;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    public MediaSource loadItem(String slotKey) {
        // Keys failing isAmbientToken, empty entries, unparsable JSON and runtime errors from the
        // preferences all read as null.
        if (!ColorUtils.isAmbientToken(slotKey)) {
            return null;
        }
        try {
            String json = ((SharedPreferences) this.prefs).getString(slotKey, "");
            return json.isEmpty() ? null : parseMediaItem(json);
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    public Intent getLaunchIntent(String packageName) {
        PackageManager packageManager = (PackageManager) this.prefs;
        // Rejects malformed names and this app's own package.
        if (packageName == null || packageName.length() > 200 || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") || packageName.equals(((Activity) this.context).getPackageName())) {
            return null;
        }
        try {
            // The leanback intent is preferred, with the regular launcher intent as fallback.
            // Either one must target the same package and a launchable activity;
            // NameNotFoundException for a vanished activity gives null.
            Intent launch = packageManager.getLeanbackLaunchIntentForPackage(packageName);
            if (launch == null) {
                launch = packageManager.getLaunchIntentForPackage(packageName);
            }
            if (launch != null && launch.getComponent() != null && packageName.equals(launch.getComponent().getPackageName()) && isLaunchable(packageManager.getActivityInfo(launch.getComponent(), 0), packageName)) {
                return launch;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
        }
        return null;
    }

    public File posterFile(MediaSource item) {
        int displayedSegment = 0;
        // Videos use poster.jpg. Other kinds use a two-digit frame name from the segment modulo
        // count, which with segment 0 is frame-00.jpg.
        return item.type.equals("video") ? new File(new File((File) this.storage, item.id), "poster.jpg") : new File(new File((File) this.storage, item.id), String.format(Locale.ROOT, "frame-%02d.jpg", Integer.valueOf(Math.floorMod(displayedSegment, item.count))));
    }

    // Deletes a media folder directly under storage, only if it holds nothing but regular files.
    public void deleteIfEmptyDir(File directory) {
        File[] files;
        File storage = (File) this.storage;
        try {
            // Comparing canonical parents limits deletion to direct children of storage:
            // storage/abc qualifies, but storage/abc/def or a path leaving storage through .. does
            // not.
            if (Files.isSymbolicLink(storage.toPath()) || Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory() || !storage.getCanonicalFile().equals(directory.getCanonicalFile().getParentFile()) || (files = directory.listFiles()) == null) {
                return;
            }
            // Every entry is checked before any is deleted, so one subfolder or link leaves the
            // whole folder untouched.
            for (File file : files) {
                if (Files.isSymbolicLink(file.toPath()) || !file.isFile() || !directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    return;
                }
            }
            for (File file2 : files) {
                file2.delete();
            }
            directory.delete();
        } catch (IOException | SecurityException e) {
        }
    }

    public boolean saveItem(String slotKey, MediaSource value) {
        synchronized (lock) {
            if (!ColorUtils.isAmbientToken(slotKey)) {
                return false;
            }
            SharedPreferences.Editor editor = ((SharedPreferences) this.prefs).edit();
            try {
                // A null value removes the slot. commit writes synchronously, and its result is
                // returned.
                if (value == null) {
                    editor.remove(slotKey);
                } else {
                    editor.putString(slotKey, new JSONObject().put("id", value.id).put("kind", value.type).put("label", value.label).put("count", value.count).put("seconds", value.intervalSeconds).put("catalog", value.query).toString());
                }
                return editor.commit();
            } catch (JSONException e) {
                return false;
            }
        }
    }
}
