/*
 * Thin static wrappers around RoleManager for ROLE_HOME. They build the system intent that asks
 * the user for the role, and check whether the role exists on the device and whether this app
 * holds it.
 */
package app.home;

import android.app.role.RoleManager;
import android.content.Intent;

/** RoleManager calls for the home role. */
public abstract class HomeRoleHelper {
    public static Intent createHomeRoleIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
    }

    public static boolean isHomeRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_HOME);
    }

    public static boolean isHomeRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
    }
}
