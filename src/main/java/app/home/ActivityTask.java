package app.home;

import ru.evrozo.home.MainActivity;

// Runs one of the activity's UI actions, chosen by id.
public final class ActivityTask implements Runnable {
   /**
    * Selects the branch in run(); any value not listed there falls to the default, which reloads
    * state.
    */
   public final int id;
   public final MainActivity activity;

   public ActivityTask(MainActivity activity, int id) {
      this.id = id;
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      switch(this.id) {
      case 0:
         // Cleared on every run of this case, whether or not preferences are applied below.
         activity.uiIdleTaskPosted = false;
         // Preferences are applied only when both dirty and idle; otherwise preferencesDirty stays
         // set for a later run.
         if(activity.preferencesDirty && activity.isUiIdle()) {
            activity.mainView.onPreferencesChanged();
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
         activity.reloadState();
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
         activity.handleIntent(activity.getIntent());
         return;
      case 8:
         activity.reloadState();
         return;
      case 9:
         activity.mainView.onPreferencesChanged();
         return;
      case 10:
         activity.mainView.invalidate();
         return;
      case 11:
         activity.reloadState();
         return;
      case 12: {
         Overlay overlay = activity.overlay;
         if(overlay != null) {
            overlay.refresh();
         }

         activity.mainView.invalidate();
         // Cleared only after the overlay refresh and redraw have been requested.
         activity.preferencesDirty = false;
         // Rebuilt only when a pending startup already exists; a null one is never created here.
         if(activity.pendingStartup != null) {
            activity.pendingStartup = activity.createPendingStartup();
         }

         return;
      }
      case 13:
         activity.reloadState();
         return;
      case 14:
         activity.mainView.onBatteryInfoChanged();
         return;
      case 15:
         activity.backgroundLoader.invalidate();
         activity.mainView.onBatteryInfoChanged();
         return;
      case 16:
         activity.mainView.invalidate();
         return;
      case 17:
         activity.resumeStartup();
         return;
      case 18: {
         // Task 17 is posted to the target activity's handler rather than run inline. With no
         // callback only the reload task starts.
         ActivityCallback callback = (ActivityCallback) activity.serviceLink.value;
         if(callback != null) {
            MainActivity target = (MainActivity) callback.target;
            target.uiHandler.post(new ActivityTask(target, 17));
         }

         ReloadTask reloadTask = activity.reloadTask;
         if(reloadTask != null) {
            reloadTask.start();
         }

         return;
      }
      case 19:
         activity.mainView.onPreferencesChanged();
         return;
      case 20: {
         MemoryCache cache = activity.memoryCache;
         if(cache != null) {
            cache.trim();
         }

         activity.mainView.invalidate();
         return;
      }
      // Unlisted ids behave like 3, 8, 11 and 13.
      default:
         activity.reloadState();
      }
   }
}
