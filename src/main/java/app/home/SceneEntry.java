package app.home;

public final class SceneEntry {
    public final String category;
    public final String description;
    public final String previewPath;
    public final long sizeBytes;
    public final String sceneId;
    public final String title;
    public final long updatedAt;
    public final String videoPath;

    public SceneEntry(String sceneId, String title, long sizeBytes, String description, long updatedAt, String category) {
        this.sceneId = sceneId;
        this.title = title;
        this.sizeBytes = sizeBytes;
        this.description = description;
        this.updatedAt = updatedAt;
        this.category = category;
        // Both paths come from sceneId, e.g. "abc" gives video-scenes/abc.mp4 and
        // video-scenes/abc.jpg.
        this.videoPath = "video-scenes/" + sceneId + ".mp4";
        this.previewPath = "video-scenes/" + sceneId + ".jpg";
    }
}
