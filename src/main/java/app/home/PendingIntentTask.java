/*
 * Delivers a deferred picker result to FilePicker only if it still belongs to the latest request:
 * the token must equal requestSeq, the picker must be showing, and the wallpaper key must be
 * unchanged. Image MIME types go to importUri; anything else, including a null type, goes to
 * resultConsumer as the raw Intent.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;

public final class PendingIntentTask implements Runnable {
    public final FilePicker owner;
    public final long token;
    public final String expectedKey;
    public final String mimeType;
    public final Uri uri;
    public final Intent intent;

    public PendingIntentTask(
            final FilePicker owner,
            final long token,
            final String expectedKey,
            final String mimeType,
            final Uri uri,
            final Intent intent
    ) {
        this.owner = owner;
        this.token = token;
        this.expectedKey = expectedKey;
        this.mimeType = mimeType;
        this.uri = uri;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Clears lastId only if it still holds this task's token, and does so before the staleness
        // checks, so even a discarded task clears its own marker.
        if (owner.lastId == token) {
            owner.lastId = 0;
        }
        if (!owner.isShowing()
                || token != owner.requestSeq
                || !expectedKey.equals(owner.currentWallpaper())) {
            return;
        }
        if (mimeType != null && mimeType.startsWith("image/")) {
            owner.importUri(uri);
        } else {
            owner.resultConsumer.accept(intent);
        }
    }
}
