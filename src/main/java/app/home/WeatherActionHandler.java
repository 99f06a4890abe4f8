/*
 * Serves as the callback for the weather menus, the city search replies and location results, with
 * the mode given at construction choosing the branch. onIndexSelected handles menu picks: mode 1
 * is the main weather menu, mode 3 the placement list, mode 5 a city prompt, and any other mode
 * opens the city dialog on choice 0. onResult handles search replies: mode 0 reprompts on error,
 * while the other modes toast the error and then run a queued refresh. onLocationFound turns
 * coordinates into a nearest-city request answered by a mode-0 handler. Handlers built here use
 * modes 0, 3, 4 and 6.
 */
package app.home;

import android.app.Activity;
import android.location.LocationManager;

import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherActionHandler implements ResultCallback2, IndexCallback {
    /**
     * Fixed per instance; one presenter can have several handlers at once, each in a different
     * mode.
     */
    public final int mode;
    public final WeatherController presenter;

    public WeatherActionHandler(WeatherController presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public void onIndexSelected(int choice) {
        switch (this.mode) {
            case 1:
                WeatherController controller = presenter;
                if (choice == 0) {
                    // Choice 0 toggles weather on or off and reloads state; unless a city dialog
                    // is needed, it then falls through to the forced refresh at the end.
                    controller.prefs.edit().putBoolean("weather-enabled", !controller.prefs.getBoolean("weather-enabled", false)).apply();
                    controller.loadState(false);
                    if (controller.isWeatherNeeded() && controller.loadCity() == null) {
                        controller.showCityDialog();
                        return;
                    }
                } else if (choice == 1) {
                    if (!controller.canShowDialog()) {
                        return;
                    }
                    // A second location lookup is refused while a refresh or search is still
                    // running.
                    if (controller.refreshing || controller.searching) {
                        controller.showToast("Дождитесь завершения запроса");
                        return;
                    }
                    controller.showToast("Определяю город…");
                    WeatherActionHandler locationHandler = new WeatherActionHandler(controller, 4);
                    LocationFinder finder = controller.locator;
                    // Resets the finder before each lookup: it drops the old callback and pending
                    // flag, cancels the timeout and location updates, and clears the provider
                    // list, so a result from an earlier attempt cannot reach the new handler.
                    finder.callback = null;
                    finder.pending = false;
                    finder.handler.removeCallbacks(finder.timeoutTask);
                    LocationManager locationManager = finder.locationManager;
                    if (locationManager != null) {
                        try {
                            locationManager.removeUpdates(finder.listener);
                        } catch (RuntimeException e) {
                        }
                    }
                    finder.activeProviders.clear();
                    if (finder.stopped) {
                        return;
                    }
                    // The mode-4 handler is attached only after the stopped check, so a stopped
                    // finder keeps no callback.
                    finder.callback = locationHandler;
                    Activity activity = finder.activity;
                    int permission = activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                    // 0 is the granted result; otherwise the lookup waits as pending for the
                    // permission reply, and a refused request call reports a null location at
                    // once.
                    if (permission != 0) {
                        finder.pending = true;
                        try {
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 4737);
                            return;
                        } catch (RuntimeException e2) {
                            finder.deliverLocation(null);
                            return;
                        }
                    }
                    finder.requestLocation();
                    return;
                } else if (choice == 2) {
                    controller.showCityDialog();
                    return;
                } else if (choice != 3) {
                    if (choice == 5) {
                        DialogHelper.showAcknowledge(controller.activity, "Источники погоды", "Прогноз: MET Norway (api.met.no). Города: GeoNames (geonames.org). Лицензия CC BY 4.0: creativecommons.org/licenses/by/4.0.\nДанные преобразованы в текущую температуру и прогноз на три дня. Сегодня — оставшиеся часы дня.\nТочность зависит от источника. Координаты определяются только по вашей команде; на сервер передаётся округлённое местоположение для выбора города.");
                        return;
                    }
                    String[] items = {"В строке даты", "Над часами", "Справа", "Слева"};
                    DialogHelper.showList(controller.activity, "Расположение погоды", "Положение относительно группы часов. Виджет настраивается отдельно.", items, controller.state.weatherPlacement, new WeatherActionHandler(controller, 3));
                    return;
                } else {
                    // Choice 3 refreshes only when a city is saved and otherwise asks for one
                    // first.
                    if (presenter.loadCity() == null) {
                        presenter.showCityDialog();
                        return;
                    }
                }
                controller.refreshWeather(true);
                return;
            case 3:
                WeatherController controller3 = presenter;
                IntConsumer consumer = controller3.callback;
                // When a callback is installed, the choice is forwarded to it and nothing is
                // saved.
                if (consumer != null) {
                    consumer.accept(choice);
                    return;
                }
                // The new placement is written to state and preferences before onChanged runs, so
                // listeners see the new value.
                controller3.state.weatherPlacement = choice;
                controller3.prefs.edit().putInt("weatherPlacement", choice).apply();
                controller3.onChanged.run();
                return;
            case 5:
                if (choice == 0) {
                    // Choice 0 opens the city dialog only while canShowDialog allows it; any other
                    // choice does nothing.
                    if (presenter.canShowDialog()) {
                        presenter.showCityDialog();
                        return;
                    }
                    return;
                }
                return;
            default:
                if (choice == 0) {
                    // Mode 6 from the city-not-found list lands here: index 0 is the select-city
                    // item.
                    presenter.showCityDialog();
                }
                return;
        }
    }

    @Override
    public void onResult(JSONObject result, String error) {
        switch (this.mode) {
            case 0:
                WeatherController controller = presenter;
                // The searching flag is cleared before the dialog check, so a reply that cannot be
                // shown still frees later requests.
                controller.searching = false;
                if (controller.canShowDialog()) {
                    if (error != null) {
                        controller.showCityPrompt(error);
                        return;
                    } else {
                        controller.onCitySearchResult(result);
                        return;
                    }
                }
                return;
            default:
                WeatherController controller2 = presenter;
                controller2.searching = false;
                if (controller2.canShowDialog()) {
                    if (error != null) {
                        controller2.showToast(error);
                    } else {
                        controller2.onCitySearchResult(result);
                    }
                    // A refresh queued while the search ran is started once, after the result has
                    // been handled.
                    if (controller2.refreshQueued) {
                        controller2.refreshQueued = false;
                        controller2.refreshWeather(true);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public void onLocationFound(Double lat, Double lon) {
        WeatherController controller = presenter;
        if (controller.canShowDialog()) {
            if (lat != null && lon != null) {
                try {
                    controller.searching = true;
                    // JSONObject.put throws for NaN or infinite values; that path resets searching
                    // and gives up quietly.
                    JSONObject params = new JSONObject().put("latitude", lat).put("longitude", lon);
                    // The mode-0 handler sends the nearest-city reply back into onResult's case 0.
                    controller.apiClient.requestWeather("weather_nearest", params, new WeatherActionHandler(controller, 0));
                    return;
                } catch (JSONException e) {
                    controller.searching = false;
                    return;
                }
            }
            // Reached when either coordinate is null; the list's mode-6 handler opens the city
            // dialog when index 0 is picked.
            String[] options = {"Выбрать город", "Назад"};
            DialogHelper.showList(controller.activity, "Город не определён", "ТВ не передал местоположение. Можно выбрать город вручную.", options, -1, new WeatherActionHandler(controller, 6));
        }
    }
}
