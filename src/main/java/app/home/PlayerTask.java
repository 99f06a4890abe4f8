/*
 * Runnable for a video wallpaper view: kind 0 loads the image, and any other kind checks whether
 * playback is still starting. It acts only while videoStarting is set and fallbackShown is not.
 * Then it marks the video as failed, stops it and, if a listener is set, shows a message.
 */
package app.home;

public final class PlayerTask implements Runnable {

   public final int kind;
   public final VideoWallpaperView owner;

   public PlayerTask(VideoWallpaperView view, int kind) {
      this.kind = kind;
      this.owner = view;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0:
            this.owner.loadImage();
            return;
         default:
            VideoWallpaperView view = this.owner;
            if (view.videoStarting && !view.fallbackShown) {
               view.videoFailed = true;
               view.stopVideo();
               if (view.listener != null) {
                  view.listener
                          .showMessage(
                                  "\u0412\u0438\u0434\u0435\u043e \u043d\u0435 \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u043d\u0430 \u044d\u0442\u043e\u043c \u0422\u0412. \u041e\u0441\u0442\u0430\u043b\u0441\u044f \u0441\u0442\u0430\u0442\u0438\u0447\u043d\u044b\u0439 \u043a\u0430\u0434\u0440. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 MP4 H.264 \u0434\u043e 1080p."
                          );
               }
            }
            return;
      }
   }
}
