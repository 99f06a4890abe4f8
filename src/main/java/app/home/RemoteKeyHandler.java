/*
 * Maps home-screen menu codes to actions. Kind 0 needs premium and then dispatches on the code:
 * refresh weather, show memory state, choose an input, open the timer, control music, open cinema
 * or handle a profile choice. It then redraws the view. Any other kind stores the code as the
 * weather placement through the view's change path.
 */
package app.home;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import ru.evrozo.home.MainActivity;

public final class RemoteKeyHandler implements IntConsumer {
	public final int kind;
	public final MainActivity activity;

	public RemoteKeyHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override public final void accept(int keyCode) {
		switch (kind) {
			case 0: {
		final HomeView view = activity.mainView;
		// The activity is taken from the view and shadows the field, so the dialogs attach to the
		// view's owner.
		MainActivity activity = view.activity;
		if (!MainActivity.checkPremium(activity)) return;
		if (keyCode == 0) {
			activity.locationWatcher.refreshWeather(true);
		} else if (keyCode == 2) {
			SettingsState state = view.state;
			view.updateMemoryInfo();
			DialogHelper.showMessage(activity, "Состояние ТВ", state.memoryUsed + "\n" + state.memoryFree, "Закрыть", new StaticCacheTask(1));
		} else if (keyCode == 3) {
			// A box offers channels and box settings; a TV offers all inputs and channels.
			String[] labels = view.state.box ? new String[] {"Телеканалы", "Настройки приставки"} : new String[] {"Все входы ТВ", "Телеканалы"};
			DialogHelper.showList(view.activity, "Входы и ТВ", "Выберите источник", labels, -1, new OptionsMenuListener(view));
		} else if (keyCode == 6) {
			activity.idleTimer.showTimerDialog();
		} else if (keyCode == 9) {
			MediaSessionTracker tracker = activity.overlayController;
			// Music controls appear only while the widget is enabled, and tracking is refreshed
			// before notification access is checked.
			if (tracker != null && tracker.isMusicEnabled()) {
				tracker.updateTracking();
				if (!tracker.isListenerAccessGranted()) {
					if (tracker.isMusicEnabled()) DialogHelper.showMessage(tracker.activity, "Доступ для музыкального виджета", "Android требует доступ к уведомлениям, чтобы показать название трека и кнопки плеера. tvOS HOME использует только MediaSession: не читает сообщения, не записывает микрофон и не отправляет данные треков на сервер. Разрешение выдаётся отдельно на следующем системном экране.", "Открыть системные настройки", new TaskRunner(tracker, 11));
				} else {
					MediaController controller = tracker.controller;
					if (controller == null) DialogHelper.showAcknowledge(tracker.activity, "Музыка", "Запустите музыку в плеере с поддержкой MediaSession, затем вернитесь в tvOS HOME. Поддержка зависит от приложения.");
					else {
						PlaybackState state = controller.getPlaybackState();
						// A missing playback state gives no action bits, so only the open-player
						// entry can appear.
						long actions = state == null ? 0 : state.getActions();
						ArrayList<String> names = new ArrayList<String>();
						ArrayList<Runnable> commands = new ArrayList<Runnable>();
						if ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0) { names.add("Предыдущий трек"); commands.add(new MediaSkipTask(controller, 0)); }
						// The toggle item appears if the player supports play/pause or the one
						// action matching the current state: pause while playing, play otherwise.
						if ((actions & (PlaybackState.ACTION_PLAY_PAUSE | (tracker.playing ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY))) != 0) { names.add(tracker.playing ? "Пауза" : "Воспроизвести"); commands.add(new PlayPauseTask(tracker.playing, controller)); }
						if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0) { names.add("Следующий трек"); commands.add(new MediaSkipTask(controller, 1)); }
						Intent launch = BenchmarkHost.launchIntentFor(tracker.activity, controller.getPackageName());
						// Names and commands are added in pairs, so a list position maps to the
						// runnable at the same index in commands.
						if (launch != null) { names.add("Открыть плеер"); commands.add(new MultiActionRunnable(tracker, launch, 8)); }
						if (names.isEmpty()) DialogHelper.showAcknowledge(tracker.activity, "Музыка", "Плеер не предоставил доступных команд управления.");
						else DialogHelper.showList(tracker.activity, "Музыка", tracker.title + (tracker.artist.isEmpty() ? "" : "\n" + tracker.artist), names.toArray(new String[0]), -1, new ChoiceListener(tracker, controller, commands, 6));
					}
				}
			}
		} else if (keyCode == 7) {
			view.openCinema();
		} else if (keyCode == 4) {
			activity.documentLoader.handleProfileChoice(0);
		}
		// Redraw runs for every code, including codes with no branch, but not when the premium
		// check fails.
		view.invalidate();
			} break;
			default: { MainActivity activity = this.activity;
				// Kind 2 of ActionRunnable2 writes the code into weatherPlacement.
				activity.mainView.applyChange(new ActionRunnable2(activity, keyCode, 2)); } break;
		}
	}
}
