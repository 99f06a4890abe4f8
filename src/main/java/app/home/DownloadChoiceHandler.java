/*
 * Handles a pick from a download list. Kind 0 looks the index up among eight wallpaper packs and
 * offers one only when premium is set; any other kind looks it up in the scene catalog. A valid
 * pick opens a confirmation dialog showing the size, and its button runs an ActionRunnable that
 * carries the owner, the path and the chosen entry.
 */
package app.home;

public final class DownloadChoiceHandler implements IndexCallback {
	public final int kind;
	public final FilePicker owner;
	public final String name;

	public DownloadChoiceHandler(FilePicker owner, String path, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.name = path;
	}

	@Override public final void onIndexSelected(int index) {
	String path = name;
				switch (kind) {
					case 0: {
	// Indices outside 0 to 7, such as -1 or 8, give null, so no dialog is shown.
	AssetEntry asset = index >= 0 && index < 8 ? ColorUtils.wallpaperPacks[index] : null;
		if (asset != null && owner.state.premium) {
			String message = "Размер: " + HomeUtils.formatMegabytes(asset.sizeBytes) + ".\nСкачать эти обои? После подготовки появится предпросмотр. Предыдущий фон сохранится до нажатия «Применить».";
			ActionRunnable action = new ActionRunnable(owner, path, asset, 7);
			DialogHelper.showMessage(owner.activity, asset.title, message, "Скачать и посмотреть", action);
		}
	} break;
	default: {
		SceneEntry scene = index >= 0 && index < SceneCatalog.entries.length ? SceneCatalog.entries[index] : null;
			if (scene != null) {
				// The shown size for a video adds the scene file and its preview.
				String message = "Размер: " + HomeUtils.formatMegabytes(scene.sizeBytes + scene.previewBytes) + ".\nСкачать и подготовить это видео на телевизоре? Предыдущий фон останется до подтверждения нового.";
				ActionRunnable action = new ActionRunnable(owner, path, scene, 6);
				DialogHelper.showMessage(owner.activity, scene.title, message, "Подготовить видео", action);
			}
	} break; }
	}
}
