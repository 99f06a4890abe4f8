/*
 * Runs one of many small deferred actions, chosen by kind, against a target object that each
 * branch casts to the type it expects. A kind outside 0 to 16 falls to the default branch, which
 * reports a null location. The branches include closing a shell client, clearing a pending app
 * close, showing setup and settings dialogs, swapping the looping video player, pruning
 * unreferenced media files and updating list and dialog state.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;

public final class TaskRunner implements Runnable {
    /**
     * Selects the switch branch and so fixes which type target must be; a mismatch fails with
     * ClassCastException when run.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdbShellClient client = (AdbShellClient) this.target;
                try {
                    // Errors on close are swallowed; the action is only a best-effort release.
                    client.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                while (true) {
                    TimedEntry entry = (TimedEntry) this.target;
                    // compareAndSet compares by identity, so the app is closed only while this
                    // exact entry is still pending. If another entry replaced it, the task exits
                    // without acting. The loop repeats only when the swap failed although the
                    // value still reads as this entry.
                    if (SettingsHost.pendingClose.compareAndSet(entry, null)) {
                        SettingsHost.closeAppAsync(entry.payload);
                        return;
                    } else if (SettingsHost.pendingClose.get() != entry) {
                        return;
                    }
                }
            case 2:
                NetworkStateMonitor monitor = (NetworkStateMonitor) this.target;
                // Refreshes only while the monitor still marks itself scheduled, so a run that
                // arrives after unscheduling does nothing.
                if (monitor.scheduled) {
                    monitor.refresh();
                    return;
                }
                return;
            case 3:
                ((SettingsLauncher) this.target).openTvSettings();
                return;
            case 4:
                ((LayoutManager) this.target).showReorderDialog();
                return;
            case 5:
                com.google.zxing.qrcode.encoder.ProfileStore homeSetup = (com.google.zxing.qrcode.encoder.ProfileStore) this.target;
                // The block flag is cleared whether or not the dialog appears.
                homeSetup.blocked = false;
                // Short-circuit order matters: the commit that clears pending and sets seen runs
                // only when the supplier and the pending flag are both true. The dialog opens only
                // if that synchronous commit succeeds, so it is shown at most once per pending
                // flag.
                if (((BooleanSupplier) homeSetup.source).getAsBoolean() && ((SharedPreferences) homeSetup.data).getBoolean("pending", false) && ((SharedPreferences) homeSetup.data).edit().putBoolean("pending", false).putBoolean("seen", true).commit()) {
                    String[] options = {"Настроить кнопку Home", "Проверить настройку Home", "Позже"};
                    DialogHelper.showList((Activity) homeSetup.activity, "Завершите настройку tvOS HOME", "Приложение установлено. Настройте кнопку Home, чтобы возвращаться сюда из других приложений. Выбор и разрешения подтверждаются на вашем телевизоре. Это доступно бесплатно.", options, -1, new DispatchListener(homeSetup, 6));
                    return;
                }
                return;
            case 6:
                VideoPlayerHost host = (VideoPlayerHost) this.target;
                MediaLibrary newSource = null;
                SurfaceTexture oldTexture = null;
                // Switches the muted looping video to the host's current primary source. The host
                // lock guards the source fields, while the slow player and surface work runs
                // outside it.
                synchronized (host) {
                    host.released = false;
                    MediaLibrary providerEntry = host.primarySource;
                    // The wanted source is already attached, so there is nothing to swap; when
                    // prepared is set the video thread is quit first.
                    if (host.secondarySource == providerEntry) {
                        if (host.prepared) {
                            host.videoThread.quitSafely();
                        }
                        return;
                    }
                }
                MediaPlayer mediaPlayer = host.mediaPlayer;
                host.mediaPlayer = null;
                if (mediaPlayer != null) {
                    try {
                        // Listeners are removed before release so no callback from the old player
                        // reaches the host after it is gone.
                        mediaPlayer.setOnPreparedListener(null);
                        mediaPlayer.setOnInfoListener(null);
                        mediaPlayer.setOnErrorListener(null);
                        mediaPlayer.release();
                    } catch (RuntimeException e2) {
                        /* ignore */
                    }
                }
                Surface surface = host.surface;
                if (surface != null) {
                    surface.release();
                    host.surface = null;
                }
                synchronized (host) {
                    // The old source's texture is released only if the host had started with it,
                    // and the release happens after the lock is dropped.
                    if (host.secondarySource != null && host.started) {
                        oldTexture = (SurfaceTexture) host.secondarySource.context;
                    }
                    host.secondarySource = null;
                    host.started = false;
                }
                if (oldTexture != null) {
                    oldTexture.release();
                }
                synchronized (host) {
                    // The primary source is read again here because it may have changed while the
                    // old player was being torn down.
                    newSource = host.primarySource;
                    if (host.prepared) {
                        host.videoThread.quitSafely();
                        return;
                    }
                    if (newSource == null) {
                        return;
                    }
                    // The new source is claimed before the player is built, so a concurrent run
                    // sees it as attached.
                    host.secondarySource = newSource;
                }

                try {
                    MediaPlayer player = new MediaPlayer();
                    host.mediaPlayer = player;
                    host.surface = new Surface((SurfaceTexture) newSource.context);
                    player.setSurface(host.surface);
                    player.setLooping(true);
                    player.setVolume(0.0f, 0.0f);
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the stream is closed right after the call.
                    try (FileInputStream in = new FileInputStream((File) newSource.storage)) {

                        player.setDataSource(in.getFD());

                    }
                    player.setOnPreparedListener(new MediaPreparedListener(host, player, newSource));
                    player.setOnInfoListener(new PlayerInfoListener(host, newSource));
                    player.setOnErrorListener(new PlaybackErrorListener(host, newSource));
                    player.prepareAsync();
                } catch (IOException | RuntimeException e3) {
                    // On a setup failure, the fallback gets the source's pending request;
                    // requireNonNull throws if the source carries none.
                    PendingRequest pendingRequest = (PendingRequest) newSource.prefs;
                    Objects.requireNonNull(pendingRequest);
                    host.dispatchOnMain(newSource, new VideoFallbackTask(pendingRequest, 0));
                }

                synchronized (host) {
                    // If the primary source moved on during setup, or prepared was set meanwhile,
                    // the just-built player is discarded through host.release.
                    if (host.primarySource != host.secondarySource || host.prepared) {
                        host.release();
                    }
                }
                return;
            case 7:
                ((Consumer) this.target).accept(null);
                return;
            case 8:
                HomeView view = (HomeView) ((ScheduledAction) this.target).target;
                // Reloads preferences before invalidate so the redraw uses the new values.
                view.loadPreferences();
                view.invalidate();
                return;
            case 9:
                MediaLibrary library = (MediaLibrary) this.target;
                Object lock = MediaLibrary.lock;
                // The whole pruning runs under the library-wide lock, so no other code holding
                // that lock can change entries while files are deleted.
                synchronized (lock) {
                    HashSet hashSet = new HashSet();
                    try {
                        for (Map.Entry<String, ?> pref : ((SharedPreferences) library.prefs).getAll().entrySet()) {
                            if (!ColorUtils.isAmbientToken(pref.getKey()) || !(pref.getValue() instanceof String)) {
                                return;
                            }
                            // Each non-empty stored value is parsed into a media item, and its id
                            // marks the file of that name as referenced.
                            String parsedEntry = (String) pref.getValue();
                            if (!parsedEntry.isEmpty()) {
                                hashSet.add(MediaLibrary.parseMediaItem(parsedEntry).id);
                            }
                        }
                    } catch (RuntimeException | JSONException e4) {
                        // A parse failure ends the task before any file is deleted.
                        return;
                    }
                    File[] listFiles = ((File) library.storage).listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            // Two kinds of files are removed: a 32-hex-digit name that no stored
                            // entry references, or a pending- file older than 86400000 ms (24 × 60
                            // × 60 × 1000, one day).
                            if ((ColorUtils.isMd5Hex(file.getName()) && !hashSet.contains(file.getName())) || (file.getName().matches("pending-[a-f0-9]{32}") && System.currentTimeMillis() - file.lastModified() > 86400000L)) {
                                library.deleteIfEmptyDir(file);
                            }
                        }
                    }
                }
                return;
            case 10:
                ((MediaImporter) this.target).deletePending();
                return;
            case 11:
                MediaSessionTracker state = (MediaSessionTracker) this.target;
                if (state.isMusicEnabled()) {
                    Activity activity = state.activity;
                    // Does nothing once the activity is finishing or destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        try {
                            // Enables the listener component (state 1 is enabled, flag 1 is
                            // don't-kill-app) before opening the notification-access settings
                            // screen.
                            activity.getPackageManager().setComponentEnabledSetting(state.listenerComponent, 1, 1);
                            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                            return;
                        } catch (ActivityNotFoundException | SecurityException e5) {
                            // Shown when the system screen is missing or the call is refused.
                            DialogHelper.showAcknowledge(activity, "Музыкальный виджет", "На этом ТВ системный экран доступа к уведомлениям недоступен. Виджет не сможет получить данные других плееров.");
                            return;
                        }
                    }
                    return;
                }
                return;
            case 12:
                ((AtomicBoolean) this.target).set(true);
                return;
            case 13:
                int index = 0;
                while (true) {
                    ListView listView = (ListView) this.target;
                    if (index < listView.getChildCount()) {
                        TextView row = (TextView) listView.getChildAt(index);
                        // Child index plus the first visible position gives the adapter position:
                        // with the first visible row at 10, child 2 is row 12, and it is activated
                        // only while the list has focus and 12 is selected.
                        row.setActivated(listView.hasFocus() && listView.getFirstVisiblePosition() + index == listView.getSelectedItemPosition());
                        index++;
                    } else {
                        return;
                    }
                }
            case 14:
                DialogState dialogState = (DialogState) this.target;
                // Skips the dismiss once the dialog state is already marked dismissed.
                if (!dialogState.dismissed) {
                    dialogState.owner.dialog.dismiss();
                    return;
                }
                return;
            case 15:
                ScreenOffWatcher watcher = (ScreenOffWatcher) this.target;
                if (!watcher.screenOff && watcher.active) {
                    Activity activity = watcher.activity;
                    // Acts only when the activity is alive and focused and the ask-profile-start
                    // preference, which defaults to true, is on.
                    if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus() && activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ask-profile-start", true)) {
                        // Active is cleared before the condition runs so the check cannot fire
                        // again meanwhile; it is set back if the condition returns false or
                        // throws, which allows a later attempt.
                        watcher.active = false;
                        try {
                            if (!watcher.condition.getAsBoolean()) {
                                watcher.active = true;
                                return;
                            }
                            return;
                        } catch (RuntimeException e6) {
                            watcher.active = true;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 16:
                ((SearchClient) this.target).cancel();
                return;
            default:
                ((LocationFinder) this.target).deliverLocation(null);
                return;
        }
    }
}
