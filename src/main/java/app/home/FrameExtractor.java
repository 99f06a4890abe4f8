/*
 * Grabs the sync frame closest to the video's start, scaled to fit within 1920×1080.
 */
package app.home;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class FrameExtractor {

    public static Bitmap extractFrame(MediaMetadataRetriever retriever)
    {
        return retriever.getScaledFrameAtTime(0L, 2, 1920, 1080);
    }
}
