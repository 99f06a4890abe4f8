/*
 * Hosts the home screen: onCreate stacks a HomeView over a VideoWallpaperView in a FrameLayout,
 * then builds helper controllers that share the view's state object and report back through small
 * numbered task objects bound to this activity. The lifecycle methods fan out to those helpers:
 * onResume restarts tracking, watchers, update checks and the idle timer; onPause stops them and
 * snapshots preferences; onDestroy sets the helpers' stop flags and shuts down their executors.
 * Incoming intents are routed by action, type and extras, and activity results are dispatched by
 * request code to whichever helper owns that code. Premium status is read by casting
 * premiumState.status to Lifecycle, and any failure there counts as inactive.
 */
package ru.evrozo.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.qrcode.encoder.ProfileStore;

import app.home.ActivityCallback;
import app.home.ActivityTask;
import app.home.AutoStartController;
import app.home.CinemaHub;
import app.home.ColorUtils;
import app.home.ClickAction;
import app.home.ConditionCheck;
import app.home.ContentTypeLookup;
import app.home.SettingsHost;
import app.home.InterfaceToggleTask;
import app.home.DialogClickListener2;
import app.home.DialogClickListener;
import app.home.DispatchListener;
import app.home.ThumbnailState;
import app.home.SystemPackages;
import app.home.BenchmarkHost;
import app.home.DepthComponentInstaller;
import app.home.PhotoDepthLoader;
import app.home.ActionRunnable2;
import app.home.FilePickerTask;
import app.home.FileOpener;
import app.home.FilePicker;
import app.home.AppShortcut;
import app.home.HomeConfig;
import app.home.DialogHelper;
import app.home.HomeHandover;
import app.home.HomeReturnController;
import app.home.SettingsState;
import app.home.HomeUiBridge;
import app.home.HomeUtils;
import app.home.HomeView;
import app.home.AmbientController;
import app.home.SearchInputConsumer;
import app.home.IndexCallback;
import app.home.IntentLauncher;
import app.home.ItemClickListener;
import app.home.LayoutController;
import app.home.LazySupplier;
import app.home.LocationFinder;
import app.home.Marker;
import app.home.MainActivityConsumer;
import app.home.MediaSessionTracker;
import app.home.MultiActionRunnable;
import app.home.NetworkStateMonitor;
import app.home.PendingUpdate;
import app.home.PremiumEventSource;
import app.home.PremiumManager;
import app.home.Lifecycle;
import app.home.PremiumSupport;
import app.home.ProgressTicker;
import app.home.ScheduledAction;
import app.home.RemoteKeyHandler;
import app.home.ResultCallback;
import app.home.ScreenOffWatcher;
import app.home.SearchClient;
import app.home.NamePresenter;
import app.home.SettingsLauncher;
import app.home.Tariff;
import app.home.TariffCatalog;
import app.home.TariffLoadTask;
import app.home.TariffRenderer;
import app.home.UpdateCheckTask;
import app.home.UpdateChecker;
import app.home.VideoWallpaperView;
import app.home.WallpaperDownloader;
import app.home.WeatherController;
import app.home.WidgetHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity implements Marker {
	public static final int DEFAULT_MODE = 0;
	public HomeView mainView;
	public PhotoDepthLoader lifecycleTracker;
	public DepthComponentInstaller optionalInstaller;
	public SystemPackages vpnController;
	public SettingsHost homeLauncher;
	public SettingsLauncher shortcutStore;
	public FileOpener fileBrowser;
	public NetworkStateMonitor wifiWatcher;
	public BenchmarkHost profileSyncer;
	public LayoutController backHandler;
	public UpdateChecker externalStorage;
	public WeatherController locationWatcher;
	public WallpaperDownloader backgroundLoader;
	public AutoStartController launchTracker;
	public MediaSessionTracker overlayController;
	public FilePicker imageImporter;
	public WidgetHost recentAppsList;
	public ScreenOffWatcher screenReceiver;
	public ProfileStore homeSetup;
	public HomeReturnController launcherAlias;
	public NamePresenter documentLoader;
	public PremiumSupport remoteWatcher;
	public PremiumManager ambientController;
	public ProgressTicker scheduler;
	public AmbientController idleTimer;
	public VideoWallpaperView ambientView;
	/**
	 * Set true in onResume only after super.onResume, and false in onPause; isUiIdle and the
	 * idle-timer re-arm in refreshPremiumState both depend on it.
	 */
	public boolean resumed;
	/**
	 * Preference snapshot taken in onPause and compared, then cleared, in onResume; null means
	 * there is nothing to compare yet.
	 */
	public HashMap savedPreferences;
	/**
	 * Only ever combined with |= in this class, so once a resume detects a change it stays true
	 * until cleared elsewhere.
	 */
	public boolean prefsChanged;
	/**
	 * Guards scheduleDeferredAction so that at most one ActivityTask(this, 0) is posted while this
	 * flag stays true.
	 */
	public boolean idlePosted;
	/**
	 * Bumped once per accepted device-kind change, and each posted InterfaceToggleTask carries the
	 * value current at posting; two quick "box"/"tv" flips post tasks carrying 1 and then 2.
	 */
	public int kindChangeSeq;
	/**
	 * Its status starts as PremiumEventSource.UNSET, and checkPremium, refreshPremiumState and
	 * showPremiumDialog all cast it to Lifecycle inside a try block.
	 */
	public final PremiumEventSource premiumState;
	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread after the current
	 * message finishes, whichever thread posts it.
	 */
	public final Handler mainHandler;
	/**
	 * onPause removes it from mainHandler, and onResume removes any queued copy and then runs it
	 * synchronously, so at most one pending copy stays in the queue.
	 */
	public final ScheduledAction refreshTask;
	
	public MainActivity() {
		// Built in the constructor so the premium callback and the main-thread handler exist
		// before any lifecycle callback reads them.
		final IndexCallback premiumCallback = new DispatchListener(this, 7);
		final PremiumEventSource source = new PremiumEventSource();
		source.status = PremiumEventSource.UNSET;
		source.callback = premiumCallback;
		premiumState = source;
		final Looper mainLooper = Looper.getMainLooper();
		mainHandler = new Handler(mainLooper);
		this.refreshTask = new ScheduledAction(this, 3);
	}
	
	/**
	 * True only when the status reports active. Any RuntimeException, including a failed cast when
	 * status is not a Lifecycle, counts as inactive and opens the premium dialog.
	 */
	public static boolean checkPremium(final MainActivity activity) {
		final PremiumEventSource state = activity.premiumState;
		boolean result = false;
		boolean active = false;
		try {
			active = ((Lifecycle) state.status).isPremiumActive();
		} catch (final RuntimeException ignored) {}
		if (active) {
			result = true;
		} else {
			// showPremiumDialog can return without showing anything, either when PremiumUi is
			// disabled or when mainView is not built yet, so false may come back with no dialog on
			// screen.
			activity.showPremiumDialog();
		}
		return result;
	}
	
	/**
	 * labels and actions are parallel lists: the picked index goes to DispatchListener(actions,
	 * 3), so every label must be added together with exactly one action in the same order.
	 */
	public static void showFilesMenu(final MainActivity activity) {
		final FileOpener files = activity.fileBrowser;
		final Activity host = files.activity;
		// Bumped each time the menu opens, before any entry is built.
		files.requestCounter++;
		final ArrayList<String> labels = new ArrayList<>();
		final ArrayList actions = new ArrayList();
		int usbCount = 0;
		// Mounted removable volumes come first, each labelled with its description. A
		// SecurityException from the storage service drops only the USB entries, and the rest of
		// the menu is still built.
		try {
			final StorageManager storage = (StorageManager) host.getSystemService("storage");
			if (storage != null) {
				for (final StorageVolume volume : storage.getStorageVolumes()) {
					if (volume.isRemovable() && "mounted".equals(volume.getState())) {
						labels.add("USB · " + volume.getDescription(host));
						actions.add(new MultiActionRunnable(files, volume, 3));
						usbCount++;
					}
				}
			}
		} catch (final SecurityException ignored) {}
		// The folder-picker and file-picker entries are always present, so the list is never empty
		// even with no USB drive and no file manager.
		labels.add("Выбрать папку · файлы и удаление");
		actions.add(new FilePickerTask(files, 0));
		labels.add("Открыть файл · загрузки и APK");
		actions.add(new FilePickerTask(files, 1));
		final HashSet<String> seen = new HashSet<>();
		final String[] packages = FileOpener.FILE_MANAGER_PACKAGES;
		// Reads only the first five entries of FILE_MANAGER_PACKAGES, so the array needs at least
		// five. The seen set skips a package listed twice, and the leanback launch intent is
		// preferred over the normal one.
		for (int index = 0; index < 5; index++) {
			final String packageName = packages[index];
			Intent launch = host.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
			if (launch == null) launch = host.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launch != null && seen.add(packageName)) {
				try {
					labels.add("Открыть "
						+ host.getPackageManager().getApplicationLabel(host.getPackageManager().getApplicationInfo(packageName, 0)));
				} catch (final PackageManager.NameNotFoundException e) {
					labels.add("Файловый менеджер");
				}
				actions.add(new IntentLauncher(files, launch, 0));
			}
		}
		// Offered only when some activity resolves the MAIN action with the APP_FILES category.
		final Intent systemFiles = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_FILES");
		if (systemFiles.resolveActivity(host.getPackageManager()) != null) {
			labels.add("Системный файловый менеджер");
			actions.add(new IntentLauncher(files, systemFiles, 1));
		}
		final String[] items = labels.toArray(new String[0]);
		final IndexCallback onPick = new DispatchListener(actions, 3);
		// With no mounted USB volume, the extra button asks where the flash drive is; otherwise it
		// explains usage. usbCount is also handed to the help action. Example: one USB drive, two
		// file managers and the system app give six items, and index 0 runs the USB
		// MultiActionRunnable.
		final String help = usbCount == 0 ? "Где флешка?" : "Как пользоваться";
		final ActionRunnable2 helpAction = new ActionRunnable2(files, usbCount, 1);
		DialogHelper.showListWithActions(files.activity, "Файлы и USB", null, items, -1, onPick, null, help, helpAction);
	}
	
	public static void openSettings(final MainActivity activity, final String key) {
		activity.shortcutStore.openSettingsPage(key);
	}
	
	public final void refreshPremiumState() {
		// Does nothing while the view is missing or the activity is ending. Once the premium flag
		// matches mainView.state.premium, the call returns early, so repeated calls cost only the
		// status read.
		if (mainView == null || isFinishing() || isDestroyed()) return;
		
		boolean active = false;
		try {
			active = ((Lifecycle) premiumState.status).isPremiumActive();
		} catch (final RuntimeException ignored) {}
		if (mainView.state.premium == active) return;
		
		// On a real change, backdrop dialogs not in the state's seen set are dismissed. The loop
		// runs over a copy of state.items, so it is unaffected if dismissing a dialog changes that
		// list.
		final ThumbnailState state = (ThumbnailState) DialogHelper.backdropStates.get(this);
		if (state != null) {
			final ArrayList<Dialog> dialogs = new ArrayList<>(state.items);
			for (Dialog dialog : dialogs) {
				if (!state.seen.contains(dialog)) {
					dialog.dismiss();
				}
			}
		}
		
		mainView.state.premium = active;
		
		// Helpers that cached premium-dependent work are cancelled or reset before the reload. The
		// auto-start is rescheduled only when premium just became active.
		if (backgroundLoader != null) backgroundLoader.cancel();
		
		final AutoStartController autoStart = launchTracker;
		if (autoStart != null) {
			autoStart.cancelPending();
			if (active) {
				launchTracker.scheduleAutoStart();
			}
		}
		
		if (overlayController != null) overlayController.updateTracking();
		if (profileSyncer != null) profileSyncer.cancelPending();
		if (backHandler != null) backHandler.apply();
		if (recentAppsList != null) recentAppsList.resetState();
		
		// The idle countdown is stopped before mainView.reload and started again afterwards only
		// while resumed, so a reload in the background leaves no idle timeout armed.
		if (idleTimer != null) {
			idleTimer.screenOn = false;
			idleTimer.requestCode++;
			idleTimer.handler.removeCallbacks(idleTimer.idleTimeout);
		}
		
		mainView.reload();
		
		if (resumed && idleTimer != null) {
			idleTimer.screenOn = true;
			idleTimer.refreshStatus();
			idleTimer.scheduleIdle();
		}
	}
	
	public final boolean isUiIdle() {
		// True only when resumed, focused, not finishing, with no pending ops, busy, animating or
		// catalog state and no active backdrop dialog, and when neither the widget host nor the
		// layout controller is mid-edit.
		if (!resumed || mainView == null || !mainView.hasWindowFocus() || isFinishing() || isDestroyed() || mainView.state.pendingOps != 0 || mainView.state.busy || mainView.state.animating || mainView.state.inCatalog || DialogHelper.isBackdropActive(this)) {
			return false;
		}
		if (recentAppsList != null && recentAppsList.isEditing()) {
			return false;
		}
		if (backHandler != null && backHandler.pending) {
			return false;
		}
		// The importer counts as idle only with no import running, no media request code
		// outstanding and lastId zero. handleIncomingIntent sets lastId during a MIME lookup, so
		// that lookup also keeps the UI non-idle.
		return imageImporter == null || (imageImporter.importer == null && imageImporter.requestCode == 0 && imageImporter.lastId == 0L);
	}
	
	/**
	 * Collects only keys that are present, taken from HomeConfig.defaults plus a fixed list of
	 * portable UI keys, so adding or removing a key counts as a difference. Keys outside both
	 * lists never trigger a change. Example: freeClockSize going from 40 to 48 while paused makes
	 * the onResume comparison unequal.
	 */
	public final HashMap snapshotPreferences() {
		final SharedPreferences preferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		final Map<String, ?> source = preferences.getAll();
		final HashMap result = new HashMap();
		for (final String key : HomeConfig.defaults.keySet()) {
			if (source.containsKey(key)) result.put(key, source.get(key));
		}
		final String[] portableUi = {"freeClockSize", "freeClockLayout", "freeClockOffsetX", "freeClockOffsetY", "hideDonation", "hideHomeHelp", "box", "personal-profiles-v1"};
		for (final String key : portableUi) {
			if (source.containsKey(key)) result.put(key, source.get(key));
		}
		// The whole local-media-v1 file is nested as one map value. HashMap.equals compares it
		// entry by entry, so any change inside that file also marks preferences as changed.
		result.put("local-media-v1", new HashMap(
			getSharedPreferences("local-media-v1", Context.MODE_PRIVATE).getAll()
		));
		return result;
	}
	
	public final boolean handleIncomingIntent(final Intent intent) {
		final FilePicker picker = imageImporter;
		if (picker != null && intent != null) {
			final String action = intent.getAction();
			final String type = intent.getType();
			if (("android.intent.action.VIEW".equals(action) || "android.intent.action.ATTACH_DATA".equals(action)
					|| "android.intent.action.SEND".equals(action)) && (type == null || type.startsWith("image/"))) {
				Uri uri = null;
				try {
					// SEND carries the image in EXTRA_STREAM and the other actions carry it in the
					// data URI. A RuntimeException while unparcelling leaves uri null, so the
					// intent ends in the generic message below.
					uri = "android.intent.action.SEND".equals(action)
						? (Uri) intent.getParcelableExtra("android.intent.extra.STREAM") : intent.getData();
				} catch (final RuntimeException ignored) {}
				// A file: URI is not read directly. The user is asked to pick the image again
				// through the picker, and the retry task carries the new requestSeq and the
				// current wallpaper profile. A file: URI with no type fails this test and ends in
				// the generic message.
				if (uri != null && "file".equals(uri.getScheme()) && type != null && type.startsWith("image/")) {
					if (picker.importer != null) picker.cancelImport(picker.importer);
					final long seq = picker.requestSeq += 1L;
					final String profile = picker.currentWallpaper();
					final UpdateCheckTask retry = new UpdateCheckTask(picker, seq, profile);
					DialogHelper.showMessage(picker.activity,
						"Выберите изображение",
						"Файловый менеджер передал файл без доступа к нему. Выберите картинку ещё раз в открывшемся окне — tvOS HOME получит доступ только к выбранному файлу.",
						"Выбрать файл", retry);
				} else if (uri != null && "content".equals(uri.getScheme()) && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
					if (type == null) {
						if (picker.importer != null) picker.cancelImport(picker.importer);
						final long seq = picker.requestSeq + 1L;
						picker.requestSeq = seq;
						picker.lastId = seq;
						final String profile = picker.currentWallpaper();
						picker.worker.execute(new ContentTypeLookup(picker, uri, seq, profile, intent));
					} else {
						picker.importUri(uri);
					}
				} else {
					picker.showMessage("Откройте изображение через файловый менеджер и разрешите чтение выбранного файла");
				}
				// Every intent that matched the image filter is reported as handled, even when
				// only a message was shown, so onNewIntent stops here.
				return true;
			}
		}
		// Any other VIEW intent, including every VIEW intent when the picker is null, goes to
		// documentLoader.
		if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
			documentLoader.onNewIntent(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Activity.getPreferences is redirected to the same "MainActivity" file the rest of this class
	 * opens by name, so both paths read one store.
	 */
	@Override
    public final SharedPreferences getPreferences(final int mode) { return getSharedPreferences("MainActivity", mode); }
	
	public final void launchPackage(String packageName) {
		// Prefers the leanback launch intent and falls back to the normal launcher intent. Recent
		// and last-app bookkeeping runs only when startActivity returns without throwing, and the
		// overridden startActivity below also runs for this launch.
		Intent launch = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
		if (launch == null) launch = getPackageManager().getLaunchIntentForPackage(packageName);
		try {
			if (launch != null) {
				startActivity(launch);
				if (recentAppsList != null) recentAppsList.addRecentApp(packageName);
				if (launchTracker != null) launchTracker.rememberLastApp(packageName);
			} else {
				Toast.makeText(this, "Приложение не установлено или отключено", Toast.LENGTH_SHORT).show();
			}
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(this, "Не удалось открыть приложение", Toast.LENGTH_SHORT).show();
		}
	}
	
	public final void scheduleDeferredAction() {
		// Posts at most once, and only after a resume has seen a preference change while the UI is
		// idle. If the UI is busy at resume, the call from onWindowFocusChanged on focus gain
		// tries again.
		if (!prefsChanged || idlePosted || !isUiIdle()) return;
		idlePosted = true;
		mainHandler.post(new ActivityTask(this, 0));
	}
	
	public final void applyDeviceKind(final Intent intent) {
		final String kind;
		try {
			// A RuntimeException while reading the extras aborts silently. Only the exact values
			// "box" and "tv" are accepted.
			kind = intent != null ? intent.getStringExtra("device_kind") : null;
		} catch (final RuntimeException ignored) {
			return;
		}
		if (!"box".equals(kind) && !"tv".equals(kind)) return;
		final boolean box = "box".equals(kind);
		final SharedPreferences preferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Nothing is posted when the requested kind matches the stored "box" flag, which defaults
		// to false. Example: extra "tv" with nothing stored gives false == false and returns;
		// extra "box" bumps kindChangeSeq and posts the toggle.
		if (box == preferences.getBoolean("box", false)) return;
		final int seq = ++kindChangeSeq;
		mainHandler.post(new InterfaceToggleTask(this, seq, box, 0));
	}
	
	public final void showPremiumDialog() {
		if (!PremiumUi.enabled()) return;
		if (mainView == null) return;
		mainView.cancelPendingLongPress();
		// If the ambient controller is unlocked, active and not already linking, its throttle is
		// reset to zero before the links are refreshed, so the refresh is not held back by an
		// earlier attempt.
		if (ambientController != null && !ambientController.locked && ambientController.active && !ambientController.linkInProgress) {
			ambientController.throttle.millis = 0L;
			ambientController.refreshLinks();
		}
		final Object openDialogs = DialogHelper.backdropStates;
		// This fallback text stays in place when the status is not a Lifecycle or when reading the
		// status throws.
		String status = "Не удалось проверить доступ Premium";
		try {
			status = ((Lifecycle) premiumState.status).getStatusText();
		} catch (final RuntimeException ignored) {}
		final DialogHelper dialog = new DialogHelper(this, "tvOS HOME Premium", status, true, false);
		final LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout print = new LinearLayout(this);
		print.setOrientation(LinearLayout.VERTICAL);
		content.addView(print, new LinearLayout.LayoutParams(0, -2, 1));
		// The left column shows six title and description pairs, so ColorUtils.sectionTitles and
		// sectionDescriptions must each hold at least six entries. Only the first title gets no
		// top margin.
		for (int i = 0; i < 6; i++) {
			dialog.addWithTopMargin(print, dialog.createText(ColorUtils.sectionTitles[i], 27, 0xFFF6F9FC, true), -2, i == 0 ? 0 : 18);
			dialog.addWithTopMargin(print, dialog.createText(
				ColorUtils.sectionDescriptions[i], 22, 0xFFD7E1E9, false), -2, 4);
		}
		final LinearLayout action = new LinearLayout(this);
		action.setOrientation(LinearLayout.VERTICAL);
		// The right column has a fixed width of 505 scaled units with a 42-unit left margin, and
		// the left column takes the remaining weight.
		final LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(dialog.scaledPx(505f), -2);
		actionLayout.leftMargin = dialog.scaledPx(42f);
		content.addView(action, actionLayout);
		final TextView tariffs = dialog.createText("Выберите тариф", 25, 0xFFF6F9FC, true);
		dialog.addWithTopMargin(action, tariffs, -2, 0);
		// These one-element arrays are mutable holders shared by the renderer, the loader and the
		// click listeners, so the selected index, the loaded catalog and the loader itself can be
		// replaced after the listeners are built.
		final int[] selected = {0};
		final TariffCatalog[] available = {null};
		final ArrayList details1 = new ArrayList();
		final LinearLayout pills = new LinearLayout(this);
		pills.setOrientation(LinearLayout.VERTICAL);
		dialog.addWithTopMargin(action, pills, -2, 8);
		// details and purchase start disabled with a loading label. Clicking details runs load[0]
		// again through ClickAction, which lets the tariff load be retried.
		final TextView details = dialog.createButton("Загружаем тарифы…", true);
		details.setEnabled(false);
		dialog.addWithTopMargin(action, details, -2, 8);
		final TextView purchase = dialog.createButton("Загружаем тарифы…", true);
		purchase.setEnabled(false);
		final TariffRenderer select = new TariffRenderer(details1, available, selected, purchase, premiumState);
		final Runnable[] load = {null};
		load[0] = new TariffLoadTask(details, premiumState, dialog, this, tariffs, available, details1, pills, selected, select, purchase);
		details.setOnClickListener(new ClickAction(load, 0));
		purchase.setOnClickListener(new ItemClickListener(available, selected, dialog, premiumState));
		dialog.addWithTopMargin(action, purchase, -2, 14);
		final TextView change = dialog.createButton("Восстановить / подключить ТВ", true);
		change.setOnClickListener(new DialogClickListener2(dialog, premiumState, 0));
		dialog.addWithTopMargin(action, change, -2, 10);
		final TextView receipt = dialog.createButton("Моя покупка и чек", true);
		receipt.setOnClickListener(new DialogClickListener2(dialog, premiumState, 1));
		dialog.addWithTopMargin(action, receipt, -2, 10);
		final TextView close = dialog.createButton("Закрыть", true);
		close.setOnClickListener(new DialogClickListener(dialog, 3));
		dialog.addWithTopMargin(action, close, -2, 10);
		dialog.addWithTopMargin(dialog.panel, content, -2, 22);
		dialog.addWithTopMargin(dialog.panel, dialog.createText(
			"Действия панели зависят от ТВ, поиск фильма — от кинотеатра. После окончания Premium профили и медиа сохранятся. Фото, обычные часы, приложения, файлы, Home и обновления остаются бесплатными.",
			21, 0xFFD7E1E9, false), -2, 22);
		// The heading gets the initial focus, so it is made focusable first. The tariff load
		// starts only after the dialog is shown.
		final View firstFocus = tariffs;
		firstFocus.setFocusable(true);
		dialog.showWithFocus(firstFocus);
		load[0].run();
	}
	
	@Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 48 — выбор дерева папок, 49 — выбор одного документа.
		if (fileBrowser != null && (requestCode == 48 || requestCode == 49) && resultCode == RESULT_OK && data != null && data.getData() != null) {
			final Uri uri = data.getData();
			if (!"content".equals(uri.getScheme())
					|| (requestCode == 48 && !DocumentsContract.isTreeUri(uri))) {
				Toast.makeText(fileBrowser.activity,
					"Папка или файл не распознаны. Выберите их заново.",
					Toast.LENGTH_LONG).show();
			} else if (requestCode == 49) {
				fileBrowser.handleViewUri(uri);
			} else {
				fileBrowser.loadFileList(uri, DocumentsContract.getTreeDocumentId(uri), new ArrayList<>());
			}
		}
		// Result handlers are checked one after another without early return. documentLoader and
		// externalStorage receive every result and filter by request code themselves.
		if (documentLoader != null) documentLoader.onActivityResult(requestCode, resultCode, data);
		mediaResult:
		if (imageImporter != null && requestCode >= 90 && requestCode <= 92 && requestCode == imageImporter.requestCode) {
			final String target = imageImporter.pendingTarget;
			if (target != null) {
				final String mode = imageImporter.pendingMode;
				imageImporter.pendingTarget = null;
				imageImporter.pendingMode = null;
				imageImporter.requestCode = 0;
				if (resultCode == RESULT_OK && data != null && imageImporter.isAllowedMode(mode)) {
					final ArrayList<Uri> uris = new ArrayList<>();
					if (mode.equals("folder") && data.getClipData() != null) {
						final ClipData clip = data.getClipData();
						// In folder mode a multi-select of more than 40 items shows a message and
						// breaks out of this block only; 3 selected items become 3 URIs.
						if (clip.getItemCount() > 40) {
							imageImporter.showMessage("Выберите не больше 40 фото за один раз");
							break mediaResult;
						}
						for (int index = 0; index < clip.getItemCount(); index++) {
							uris.add(clip.getItemAt(index).getUri());
						}
					}
					final Uri one = data.getData();
					// In folder mode, a single non-tree URI with no clip data is treated as a
					// one-item selection.
					if (mode.equals("folder") && uris.isEmpty() && one != null && !DocumentsContract.isTreeUri(one)) uris.add(one);
					if (uris.isEmpty() && (one == null || !"content".equals(one.getScheme()))) {
						imageImporter.showMessage("Выберите медиа через системное окно Android");
					} else if (target.equals("ambient") || target.equals(imageImporter.currentWallpaper())) {
						imageImporter.openMedia(target, mode, one, uris, null);
					} else {
						imageImporter.showMessage("Профиль изменился. Выберите файл снова.");
					}
				}
			}
		}
		// Install result code 86 resumes the optional-component flow on the installer's executor,
		// using the pending list and byte count saved in preferences, which default to "" and 0.
		if (optionalInstaller != null && requestCode == 86 && !optionalInstaller.finished) {
			final Context context = optionalInstaller.activity;
			final String accepted = context.getSharedPreferences("optional-components-install-v1", Context.MODE_PRIVATE).getString("pending", "");
			final long bytes = context.getSharedPreferences("optional-components-install-v1", Context.MODE_PRIVATE).getLong("bytes", 0L);
			optionalInstaller.executor.execute(new UpdateCheckTask(optionalInstaller, accepted, bytes));
		}
		if (externalStorage != null) externalStorage.onInstallResult(requestCode);
		// After request code 1640 returns, a fresh HomeHandover reports its current status.
		if (requestCode == 1640) {
			final HomeHandover handover = new HomeHandover(this);
			handover.showMessage(handover.buildStatus());
		}
	}
	
	@Override
    public final void onBackPressed() {
		// Back is offered first to the layout controller and then to the widget host as a
		// synthetic ACTION_DOWN. The first one that returns true consumes it; otherwise mainView
		// handles it.
		if (backHandler != null && backHandler.onKey(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) return;
		if (recentAppsList != null && recentAppsList.onKey(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) return;
		mainView.onBack();
	}
	
	@Override
    public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ненавязчиво скрываем системные панели уже до первого кадра.
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Runs before any view exists. It only posts the toggle, so the change takes effect after
		// onCreate returns.
		applyDeviceKind(getIntent());
		try {
			final int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			final SharedPreferences main = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
			// donationVersion is rewritten only when the installed versionCode differs from the
			// stored one.
			if (main.getInt("donationVersion", -1) != currentVersion) {
				main.edit().putInt("donationVersion", currentVersion).apply();
			}
		} catch (PackageManager.NameNotFoundException e) {}
		// Construction order matters: later helpers receive earlier ones, such as homeLauncher as
		// profileSyncer.appClose, backgroundLoader as wallSource, imageImporter for fileBrowser
		// and idleTimer, and recentAppsList for backHandler.
		mainView = new HomeView(this);
		lifecycleTracker = new PhotoDepthLoader(this);
		optionalInstaller = new DepthComponentInstaller(this);
		vpnController = new SystemPackages(this);
		homeLauncher = new SettingsHost(this, mainView.state);
		shortcutStore = new SettingsLauncher(this);
		fileBrowser = new FileOpener(this);
		wifiWatcher = new NetworkStateMonitor(this, mainView.state, new ActivityTask(this, 6));
		launcherAlias = new HomeReturnController(this);
		idleTimer = new AmbientController(this, mainView.state, new ActivityTask(this, 2));
		idleTimer.lockedAction = new ActivityTask(this, 8);
		final FrameLayout container = new FrameLayout(this);
		ambientView = new VideoWallpaperView(this, new HomeUiBridge(this));
		// The video wallpaper is added before mainView, so it is drawn underneath it. Both fill
		// the container.
		container.addView(ambientView, new FrameLayout.LayoutParams(-1, -1));
		container.addView(mainView, new FrameLayout.LayoutParams(-1, -1));
		setContentView(container);
		documentLoader = new NamePresenter(this, mainView.state, new ActivityTask(this, 9), new ActivityTask(this, 10));
		documentLoader.onNotReady = new ActivityTask(this, 11);
		profileSyncer = new BenchmarkHost(this, mainView.state, new ActivityTask(this, 12));
		profileSyncer.disabledAction = new ActivityTask(this, 13);
		profileSyncer.appClose = homeLauncher;
		profileSyncer.vpnHelper = vpnController;
		backgroundLoader = new WallpaperDownloader(this, mainView.state, new ActivityTask(this, 14));
		profileSyncer.wallSource = backgroundLoader;
		profileSyncer.wallRefresh = new ActivityTask(this, 15);
		overlayController = new MediaSessionTracker(this, mainView.state, new ActivityTask(this, 16));
		launchTracker = new AutoStartController(this, mainView.state, new ConditionCheck(this, 2), new MainActivityConsumer(this, 1));
		imageImporter = new FilePicker(this, mainView.state, new ActivityTask(this, 19), new ActivityTask(this, 20));
		imageImporter.onReady = new ActivityTask(this, 21);
		imageImporter.resultConsumer = new MainActivityConsumer(this, 2);
		fileBrowser.resultCallback = new SearchInputConsumer(imageImporter, 0);
		idleTimer.picker = imageImporter;
		recentAppsList = new WidgetHost(this, mainView.state, new ActivityTask(this, 1), new RemoteKeyHandler(this, 0), new MainActivityConsumer(this, 0));
		recentAppsList.onUnavailable = new ActivityTask(this, 3);
		recentAppsList.music = overlayController;
		mainView.reloadWallpaper();
		mainView.requestFocus();
		backHandler = new LayoutController(this, mainView.state, mainView, recentAppsList, new ActivityTask(this, 4));
		externalStorage = new UpdateChecker(this);
		locationWatcher = new WeatherController(this, mainView.state, new ActivityTask(this, 5), new RemoteKeyHandler(this, 1));
		screenReceiver = new ScreenOffWatcher(this, new ConditionCheck(this, 0));
		// A missing "dock" preference means first run: the app picker opens, and the same
		// condition is passed to homeSetup.
		if (!getSharedPreferences("MainActivity", Context.MODE_PRIVATE).contains("dock")) mainView.openAppPicker(true);
		// A launch with the ALL_APPS action starts with navigation reset.
		if ("android.intent.action.ALL_APPS".equals(getIntent().getAction())) {
			mainView.resetNavigation();
		}
		homeSetup = new ProfileStore(this, new ConditionCheck(this, 2));
		homeSetup.recordStart(getIntent(), !getSharedPreferences("MainActivity", Context.MODE_PRIVATE).contains("dock"));
		remoteWatcher = new PremiumSupport(this, new ConditionCheck(this, 1), new LazySupplier(this, 1));
		ambientController = new PremiumManager(this);
		// The premium manager's start-up runs as a posted task, after onCreate and the first
		// layout pass have been queued.
		mainHandler.post(new MultiActionRunnable(this, ambientController, 6));
		if (getIntent() != null) {
			mainHandler.post(new ActivityTask(this, 7));
		}
		scheduler = new ProgressTicker(new HomeUiBridge(this));
		Extras.permission(this);
	}
	
	@Override
    public final void onDestroy() {
		// Each helper's stop flag is set before its work is cancelled and its executors are shut
		// down. The null checks cover helpers that onCreate never assigned.
		if (backgroundLoader != null) backgroundLoader.cancelled = true;
		if (backgroundLoader != null) {
			backgroundLoader.cancel();
			backgroundLoader.executor.shutdownNow();
		}
		if (launchTracker != null) {
			launchTracker.started = true;
			launchTracker.cancelPending();
		}
		if (overlayController != null) {
			overlayController.suspended = true;
			overlayController.stopTracking();
			overlayController.handler.removeCallbacksAndMessages(null);
		}
		if (profileSyncer != null) {
			profileSyncer.closed = true;
			profileSyncer.cancelPending();
			profileSyncer.worker.shutdownNow();
		}
		if (homeLauncher != null) {
			homeLauncher.destroyed = true;
			homeLauncher.executor.shutdownNow();
		}
		if (externalStorage != null) {
			externalStorage.paused = true;
			externalStorage.updateRecord = null;
		}
		if (lifecycleTracker != null) {
			lifecycleTracker.pending = true;
			lifecycleTracker.cancel();
		}
		if (optionalInstaller != null) {
			optionalInstaller.finished = true;
			if (optionalInstaller.installing != null) {
				optionalInstaller.installing.set(true);
			}
			// The installer's pending task runs once and is then cleared, so it cannot run again.
			if (optionalInstaller.task != null) {
				optionalInstaller.task.run();
				optionalInstaller.task = null;
			}
			optionalInstaller.executor.shutdownNow();
		}
		if (remoteWatcher != null) {
			remoteWatcher.busy = true;
			remoteWatcher.handler.removeCallbacksAndMessages(null);
		}
		if (ambientController != null) {
			ambientController.locked = true;
			ambientController.active = false;
			ambientController.requestId++;
			ambientController.mainHandler.removeCallbacksAndMessages(null);
			ambientController.executor.shutdownNow();
			ambientController.activeRequest = null;
			ambientController.pendingLink = null;
			ambientController.requested = false;
		}
		if (scheduler != null) scheduler.reset();
		// The chained assignment clears both backHandler.pending and the settings edit mode.
		if (backHandler != null) backHandler.pending = backHandler.settings.editMode = false;
		if (backHandler != null) {
			backHandler.callback = null;
			backHandler.layout = null;
			backHandler.bounds = null;
			backHandler.lastKey = 0;
		}
		if (screenReceiver != null) {
			screenReceiver.screenOff = true;
			screenReceiver.handler.removeCallbacks(screenReceiver.hideTask);
			// The screen-off receiver is unregistered only if it was registered, and an
			// IllegalArgumentException from a receiver that is already gone is ignored.
			if (screenReceiver.receiverRegistered) {
				try {
					screenReceiver.activity.unregisterReceiver(screenReceiver.screenOffReceiver);
				} catch (IllegalArgumentException ignored) {}
			}
		}
		if (recentAppsList != null) recentAppsList.finished = true;
		if (recentAppsList != null) {
			recentAppsList.cancelLongPress();
			recentAppsList.handler.removeCallbacksAndMessages(null);
		}
		if (imageImporter != null) {
			imageImporter.released = true;
			imageImporter.signal.cancel();
			imageImporter.pendingTarget = null;
			if (imageImporter.future != null) imageImporter.future.cancel(false);
			if (imageImporter.importer != null) imageImporter.cancelImport(imageImporter.importer);
			// worker.shutdown lets already queued tasks finish, while loader.shutdownNow
			// interrupts running work and drops its queue.
			imageImporter.worker.shutdown();
			imageImporter.loader.shutdownNow();
		}
		if (ambientView != null) ambientView.release();
		if (locationWatcher != null) locationWatcher.paused = true;
		if (locationWatcher != null) locationWatcher.active = false;
		if (locationWatcher != null) {
			final LocationFinder geolocation = locationWatcher.locator;
			geolocation.stopped = true;
			geolocation.callback = null;
			geolocation.pending = false;
			geolocation.handler.removeCallbacks(geolocation.timeoutTask);
			if (geolocation.locationManager != null) {
				try {
					geolocation.locationManager.removeUpdates(geolocation.listener);
				} catch (RuntimeException ignored) {}
			}
			geolocation.activeProviders.clear();
			geolocation.handler.removeCallbacksAndMessages(null);
			locationWatcher.prefs.unregisterOnSharedPreferenceChangeListener(locationWatcher.prefsListener);
			locationWatcher.apiClient.loading = true;
			locationWatcher.apiClient.executor.shutdownNow();
			locationWatcher.apiClient.mainHandler.removeCallbacksAndMessages(null);
		}
		if (wifiWatcher != null) wifiWatcher.stop();
		if (documentLoader != null) documentLoader.finished = true;
		if (documentLoader != null && documentLoader.cancelSignal != null) documentLoader.cancelSignal.cancel();
		if (documentLoader != null && documentLoader.openResource != null) {
			try {
				documentLoader.openResource.close();
			} catch (IOException ignored) {}
		}
		if (documentLoader != null) {
			documentLoader.worker.shutdownNow();
			documentLoader.scheduler.shutdownNow();
			documentLoader.mainHandler.removeCallbacksAndMessages(null);
		}
		// This block expects cinemaController and its search client to exist whenever mainView
		// does. super.onDestroy runs last, after all helpers are stopped.
		if (mainView != null) {
			final CinemaHub cinema = mainView.cinemaController;
			cinema.released = true;
			cinema.resetSession();
			cinema.contentLoader.loading = true;
			cinema.contentLoader.executor.shutdownNow();
			cinema.contentLoader.mainHandler.removeCallbacksAndMessages(null);
			final SearchClient search = cinema.rutubeSearch;
			search.released = true;
			search.cancel();
			search.executor.shutdownNow();
			mainView.bannerExecutor.shutdownNow();
			mainView.snapshotExecutor.shutdownNow();
		}
		super.onDestroy();
	}
	
	@Override
    public final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Leftover auto-start, layout and widget state is cleared before the new intent is
		// examined.
		if (launchTracker != null) launchTracker.cancelPending();
		if (backHandler != null) backHandler.apply();
		if (recentAppsList != null) recentAppsList.resetState();
		applyDeviceKind(intent);
		// setIntent makes later getIntent calls see this intent, including the HOME check in
		// onResume. It must come before handleIncomingIntent, which may return early.
		setIntent(intent);
		if (handleIncomingIntent(intent)) return;
		if (homeLauncher != null) homeLauncher.onHomeIntent(intent);
		// This reads the stored flag as it is now. A toggle just posted by applyDeviceKind has not
		// run yet.
		mainView.state.box = getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("box", false);
		if ("android.intent.action.ALL_APPS".equals(intent.getAction())) {
			mainView.resetNavigation();
		} else {
			// Any other intent, such as pressing Home, clears the busy, pending, pressed and
			// animating state, so isUiIdle can become true again.
			mainView.cancelPendingLongPress();
			final SettingsState state = mainView.state;
			state.busy = false;
			state.pendingOps = 0;
			state.pressed = false;
			state.animating = false;
			mainView.invalidate();
		}
		// Passes false as the first-run flag; onCreate passes whether "dock" is missing.
		if (homeSetup != null) homeSetup.recordStart(intent, false);
	}
	
	@Override
    public final void onPause() {
		if (mainView != null) mainView.cinemaController.rutubeSearch.cancel();
		if (backgroundLoader != null) backgroundLoader.rotationActive = false;
		if (backgroundLoader != null) backgroundLoader.cancel();
		if (launchTracker != null) launchTracker.cancelPending();
		if (overlayController != null) overlayController.started = false;
		if (overlayController != null) overlayController.stopTracking();
		if (profileSyncer != null) profileSyncer.cancelPending();
		// Cleared before the helpers below check it, so anything they trigger sees the activity as
		// not resumed.
		resumed = false;
		if (locationWatcher != null) locationWatcher.resumed = false;
		if (locationWatcher != null) locationWatcher.active = false;
		if (locationWatcher != null) {
			final LocationFinder geolocation = locationWatcher.locator;
			// Location updates are stopped only when no location request is pending.
			if (!geolocation.pending) {
				geolocation.callback = null;
				geolocation.pending = false;
				geolocation.handler.removeCallbacks(geolocation.timeoutTask);
				if (geolocation.locationManager != null) {
					try {
						geolocation.locationManager.removeUpdates(geolocation.listener);
					} catch (RuntimeException ignored) {}
				}
				geolocation.activeProviders.clear();
			}
		}
		if (lifecycleTracker != null) lifecycleTracker.cancel();
		if (ambientController != null) {
			ambientController.active = false;
			ambientController.mainHandler.removeCallbacks(ambientController.timeoutTask);
			// The ambient request is reset only when there is none or it was dismissed, so a link
			// request still open survives the pause.
			if (ambientController.activeRequest == null || ambientController.activeRequest.dismissed) {
				ambientController.resetRequest(ambientController.requestId);
			}
		}
		if (scheduler != null) scheduler.reset();
		if (backHandler != null) backHandler.apply();
		if (screenReceiver != null) screenReceiver.handler.removeCallbacks(screenReceiver.hideTask);
		if (recentAppsList != null) recentAppsList.cancelLongPress();
		if (ambientView != null) ambientView.setVisibleState(false);
		if (idleTimer != null) {
			idleTimer.screenOn = false;
			idleTimer.requestCode++;
			idleTimer.handler.removeCallbacks(idleTimer.idleTimeout);
		}
		if (wifiWatcher != null) wifiWatcher.stop();
		mainHandler.removeCallbacks(refreshTask);
		if (mainView != null) {
			mainView.cancelPendingLongPress();
			// The snapshot is taken last, after transient state is cancelled, and only when
			// mainView exists. onResume compares it with a fresh snapshot.
			savedPreferences = snapshotPreferences();
		}
		super.onPause();
	}
	
	@Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A location permission result (code 4737) that arrives while not resumed is only
		// recorded. onResume replays it with the same code once locationWatcher.resumed is true.
		if (locationWatcher != null && requestCode == 4737) {
			if (!locationWatcher.resumed) locationWatcher.permissionPending = true;
			else locationWatcher.locator.onPermissionResult(requestCode);
		}
		if (vpnController != null && requestCode == 126) {
			// The VPN tunnel-control message reflects a fresh checkSelfPermission call rather than
			// grantResults.
			vpnController.showToast(vpnController.activity.checkSelfPermission("com.wireguard.android.permission.CONTROL_TUNNELS") == PackageManager.PERMISSION_GRANTED
				? "Разрешение получено. Следующее нажатие VPN позволит отправить команду WireGuard."
				: "Разрешение WireGuard не получено. Подключение не изменено.");
		}
	}
	
	@Override
    public final void onResume() {
		final SettingsHost home = homeLauncher;
		if (home != null) {
			// The home launcher's enabled flag is consumed once per resume. A MAIN intent with the
			// HOME category posts handling of that intent; anything else, or a cleared flag, just
			// clears pending state.
			if (home.enabled) {
				home.enabled = false;
				final Intent launchIntent = home.activity.getIntent();
				if (launchIntent != null && "android.intent.action.MAIN".equals(launchIntent.getAction())
						&& launchIntent.hasCategory("android.intent.category.HOME")) {
					home.handler.post(new MultiActionRunnable(home, launchIntent, 0));
				} else {
					home.clearPending();
				}
			} else {
				home.clearPending();
			}
		}
		super.onResume();
		resumed = true;
		if (backgroundLoader != null) backgroundLoader.rotationActive = true;
		if (overlayController != null) overlayController.started = true;
		if (overlayController != null) overlayController.updateTracking();
		if (launchTracker != null) launchTracker.scheduleAutoStart();
		if (mainView != null) mainView.refreshPhotoDepth();
		if (ambientController != null) {
			ambientController.active = true;
			if (ambientController.activeRequest != null
					&& !ambientController.activeRequest.dismissed
					&& ambientController.pendingLink != null) {
				if (ambientController.requested) {
					ambientController.mainHandler.removeCallbacks(ambientController.timeoutTask);
					ambientController.mainHandler.post(ambientController.timeoutTask);
				}
			} else {
				ambientController.refreshLinks();
			}
		}
		// Runs after the ambient controller is refreshed and before the idle timer is re-armed at
		// the end, so a premium change is applied before the idle timer is restarted at the end.
		refreshPremiumState();
		if (locationWatcher != null) locationWatcher.resumed = true;
		// A permission result deferred while paused is replayed only after resumed is true, so
		// onPermissionResult sees a resumed watcher.
		if (locationWatcher != null && locationWatcher.permissionPending) {
			locationWatcher.permissionPending = false;
			locationWatcher.locator.onPermissionResult(4737);
		}
		if (locationWatcher != null) locationWatcher.onResume();
		if (scheduler != null) scheduler.schedule();
		if (documentLoader != null && documentLoader.store.hasPendingChanges()) {
			documentLoader.syncSettingsToUi();
			documentLoader.onChanged.run();
		}
		if (savedPreferences != null) {
			// Any difference between the pause snapshot and the current preferences sets
			// prefsChanged, and the snapshot is dropped so the next resume does not compare it
			// again.
			prefsChanged |= !savedPreferences.equals(snapshotPreferences());
			savedPreferences = null;
		}
		scheduleDeferredAction();
		if (recentAppsList != null) recentAppsList.reload();
		// The scheduled flag makes the network callback and the Wi-Fi receiver register only once.
		// A SecurityException or IllegalArgumentException leaves the matching registered flag
		// false.
		if (wifiWatcher != null && !wifiWatcher.scheduled) {
			wifiWatcher.scheduled = true;
			wifiWatcher.refresh();
			try {
				if (wifiWatcher.connectivityManager != null) {
					wifiWatcher.connectivityManager.registerNetworkCallback(
						new NetworkRequest.Builder().clearCapabilities().build(), wifiWatcher.networkCallback);
					wifiWatcher.callbackRegistered = true;
				}
			} catch (SecurityException | IllegalArgumentException ignored) {}
			try {
				final IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
				// On API 33 and above the receiver is registered with an explicit
				// RECEIVER_NOT_EXPORTED flag; older versions use the two-argument overload.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					wifiWatcher.context.registerReceiver(wifiWatcher.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					wifiWatcher.context.registerReceiver(wifiWatcher.receiver, filter);
				}
				wifiWatcher.receiverRegistered = true;
			} catch (SecurityException ignored) {}
		}
		mainHandler.removeCallbacks(refreshTask);
		refreshTask.run();
		externalStorage.resumeUpdate(false);
		externalStorage.checkForUpdate(false);
		final HomeReturnController homeReturn = launcherAlias;
		returnCheck:
		if (homeReturn != null) {
			final SharedPreferences state = homeReturn.returnPrefs;
			// A set checkpoint means an earlier home switch did not finish. The component's
			// enabled state comes back from "home-before", whose default 0 is
			// COMPONENT_ENABLED_STATE_DEFAULT, and allow-intercept from "fallback-before".
			if (state.getBoolean("checkpoint", false)) {
				try {
					homeReturn.packageManager.setComponentEnabledSetting(new ComponentName(homeReturn.activity, MainActivity.class),
						state.getInt("home-before", 0), PackageManager.DONT_KILL_APP);
					// The commit result is checked so that a failed write reaches the catch block,
					// which shows a message and skips the awaiting-enable step. The checkpoint is
					// cleared only after both restores succeed.
					if (!homeReturn.controlPrefs.edit().putBoolean("allow-intercept", state.getBoolean("fallback-before", true)).commit()) {
						throw new IllegalStateException();
					}
					state.edit().putBoolean("checkpoint", false).apply();
				} catch (RuntimeException e) {
					homeReturn.showMessage("Предыдущий возврат был прерван. tvOS HOME доступен из списка приложений; проверьте настройку главного экрана.");
					break returnCheck;
				}
			}
			// The awaiting flag is cleared before acting, so this check runs once. With no enabled
			// candidate, only the first candidate matching the stored target gets the
			// manual-enable dialog.
			if (state.getBoolean("awaiting-enable", false)) {
				state.edit().putBoolean("awaiting-enable", false).apply();
				if (!homeReturn.hasEnabledCandidate()) {
					// With no stored target, unflattenFromString("") returns null, so no candidate
					// matches and no dialog appears.
					final ComponentName target = ComponentName.unflattenFromString(state.getString("target", ""));
					for (final Object item : homeReturn.findCandidates()) {
						final AppShortcut candidate = (AppShortcut) item;
						if (candidate.component.equals(target)) {
							homeReturn.showManualEnableDialog(candidate);
							break;
						}
					}
				} else {
					homeReturn.disableFallbackHome();
				}
			}
		}
		if (idleTimer != null) {
			idleTimer.screenOn = true;
			idleTimer.refreshStatus();
			idleTimer.scheduleIdle();
		}
		if (mainView != null) mainView.invalidate();
		if (screenReceiver != null) screenReceiver.scheduleHide();
	}
	
	@Override
    public final void onUserInteraction() {
		super.onUserInteraction();
		// Any key or touch restarts the idle countdown.
		if (idleTimer != null) idleTimer.scheduleIdle();
	}
	
	
	@Override
    public final void onWindowFocusChanged(final boolean focus) {
		super.onWindowFocusChanged(focus);
		if (scheduler != null) scheduler.schedule();
		// Losing focus hides the ambient video; gaining focus does not show it again here.
		if (ambientView != null && !focus) ambientView.setVisibleState(false);
		if (mainView != null) mainView.invalidate();
		if (focus && externalStorage != null) {
			// While the update UI is visible, a saved update record is consumed and installed;
			// otherwise an interrupted update is resumed. A new check runs on every focus gain.
			if (externalStorage.isVisible()) {
				final PendingUpdate pending = externalStorage.updateRecord;
				externalStorage.updateRecord = null;
				if (pending != null) externalStorage.installUpdate(pending);
				else externalStorage.resumeUpdate(false);
			}
			externalStorage.checkForUpdate(false);
		}
		if (focus && documentLoader != null) documentLoader.checkAutoRestore();
		if (focus && screenReceiver != null) screenReceiver.scheduleHide();
		if (focus && remoteWatcher != null) remoteWatcher.scheduleWelcome();
		if (focus && homeSetup != null) homeSetup.postPendingPrompt();
		// Focus gain retries the deferred action that onResume may have skipped while the UI was
		// not yet idle.
		if (focus) scheduleDeferredAction();
		if (focus && backgroundLoader != null) backgroundLoader.maybeStart();
		if (focus && launchTracker != null) launchTracker.scheduleAutoStart();
		if (focus && overlayController != null) overlayController.updateTracking();
	}
	
	@Override
    public final void startActivity(final Intent intent) {
		// super.startActivity runs first, so an ActivityNotFoundException skips all the
		// bookkeeping below. clearPending is always called when homeLauncher exists, and its
		// result gates the rest.
		super.startActivity(intent);
		if (homeLauncher != null && homeLauncher.clearPending()
				&& intent != null && homeLauncher.isExtraEnabled("extraAppClose")
				&& homeLauncher.isApprovedSelection()) {
			// The candidate package comes from the explicit component, then from the intent's
			// package. An implicit intent with neither leaves it null.
			String candidate = null;
			if (intent.getComponent() != null) candidate = intent.getComponent().getPackageName();
			else if (intent.getPackage() != null) candidate = intent.getPackage();
			int boot = -1;
			try {
				// BOOT_COUNT defaults to -1, and a read failure also leaves -1, in which case
				// nothing is recorded.
				boot = Settings.Global.getInt(homeLauncher.activity.getContentResolver(),
					Settings.Global.BOOT_COUNT, -1);
			} catch (RuntimeException ignored) {}
			if (boot >= 0 && homeLauncher.getApprovedPackages().contains(candidate)
					&& homeLauncher.isCandidatePackage(candidate)) {
				final ProfileStore profileStore = homeLauncher.profileStore;
				profileStore.load();
				final String selectedProfile = ((HomeConfig) profileStore.data).activeProfile;
				final long elapsed = SystemClock.elapsedRealtime();
				// The package, active profile, elapsed realtime and boot count are written under
				// SettingsHost.LOCK with a synchronous commit, so all four values are stored
				// before this method returns.
				synchronized (SettingsHost.LOCK) {
					homeLauncher.consentPrefs.edit()
						.putString("pending-package", candidate)
						.putString("pending-profile", selectedProfile)
						.putLong("pending-elapsed", elapsed)
						.putInt("pending-boot", boot)
						.commit();
				}
			}
		}
	}
}
