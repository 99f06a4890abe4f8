/*
 * An accessibility service that brings MainActivity back when a home activity listed by
 * AmbientListener comes to the foreground. updateHomePackages resolves the installed home
 * activities into an AmbientListener, limits the service's event packages to the ones it holds,
 * and sets ready. onAccessibilityEvent matches each window change against that map and refreshes
 * it every 30 seconds. A static instance points at the connected service.
 */
package ru.evrozo.home;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.home.AmbientListener;
import app.home.DrawUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class HomeFallbackService extends AccessibilityService {
    public static volatile HomeFallbackService instance;
    /**
     * Set false at the start of each refresh and true only after setServiceInfo succeeds; events
     * are ignored while it is false.
     */
    public volatile boolean ready;
    public long lastCheck;

    public AmbientListener homeApps;
    /**
     * -1 means no launch yet, so the first match is never held back by the two-second gap.
     */
    public long lastLaunch = -1L;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        updateHomePackages();
    }

    // Watches only the packages of the other installed home activities.
    public void updateHomePackages() {
        ready = false;
        // The time is stamped before the attempt, so a refresh that fails is retried only on an
        // event at least 30 seconds later.
        lastCheck = SystemClock.elapsedRealtime();
        try {
            PackageManager packageManager = getPackageManager();
            String myPackage = getPackageName();
            ArrayList<app.home.ChannelInfo> candidates = new ArrayList<>();
            Intent exact = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> listed = packageManager.queryIntentActivities(exact, 0);
            if (listed != null) for (ResolveInfo info : listed) DrawUtils.addResolvedActivity(candidates, info);
            // The system's current default match for the home intent is passed as well, in
            // addition to every activity the query listed.
            DrawUtils.addResolvedActivity(candidates, packageManager.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY));
            AmbientListener scan = new AmbientListener(myPackage, candidates);
            AccessibilityServiceInfo serviceInfo = getServiceInfo();
            // Without service info the event filter cannot be set, so the method returns with
            // ready still false and the previous homeApps kept.
            if (serviceInfo == null) return;
            // A sorted set collapses duplicate package names; scan.packageName is added alongside
            // the map's keys.
            TreeSet<String> packageNames = new TreeSet<String>(((TreeMap<String, ?>) scan.componentsByPackage).keySet());
            packageNames.add((String) scan.packageName);
            // Setting packageNames makes the system deliver events only from these packages.
            serviceInfo.packageNames = packageNames.toArray(new String[0]);
            setServiceInfo(serviceInfo);
            homeApps = scan;
            ready = true;
        } catch (RuntimeException error) { homeApps = null; }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // The preference defaults to true, so interception stays on until something writes false.
        if (!getSharedPreferences("home-control", MODE_PRIVATE).getBoolean("allow-intercept", true)) return;
        long now = SystemClock.elapsedRealtime();
        // Example: with lastCheck at 10000 ms, an event at 40000 ms triggers a refresh; if that
        // refresh fails, ready is false and this event is dropped.
        if (now - lastCheck >= 30000L) updateHomePackages();
        if (!ready || homeApps == null || event.getPackageName() == null || event.getClassName() == null) return;
        String packageName = event.getPackageName().toString();
        String className = event.getClassName().toString();
        // Another home activity came to the front: bring this launcher back.
        Set<?> components = (Set<?>) ((TreeMap<String, ?>) homeApps.componentsByPackage).get(packageName);
        // A listed package only counts when the exact window class is one of its components, so
        // other windows of that app are left alone.
        if (components == null || !components.contains(AmbientListener.componentKey(packageName, className))) return;
        // Example: after a launch at 4000 ms, an event at 5500 ms is dropped, and one at 6000 ms
        // may launch again.
        if (lastLaunch >= 0 && now - lastLaunch < 2000) return;
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP with CLEAR_TOP
        // reuses an existing MainActivity instead of stacking a copy.
        Intent home = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // lastLaunch advances only when startActivity succeeds, so a failed attempt can be retried
        // on the next event.
        try { startActivity(home); lastLaunch = now; } catch (RuntimeException ignored) {}
    }

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        ready = false;
        // Only the service that set instance clears it, so an older service shutting down does not
        // wipe a newer connected one.
        if (instance == this) instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        ready = false;
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
