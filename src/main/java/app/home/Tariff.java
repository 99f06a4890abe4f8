/*
 * Holds one tariff plan as immutable values, checked on construction.
 */
package app.home;

public final class Tariff {
   public final String name;
   public final long price;
   public final int limit;
   public final int level;

   public Tariff(String name, long price, int limit, int level) {
      // The name check runs before the numeric ranges are checked.
      TariffCatalog.checkPlanName(name);
      // Valid values: price 100..100000000, limit 0..1200, level 1..10, all inclusive. For
      // example, price 99 or level 0 throws.
      if(price < 100L || price > 100000000L || limit < 0 || limit > 1200 || level < 1 || level > 10) {
         throw new IllegalArgumentException("Invalid tariff");
      } else {
         this.name = name;
         this.price = price;
         this.limit = limit;
         this.level = level;
      }
   }
}
