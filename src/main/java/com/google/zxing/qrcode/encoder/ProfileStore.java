package com.google.zxing.qrcode.encoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import app.home.HomeConfig;
import app.home.ParamSet;
import app.home.ResultCallback;
import app.home.TaskRunner;

/**
 * Not part of ZXing: the app's own class in this package. It has two roles, chosen by the
 * constructor.
 *
 * Profile store, ProfileStore(SharedPreferences): source holds the prefs, data the HomeConfig
 * loaded by load(), and blocked is set when the stored profiles cannot be read. The profiles are
 * kept as Base64 of HomeConfig.export under "personal-profiles-v1"; the active profile is mirrored
 * into the flat keys of HomeConfig.defaults, which the screen reads and writes directly.
 *
 * First-run prompt, ProfileStore(Activity, BooleanSupplier): activity holds the activity, source
 * the idle check, data the "home-setup" prefs with the keys "pending" and "seen", and blocked is
 * set while the prompt is posted.
 * TaskRunner kind 5 shows the prompt.
 */
public final class ProfileStore {
    public boolean blocked;
    public Object activity;
    public Object source;
    public Object data;
    /** Profile store: the stored profiles text as last loaded or saved by this store. */
    public String loaded;

    public ProfileStore(SharedPreferences preferences) {
        this.source = preferences;
    }

    public ProfileStore(Activity activity, BooleanSupplier idle) {
        this.activity = activity;
        this.source = idle;
        this.data = activity.getSharedPreferences("home-setup", Context.MODE_PRIVATE);
    }

    /**
     * Loads the profiles into data. The current flat values are laid over the active profile, so
     * edits the screen saved only as flat keys are kept. With no stored profiles a single profile
     * is made from the flat keys and saved at once, so its id stays the same for every reader.
     * When the stored profiles cannot be read, blocked is set and data holds that profile unsaved.
     */
    public final void load() {
        SharedPreferences preferences = (SharedPreferences) source;
        blocked = false;
        String stored = preferences.getString("personal-profiles-v1", null);
        loaded = stored;
        if (stored != null) {
            try {
                HomeConfig config = HomeConfig.load(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
                ParamSet active = config.findProfile(config.activeProfile);
                active.params = capture(new LinkedHashMap<String, String>(active.params));
                data = config;
                return;
            } catch (IOException | RuntimeException error) {
                blocked = true;
            }
        }
        HomeConfig config = new HomeConfig();
        config.activeProfile = HomeConfig.randomId();
        config.profiles.add(new ParamSet(config.activeProfile, "Основной", capture(new LinkedHashMap<String, String>())));
        data = config;
        if (!blocked) {
            loaded = Base64.encodeToString(config.export(), Base64.NO_WRAP);
            preferences.edit().putString("personal-profiles-v1", loaded).commit();
        }
    }

    /** True when the stored profiles were changed, by another store, since this one last loaded them. */
    public final boolean hasPendingChanges() {
        return !Objects.equals(loaded, ((SharedPreferences) source).getString("personal-profiles-v1", null));
    }

    /** Puts every flat value of a HomeConfig.defaults key that passes the checks into params. */
    public final LinkedHashMap<String, String> capture(LinkedHashMap<String, String> params) {
        Map<String, ?> flat = ((SharedPreferences) source).getAll();
        for (String key : HomeConfig.defaults.keySet()) {
            Object value = flat.get(key);
            if (value == null) continue;
            LinkedHashMap<String, String> single = new LinkedHashMap<>();
            single.put(key, String.valueOf(value));
            try {
                params.put(key, HomeConfig.sanitizeSettings(single).get(key));
            } catch (RuntimeException ignored) {
                // A flat value the profile format refuses keeps the profile's own value.
            }
        }
        return params;
    }

    /** An editable copy of data; changes reach the store only through save. */
    public final HomeConfig editableCopy() {
        try {
            return HomeConfig.load(new ByteArrayInputStream(((HomeConfig) data).export()));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Saves config and moves the schedule checkpoint to now. With apply set, the active profile's
     * values are also written to the flat keys, typed as their readers read them.
     */
    public final void save(HomeConfig config, boolean apply, long now) {
        String text = Base64.encodeToString(config.export(), Base64.NO_WRAP);
        SharedPreferences preferences = (SharedPreferences) source;
        SharedPreferences.Editor editor = preferences.edit()
                .putString("personal-profiles-v1", text)
                .putLong("personal-schedule-check", now);
        if (apply) {
            Map<String, String> params = config.findProfile(config.activeProfile).params;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                String fallback = HomeConfig.defaults.get(key);
                // A missing "dock" means first run, so an empty dock is not written in its place.
                if (key.equals("dock") && value.isEmpty() && !preferences.contains("dock")) continue;
                if (fallback.equals("true") || fallback.equals("false")) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (fallback.matches("[0-9]+")) {
                    editor.putInt(key, Integer.parseInt(value));
                } else {
                    editor.putString(key, value);
                }
            }
        }
        if (!editor.commit()) throw new IllegalStateException("Не удалось сохранить профили");
        loaded = text;
        data = config;
    }

    public final void edit(ResultCallback edit, boolean apply) {
        load();
        if (blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
        HomeConfig config = editableCopy();
        edit.onResult(config);
        save(config, apply, System.currentTimeMillis());
    }

    /** Makes profileId the active profile and puts its values into the flat keys. */
    public final void activate(String profileId) {
        load();
        if (blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
        HomeConfig config = editableCopy();
        config.findProfile(profileId);
        config.activeProfile = profileId;
        save(config, true, System.currentTimeMillis());
    }

    /** The profiles in the backup format. */
    public final byte[] exportProfiles() {
        load();
        if (blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
        return ((HomeConfig) data).export();
    }

    /**
     * Called with each intent that starts the activity. A first run marks the prompt as pending
     * unless it was seen; an intent from the Home button means Home is already set up.
     */
    public final void recordStart(Intent intent, boolean firstRun) {
        SharedPreferences preferences = (SharedPreferences) data;
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            preferences.edit().putBoolean("seen", true).putBoolean("pending", false).commit();
        } else if (firstRun && !preferences.getBoolean("seen", false)) {
            preferences.edit().putBoolean("pending", true).commit();
        }
    }

    /** Called when the window gains focus: posts the pending prompt once. */
    public final void postPendingPrompt() {
        if (!blocked && ((SharedPreferences) data).getBoolean("pending", false)) {
            blocked = true;
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunner(this, 5), 1000L);
        }
    }
}
