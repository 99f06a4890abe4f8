/*
 * Packs one deferred action into a Runnable, where kind decides how target is cast and what value
 * means, so every caller must pair a kind with a matching target type. Kind 0 switches a listener
 * on with value, kind 1 shows the device-files help dialog, kind 2 stores value as the weather
 * placement, and any other kind passes value on as a selected index.
 */
package app.home;

import ru.evrozo.home.MainActivity;

public final class ActionRunnable2 implements Runnable {
	public final int kind;
	public final Object target; // StateListener, FileOpener, MainActivity or IndexCallback, chosen by kind
	public final int value;

	public ActionRunnable2(Object target, int value, int kind) { this.kind = kind; this.target = target; this.value = value; }

	@Override public final void run() {
		switch (kind) {
			case 0: ((StateListener) target).onToggle(true, value); return;
			case 1: { FileOpener o = (FileOpener) target;
						// A value of 0 picks the text saying no USB drive is reported yet; any
						// other value says the drive is listed first.
						String whatMessage = (value == 0 ? "Система пока не сообщает о подключённом USB-накопителе. Проверьте подключение и формат, поддерживаемый вашим телевизором.\n\n" : "Подключённый USB показан в начале списка.\n\n")
									+ "В окне выбора Android откройте меню слева и выберите накопитель или нужную папку. После разрешения доступа можно открывать файлы; удержание OK показывает доступные действия. Удаление требует отдельного подтверждения. Файлы не передаются на сервер.";
							DialogHelper.showAcknowledge(o.activity, "Файлы на устройстве", whatMessage); return; }
			case 2: ((MainActivity) target).mainView.state.weatherPlacement = value; return;
			default: ((IndexCallback) target).onIndexSelected(value); return;
		}
	}
}
