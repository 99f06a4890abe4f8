/*
 * Sends a photo to a bound processing service once the binding comes up, and reports through the
 * callback when it cannot. Each connection remembers the request id it was made for. It compares
 * that id with the loader's requestVersion and pending flag, so a late connect or disconnect from
 * an older request changes nothing. Binding death and null binding both go through the disconnect
 * path.
 */
package app.home;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Передаёт фото сервису обработки после подключения. */
public final class ImageServiceConnection implements ServiceConnection {
    public final PhotoDepthLoader owner;
    public final int requestId;
    public final Bitmap bitmap;
    public final Messenger replyTo;
    public final Runnable onFailure;
    public final OptionsMenuListener callback;

    public ImageServiceConnection(PhotoDepthLoader owner, int requestId, Bitmap bitmap, Messenger replyTo, 
                                  BackgroundTask3 onFailure, OptionsMenuListener callback) {
        this.owner = owner;
        this.requestId = requestId;
        this.bitmap = bitmap;
        this.replyTo = replyTo;
        this.onFailure = onFailure;
        this.callback = callback;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        onServiceDisconnected(name);
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        onServiceDisconnected(name);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        PhotoDepthLoader owner = this.owner;
        int version = owner.requestVersion;
        Bitmap bitmap = this.bitmap;
        int requestId = this.requestId;
        // Only a current, non-pending request sends. Message what is 1, arg1 carries the request
        // id, and replies go to replyTo.
        if (requestId == version && !owner.pending) {
            try {
                Message message = Message.obtain(null, 1, requestId, 0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("image", bitmap);
                message.setData(bundle);
                message.replyTo = this.replyTo;
                new Messenger(binder).send(message);
            } catch (RemoteException exception) {
                // A failed send cancels the scheduled onFailure runnable, clears the current photo
                // id, unbinds and reports an error, like onServiceDisconnected does.
                owner.handler.removeCallbacks(this.onFailure);
                owner.currentPhotoId = "";
                owner.disconnectService();
                callback.updatePath(null, "Обработка фото недоступна"); 
            } finally {
                // The loader's bitmap is recycled after the send attempt, whether the send
                // succeeded or threw.
                owner.recycleBitmap();
            }
            return;
        }
        // A stale connection never sends, so its own bitmap is recycled here.
        bitmap.recycle();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PhotoDepthLoader owner = this.owner;
        int version = owner.requestVersion;
        // This uses the same staleness check as on connect. Only a loss during the current request
        // clears state and reports that processing is unavailable.
        if (requestId == version && !owner.pending) {
            owner.handler.removeCallbacks(this.onFailure);
            owner.currentPhotoId = "";
            owner.disconnectService();
            callback.updatePath(null, "Обработка фото недоступна на этом устройстве"); 
        }
    }
}
