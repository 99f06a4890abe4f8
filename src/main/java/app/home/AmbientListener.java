package app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One class, several roles, picked by the constructor: the free space for a widget, the cinema
 * catalogue from the server, a cached film pick, the message sink of the screensaver view and the
 * list of other home screens.
 */
public final class AmbientListener implements ResultListener {
    // Widget space.
    public List<WidgetRect> fixedAreas = Collections.emptyList();
    public List<OwnWidget> widgetAreas = Collections.emptyList();
    // Cinema catalogue: the films and the source mode.
    public final List<Snapshot> snapshots;
    public final Object summary;
    // Cached pick: the films and their "title|year" → kinopoisk id map.
    public final Entry[] films;
    public final Map<String, String> filmIds;
    // Screensaver message sink.
    public final AmbientBackground owner;
    public final Context context;
    // Home screens of other apps: package → component keys.
    public final Object packageName;
    public final Object componentsByPackage;
    public final Object entries;

    /** Пустое место для виджета; препятствия задаёт вызывающий. */
    public AmbientListener() {
        this(null, null, null, null, null, null, null);
    }

    public AmbientListener(List<Snapshot> films, String mode) {
        this(Collections.unmodifiableList(new ArrayList<>(films)), mode, null, null, null, null, null);
    }

    public AmbientListener(Entry[] films, Map<String, String> filmIds) {
        this(null, null, films.clone(), Collections.unmodifiableMap(new HashMap<>(filmIds)), null, null, null);
    }

    public AmbientListener(AmbientBackground owner, Context context) {
        this(null, null, null, null, owner, context, null);
    }

    /**
     * Keeps the enabled home activities of other packages, by package, with both the activity and
     * its alias target as component keys.
     */
    public AmbientListener(String myPackage, List<ChannelInfo> candidates) {
        this(null, null, null, null, null, null, myPackage);
        for (ChannelInfo info : candidates) addHome(info);
    }

    private AmbientListener(List<Snapshot> snapshots, Object summary, Entry[] films, Map<String, String> filmIds,
                            AmbientBackground owner, Context context, String packageName) {
        this.snapshots = snapshots;
        this.summary = summary;
        this.films = films;
        this.filmIds = filmIds;
        this.owner = owner;
        this.context = context;
        this.packageName = packageName;
        TreeMap<String, TreeSet<String>> components = new TreeMap<>();
        this.componentsByPackage = components;
        this.entries = components;
    }

    public static String componentKey(String packageName, String className) {
        return packageName + "/" + className;
    }

    /** Adds one candidate home activity (ChannelInfo as DrawUtils.addResolvedActivity fills it). */
    private void addHome(ChannelInfo info) {
        // title = package, url = activity, imageUrl = alias target, visible = enabled.
        if (info.title == null || info.url == null || info.title.equals(packageName) || !info.visible) return;
        TreeMap<String, TreeSet<String>> components = (TreeMap<String, TreeSet<String>>) componentsByPackage;
        TreeSet<String> keys = components.computeIfAbsent(info.title, k -> new TreeSet<>());
        keys.add(componentKey(info.title, info.url));
        if (info.imageUrl != null) keys.add(componentKey(info.title, info.imageUrl));
    }

    // ---- Widget space ----

    /**
     * 1 free; 2 outside the widget area; 3 closer than 24 px to a fixed area (clock, controls);
     * 4 closer than 16 px to another widget.
     */
    public int canPlace(OwnWidget widget) {
        WidgetRect rect = widget.toInfo();
        if (!ReflowUtil.defaultBounds.contains(rect)) return 2;
        for (WidgetRect area : fixedAreas) if (rect.isNearby(area, 24)) return 3;
        for (OwnWidget other : widgetAreas) if (rect.isNearby(other.toInfo(), 16)) return 4;
        return 1;
    }

    // ---- Cinema catalogue ----

    /**
     * Up to five films of the category. Watched and disliked films and titles in seen are left
     * out. Films not shown recently come first, then those sharing a saved genre, then by the
     * category rank; ties are shuffled.
     */
    public List<Snapshot> buildList(int category, String genres, List<String> seen, HomeModel marks, Random random,
                                    ArrayList<String> recent) {
        Set<String> liked = new HashSet<>(Arrays.asList(genres.split(",")));
        HashSet<Entry> allowed = new HashSet<>();
        ArrayList<Snapshot> candidates = new ArrayList<>();
        for (Snapshot snapshot : snapshots) {
            if (snapshot.values.get(category) != null && !seen.contains(snapshot.source.title)) {
                candidates.add(snapshot);
            }
        }
        Entry[] entries = new Entry[candidates.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = candidates.get(i).source;
        Collections.addAll(allowed, marks.filterUnmarked(entries));
        for (Iterator<Snapshot> it = candidates.iterator(); it.hasNext();) {
            if (!allowed.contains(it.next().source)) it.remove();
        }
        Collections.shuffle(candidates, random);
        HashMap<Snapshot, int[]> order = new HashMap<>();
        for (Snapshot snapshot : candidates) {
            int shown = recent.indexOf(snapshot.source.title + "|" + snapshot.source.source);
            boolean match = false;
            for (Object tag : snapshot.tags) match |= liked.contains(tag);
            order.put(snapshot, new int[]{shown, match ? 0 : 1, (Integer) snapshot.values.get(category)});
        }
        candidates.sort((a, b) -> {
            int[] x = order.get(a), y = order.get(b);
            for (int i = 0; i < 3; i++) if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
            return 0;
        });
        return new ArrayList<>(candidates.subList(0, Math.min(5, candidates.size())));
    }

    // ---- Cached pick ----

    /** JSON {"v":1,"films":[[title,year,description],…],"ids":{…}} in UTF-8. */
    public byte[] toBytes() throws JSONException {
        JSONArray list = new JSONArray();
        for (Entry entry : films) list.put(new JSONArray().put(entry.title).put(entry.source).put(entry.description));
        byte[] data = new JSONObject().put("v", 1).put("films", list).put("ids", new JSONObject(filmIds))
                .toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > 16384) throw new IllegalStateException("Cache too large");
        return data;
    }

    public static AmbientListener parse(byte[] data) throws IOException {
        try {
            if (data.length > 16384) throw new IOException("Cache too large");
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (root.getInt("v") != 1) throw new IOException("Cache version");
            JSONArray list = root.getJSONArray("films");
            if (list.length() < 1 || list.length() > 5) throw new IOException("Invalid cache");
            Entry[] films = new Entry[list.length()];
            for (int i = 0; i < films.length; i++) {
                JSONArray item = list.getJSONArray(i);
                if (item.length() != 3 || !HomeModel.isValidFilmIdentity(item.getString(0), item.getString(1))) {
                    throw new IOException("Invalid cached film");
                }
                films[i] = new Entry(item.getString(0), item.getString(1), item.getString(2));
            }
            JSONObject ids = root.getJSONObject("ids");
            HashMap<String, String> filmIds = new HashMap<>();
            for (Iterator<String> it = ids.keys(); it.hasNext();) {
                String key = it.next();
                String value = ids.getString(key);
                if (!value.matches("[1-9][0-9]{0,9}")) throw new IOException("Invalid cached id");
                filmIds.put(key, value);
            }
            return new AmbientListener(films, filmIds);
        } catch (JSONException e) {
            throw new IOException("Invalid cache", e);
        }
    }

    // ---- Screensaver message sink ----

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void showImage(Bitmap bitmap) {
    }

    @Override
    public void showMessage(String message) {
        if (!owner.stopped) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
