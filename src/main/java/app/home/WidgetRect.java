/*
 * Immutable rectangle that must lie inside a 1920 by 1080 area, with inclusive containment and
 * gap-based proximity tests.
 */
package app.home;

public final class WidgetRect {

   public final int left;
   public final int top;
   public final int width;
   public final int height;

   public WidgetRect(int left, int top, int width, int height) {
      // Sums are computed in long so a huge left plus width cannot wrap around; for example left
      // 1900 with width 20 is accepted (right 1920), but width 21 throws.
      if (left < 0 || top < 0 || width < 1 || height < 1 || (long)left + (long)width > 1920L || (long)top + (long)height > 1080L) {
         throw new IllegalArgumentException("Invalid widget rectangle");
      } else {
         this.left = left;
         this.top = top;
         this.width = width;
         this.height = height;
      }
   }

   public int right() {
      return this.left + this.width;
   }

   public int bottom() {
      return this.top + this.height;
   }

   public boolean contains(WidgetRect other) {
      return other.left >= this.left
         && other.top >= this.top
         && other.right() <= this.right()
         && other.bottom() <= this.bottom();
   }

   public boolean isNearby(WidgetRect other, int gap) {
      if (gap >= 0 && gap <= 128) {
         // Edges are compared strictly, so rectangles that only touch count as nearby only when
         // gap is above zero: a right edge of 100 against a left edge of 100 fails with gap 0 and
         // passes with gap 1.
         return (long)this.left < (long)(other.right() + gap)
            && (long)this.right() + (long)gap > (long)other.left
            && (long)this.top < (long)(other.bottom() + gap)
            && (long)this.bottom() + (long)gap > (long)other.top;
      } else {
         throw new IllegalArgumentException("Invalid clearance");
      }
   }
}
