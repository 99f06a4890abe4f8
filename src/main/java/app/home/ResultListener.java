/*
 * Callback that toggles enablement and shows an image or message.
 */
package app.home;

import android.graphics.Bitmap;

public interface ResultListener {

    void setEnabled(boolean enabled);

    void showImage(Bitmap bitmap);

    void showMessage(String message);
}
