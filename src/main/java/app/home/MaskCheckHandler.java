/*
 * Handles the reply to a photo mask request on the loader's handler. A matching reply cancels the
 * pending timeout task, disconnects the service and validates the float mask. It then saves the
 * mask to outputFile when appropriate and passes mask and status to the callback. The captured
 * requestId must still equal the loader's requestVersion, which the timeout task increments, so
 * only the latest request that has not timed out is delivered.
 */
package app.home;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

public final class MaskCheckHandler implements Handler.Callback {
    public final PhotoDepthLoader maskProcessor;
    public final int requestId;
    public final Runnable timeoutTask;
    public final File outputFile;
    public final OptionsMenuListener callback;

    public MaskCheckHandler(PhotoDepthLoader maskProcessor, int requestId, BackgroundTask3 timeoutTask, File outputFile, OptionsMenuListener callback) {
        this.maskProcessor = maskProcessor;
        this.requestId = requestId;
        this.timeoutTask = timeoutTask;
        this.outputFile = outputFile;
        this.callback = callback;
    }

    @Override
    public final boolean handleMessage(Message message) {
        this.maskProcessor.getClass();
        // All four conditions must hold: message kind 2, a reply for this request, a request that
        // is still the loader's current one, and a loader that is not pending. Anything else is
        // consumed without effect.
        if (message.what == 2 && message.arg1 == this.requestId && this.requestId == this.maskProcessor.requestVersion && !this.maskProcessor.pending) {
            // Removes the mode-4 timeout task so it cannot report a timeout after this reply.
            this.maskProcessor.handler.removeCallbacks(this.timeoutTask);
            this.maskProcessor.disconnectService();
            float[] mask = message.getData().getFloatArray("mask");
            String status = message.getData().getString("status", "");
            // A mask failing isValidDepth is dropped and reported as a contour-check failure.
            if (mask != null && !PhotoDepthLoader.isValidDepth(mask)) {
                mask = null;
                status = "Не удалось проверить контур объекта";
            }
            // The depth file is written for a valid mask and for the no-clear-foreground status;
            // any other failure clears currentPhotoId instead.
            if (mask != null || status.equals("На фото не найден чёткий передний план")) {
                try {
                    // A write failure is swallowed, and the callback below still receives the
                    // mask.
                    this.maskProcessor.writeDepthFile(this.outputFile, mask);
                } catch (IOException ignored) {
                }
            } else {
                this.maskProcessor.currentPhotoId = "";
            }
            this.callback.updatePath(mask, status);
        }
        // Returns true for every message, so ignored ones also count as handled.
        return true;
    }
}
