/*
 * Validated description of a placed widget. The constructor throws on the first failed check, so
 * an instance exists only after every check passes, and withWidget goes through that same
 * constructor.
 */
package app.home;

public final class WidgetSpec {
	public final String target;
	public final String extra;
	public final int kind;
	public final OwnWidget widget;
	public final int opacity;
	public final int mode;

	public WidgetSpec(final OwnWidget desiredWidget, final String desiredTarget, final String desiredExtra, final int desiredOpacity, final int desiredMode) {
		if (desiredWidget == null || desiredTarget == null || desiredExtra == null) {
			throw new IllegalArgumentException("Missing widget data");
		}
		if (!ReflowUtil.defaultBounds.contains(desiredWidget.toInfo())) {
			throw new IllegalArgumentException("Widget outside Home");
		}
		// Opacity must be an even value from 0 to 100, so 50 passes while 51 or 102 fail. Mode
		// must be 0 or 1.
		if (desiredOpacity < 0 || desiredOpacity > 100 || desiredOpacity % 2 != 0
			|| desiredMode < 0 || desiredMode > 1) {
			throw new IllegalArgumentException("Invalid widget appearance");
		}
		opacity = desiredOpacity;
		mode = desiredMode;
		widget = desiredWidget;
		kind = desiredWidget.ownWidget;
		// Only kind 8 may carry a target and an extra. Its target goes through
		// HomeModel.validateEventName, and a non-empty extra goes through HomeModel.parseDate. For
		// every other kind, both strings must be empty.
		if (kind == 8) {
			HomeModel.validateEventName(desiredTarget);
			if (!desiredExtra.isEmpty()) {
				HomeModel.parseDate(desiredExtra);
			}
		} else if (!desiredTarget.isEmpty() || !desiredExtra.isEmpty()) {
			throw new IllegalArgumentException("Unexpected widget fields");
		}
		target = desiredTarget;
		extra = desiredExtra;
	}

	/** Копия с другим виджетом того же вида; остальные параметры сохраняются. */
	public WidgetSpec withWidget(final OwnWidget replacement) {
		// The kind must stay the same because target and extra were validated for that kind.
		if (replacement.ownWidget != kind) {
			throw new IllegalArgumentException("Widget changed");
		}
		return new WidgetSpec(replacement, target, extra, opacity, mode);
	}
}
