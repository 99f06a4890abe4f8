/*
 * Builds an in-memory film catalog from three bundled asset tables and throws IOException on
 * malformed or unmatched rows. Two metadata tables, keyed by the second and third columns, supply
 * a link and a comma list of genres. Each row of the main table becomes an Entry filed under one
 * of five category lists. Its genre keys and link are stored both per Entry object and per key.
 */
package app.home;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

public final class FilmCatalog {
    public static final String[] genreNames = {"Боевик", "Приключения", "Анимация", "Комедия", "Криминал", "Документальное",
            "Драма", "Семейное", "Фэнтези", "Историческое", "Ужасы", "Музыкальное", "Детектив",
            "Романтика", "Фантастика", "Триллер", "Военное", "Вестерн"};
    public static final String[] genreKeys = {"action", "adventure", "animation", "comedy", "crime", "documentary",
            "drama", "family", "fantasy", "history", "horror", "music", "mystery", "romance",
            "sciencefiction", "thriller", "war", "western"};
    /**
     * Keyed by object identity, so only the same Entry instance finds its values.
     */
    public final IdentityHashMap<Entry, String> filmLinks = new IdentityHashMap<>();
    public final IdentityHashMap<Entry, HashSet<String>> filmGenreSets = new IdentityHashMap<>();
    public final HashMap<String, HashSet<String>> genresByKey = new HashMap<>();
    public final HashMap<String, String> linksByKey = new HashMap<>();
    public final ArrayList<ArrayList<Entry>> filmsByCategory = new ArrayList<>();

    public FilmCatalog(DispatchListener source) throws IOException {
        HashMap<String, String> genres = readMetadata(source, "movie-genres.tsv");
        HashMap<String, String> links = readMetadata(source, "film-links.tsv");
        // Only five lists exist, so filmsByCategory.get(id) needs a category index from 0 to 4.
        for (int i = 0; i < 5; i++) filmsByCategory.add(new ArrayList<>());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ((AssetManager) source.target).open("evening.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so "a\tb\tc\t" splits into four parts
                // and a trailing tab counts as a field.
                String[] parts = line.split("\t", -1);
                if (parts.length != 4 || !parts[2].matches("[0-9]{4}")) throw new IOException("Invalid film");
                String category = parts[0].equals("Захватывающий триллер") ? "Триллер" : parts[0];
                // The index comes from HomeUtils.genreNames, not from this class's genreNames.
                int id = Arrays.asList(HomeUtils.genreNames).indexOf(category);
                String key = parts[1] + "|" + parts[2];
                String film = links.get(key);
                String entryGenres = genres.get(key);
                // An empty link is accepted; a non-empty one must be 1 to 10 digits without a
                // leading zero, so "0123" fails.
                if (id < 0 || film == null || !film.isEmpty() && !film.matches("[1-9][0-9]{0,9}")
                        || entryGenres == null) throw new IOException("Invalid catalog");
                Entry entry = new Entry(parts[1], parts[2], parts[3]);
                HashSet<String> keys = new HashSet<>();
                // Items are not trimmed, so a space after a comma makes the genre unknown.
                for (String item : entryGenres.split(",")) {
                    int genre = -1;
                    for (int g = 0; g < 18; g++) {
                        if (genreNames[g].equalsIgnoreCase(item)) { genre = g; break; }
                    }
                    // Adjective forms that equalsIgnoreCase cannot match against the stored names
                    // are mapped to family (7) and music (11).
                    if (genre < 0 && item.equals("семейный")) genre = 7;
                    if (genre < 0 && item.equals("музыкальный")) genre = 11;
                    if (genre < 0) throw new IOException("Unknown film genre");
                    keys.add(genreKeys[genre]);
                }
                filmGenreSets.put(entry, keys);
                filmLinks.put(entry, film);
                genresByKey.put(key, keys);
                linksByKey.put(key, film);
                filmsByCategory.get(id).add(entry);
            }
        }
    }

    public static HashMap<String, String> readMetadata(DispatchListener source, String name) throws IOException {
        HashMap<String, String> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ((AssetManager) source.target).open(name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t", -1);
                // put returns the earlier value for a repeated key, so duplicate rows fail as well
                // as rows without exactly three fields.
                if (parts.length != 3 || result.put(parts[0] + "|" + parts[1], parts[2]) != null) {
                    throw new IOException("Invalid metadata");
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds a key in the same "a|b" shape from the entry's title and source.
     */
    public String linkFor(Entry entry) { return linksByKey.get(entry.title + "|" + entry.source); }

}
