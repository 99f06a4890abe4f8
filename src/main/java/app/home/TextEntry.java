/*
 * Immutable record whose constructor normalises its inputs. Text and subtitle are trimmed, with
 * null becoming empty, and a null style becomes Forecast.EMPTY.
 */
package app.home;

public final class TextEntry {
    public final String text;
    public final Double score;
    public final String subtitle;
    public final long timestamp;
    public final int level;
    public final Forecast style;
	public final int flags;
	public final boolean visible;

	public TextEntry(String token, Double weekday, String title, long epochMillis,
                     int year, int genre, boolean timestampKnown, Forecast styleData) {
        text = token == null ? "" : token.trim();
        score = weekday;
        subtitle = title == null ? "" : title.trim();
        timestamp = epochMillis;
		// A year of 0 is stored as 6; any other value, negatives included, is kept as given.
		level = year == 0 ? 6 : year;
        flags = genre;
        visible = timestampKnown;
        style = styleData == null ? Forecast.EMPTY : styleData;
	}

	/**
	 * Short form with no score, an empty subtitle, timestamp 0, flags -1, visible true and the
	 * empty style.
	 */
	public TextEntry(String token, int year) {
        this(token, null, "", 0L, year, -1, true, Forecast.EMPTY);
	}
}
