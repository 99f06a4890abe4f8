/*
 * Mutable holder of an app component, its label and enabled flag.
 */
package app.home;

import android.content.ComponentName;

public final class AppShortcut {
    public ComponentName component;
    public String label;
    public boolean enabled;
}
