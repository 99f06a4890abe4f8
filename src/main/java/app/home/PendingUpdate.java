/*
 * Persists at most one pending update record as a seven-key JSON string under one preferences key,
 * and validates it on every load and save. Each static operation is synchronized on the class, so
 * the load-compare-write in changePhase and clearPending cannot interleave with another call
 * through these methods. Records are matched by sameAs, which ignores phase, so a caller holding
 * an older copy can still advance or clear the record. isValidAt adds a time window for premium
 * records on top of the structural checks in isValid.
 */
package app.home;

import android.content.Context;

import org.json.JSONObject;

public final class PendingUpdate {
    public final int version;
    public final String hash;
    public final String channel;
    public final String phase;
    public final boolean premium;
    public final long issued;
    public final long expires;

    public PendingUpdate(int version, String hash, String channel, String phase, boolean premium, long issued, long expires) {
        this.version = version;
        this.hash = hash;
        this.channel = channel;
        this.phase = phase;
        this.premium = premium;
        this.issued = issued;
        this.expires = expires;
    }

    public static synchronized boolean clearPending(Context context, PendingUpdate value) {
        // Removes the stored record only if it still matches value apart from phase. A different
        // or missing record stays untouched and the result is false.
        return value.sameAs(loadPending(context)) && context.getSharedPreferences("update-install-v1", Context.MODE_PRIVATE).edit().remove("pending").commit();
    }

    public static synchronized boolean changePhase(Context context, PendingUpdate value, String nextPhase) {
        // Rewrites the stored record with nextPhase only if it matches value. nextPhase must be
        // one of the allowed phases, or savePending rejects it.
        PendingUpdate current = loadPending(context);
        return value.sameAs(current)
                && savePending(context, new PendingUpdate(value.version, value.hash, value.channel, nextPhase, value.premium, value.issued, value.expires));
    }

    public static synchronized boolean savePending(Context context, PendingUpdate value) {
        try {
            // Invalid records are never written; any exception, including a JSON error, becomes
            // false.
            if (!value.isValid()) return false;
            JSONObject payload = new JSONObject()
                    .put("version", value.version)
                    .put("hash", value.hash)
                    .put("channel", value.channel)
                    .put("phase", value.phase)
                    .put("premium", value.premium)
                    .put("issued", value.issued)
                    .put("expires", value.expires);
            // commit is synchronous, so true means the record was persisted.
            return context.getSharedPreferences("update-install-v1", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending", payload.toString())
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized PendingUpdate loadPending(Context context) {
        try {
            String raw = context.getSharedPreferences("update-install-v1", Context.MODE_PRIVATE)
                    .getString("pending", "");
            // Absent or oversized strings are ignored. Exactly seven keys are required, so an
            // extra or missing field rejects the record, and a parsed record that fails isValid
            // also reads as null.
            if (raw.isEmpty() || raw.length() > 2048) return null;
            JSONObject payload = new JSONObject(raw);
            if (payload.length() != 7) return null;
            PendingUpdate value = new PendingUpdate(
                    payload.getInt("version"), payload.getString("hash"), payload.getString("channel"),
                    payload.getString("phase"), payload.getBoolean("premium"), payload.getLong("issued"),
                    payload.getLong("expires"));
            return value.isValid() ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Premium updates are only valid within their window, allowing 300 seconds of clock skew.
    public final boolean isValidAt(long now, boolean premiumEntitled) {
        // Non-premium records are always valid.
        if (!premium) return true;
        // With issued 1000 and expires 2000, now from 700 to 1999 passes, while 699 and 2000 fail,
        // as does any time without entitlement.
        return premiumEntitled && now >= issued - 300L && now < expires;
    }

    public final boolean sameAs(PendingUpdate value) {
        // Phase is not compared, so a record that moved from downloading to ready still matches.
        return value != null
                && version == value.version
                && hash.equals(value.hash)
                && channel.equals(value.channel)
                && premium == value.premium
                && issued == value.issued
                && expires == value.expires;
    }

    public final boolean isValid() {
        // hash and channel must each be 64 lowercase hex characters. A premium record needs a
        // positive issue time and a window of at most 604800, seven days in seconds.
        return version > 0
                && hash != null && hash.matches("[a-f0-9]{64}")
                && channel != null && channel.matches("[a-f0-9]{64}")
                && phase != null && phase.matches("downloading|ready|permission|installing|deferred")
                && (!premium || (issued > 0L && expires > issued
                && expires - issued <= 604800L));
    }
}
