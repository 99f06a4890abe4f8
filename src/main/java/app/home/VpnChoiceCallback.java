/*
 * Handles an index picked from a VPN list, with mode choosing between two menus. Both branches
 * reload the ProfileStore and act only while this profile is still active and the stored VPN
 * settings still match, so a stale choice does nothing. Mode 0 sends a WireGuard tunnel command.
 * Any other mode toggles direct control, asks for a tunnel name, or opens the VPN client.
 */
package app.home;

public final class VpnChoiceCallback implements IndexCallback {
	public final int mode;
	public final SystemPackages host;
	public final String profile;
	public final String pkg;

	public VpnChoiceCallback(final SystemPackages a, final String p, final String pk, final int mode) {
		this.mode = mode;
		host = a;
		profile = p;
		pkg = pk;
	}

	@Override
	public void onIndexSelected(int index) {
		switch (mode) {
			case 0: {
				final SystemPackages c = host;
				if (!c.isDirectControl()) {
					break;
				}
				final com.google.zxing.qrcode.encoder.ProfileStore p = new com.google.zxing.qrcode.encoder.ProfileStore(c.getPrefs());
				p.load();
				if (profile.equals(((HomeConfig) p.data).activeProfile) && "com.wireguard.android".equals(c.prefs.getString("vpnPackage", ""))) {
					final String active = BenchmarkHost.readString(c.getPrefs(), "extraVpnTunnel");
					// In this mode pkg is compared with the stored extraVpnTunnel value and passed
					// as the tunnel to the intent builder. Index 0 is passed as true, and any
					// other index as false.
					if (pkg.equals(active)) {
						final android.content.Intent command = c.buildWireGuardTunnelIntent(pkg, index == 0);
						// A null intent and a missing control permission end the same way: a toast
						// and no broadcast.
						if (command == null || c.activity.checkSelfPermission("com.wireguard.android.permission.CONTROL_TUNNELS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
							c.showToast("Разрешение управления недоступно");
							break;
						}
						try {
							c.activity.sendBroadcast(command);
							c.showToast("Команда передана WireGuard. Фактическое VPN-подключение показывает щит в tvOS HOME.");
						} catch (RuntimeException ignored) {
							c.showToast("WireGuard не принял команду. Проверьте разрешение управления.");
						}
					}
				}
				break;
			}
			default: {
				final SystemPackages c = host;
				if (!HomeUtils.hasValidLicense(c.activity)) {
					break;
				}
				final com.google.zxing.qrcode.encoder.ProfileStore p = new com.google.zxing.qrcode.encoder.ProfileStore(c.getPrefs());
				p.load();
				if (!profile.equals(((HomeConfig) p.data).activeProfile) || !pkg.equals(c.prefs.getString("vpnPackage", ""))) {
					break;
				}
				// Index 0 flips the stored direct control flag for this profile and then calls
				// openSelectedVpn. Index 1 opens the tunnel name prompt, but only for WireGuard.
				// Every other case falls through to launching pkg.
				if (index == 0) {
					c.storeProfileValue(profile, "extraVpnDirect", Boolean.toString(!c.isDirectControl()));
					c.openSelectedVpn();
				} else if ("com.wireguard.android".equals(pkg) && index == 1) {
					final String active = BenchmarkHost.readString(c.getPrefs(), "extraVpnTunnel");
					final SettingsConsumer save = new SettingsConsumer(c, profile, 6);
					DialogHelper.showTextInput(c.activity, "Имя туннеля WireGuard", "Введите имя точно как в WireGuard. Только имя, без ссылки, конфигурации или ключей.", active, 15, save);
				} else {
					final android.content.Intent launch = c.buildLaunchIntent(pkg);
					// A null launch intent is skipped without a message, and only a failing
					// startActivity shows a toast.
					if (launch != null) {
						try {
							c.activity.startActivity(launch);
						} catch (RuntimeException ignored) {
							c.showToast("Не удалось открыть VPN-клиент");
						}
					}
				}
				break;
			}
		}
	}
}
