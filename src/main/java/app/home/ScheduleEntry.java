/*
 * Holds a named, titled schedule slot whose constructor rejects invalid ids, day masks and times.
 */
package app.home;

/** A validated schedule row. */
public final class ScheduleEntry {
    public final String name;
    public String title;
    public int daysMask;
    public int minuteOfDay;
    public boolean enabled;

    public ScheduleEntry(String name, String title, int daysMask, int minuteOfDay, boolean enabled) {
        this.name = name;
        this.title = title;
        this.daysMask = daysMask;
        this.minuteOfDay = minuteOfDay;
        this.enabled = enabled;
        HomeConfig.validateId(name);
        HomeConfig.validateId(title);
        // daysMask needs at least one of seven bits set (1 to 127, with 127 for every day).
        // minuteOfDay runs 0 to 1439, so 23:59 is 1439 and 24:00 throws.
        if (daysMask < 1 || daysMask > 127
                || minuteOfDay < 0 || minuteOfDay >= 24 * 60) {
            throw new IllegalArgumentException("Неверное время или дни расписания");
        }
    }
}
