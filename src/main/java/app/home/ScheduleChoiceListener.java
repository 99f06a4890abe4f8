/*
 * Handles an index picked in one of the schedule-entry dialogs and applies it to the entry. Type 0
 * stores the index as the entry's minute of day. Any other type treats the index as a menu row:
 * profile, weekdays, time, enable toggle, save or delete. Most rows open a follow-up dialog whose
 * result returns through a SelectionConsumer or a type-0 listener. Edits land directly on the
 * shared ScheduleEntry and the settings dialog is reopened to show them.
 */
package app.home;

import android.app.Activity;
import android.widget.TextView;

public final class ScheduleChoiceListener implements IndexCallback {
   /**
    * 0 means the time-of-day result; any other value means the entry's main menu.
    */
   public final int type;
   public final NamePresenter owner;
   public final ScheduleEntry item;
   public final boolean newItem;

   public ScheduleChoiceListener(NamePresenter owner, ScheduleEntry item, boolean newItem, int type) {
      this.type = type;
      this.owner = owner;
      this.item = item;
      this.newItem = newItem;
   }

   @Override
   public final void onIndexSelected(int index) {
      switch (this.type) {
         case 0: {
            NamePresenter settings = this.owner;
            ScheduleEntry entry = this.item;
            entry.minuteOfDay = index;
            // Reopens the entry dialog so it shows the new time, keeping the new-or-existing flag.
            settings.showScheduleDialog(entry, this.newItem);
            break;
         }
         default: {
            NamePresenter settings = this.owner;
            ScheduleEntry entry = this.item;
            boolean isNew = this.newItem;
            if(index == 0) {
               settings.pickProfile(entry.title, new SelectionConsumer(settings, entry, isNew, 0));
            } else {
               if(index == 1) {
                  boolean[] checkedDays = new boolean[7];

                  for(int day = 0; day < 7; ++day) {
                     // Bit `day` of the mask marks that weekday as checked. For example, mask 5
                     // (binary 101) checks days 0 and 2.
                     checkedDays[day] = (entry.daysMask & 1 << day) != 0;
                  }

                  String[] dayNames = NamePresenter.WEEKDAY_NAMES;
                  SelectionConsumer consumer = new SelectionConsumer(settings, entry, isNew, 1);
                  DialogHelper.showMultiChoice(settings.activity, "Дни недели", "Выберите один или несколько дней.", dayNames, checkedDays, consumer);
                  return;
               }

               Activity activity = settings.activity;
               if(index == 2) {
                  int[] time = new int[2];
                  int minuteOfDay = entry.minuteOfDay;
                  // A type-0 listener receives the time saved from this dialog, which sends
                  // control back to the first branch.
                  ScheduleChoiceListener timeListener = new ScheduleChoiceListener(settings, entry, isNew, 0);
                  DialogHelper dialog = new DialogHelper(activity, "Время переключения", "Местное время телевизора. Формат 24 часа.");
                  // Clamps to one day before splitting. For example, 615 gives 10:15, and 1500 is
                  // cut to 1439, giving 23:59.
                  int clamped = Math.max(0, Math.min(1439, minuteOfDay));
                  time[0] = clamped / 60;
                  time[1] = clamped % 60;
                  // Both steppers share the `time` array, each writing its own slot: slot 0 for
                  // hours with 24 steps and slot 1 for minutes with 60 steps.
                  TextView hoursView = dialog.createStepper("Часы", 0, time, 24);
                  dialog.createStepper("Минуты", 1, time, 60);
                  MultiActionRunnable saveAction = new MultiActionRunnable(timeListener, time, 18);
                  dialog.createButtonRow("Сохранить", saveAction, false, null, null);
                  dialog.showWithFocus(hoursView);
                  return;
               }

               if(index == 3) {
                  // XOR with true flips the enabled flag.
                  entry.enabled ^= true;
                  settings.showScheduleDialog(entry, isNew);
                  return;
               }

               if(index == 4) {
                  // The toast shows only if runIfReady returns true; otherwise the save is dropped
                  // silently.
                  if(settings.runIfReady(new ProfileTask2(settings, entry, 0))) {
                     settings.showToast("Расписание сохранено");
                     return;
                  }

                  return;
               }

               // For an index above 4, a confirmation appears only when `isNew` is true; otherwise
               // the pick does nothing.
               if(isNew) {
                  DialogHelper.showMessage(activity, "Удалить расписание?", "Профиль и его настройки останутся.", "Удалить", new ProfileTask2(settings, entry, 1));
                  return;
               }
            }
            break;
         }
      }
   }
}
