/*
 * Listens for shared-preference changes and makes the weather controller refresh by calling its
 * onResume, but only for the widget and weather keys. Changes to any other key, including a null
 * key, are ignored.
 */
package app.home;

import android.content.SharedPreferences;

public final class PrefsChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
   public final WeatherController owner;

   public PrefsChangeListener(WeatherController owner) {
      this.owner = owner;
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
      WeatherController controller = this.owner;
      if("widgets".equals(key) || "weather-enabled".equals(key) || "weather-city".equals(key)) {
         controller.onResume();
      }

   }
}
