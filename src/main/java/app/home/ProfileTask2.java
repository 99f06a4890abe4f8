/*
 * Runs one schedule action picked by kind. Kind 0 edits the entry through the store; kind 1 asks
 * the presenter to run a kind-2 copy of this task and shows a toast if it ran; kind 2 removes the
 * matching schedules and saves.
 */
package app.home;

public final class ProfileTask2 implements Runnable {
	public final int kind;
	public final NamePresenter owner;
	public final ScheduleEntry entry;

	public ProfileTask2(NamePresenter owner, ScheduleEntry entry, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.entry = entry;
	}

	@Override public final void run() {
		switch (kind) {
			case 0: { DispatchListener edit = new DispatchListener(this.entry, 9);
				owner.store.edit(edit, false); } break;
			case 1: { NamePresenter owner = this.owner;
		if (owner.runIfReady(new ProfileTask2(owner, this.entry, 2))) owner.showToast("Расписание удалено"); } break;
			default: { com.google.zxing.qrcode.encoder.ProfileStore store = this.owner.store;
		store.load();
		// Throwing before save keeps a store marked blocked from being overwritten.
		if (store.blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
		HomeConfig config = store.editableCopy();
		config.schedules.removeIf(new FilterPredicate(this.entry, 2));
		store.save(config, false, System.currentTimeMillis()); } break;
		}
	}
}
