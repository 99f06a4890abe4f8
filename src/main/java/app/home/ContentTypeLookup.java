/*
 * Looks up the MIME type of a content URI through the owner's content resolver, then posts a
 * PendingIntentTask to the owner's handler. That task carries the request id, name, type, URI and
 * intent.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;

public final class ContentTypeLookup implements Runnable {
    public final Uri uri;
    public final FilePicker owner;
    public final String name;
    public final Intent intent;
    public final long requestId;

    public ContentTypeLookup(
            FilePicker owner,
            Uri uri,
            long requestId,
            String name,
            Intent intent
    ) {
        super();
        this.owner = owner;
        this.uri = uri;
        this.requestId = requestId;
        this.name = name;
        this.intent = intent;
    }

    @Override
    public final void run() {
        Uri uri = this.uri;
        FilePicker owner = this.owner;
        String mimeType = null;
        try {
            mimeType = owner.context.getContentResolver().getType(uri);
        } catch (RuntimeException ignored) {
        }

        owner.handler.post(new PendingIntentTask(owner, this.requestId, this.name, mimeType, uri, this.intent));
    }
}
