/*
 * Opens live TV from the home screen. launchTvInput first tries a user-chosen TV app stored in
 * preferences. It then looks for system activities that view the channel list, falling back to
 * three known TV packages. One match starts directly, several open a chooser dialog, and none ends
 * in a toast; isLaunchable filters every candidate to enabled, exported activities of system apps
 * the caller may start.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvContract;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class TvLauncher {
    public final Activity activity;
    /**
     * Default for the extra TV option when its preference is unset.
     */
    public final boolean tvEnabled;

    public TvLauncher(Activity activity, boolean tvEnabled) {
        this.activity = activity;
        this.tvEnabled = tvEnabled;
    }

    public final void launchTvInput(String inputId) {
        Activity activity = this.activity;
        // A null input means a general TV request, the only case where the user's preferred TV app
        // is tried.
        if (inputId == null) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            boolean enabled = BenchmarkHost.readBoolean(prefs, tvEnabled, "extraTvEnabled");
            if (enabled) {
                String tvPkg = BenchmarkHost.readString(activity.getPreferences(Context.MODE_PRIVATE), "extraTvPackage");
                Intent tvLaunchIntent = BenchmarkHost.launchIntentFor(activity, tvPkg);
                if (tvLaunchIntent != null) {
                    try {
                        activity.startActivity(tvLaunchIntent);
                        return;
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                    }
                }
                // Reached when the chosen app has no launch intent or fails to start; after the
                // long toast, the system lookup below still runs.
                Toast.makeText(activity, "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0422\u0412-\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0432\u044b\u0431\u043e\u0440 \u0432 \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044f\u0445.", Toast.LENGTH_LONG).show();
            }
        }
        PackageManager pm = activity.getPackageManager();
        // Without an input, the whole channel list is opened; with one, only the channels of that
        // input.
        Uri target = inputId == null ? TvContract.Channels.CONTENT_URI : TvContract.buildChannelsUriForInput(inputId);
        Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(target, "vnd.android.cursor.dir/channel");

        // Keyed by component so an activity listed twice appears once, while insertion order keeps
        // the query's order for the chooser.
        LinkedHashMap<ComponentName, Intent> candidates = new LinkedHashMap<>();
        // A SecurityException from the query leaves the map empty, so the package fallback runs.
        try {
            for (ResolveInfo resolved : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (isLaunchable(resolved.activityInfo)) {
                    ComponentName component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                    candidates.put(component, new Intent(intent).setComponent(component));
                }
            }
        } catch (SecurityException ignored) {
        }

        // No channel viewer found: try each listed package, preferring its Leanback launch intent
        // over the regular one and storing that intent as is.
        if (candidates.isEmpty()) {
            String[] packages = new String[]{
                    "com.android.tv",
                    "com.google.android.tv",
                    "com.mediatek.wwtv.tvcenter"
            };
            for (String pkg : packages) {
                Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) {
                    launch = pm.getLaunchIntentForPackage(pkg);
                }
                if (launch == null) continue;
                ResolveInfo resolved = pm.resolveActivity(launch, 0);
                if (resolved != null && isLaunchable(resolved.activityInfo)) {
                    ComponentName component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                    candidates.put(component, launch);
                }
            }
        }

        // A single candidate starts without asking; if the start throws, control falls through to
        // the not-found toast.
        if (candidates.size() == 1) {
            try {
                Intent launch = candidates.values().iterator().next();
                activity.startActivity(launch);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        } else if (candidates.size() > 1) {
            ArrayList<Intent> launches = new ArrayList<>(candidates.values());
            ArrayList<String> names = new ArrayList<>();
            for (Intent launch : launches) {
                // Fallback label, kept when the package cannot be resolved.
                String label = "\u0422\u0412-\u043a\u0430\u043d\u0430\u043b\u044b";
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(launch.getComponent().getPackageName(), 0);
                    label = pm.getApplicationLabel(applicationInfo).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                names.add(label);
            }
            String[] labels = names.toArray(new String[0]);
            // launches and labels share one order, index for index; the dialog handler is created
            // with kind 3 and the launches list.
            IndicatorDialogListener handler = new IndicatorDialogListener(this, launches, 3);
            DialogHelper.showList(this.activity, "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0422\u0412-\u043a\u0430\u043d\u0430\u043b\u044b", null, labels, -1, handler);
            return;
        }

        // Reached when no candidate exists or the only candidate failed to start.
        Toast.makeText(activity, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u0422\u0412 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0422\u0412-\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0447\u0435\u0440\u0435\u0437 \u00ab\u0412\u0441\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u00bb \u0438\u043b\u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 TV/Source \u043d\u0430 \u043f\u0443\u043b\u044c\u0442\u0435.", Toast.LENGTH_LONG).show();
    }

    /**
     * Requires a named, exported, enabled activity in an enabled application.
     */
    public final boolean isLaunchable(ActivityInfo activityInfo) {
        if (activityInfo == null || activityInfo.name == null || !activityInfo.exported || !activityInfo.enabled) {
            return false;
        }
        ApplicationInfo applicationInfo = activityInfo.applicationInfo;
        // Only system apps or updated system apps qualify.
        if (applicationInfo == null || !applicationInfo.enabled || (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
            return false;
        }
        // An activity guarded by a permission qualifies only when this app holds it; 0 is
        // PackageManager.PERMISSION_GRANTED.
        return activityInfo.permission == null || this.activity.checkSelfPermission(activityInfo.permission) == 0;
    }
}
