/*
 * Tracks one active media session through the notification-listener component and exposes its
 * cleaned title, artist, app label and a playing flag. updateTracking is the entry point: it
 * checks the started, suspended, premium and listener-access gates, registers sessionsListener
 * once, and calls refreshSessions. refreshSessions hands the active sessions to bindController,
 * which picks one controller, moves sessionCallback onto it and calls updateMetadata to rebuild
 * the fields and fire onUpdate. stopTracking undoes registrations and blanks the fields whenever a
 * gate fails or a platform call throws. Registrations use a main-looper handler.
 */
package app.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import ru.evrozo.home.MusicAccessService;

public final class MediaSessionTracker {
    public final Activity activity;
    public final SettingsState state;
    /**
     * Passed to both the sessions listener and the controller callback, so their events arrive on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public final ComponentName listenerComponent;
    public final MediaSessionManager manager;
    public MediaController controller;
    public final Runnable onUpdate;
    public final MediaSessionCallback sessionCallback = new MediaSessionCallback(this);
    public final SessionsListener sessionsListener = new SessionsListener(this);
    /**
     * True only between a successful addOnActiveSessionsChangedListener and the next stopTracking.
     */
    public boolean listening;
    /**
     * Set by callers; updateTracking needs started and not suspended, and bindController also
     * checks started.
     */
    public boolean started;
    public boolean suspended;
    public String title = "";
    public String artist = "";
    public String appName = "";
    public boolean playing;

    public MediaSessionTracker(Activity activity, SettingsState settings,
                               Runnable onMusicUpdate) {
        this.activity = activity;
        state = settings;
        onUpdate = onMusicUpdate;
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        listenerComponent = new ComponentName(activity, MusicAccessService.class);
        manager = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    /** Strips control and bidi characters and limits the length to 160. */
    public static String cleanText(CharSequence value) {
        if (value == null) {
            return "";
        }
        // A null value yields "". A tab is a control character, so "A\tB" becomes "AB"; a
        // 200-character result keeps its first 160 characters.
        String cleaned = value.toString().replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", "");
        return cleaned.substring(0, Math.min(cleaned.length(), 160));
    }

    public void bindController(List<MediaController> candidates) {
        // Teardown replaces binding when music is off or tracking never started, so a late session
        // list cannot bind a controller.
        if (!isMusicEnabled() || !started) {
            stopTracking();
            return;
        }
        // Prefer a playing or buffering session, else the first one.
        MediaController candidate = null;
        if (candidates != null) {
            // The first item is kept as a fallback while the scan looks for a state 3 or 6
            // session; for [paused A, playing B] B is chosen, for [paused A, paused B] A is.
            for (MediaController item : candidates) {
                if (candidate == null) {
                    candidate = item;
                }
                PlaybackState itemState = item.getPlaybackState();
                if (itemState != null && (itemState.getState() == 3
                        || itemState.getState() == 6)) {
                    candidate = item;
                    break;
                }
            }
        }
        // When the session token matches, the callback stays registered and only the metadata is
        // reread, avoiding a second registration.
        if (controller != null && candidate != null && controller.getSessionToken().equals(candidate.getSessionToken())) {
            updateMetadata();
            return;
        }
        // The callback is removed from the old controller before switching; a null candidate
        // leaves no controller bound and blank fields.
        if (controller != null) {
            controller.unregisterCallback(sessionCallback);
        }
        controller = candidate;
        if (controller != null) {
            controller.registerCallback(sessionCallback, handler);
        }
        updateMetadata();
    }

    public boolean isListenerAccessGranted() {
        try {
            // API 27 and up asks NotificationManager directly; older releases split the
            // colon-separated secure setting and compare each listed component. Any
            // RuntimeException counts as not granted.
            if (Build.VERSION.SDK_INT >= 27) {
                return ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                        .isNotificationListenerAccessGranted(listenerComponent);
            }
            String raw = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            if (raw != null) {
                for (String item : raw.split(":")) {
                    if (listenerComponent.equals(ComponentName.unflattenFromString(item))) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException error) {
            return false;
        }
        return false;
    }

    public boolean isMusicEnabled() {
        // Both state.premium and the stored extraMusic flag must be true.
        return state.premium && BenchmarkHost.readBoolean(prefs, true, "extraMusic");
    }

    public void refreshSessions() {
        try {
            // With no manager, an empty list makes bindController unbind and report blanks;
            // getActiveSessions throwing, such as without listener access, stops tracking.
            bindController(manager == null ? Collections.<MediaController>emptyList()
                    : manager.getActiveSessions(listenerComponent));
        } catch (RuntimeException error) {
            stopTracking();
        }
    }

    public void stopTracking() {
        // The listener is only removed if it was registered, and a removal failure is swallowed so
        // the reset below still happens.
        if (listening && manager != null) {
            try {
                manager.removeOnActiveSessionsChangedListener(sessionsListener);
            } catch (RuntimeException ignored) {
            }
        }
        listening = false;
        if (controller != null) {
            controller.unregisterCallback(sessionCallback);
        }
        controller = null;
        title = "";
        artist = "";
        appName = "";
        playing = false;
    }

    public void updateTracking() {
        // Once listening, further calls do nothing until one of these gates fails.
        if (suspended || !started || !isMusicEnabled() || manager == null
                || !isListenerAccessGranted()) {
            stopTracking();
            // With the feature off, the listener service is disabled as well.
            if (!isMusicEnabled()) {
                try {
                    // Only an enabled component is switched off; DONT_KILL_APP keeps the running
                    // app alive.
                    if (activity.getPackageManager().getComponentEnabledSetting(listenerComponent)
                            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        stopTracking();
                        activity.getPackageManager().setComponentEnabledSetting(listenerComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                } catch (SecurityException ignored) {
                }
            }
            return;
        }
        if (!listening) {
            try {
                // listening is set before refreshSessions, so a failure in either is undone by
                // stopTracking, which then also removes the listener.
                manager.addOnActiveSessionsChangedListener(sessionsListener,
                        listenerComponent, handler);
                listening = true;
                refreshSessions();
            } catch (RuntimeException error) {
                stopTracking();
            }
        }
    }

    public void updateMetadata() {
        // Fields are cleared first, so an exception below leaves blanks rather than values from
        // the previous controller. onUpdate runs in every case, even with no controller.
        title = "";
        artist = "";
        appName = "";
        playing = false;
        if (controller != null) {
            try {
                MediaMetadata metadata = controller.getMetadata();
                if (metadata != null) {
                    title = cleanText(metadata.getText(MediaMetadata.METADATA_KEY_TITLE));
                    artist = cleanText(metadata.getText(MediaMetadata.METADATA_KEY_ARTIST));
                }
                // A missing package lands in the catch: appName and playing stay blank or false,
                // while title and artist keep what was read.
                appName = cleanText(activity.getPackageManager().getApplicationLabel(
                        activity.getPackageManager().getApplicationInfo(controller.getPackageName(), 0)));
                PlaybackState playbackState = controller.getPlaybackState();
                playing = playbackState != null && (playbackState.getState() == 3
                        || playbackState.getState() == 6);
            } catch (RuntimeException | PackageManager.NameNotFoundException ignored) {
            }
        }
        onUpdate.run();
    }
}
