/*
 * Immutable description of one media source. The constructor rejects invalid input with
 * IllegalArgumentException and normalises the rest, so describe() can rely on the catalog lookups
 * it has already checked.
 */
package app.home;

public final class MediaSource {

   public final String id;
   public final String type;
   public final String label;
   public final int count;
   public final int intervalSeconds;
   public final String query;

   public MediaSource(String id, String type, String label, int count, int intervalSeconds) {
      this(id, type, label, count, intervalSeconds, "");
   }

   public MediaSource(String id, String type, String label, int count, int intervalSeconds, String query) {
      // Only the three listed types are accepted, with count in 1..40; a count of 0 or 41 throws.
      if (ColorUtils.isMd5Hex(id)
         && ("photo".equals(type) || "folder".equals(type) || "video".equals(type))
         && count >= 1
         && count <= 40) {
         // A non-empty query must resolve in the scene catalog for video or in the wallpaper packs
         // for photo, so a folder source always has an empty query; a null query throws.
         if (query != null
            && (
               query.isEmpty()
                  || type.equals("video") && SceneCatalog.findByName(query) != null
                  || type.equals("photo") && ColorUtils.findWallpaperPack(query) != null
            )) {
            this.id = id;
            this.type = type;
            this.label = ColorUtils.sanitizeTitle(label);
            this.count = count;
            // Intervals other than 15, 30, 60 or 300 are replaced by 30; for example 45 becomes
            // 30.
            this.intervalSeconds = intervalSeconds != 15 && intervalSeconds != 30 && intervalSeconds != 60 && intervalSeconds != 300
               ? 30
               : intervalSeconds;
            this.query = query;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   public boolean hasSource() {
      // False only for a photo source with an empty query.
      return !this.type.equals("photo") || !this.query.isEmpty();
   }

   public String describe() {
      return !this.query.isEmpty()
         ? (this.type.equals("photo") ? ColorUtils.findWallpaperPack(this.query).title : SceneCatalog.findByName(this.query).title)
         : (
            this.type.equals("video")
               ? "Видео без звука"
               : (this.type.equals("folder") ? "Слайдшоу · " + this.count + " фото" : "Своё фото")
         );
   }
}
