/*
 * Runs one step of auto-start for its controller, chosen by id. Id 0 checks a chain of conditions
 * and fires the pending action only if all of them pass. Any other id, or any failed check,
 * cancels the pending work.
 */
package app.home;

import android.app.Activity;
import android.content.SharedPreferences;

public final class AutoStartTask implements Runnable {
   public final int id;
   public final AutoStartController owner;

   public AutoStartTask(AutoStartController owner, int id) {
      this.id = id;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch(this.id) {
      case 0: {
         AutoStartController controller = this.owner;
         if(!controller.started && controller.state.premium) {
            SharedPreferences prefs = controller.prefs;
            // The second argument is read as the default, so a missing "extraAutoStart" key counts
            // as enabled.
            if(BenchmarkHost.readBoolean(prefs, true, "extraAutoStart")) {
               String lastPackage = controller.lastPackage;
               com.google.zxing.qrcode.encoder.ProfileStore config = new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
               config.load();
               if(lastPackage.equals(((HomeConfig)config.data).activeProfile)) {
                  Activity activity = controller.activity;
                  if(!activity.isFinishing() && !activity.isDestroyed()) {
                     MultiActionRunnable action = controller.pendingAction;
                     // Clears the field before running the action, so the action runs at most once
                     // even if this task runs again.
                     controller.pendingAction = null;
                     if(action != null) {
                        action.run();
                     }

                     // Notifies the listener only when a launch intent can be built for the stored
                     // label.
                     if(BenchmarkHost.launchIntentFor(activity, controller.lastLabel) != null) {
                        controller.listener.accept(controller.lastLabel);
                     }

                     return;
                  }
               }
            }
         }

         // Reached when any check above fails: already started, not premium, pref off, profile
         // mismatch, or activity finishing or destroyed.
         controller.cancelPending();
         return;
      }
      default:
         this.owner.cancelPending();
      }
   }
}
