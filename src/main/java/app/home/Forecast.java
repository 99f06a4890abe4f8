/*
 * An immutable weather forecast of one to three consecutive days, tied to a time zone and a
 * creation time. The constructor validates the zone id, timestamp and day sequence. findDay later
 * returns a day only while the forecast is fresh. Static helpers format temperatures and classify
 * weather codes.
 */
package app.home;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Forecast {
    /**
     * EMPTY has no days, so findDay always returns null for it.
     */
    public static final Forecast EMPTY = new Forecast();

    public final long createdAt;
    public final ZoneId zone;
    public final List days;

    public Forecast() {
        createdAt = 0L;
        zone = ZoneOffset.UTC;
        days = Collections.emptyList();
    }

    public Forecast(String zoneId, long createdAt, ArrayList days) {
        // The pattern check runs before ZoneId.of, but an id that passes it and names no known
        // zone still makes ZoneId.of throw DateTimeException.
        if (zoneId.length() > 64
                || !zoneId.matches("[A-Za-z0-9_+/-]+")
                || createdAt <= 0L
                || days.isEmpty()
                || days.size() > 3) {
            throw new IllegalArgumentException("Invalid forecast");
        }
        this.zone = ZoneId.of(zoneId);
        this.createdAt = createdAt;
        // Today is taken in the forecast's own zone, not the device zone.
        LocalDate today =
                Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate();
        LocalDate previous = null;
        ArrayList safe = new ArrayList();
        Iterator iterator = days.iterator();
        while (iterator.hasNext()) {
            ForecastDay day = (ForecastDay) iterator.next();
            if (day == null) {
                throw new IllegalArgumentException("Missing forecast day");
            }
            LocalDate date = LocalDate.parse(day.date);
            // The first day must be yesterday or today relative to createdAt, and each later day
            // exactly one day after the previous one. Example: created on local day D, a list of
            // D-1, D, D+1 is accepted, while D, D+2 is rejected. LocalDate.parse needs ISO
            // yyyy-MM-dd and throws otherwise.
            if ((previous == null
                            && (date.isBefore(today.minusDays(1L)) || date.isAfter(today)))
                    || (previous != null && !date.equals(previous.plusDays(1L)))) {
                throw new IllegalArgumentException("Unexpected forecast sequence");
            }
            safe.add(day);
            previous = date;
        }
        // Days are copied into a new list and wrapped, so later changes to the caller's list do
        // not reach this object.
        this.days = Collections.unmodifiableList(safe);
    }

    public static String formatTemperature(double temperature) {
        // Only positive results get a plus sign, and negatives carry their own minus. Example: 2.5
        // rounds to 3, giving "+3°"; -0.4 rounds to 0, giving "0°".
        long rounded = Math.round(temperature);
        return (rounded > 0L ? "+" : "") + rounded + "°";
    }

    public static boolean isPrecipitationCode(int code) {
        // True only for 0 through 3 and the codes listed below; any other value, including a
        // negative one, gives false.
        return (code >= 0 && code <= 3)
                || code == 45
                || code == 48
                || code == 51
                || code == 53
                || code == 55
                || code == 56
                || code == 57
                || code == 61
                || code == 63
                || code == 65
                || code == 66
                || code == 67
                || code == 71
                || code == 73
                || code == 75
                || code == 77
                || code == 80
                || code == 81
                || code == 82
                || code == 85
                || code == 86
                || code == 95
                || code == 96
                || code == 99;
    }

    /**
     * The offset range 0..2 matches the three-day maximum of the list.
     */
    public final LocalDate dateAt(long timestamp, int offset) {
        if (offset < 0 || offset > 2) {
            throw new IllegalArgumentException("Forecast offset");
        }
        return Instant.ofEpochMilli(timestamp).atZone(this.zone).toLocalDate().plusDays(offset);
    }

    public final ForecastDay findDay(long timestamp, int offset) {
        // Days are matched by comparing the requested date's ISO string with each stored date
        // string. Example: a timestamp two hours after createdAt with offset 1 asks for tomorrow
        // in the zone, and the result is null when the list ends before that date.
        LocalDate requested = dateAt(timestamp, offset);
        long delta = timestamp - this.createdAt;
        // Прогноз годен от 5 минут до его создания до 12 часов после.
        if (this.days.isEmpty()
                || delta < -300000L
                || delta > 43200000L) {
            return null;
        }
        Iterator iterator = this.days.iterator();
        while (iterator.hasNext()) {
            ForecastDay day = (ForecastDay) iterator.next();
            if (day.date.equals(requested.toString())) {
                return day;
            }
        }
        return null;
    }
}
