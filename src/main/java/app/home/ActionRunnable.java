/*
 * Runs one deferred action chosen by the integer kind, with target, callback and data holding
 * objects that each branch casts back to the types it expects. Kinds 8 and 9 work as a pair. Kind
 * 8 downloads and verifies a component package, then posts either an InstallTask or a kind-9
 * ActionRunnable carrying the exception to the installer's handler. Several branches first compare
 * a stored profile id, player source, flag or token with the captured value, so a runnable that
 * runs late does nothing. If a kind is paired with the wrong argument types, the cast fails with a
 * ClassCastException when run() executes.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.evrozo.home.UpdateFile;

/**
 * Which field holds what depends on kind; for example, kind 5 keeps the player in target, the clip
 * in data and the action to run in callback.
 */
public final class ActionRunnable implements Runnable {
    public final Object target;
    public final Object data;
    public final Object callback;
    public final int kind;

    /**
     * The parameter order is target, callback, data, which differs from the field order, so
     * callers must pass callback second.
     */
    public ActionRunnable(Object target, Object callback, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
        this.data = data;
    }

    /**
     * Sets kind to 5, where the callback runs only while the player is unprepared and its primary
     * source is still this clip.
     */
    public ActionRunnable(VideoPlayerHost videoPlayerHost, MediaLibrary mediaLibrary, Runnable runnable) {
        this.kind = 5;
        this.target = videoPlayerHost;
        this.data = mediaLibrary;
        this.callback = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case returns after its own work, so no branch falls through into the next.
        switch (this.kind) {
            case 0: {
                SettingsHost debugSessionController = (SettingsHost) this.target;
                debugSessionController.getClass();
                ((Runnable) this.callback).run();
                // data is a one-slot array used as a holder: the stored runnable is cleared after
                // it runs, so a second run of this action skips it.
                Runnable[] runnableArr = (Runnable[]) this.data;
                if (runnableArr[0] != null) {
                    runnableArr[0].run();
                    runnableArr[0] = null;
                }
                debugSessionController.statusMessage = "Разрешение подключения не подтверждено";
                debugSessionController.showToast("Разрешение подключения не подтверждено");
                return;
            }
            case 1: {
                SettingsHost debugSessionController = (SettingsHost) this.target;
                // Nothing happens unless the host is active and, after the store is reloaded, the
                // active profile still equals the id captured in callback; a close requested for a
                // profile that has since changed is dropped.
                if (debugSessionController.isActive()) {
                    com.google.zxing.qrcode.encoder.ProfileStore store = debugSessionController.profileStore;
                    store.load();
                    String activeId = ((HomeConfig) store.data).activeProfile;
                    String expected = (String) this.callback;
                    if (expected.equals(activeId)) {
                        debugSessionController.closePackage((String) this.data, expected, true);
                    }
                }
                return;
            }
            case 2:
                ((CinemaHub) this.target).launchMovieIn((Entry) this.callback, (String) this.data);
                return;
            case 3: {
                AtomicBoolean flag = (AtomicBoolean) this.target;
                // compareAndSet lets this branch act only once per flag; if the flag is already
                // true, no listener is notified and no client is closed.
                if (flag.compareAndSet(false, true)) {
                    StateListener listener = (StateListener) this.callback;
                    if (listener != null) {
                        // The listener is notified through BacklightProbe's main-thread handler
                        // rather than on the thread running this action.
                        BacklightProbe.mainHandler.post(new DelayedAction(listener, 1));
                    }
                    // The client is read from the shared reference at run time, so the current
                    // value is closed; any exception from close is swallowed.
                    AdbShellClient client = (AdbShellClient) ((AtomicReference) this.data).get();
                    if (client != null) {
                        try {
                            client.close();
                            return;
                        } catch (Exception unused) {
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 4: {
                PremiumManager myManager = (PremiumManager) this.target;
                // A locked or inactive manager ignores the result and leaves storedCode as it was.
                if (myManager.locked || !myManager.active) {
                    return;
                }
                TariffCatalog catalog = (TariffCatalog) this.callback;
                // A null catalog clears storedCode and is still passed on to showTariffs.
                myManager.storedCode = catalog == null ? null : catalog.catalogId;
                ((TariffListRenderer) this.data).showTariffs(catalog);
                return;
            }
            case 5: {
                VideoPlayerHost videoPlayerHost = (VideoPlayerHost) this.target;
                MediaLibrary clip = (MediaLibrary) this.data;
                boolean ready;
                synchronized (videoPlayerHost) {
                    // The check happens under the player's lock but the callback runs after the
                    // lock is released; if prepared is already true or primarySource points at
                    // another clip, the callback is skipped.
                    ready = (videoPlayerHost.prepared || videoPlayerHost.primarySource != clip) ? false : true;
                }
                if (ready) {
                    ((Runnable) this.callback).run();
                    return;
                }
                return;
            }
            case 6: {
                FilePicker myPicker = (FilePicker) this.target;
                // Kinds 6 and 7 differ only in the media type string and in taking the id from a
                // SceneEntry or an AssetEntry.
                myPicker.openMedia((String) this.callback, "video", null, Collections.emptyList(), ((SceneEntry) this.data).sceneId);
                return;
            }
            case 7: {
                FilePicker myPicker = (FilePicker) this.target;
                myPicker.openMedia((String) this.callback, "photo", null, Collections.emptyList(), ((AssetEntry) this.data).id);
                return;
            }
            case 8: {
                final AssetEntry version = (AssetEntry) this.callback;
                final AtomicBoolean token = (AtomicBoolean) this.data;
                final DepthComponentInstaller depthComponentInstaller = (DepthComponentInstaller) this.target;
                final Handler handler = depthComponentInstaller.mainHandler;
                final Context context = depthComponentInstaller.activity;
                // file stays null until the temporary copy is created, so finally deletes only a
                // copy that exists.
                File file = null;

                try {
                    String name = version.sha256;
                    // The expected sha256 string is passed as the name and reused below to store
                    // and locate the verified file; token is the cancel flag checked between
                    // steps.
                    File download = DrawUtils.downloadComponent(context, name, ".apk", version.sizeBytes, token);
                    // Anything thrown by these token checks, here and per buffer in the copy loop,
                    // lands in the catch below and is reported through kind 9.
                    DrawUtils.throwIfAborted(token);
                    PackageManager packageManager = context.getPackageManager();
                    // Flag 64 is PackageManager.GET_SIGNATURES, so both package infos carry the
                    // signatures compared below.
                    PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(download.getPath(), 64);
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
                    // The archive must parse, carry the package name that depthPackage returns and
                    // have versionCode exactly 1; otherwise the IOException message becomes the
                    // text kind 9 shows.
                    if (packageArchiveInfo == null || !DepthComponentInstaller.depthPackage(context).equals(packageArchiveInfo.packageName) || packageArchiveInfo.versionCode != 1) {
                        throw new IOException("Подпись или версия компонента не совпали");
                    }
                    Signature[] signatureArr = packageInfo.signatures;
                    // The app must have exactly one signer, the archive's signature array must
                    // equal it element by element, and signatureHash must equal version.id; any
                    // mismatch throws the same IOException.
                    if (signatureArr == null || signatureArr.length != 1 || packageArchiveInfo.signatures == null || !Arrays.equals(signatureArr, packageArchiveInfo.signatures) || !DepthComponentInstaller.signatureHash(context).equals(version.id)) {
                        throw new IOException("Подпись или версия компонента не совпали");
                    }
                    // The verified download is copied into a new temporary file in the cache
                    // directory, and that copy is what storeVerified receives.
                    file = File.createTempFile("component-install-", ".apk", context.getCacheDir());

                    try (InputStream fileInputStream = new FileInputStream(download);
                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32768];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            DrawUtils.throwIfAborted(token);
                            fileOutputStream.write(buffer, 0, read);
                        }
                        // sync flushes the copy to disk before the stream closes and storeVerified
                        // runs.
                        fileOutputStream.getFD().sync();
                    }
                    DrawUtils.throwIfAborted(token);
                    UpdateFile.storeVerified(context, file, name);
                    Uri uri = UpdateFile.uri(name);
                    // On success the handler gets an InstallTask of kind 2 with the stored file's
                    // URI; on failure the catch posts a kind-9 report instead.
                    handler.post(new InstallTask(depthComponentInstaller, token, version, uri, 2));
                } catch (Exception e) {
                    try {
                        // completePendingInstall is tried first and its own failure is ignored, so
                        // the kind-9 report is still posted.
                        depthComponentInstaller.completePendingInstall(version);
                    } catch (Exception ignored) {
                    }

                    // The arguments map to callback as the token and data as the exception, which
                    // is how case 9 reads them.
                    handler.post(new ActionRunnable(depthComponentInstaller, token, e, 9));
                } finally {
                    // the temporary copy is always removed, whether the install was handed off or failed
                    if (file != null) {
                        file.delete();
                    }
                }

                return;
            }
            case 9: {
                DepthComponentInstaller depthComponentInstaller = (DepthComponentInstaller) this.target;
                AtomicBoolean token = (AtomicBoolean) this.callback;
                // Only an attempt whose token is still the installer's current one clears
                // installing and runs the queued task; a stale attempt skips this but can still
                // show its error.
                if (depthComponentInstaller.installing == token) {
                    depthComponentInstaller.installing = null;
                    MultiActionRunnable pending = depthComponentInstaller.task;
                    if (pending != null) {
                        depthComponentInstaller.task = null;
                        pending.run();
                    }
                }

                // The error appears only when UI can be shown and the token is unset.
                // IOExceptions, such as the verification failure, show their own message; other
                // exceptions show a generic text.
                if (depthComponentInstaller.canShowUi() && !token.get()) {
                    Exception e = (Exception) this.data;
                    String msg = e instanceof IOException ? e.getMessage() : "Не удалось подготовить компонент";
                    depthComponentInstaller.showError(msg);
                }

                return;
            }
            case 10: {
                NamePresenter settingsBackup = (NamePresenter) this.target;
                settingsBackup.getClass();
                ((AtomicBoolean) this.callback).set(true);
                ((CancellationSignal) this.data).cancel();
                Closeable closeable = settingsBackup.openResource;
                if (closeable != null) {
                    try {
                        closeable.close();
                        return;
                    } catch (IOException unused2) {
                        return;
                    }
                }
                return;
            }
            case 11: {
                String archive = ((TariffCatalog) this.data).catalogId;
                PremiumEventSource listener = (PremiumEventSource) this.target;
                listener.getClass();
                String valueOf = (String) this.callback;
                TariffCatalog.checkPlanName(valueOf);
                // The revision must be exactly 64 lowercase hex characters; null or anything else
                // throws before redeemCode, and the plan name is checked first.
                if (archive == null || !archive.matches("[a-f0-9]{64}")) {
                    throw new IllegalArgumentException("Invalid catalog revision");
                } else {
                    ((Lifecycle) listener.status).redeemCode(valueOf, archive);
                    return;
                }
            }
            default: {
                // Handles every kind not listed above: callback is the list of target apps and
                // data holds the labels shown for them.
                final CleanupController cleanupController = (CleanupController) this.target;
                List targets = (List) this.callback;
                Activity activity = cleanupController.activity;
                // Nothing is shown once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // An empty target list shows a message instead of the dialog.
                if (targets.isEmpty()) {
                    cleanupController.postMessage("Поддерживаемых приложений для изменения не найдено.");
                } else {
                    String[] items = (String[]) ((List) this.data).toArray(new String[0]);
                    // checked is sized from targets while items come from data, so the two lists
                    // are expected to line up index by index; every box starts unchecked.
                    boolean[] checked = new boolean[targets.size()];
                    // The cast means targets must be an ArrayList.
                    SettingsConsumer onValue = new SettingsConsumer(cleanupController, (ArrayList) targets, 5);
                    DialogHelper.showMultiChoice(cleanupController.activity, "Что изменить на ТВ?", null, items, checked, onValue);
                }

                return;
            }
        }
    }
}
