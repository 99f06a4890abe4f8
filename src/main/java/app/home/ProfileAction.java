/*
 * Applies one edit to a HomeConfig through the ResultCallback interface, with value as its
 * argument. Kind 0 stores a control order on the active profile. Kind 1 creates and activates a
 * new profile named value, and any other kind deletes the profile named value. The count checks
 * throw IllegalArgumentException before any change is made.
 */
package app.home;

import java.util.ArrayList;

public final class ProfileAction implements ResultCallback {
    public final int kind;
    public final String value;

    public ProfileAction(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void onResult(HomeConfig config) {
        switch (this.kind) {
            case 0:
                config.findProfile(config.activeProfile).params.put(
                        "controlOrder", this.value);
                config.findProfile(config.activeProfile).params.put(
                        "extraControlLayout", "true");
                return;
            case 1: {
                // The trimmed name is the one both validated and stored.
                String trim = this.value.trim();
                ArrayList list = config.profiles;
                // With 8 profiles already present creation fails, so this path never produces more
                // than 8.
                if (list.size() >= 8) {
                    throw new IllegalArgumentException("Можно создать до 8 профилей");
                }
                config.checkProfileName(trim, null);
                // The new profile starts from the active profile's params, and the loop below then
                // overrides the extras and the package strings.
                ParamSet created = new ParamSet(HomeConfig.randomId(), trim, config.findProfile(config.activeProfile).params);
                // A new profile starts with all extras switched off
                for (String key : new String[]{"extraWidgetHome", "extraTvEnabled", "extraBenchmark", "extraAutoStart", "extraAutoLast", "extraMusic", "extraWallRotation", "extraAppClose", "extraPip", "extraVpnDirect", "extraStatusLayout", "extraControlLayout"}) {
                    created.params.put(key, "false");
                }
                created.params.put("extraTvPackage", "");
                created.params.put("extraAutoPackage", "");
                created.params.put("extraClosePackages", "");
                created.params.put("extraVpnTunnel", "");
                list.add(created);
                config.activeProfile = created.name;
                return;
            }
            default: {
                config.findProfile(this.value);
                ArrayList profiles = config.profiles;
                // Removing the only profile would leave nothing to activate, so it is refused.
                if (profiles.size() == 1) {
                    throw new IllegalArgumentException("Последний профиль удалить нельзя");
                }
                // Schedules that point at the deleted profile go with it, and if it was active,
                // the first remaining profile takes over.
                profiles.removeIf(new FilterPredicate(this.value, 0));
                config.schedules.removeIf(new FilterPredicate(this.value, 1));
                if (config.activeProfile.equals(this.value)) {
                    config.activeProfile = ((ParamSet) profiles.get(0)).name;
                    return;
                }
                return;
            }
        }
    }
}
