/*
 * Holds one forecast day whose constructor throws on bad input, so every instance has a valid
 * yyyy-mm-dd date, bounded temperatures and an accepted condition code.
 */
package app.home;

import java.time.LocalDate;

public final class ForecastDay {
    public final String date; public final double minTemp; public final double maxTemp; public final int conditionCode;
    public ForecastDay(String date, double minTemp, double maxTemp, int conditionCode) {
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("Invalid forecast date");
        // The regex checks only the shape; parsing rejects impossible dates such as 2023-02-30
        // with DateTimeParseException.
        LocalDate.parse(date);
        // With minTemp -5 and maxTemp 3 the day passes; 4 and 2 fail because min exceeds max.
        if (!Double.isFinite(minTemp) || !Double.isFinite(maxTemp) || minTemp < -100.0 || maxTemp > 70.0 || minTemp > maxTemp || !Forecast.isPrecipitationCode(conditionCode)) throw new IllegalArgumentException("Invalid forecast day");
        this.date = date; this.minTemp = minTemp; this.maxTemp = maxTemp; this.conditionCode = conditionCode;
    }
}
