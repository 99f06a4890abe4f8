/*
 * Mutable holder of thumbnail work: an item list, a set of seen entries, a bitmap and a count, all
 * accessed directly.
 */
package app.home;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;

public final class ThumbnailState {
    public final ArrayList items = new ArrayList<>();
    public final HashSet seen = new HashSet<>();
    public Bitmap bitmap;
    public int count;
}
