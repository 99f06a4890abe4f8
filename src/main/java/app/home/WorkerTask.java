/*
 * Runs one step of a media import for a file picker, chosen by action. Action 0 cancels the import
 * and shows a message only if the picker still holds this same importer. Actions 1 and 2 cancel at
 * once. Any other action closes the importer and then posts an action-0 task to the picker's
 * handler.
 */
package app.home;

public final class WorkerTask implements Runnable {
   public final int action;
   public final FilePicker owner;
   public final MediaImporter entry;

   public WorkerTask(FilePicker owner, MediaImporter entry, int action) {
      this.action = action;
      this.owner = owner;
      this.entry = entry;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 0:
         FilePicker picker = this.owner;
         MediaImporter importer = this.entry;
         // Identity check: if the picker has since moved to another importer or cleared it, the
         // stale check does nothing.
         if(picker.importer == importer) {
            picker.cancelImport(importer);
            picker.showMessage("Подготовка заняла слишком много времени. Предыдущий фон сохранён. Повторите выбор позже.");
            return;
         }

         return;
      case 1:
         this.owner.cancelImport(this.entry);
         return;
      case 2:
         this.owner.cancelImport(this.entry);
         return;
      default:
      }
      // Reached only by actions other than 0, 1 and 2, because every listed case returns. The
      // importer is closed first, and then the follow-up check is queued.
      FilePicker picker = this.owner;
      MediaImporter importer = this.entry;
      importer.close();
      picker.handler.post(new WorkerTask(picker, importer, 0));
   }
}
