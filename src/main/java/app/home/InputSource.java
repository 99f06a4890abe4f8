/*
 * Immutable TV input entry; a null or blank label falls back to a default caption, and any other
 * label is trimmed.
 */
package app.home;

public final class InputSource {
	public final String title;
	public final String url;
	public final String label;

	public InputSource(String title, String url, String label) {
		this.title = title;
		this.url = url;
		this.label = label == null || label.trim().isEmpty() ? "Вход ТВ" : label.trim();
	}
}
