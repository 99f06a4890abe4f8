/*
 * Builds a short temperature label from a TextEntry, with a Russian-locale time or date suffix in
 * the system time zone.
 */
package app.home;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class WeatherFormatter {
    public static final DateTimeFormatter dateFormat;
    public static final DateTimeFormatter timeFormat;

    static {
        Locale russian = Locale.forLanguageTag("ru");
        timeFormat = DateTimeFormatter.ofPattern("HH:mm", russian);
        dateFormat = DateTimeFormatter.ofPattern("d MMM", russian);
    }

    public static String formatTemperature(TextEntry entry, long now) {
        if (entry == null || entry.text.isEmpty()) {
            return "";
        }
        int level = entry.level;
        if (level == 1 || level == 2) {
            return "";
        }
        Double score = entry.score;
        long timestamp = entry.timestamp;
        // A status text replaces the number when the score is missing or not finite, the timestamp
        // is not above zero or is more than 300000 ms ahead of now, or level is 6. Level 3 gets
        // the updating text, and the others get the no-data text.
        if (score == null || !Double.isFinite(score) || timestamp <= 0 || timestamp > 300000 + now || level == 6) {
            return level == 3 ? "· обновление…" : "· нет данных";
        }
        long degrees = Math.round(score.doubleValue());
        // Only positive values get a plus sign: 12.6 shows as "+13°", and -0.4 rounds to 0 and
        // shows as "0°".
        String temperature = (degrees > 0 ? "+" : "") + degrees + "°";
        if (level == 4) {
            return temperature;
        }
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime weatherTime = Instant.ofEpochMilli(timestamp).atZone(zone);
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
        // A reading from the same local day shows its time, and an older one shows its day and
        // short month.
        if (weatherTime.toLocalDate().equals(current.toLocalDate())) {
            return temperature + " в " + timeFormat.format(weatherTime);
        }
        return temperature + " за " + dateFormat.format(weatherTime);
    }
}
