/*
 * Applies dialog results to CinemaHub. Kind 0 stores the chosen cinema app. Any other kind maps a
 * checkbox array onto FilmCatalog genre keys by index, then saves them as a comma-joined string
 * and reloads recommendations.
 */
package app.home;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class SettingsConsumer2 implements Consumer {
    public final CinemaHub owner;
    public final int kind;

    public SettingsConsumer2(CinemaHub owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                this.owner.preferences.edit().putString("cinemaApp", (String)value).apply();
                return;
            default:
                boolean[] genres = (boolean[])value;
                CinemaHub hub = this.owner;
                hub.getClass();
                ArrayList selected = new ArrayList<>();
                // genres must not be longer than FilmCatalog.genreKeys; for example, checks at
                // indexes 0 and 2 save the first and third keys joined by a comma.
                for (int i = 0; i < genres.length; i++) {
                    if (genres[i]) {
                        selected.add(FilmCatalog.genreKeys[i]);
                    }
                }
                // An all-false array shows a toast and reopens the genre dialog instead of saving
                // an empty list.
                if (selected.isEmpty()) {
                    hub.showToast("Выберите хотя бы один жанр");
                    hub.showGenreDialog();
                } else {
                    hub.preferences.edit().putString("cinemaGenres", String.join(",", selected)).apply();
                    hub.loadRecommendations(false);
                }
                return;
        }
    }
}
