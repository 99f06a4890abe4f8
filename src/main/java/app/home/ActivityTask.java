/*
 * Maps a numeric id to one UI action on the main activity and runs it, usually posted to the
 * activity's handler. Most ids just redraw the main view, reload it or its wallpaper, or open the
 * premium dialog; a few also clear activity flags or cancel loaders. Id 18 chains to id 17 by
 * posting a new task on another activity's handler. Every branch reads or writes the activity's
 * public fields directly, so it must run on the thread that owns them.
 */
package app.home;

import ru.evrozo.home.MainActivity;

// Runs one of the activity's UI actions, chosen by id.
public final class ActivityTask implements Runnable {
   public final int id;
   public final MainActivity activity;

   public ActivityTask(MainActivity activity, int id) {
      this.id = id;
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      // Ids not listed here, including negative ones, fall to the default branch and open the
      // premium dialog.
      switch(this.id) {
      case 0:
         // Clears the flag first, so a new idle task can be posted even when no reload follows.
         activity.idlePosted = false;
         // Reloads only when both hold: preferences changed and the UI is idle. Otherwise the
         // pending change stays flagged for a later pass.
         if(activity.prefsChanged && activity.isUiIdle()) {
            activity.mainView.reload();
            return;
         }

         return;
      case 1:
         activity.mainView.invalidate();
         return;
      case 2:
         activity.mainView.invalidate();
         return;
      case 3:
         activity.showPremiumDialog();
         return;
      case 4:
         activity.mainView.invalidate();
         return;
      case 5:
         activity.mainView.invalidate();
         return;
      case 6:
         activity.mainView.invalidate();
         return;
      case 7:
         activity.handleIncomingIntent(activity.getIntent());
         return;
      case 8:
         activity.showPremiumDialog();
         return;
      case 9:
         activity.mainView.reload();
         return;
      case 10:
         activity.mainView.invalidate();
         return;
      case 11:
         activity.showPremiumDialog();
         return;
      case 12: {
         ProgressTicker overlay = activity.scheduler;
         if(overlay != null) {
            overlay.schedule();
         }

         activity.mainView.invalidate();
         activity.prefsChanged = false;
         // Refreshes the stored snapshot only when one already exists, so a null snapshot stays
         // null.
         if(activity.savedPreferences != null) {
            activity.savedPreferences = activity.snapshotPreferences();
         }

         return;
      }
      case 13:
         activity.showPremiumDialog();
         return;
      case 14:
         activity.mainView.reloadWallpaper();
         return;
      case 15:
         activity.backgroundLoader.cancel();
         activity.mainView.reloadWallpaper();
         return;
      case 16:
         activity.mainView.invalidate();
         return;
      case 17:
         activity.refreshPremiumState();
         return;
      case 18: {
         // Id 17 goes to the callback's target activity, which may not be this one, and is posted
         // rather than run inline.
         DispatchListener callback = (DispatchListener) activity.premiumState.callback;
         if(callback != null) {
            MainActivity target = (MainActivity) callback.target;
            target.mainHandler.post(new ActivityTask(target, 17));
         }

         ScheduledAction reloadTask = activity.refreshTask;
         if(reloadTask != null) {
            // Drops any queued copy before running it now, so the refresh does not run a second
            // time from the queue.
            activity.mainHandler.removeCallbacks(reloadTask);
            reloadTask.run();
         }

         return;
      }
      case 19:
         activity.mainView.reloadWallpaper();
         return;
      case 20: {
         PhotoDepthLoader cache = activity.lifecycleTracker;
         if(cache != null) {
            cache.cancel();
         }

         activity.mainView.invalidate();
         return;
      }
      default:
         activity.showPremiumDialog();
      }
   }
}
