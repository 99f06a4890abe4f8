package app.home;

/** Одна найденная запись RUTUBE: id видео, длительность в секундах и название. */
public final class ActivityResult {
    public final String videoId;
    public final int durationSeconds;
    public final String title;

    public ActivityResult(String videoId, int durationSeconds, String title) {
        this.videoId = videoId;
        this.durationSeconds = durationSeconds;
        this.title = title;
    }
}
