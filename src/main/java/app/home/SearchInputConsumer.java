/*
 * Consumer whose behaviour depends on mode. Mode 0 treats the input as a Uri and hands it to
 * FilePicker.importUri. Any other mode treats it as city text for a WeatherController and starts a
 * weather search after several guard checks, each of which ends with a toast or a silent return.
 */
package app.home;

import android.net.Uri;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class SearchInputConsumer implements Consumer {
    public final Object target;
    public final int mode;

    public SearchInputConsumer(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(Object input) {
        switch(this.mode) {
            default : {
                WeatherController weatherController = (WeatherController)this.target;
                // When the controller cannot show a dialog, the input is dropped without feedback.
                if(!weatherController.canShowDialog()) {
                    return;
                }
        
                String city = ((String)input).trim();
                // Length is measured after trimming, so "  Ом " passes with 2 chars and " М" is
                // rejected.
                if(city.length() < 2) {
                    weatherController.showToast("Введите хотя бы две буквы");
                    return;
                }
        
                // A search is refused while either a refresh or another search is running.
                if(weatherController.refreshing || weatherController.searching) {
                    weatherController.showToast("Дождитесь завершения запроса");
                    return;
                }
        
                JSONObject payload = new JSONObject();
                try {
                    payload.put("city", city);
                } catch(Exception ignored) {
                    // If building the payload fails, the method returns quietly, and searching is
                    // still false because it has not been set yet.
                    return;
                }
        
                // Set before the request starts, so a repeat search is turned away by the check
                // above until something clears the flag.
                weatherController.searching = true;
                weatherController.showToast("Ищу город…");
                // The reply is handled by a WeatherActionHandler built with code 2, which selects
                // its handling path.
                weatherController.apiClient.requestWeather(
                        "weather_search",
                        payload,
                        new WeatherActionHandler(weatherController, 2));
                return;
            }
        case 0:
            ((FilePicker)this.target).importUri((Uri)input);
            return;
        }
    
    }
}
