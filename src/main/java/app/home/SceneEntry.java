/*
 * Immutable description of one video scene, holding its title, video and preview sizes with their
 * SHA-256 hashes, and its asset paths.
 */
package app.home;

public final class SceneEntry {
    public final String previewSha256;
    public final String videoSha256;
    public final String previewPath;
    public final long sizeBytes;
    public final String sceneId;
    public final String title;
    public final long previewBytes;
    public final String videoPath;

    public SceneEntry(String sceneId, String title, long sizeBytes, String videoSha256, long previewBytes, String previewSha256) {
        this.sceneId = sceneId;
        this.title = title;
        this.sizeBytes = sizeBytes;
        this.videoSha256 = videoSha256;
        this.previewBytes = previewBytes;
        this.previewSha256 = previewSha256;
        // Both paths are built from sceneId, so "sea" gives video-scenes/sea.mp4 and
        // video-scenes/sea.jpg.
        this.videoPath = "video-scenes/" + sceneId + ".mp4";
        this.previewPath = "video-scenes/" + sceneId + ".jpg";
    }
}
