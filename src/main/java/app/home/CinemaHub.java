/*
 * Builds and shows movie picks for the active profile, keeps that profile's like, dislike and
 * watched marks, and opens a chosen title in an installed app. loadRecommendations is the main
 * path: it reloads marks, may take cached picks named by a hash key, labels them through
 * computeStatuses, and then either falls back to the built-in catalogue or runs or defers a
 * SendRequestRunnable. Marks, profileKey and marksReadable are reloaded lazily whenever the active
 * profile read from preferences changes. listsByKey keeps recently shown titles per profile,
 * category and genre key. screenState.millis serves as a session counter that resetSession and
 * loadRecommendations both advance. openMovie sends one package through an asynchronous search
 * with a timeout and sends every other app straight to launchMovieIn.
 */
package app.home;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class CinemaHub
{
	public final Activity activity;
	public final SettingsState settings;
	public final Runnable onDone;
	public final SharedPreferences preferences;
	public final ContentLoader contentLoader;
	public final BackupFile cacheStore;
	public final BackupFile marksStore;
	public final SearchClient rutubeSearch;
	public final Random random = new Random();
	/**
	 * Marks of the profile named by profileKey; refreshMarks swaps in an empty model when loading
	 * fails.
	 */
	public HomeModel marks = new HomeModel(new LinkedHashMap<>());
	/**
	 * refreshMarks compares this key with the active profile to decide whether the marks must be
	 * reloaded.
	 */
	public String profileKey = "";
	/**
	 * Set to false after a failed load; markMenu then offers a reset instead of the menu.
	 */
	public boolean marksReadable = true;
	/**
	 * Insertion order tracks recency: saveRecentList re-inserts the current key at the end and
	 * evicts the oldest keys beyond 20, each list holding at most 125 "title|source" items.
	 */
	public final LinkedHashMap<String, ArrayList<String>> listsByKey = new LinkedHashMap<>();
	public boolean released;
	/**
	 * While set, loadRecommendations parks its request task in pendingTask instead of running it;
	 * resetSession drops a parked task.
	 */
	public boolean deferred;
	public SendRequestRunnable pendingTask;
	/**
	 * millis is used as a counter, not a time; loadRecommendations passes its incremented value to
	 * the request task as the session.
	 */
	public final TimeHolder screenState = new TimeHolder();
	/**
	 * When null, filterUnmarked skips genre ranking and reloadCatalogue leaves the current items
	 * in place.
	 */
	public FilmCatalog index;
	/**
	 * Maps "title|source" to the ids restored with cached picks; launchMovieIn looks here before
	 * asking the catalog.
	 */
	public Map<String, String> idMap = Collections.emptyMap();
	public boolean usingCache;

	public CinemaHub(Activity activity, SettingsState settings, HomeActionTask onDone)
	{
		this.activity = activity;
		this.settings = settings;
		this.onDone = onDone;
		preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		contentLoader = new ContentLoader(activity);
		cacheStore = new BackupFile(activity, 1);
		marksStore = new BackupFile(activity, 2);
		// The search client receives a readiness check and a supplier, both bound to this hub.
		rutubeSearch = new SearchClient(activity, new ReadyCheck(this, activity), new LazySupplier(this, 0));
	}

	/**
	 * Drops marked entries through HomeModel; with a catalog it also ranks the rest by genre
	 * votes, where each positively rated film adds one vote to each of its genres, so two liked
	 * films sharing a genre give that genre 2.
	 */
	public final Entry[] filterUnmarked(Entry[] items)
	{
		Entry[] result;

		if (index == null)
		{
			result = marks.filterUnmarked(items);
		}
		else
		{
			HomeModel marks = this.marks;
			result = marks.filterUnmarked(items);

			FilmCatalog index = this.index;
			HashMap<String, Integer> votes = new HashMap<>();

			for (FilmMark f : marks.getFilmMarks())
				if (f.rating > 0)
				{
					// Catalog genre sets are keyed by "title|source", the same format used in the
					// recent lists.
					Set<String> genresKeys = index.genresByKey.get(f.title + "|" + f.source);

					if (genresKeys != null)
						for (String g : genresKeys)
							votes.put(g, votes.getOrDefault(g, 0) + 1);
				}

			// Reversed so the highest PageWeightCounter weight comes first; Arrays.sort is stable
			// for objects, so equal weights keep their filtered order.
			Arrays.sort(result, Comparator.comparingInt(new PageWeightCounter(index, votes)).reversed());
		}

		return result;
	}

	/**
	 * Collects TV-launcher activities first, then regular launcher ones, keeps one label per
	 * package that MediaLibrary can launch, sorts the packages by label ignoring case, and shows
	 * them as a list whose listener receives the callback.
	 */
	public final void queryInstalledApps(Consumer<String> callback)
	{
		Activity activity = this.activity;
		PackageManager packageManager = activity.getPackageManager();
		HashMap<String, String> displayNames = new HashMap<>();

		try
		{
			List<ResolveInfo> candidates = new ArrayList<>(packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0));
			candidates.addAll(packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
			int examined = 0;
			for (ResolveInfo candidate : candidates)
			{
				// Skipped candidates also count, so at most 512 entries are examined and at most
				// 256 packages listed.
				if (++examined > 512 || displayNames.size() >= 256)
					break;
				ActivityInfo info = candidate.activityInfo;
				if (info == null)
					continue;
				String packageName = info.packageName;
				// A package found by both queries keeps the label from its first, TV-launcher,
				// entry.
				if (displayNames.containsKey(packageName))
					continue;
				if (new MediaLibrary(activity).getLaunchIntent(packageName) == null)
					continue;
				// Labels are tagged below to steer the user, and labels left blank after trimming
				// are dropped.
				String label = ColorUtils.sanitizeTitle(candidate.loadLabel(packageManager).toString());
				if ("ru.rutube.app".equals(packageName))
				{
					label = "RUTUBE · поиск фильмов";
				}
				else
				{
					String russianLabel = label.toLowerCase(Locale.ROOT);
					if (russianLabel.contains("rutube") || russianLabel.contains("рутуб"))
						label += " · ручной поиск";
				}
				if (packageName.equals("ru.astroapps.hdrezka"))
					label += " · ручной поиск";
				if (!label.trim().isEmpty())
					displayNames.put(packageName, label);
			}
		}
		catch (RuntimeException ignored) { showToast("Не удалось прочитать установленные приложения"); return; }

		// Any RuntimeException while reading the package manager ends the method after a toast, so
		// no dialog is shown.
		ArrayList<String> candidates = new ArrayList<>(displayNames.keySet());
		candidates.sort(Comparator.comparing(new LookupFunction(displayNames), String.CASE_INSENSITIVE_ORDER).thenComparing(new StringToListFunction(0)));

		ArrayList<String> labels = new ArrayList<>();
		for (String candidate : candidates)
			labels.add(displayNames.get(candidate));
		if (candidates.isEmpty())
		{
			showToast("Нет доступных приложений. Сначала установите кинотеатр");
			return;
		}
		String profile = currentProfileKey();
		String[] menuItems = labels.toArray(new String[0]);
		String title = "Приложение для фильмов";
		String message = "Выберите установленное приложение: например, Seena или Lampa. Lampa и Seena поддерживают переход к фильму или поиску. Для RUTUBE выбирайте «RUTUBE · поиск фильмов». Другие варианты RUTUBE могут открываться только для ручного поиска. В других приложениях может понадобиться поиск вручную.";
		ItemActionListener listener = new ItemActionListener(this, profile, candidates, callback, 1);
		// This is -1 when the saved package is absent or no longer listed.
		int preselected = candidates.indexOf(preferences.getString("cinemaApp", ""));
		DialogHelper.showList(activity, title, message, menuItems, preselected, listener);
	}

	/**
	 * Reloads marks first, so the menu shows the active profile's state; rating 1 means liked, -1
	 * disliked and 0 none.
	 */
	public final void markMenu(Entry entry)
	{
		refreshMarks();
		String profile = profileKey;

		if (!marksReadable)
		{
			confirmReset("Сохранённые отметки не удалось прочитать. Сбросить их для текущего профиля?");
			return;
		}

		HomeModel marks = this.marks;
		String title = entry.title;
		String source = entry.source;
		FilmMark f = marks.getFilmMark(title, source);
		int rating = f == null ? 0 : f.rating;
		boolean watched = f != null && f.watched;
		String movieTitle = entry.title + " · " + source;
		String[] menuItems = {rating == 1 ? "Понравился · выбрано" : "Понравился", rating == -1 ? "Не понравился · выбрано" : "Не понравился", watched ? "Уже смотрел · убрать отметку" : "Уже смотрел", "Убрать все отметки фильма"};
		// The listener receives the profile, rating and watched values captured now, before the
		// user picks.
		MarkConfirmListener listener = new MarkConfirmListener(this, profile, rating, watched, entry);
		String message = "Отметки текущего профиля. Просмотренные и не понравившиеся фильмы не попадают в новые подборки.";
		DialogHelper.showList(activity, movieTitle, message, menuItems, -1, listener);
	}

	/**
	 * Comma-separated genre keys, taken from HomeConfig.defaults when nothing is saved.
	 */
	public final String getSavedGenres()
	{
		String defaultGenres = HomeConfig.defaults.get("cinemaGenres");
		return preferences.getString("cinemaGenres", defaultGenres);
	}

	public final void showGenreDialog()
	{
		String defaultGenres = HomeConfig.defaults.get("cinemaGenres");
		String saved = preferences.getString("cinemaGenres", defaultGenres);
		List<String> selected = Arrays.asList(saved.split(","));
		HashSet<String> selectedGenres = new HashSet<>(selected);
		// One flag per FilmCatalog.genreKeys entry in order, checked when that exact key occurs
		// among the saved comma-separated values.
		boolean[] checked = new boolean[18];
		for (int i = 0; i < checked.length; i++)
			checked[i] = selectedGenres.contains(FilmCatalog.genreKeys[i]);
		String title = "Жанры подборок";
		String message = "Выберите хотя бы один жанр.";
		String[] genreLabels = FilmCatalog.genreNames;
		SettingsConsumer2 listener = new SettingsConsumer2(this, 1);
		DialogHelper.showMultiChoice(activity, title, message, genreLabels, checked, listener);
	}

	/**
	 * Returns false once released or while the activity is finishing or destroyed.
	 */
	public final boolean isActive()
	{
		if (released)
			return false;

		Activity activity = this.activity;
		return !activity.isFinishing() && !activity.isDestroyed();
	}

	public final void showToast(String message)
	{
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Advancing the session counter, dropping the parked task and cancelling the search together
	 * leave nothing from the previous load pending.
	 */
	public final void resetSession()
	{
		screenState.millis++;
		pendingTask = null;
		rutubeSearch.cancel();
	}

	/**
	 * Appends the shown items to the list for listKey and moves repeats to the end, so [A,B] plus
	 * shown [B,C] becomes [A,B,C]; the oldest items are then cut to 125.
	 */
	public final void saveRecentList()
	{
		String key = listKey();
		LinkedHashMap<String, ArrayList<String>> lists = listsByKey;
		ArrayList<String> history = new ArrayList<>(lists.getOrDefault(key, new ArrayList<>()));
		for (Entry entry : settings.selection.items)
		{
			String item = entry.title + "|" + entry.source;
			history.remove(item);
			history.add(item);
		}
		while (history.size() > 125)
			history.remove(0);
		// Removing and re-putting the key moves it to the end, so the eviction loop below drops
		// the least recently saved key.
		lists.remove(key);
		lists.put(key, history);
		while (lists.size() > 20)
			lists.remove(lists.keySet().iterator().next());
	}

	/**
	 * Clears cache state and, with a catalog, rebuilds the category's picks through
	 * AmbientListener from the saved genres, marks, random source and recent list; rotate first
	 * moves the current items to the end of that list.
	 */
	public final void reloadCatalogue(boolean rotate)
	{
		usingCache = false;
		idMap = Collections.emptyMap();
		refreshMarks();
		if (index != null)
		{
			SelectionState movies = settings.selection;
			String genres = getSavedGenres();
			Random random = this.random;
			HomeModel marks = this.marks;
			List<String> sessionSeen = new ArrayList<>(listsByKey.getOrDefault(listKey(), new ArrayList<>()));
			ArrayList<String> recent = new ArrayList<>(sessionSeen);

			if (rotate)
				for (Entry item : movies.items)
				{
					String key = item.title + "|" + item.source;
					recent.remove(key);
					recent.add(key);
				}

			ArrayList<Snapshot> policyInput = new ArrayList<>();
			ArrayList<Entry> categoryItems = new ArrayList<>(index.filmsByCategory.get(movies.firstIndex));
			// Films are ordered by IntKeyExtractor descending before their positions become
			// freshness values.
			categoryItems.sort(Comparator.comparingInt(new IntKeyExtractor()).reversed());

			for (int i = 0; i < categoryItems.size(); i++)
			{
				Entry item = categoryItems.get(i);
				HashMap<Integer, Integer> freshness = new HashMap<>();
				// Freshness is the film's position capped at 24: the first films get 0, 1, 2 and
				// so on, and every film from position 24 onward gets 24.
				freshness.put(movies.firstIndex, Math.min(24, i));
				policyInput.add(new Snapshot(item, index.filmGenreSets.get(item), freshness, index.linkFor(item)));
			}

			List<Snapshot> chosen = new AmbientListener(policyInput, "catalogue").buildList(movies.firstIndex, genres, Collections.emptyList(), marks, random, recent);
			movies.items = new Entry[chosen.size()];

			for (int i = 0; i < chosen.size(); i++)
				movies.items[i] = chosen.get(i).source;

			// A new list starts again at its first item.
			movies.count = 0;
		}

		// Runs even without a catalog, so the items already shown are still recorded and labelled.
		saveRecentList();
		computeStatuses();
	}

	/**
	 * Runs only on screen 24 while not released; allowStored false makes it try cached picks, and
	 * allowStored true records and excludes the current items instead.
	 */
	public final void loadRecommendations(boolean allowStored)
	{
		SettingsState settings = this.settings;
		if (settings.screen != 24 || released)
			return;

		refreshMarks();
		String profile = currentProfileKey();
		long session = screenState.millis += 1L;
		SelectionState movies = settings.selection;
		String intent = getSavedGenres();
		int category = movies.firstIndex;
		HomeModel marks = this.marks;

		// titles that are watched or disliked
		LinkedHashSet<String> excluded = new LinkedHashSet<>();
		for (FilmMark mark : marks.getFilmMarks())
		{
			// Only marks that are watched or rated below zero pass this check and are excluded.
			if (!mark.watched && mark.rating >= 0)
				continue;
			excluded.add(mark.title);
		}
		List<String> taste = Collections.unmodifiableList(new ArrayList<>(excluded));

		ArrayList<String> policySeen = new ArrayList<>(taste);
		// Saved before reading sessionSeen, so that list already contains the items shown now.
		if (allowStored)
			saveRecentList();

		ArrayList<String> sessionSeen = new ArrayList<>(listsByKey.getOrDefault(listKey(), new ArrayList<>()));
		if (allowStored)
			for (Entry item : movies.items)
			{
				String key = item.title;
				// policySeen starts with the excluded titles; current titles are added only while
				// it holds fewer than 50 entries.
				if (policySeen.size() < 50 && !policySeen.contains(key))
					policySeen.add(key);
			}

		com.google.zxing.qrcode.encoder.ProfileStore reader = new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
		reader.load();
		String profileId = ((HomeConfig) reader.data).activeProfile;
		BackupFile cacheStore = this.cacheStore;
		String cacheKey;

		// hex SHA-256 of profile, category and genres names the cached picks
		try
		{
			// For profile "p", category 3 and genres "a,b", the hashed text is "v2|p|3|a,b", and
			// the 32-byte digest becomes 64 hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("v2|" + profileId + "|" + category + "|" + intent).getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte value : digest)
				builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
			cacheKey = builder.toString();
		}
		catch (Exception e) { throw new IllegalStateException(e); }

		if (!allowStored)
		{
			// The catalogue is rebuilt first, so it stays in place unless cached picks survive
			// filtering.
			reloadCatalogue(false);
			AmbientListener history = null;

			// cached picks are used for up to a week and only when small enough
			try
			{
				// Only a 64-character lowercase hex key is used as a file name.
				if (!cacheKey.matches("[a-f0-9]{64}"))
					throw new IllegalArgumentException();
				File file = new File(cacheStore.dir, cacheKey);
				long age = System.currentTimeMillis() - file.lastModified();
				// A negative age, such as a modification time in the future, skips the file; a
				// missing file reports a modification time of 0 and is skipped as too old.
				if (age >= 0L && age <= 604800000L && file.length() <= 16384L)
					history = AmbientListener.parse(new AtomicFile(file).readFully());
			}
			catch (Exception ignored) {}

			if (history != null)
			{
				// Cached picks replace the catalogue only if at least one is still unmarked; their
				// ids come with them.
				Entry[] filtered = filterUnmarked(history.films);
				if (filtered.length > 0)
				{
					movies.items = filtered;
					movies.count = 0;
					idMap = history.filmIds;
					usingCache = true;
				}
			}
		}

		// Labels whichever list is now in place.
		computeStatuses();

		// With no server, allowStored moves the shown items into the recent list before
		// rebuilding, unless cached picks were applied; the status text names the source used.
		if (!contentLoader.isReady())
		{
			if (allowStored && !usingCache)
				reloadCatalogue(true);

			movies.filter = usingCache ? "Сервер не подключён · прошлая ИИ-подборка" : "Сервер не подключён · встроенный каталог";
			onDone.run();
			return;
		}

		movies.filter = "ИИ подбирает фильмы…";
		onDone.run();

		// The task carries the profile, session and cache key captured above, not values read
		// again later.
		SendRequestRunnable task = new SendRequestRunnable(this, category, intent, policySeen, sessionSeen, profile, session, movies, allowStored, cacheKey);
		if (deferred)
			pendingTask = task;
		else
			task.run();
	}

	/**
	 * Does nothing while the active profile is unchanged; otherwise it deletes stored marks of
	 * other names, then loads the new profile's marks.
	 */
	public final void refreshMarks()
	{
		String key = currentProfileKey();
		if (key.equals(profileKey))
			return;

		profileKey = key;
		HashSet<String> removeKeys = new HashSet<>();
		com.google.zxing.qrcode.encoder.ProfileStore reader = new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
		reader.load();
		for (ParamSet profile : ((HomeConfig) reader.data).profiles)
			removeKeys.add(profile.name);
		BackupFile store = marksStore;
		File directory = store.dir;

		// delete stored marks of profiles that no longer exist
		if (!Files.isSymbolicLink(directory.toPath()))
		{
			File[] files = directory.listFiles();
			if (files != null)
			{
				HashSet<String> deleted = new HashSet<>();
				for (File file : files)
					if (file.getName().matches("[a-f0-9]{32}(?:\\.(?:bak|new))?") && !Files.isSymbolicLink(file.toPath()))
					{
						String name = file.getName().substring(0, 32);
						// The set deletes each base name once, even when its base, .bak and .new
						// files all appear.
						if (!removeKeys.contains(name) && deleted.add(name))
							new AtomicFile(new File(directory, name)).delete();
					}
			}
		}

		try
		{
			marks = store.loadMarks(key);
			marksReadable = true;
		}
		catch (IOException | RuntimeException ignored) { marks = new HomeModel(new LinkedHashMap<>()); marksReadable = false; }
	}

	/**
	 * Key of the recent list, for example "p|3|a,b" for profile p, category 3 and genres "a,b".
	 */
	public final String listKey()
	{
		return currentProfileKey() + "|" + settings.selection.firstIndex + "|" + getSavedGenres();
	}

	public final void confirmReset(String message)
	{
		String key = currentProfileKey();
		String title = "Сбросить отметки?";
		// The listener receives the profile key read when the dialog opens.
		MultiActionRunnable listener = new MultiActionRunnable(this, key, 2);
		Activity activity = this.activity;

		DialogHelper.showMessage(activity, title, message, "Сбросить", listener);
	}

	public final void showSettings()
	{
		String[] menu = { settings.cinemaEnabled ? "Скрыть кнопку на главном экране" : "Показать кнопку на главном экране", "Расположение кнопки", "Жанры подборок", "Приложение для фильмов", "Оценки и просмотренное" };
		CinemaOptionsListener listener = new CinemaOptionsListener(this, 1);
		DialogHelper.showList(activity, "Настройки кино", "Для текущего профиля", menu, -1, listener);
	}

	public final String currentProfileKey()
	{
		com.google.zxing.qrcode.encoder.ProfileStore reader = new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
		reader.load();
		return ((HomeConfig) reader.data).activeProfile;
	}

	/**
	 * Fills names in parallel with items, one mark label per entry.
	 */
	public final void computeStatuses()
	{
		refreshMarks();
		SelectionState selection = settings.selection;
		selection.names = new String[selection.items.length];

		for (int i = 0; i < selection.items.length; i++)
			selection.names[i] = marks.getMarkLabel(selection.items[i].title, selection.items[i].source);
	}

	/**
	 * Tries deep links built for known packages, then a generic search intent, in that order; if
	 * none starts, it opens the app's launch intent and asks the user to search manually.
	 */
	public final void launchMovieIn(Entry entry, String app)
	{
		Activity activity = this.activity;
		Intent intent = new MediaLibrary(activity).getLaunchIntent(app);
		if (intent == null)
		{
			showToast("Кинотеатр недоступен");
			return;
		}
		String catalogKey = entry.title + "|" + entry.source;
		// Ids restored with cached picks come first; the catalog link is used when there is none.
		String searchQuery = idMap.get(catalogKey);
		if (searchQuery == null && index != null)
			searchQuery = index.linkFor(entry);
		MediaLibrary library = new MediaLibrary(activity);
		ArrayList<Intent> candidates = new ArrayList<>();
		Intent launchIntent = library.getLaunchIntent(app);
		String query = entry.title;
		// Every targeted intent needs a launch intent and a title that HomeModel.isSafeText
		// accepts.
		if (launchIntent != null && HomeModel.isSafeText(query))
		{
			Intent direct;
			// Only a numeric id of 1 to 10 digits without a leading zero is put into the view URL.
			if ("mobi.zona".equals(app) && searchQuery != null && searchQuery.matches("[1-9][0-9]{0,9}"))
			{
				direct = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.kinopoisk.ru/film/" + searchQuery + "/")).setPackage(app).addCategory(Intent.CATEGORY_BROWSABLE);
				library.collectSearchActivities(candidates, direct, app);
			}
			if ("top.rootu.lampa".equals(app) && ((HashMap) library.storage).containsKey(searchQuery))
			{
				direct = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.themoviedb.org/movie/" + ((HashMap) library.storage).get(searchQuery))).setPackage(app).addCategory(Intent.CATEGORY_BROWSABLE);
				library.collectSearchActivities(candidates, direct, app);
			}
			if ("ru.rutube.app".equals(app))
			{
				Uri uri = new Uri.Builder()
					.scheme("rutube")
					.authority("rutube.ru")
					.appendPath("search")
					.appendQueryParameter("query", MediaLibrary.formatTitle(entry))
					.build();
				Intent rutubeIntent = new Intent(Intent.ACTION_VIEW, uri)
					.setPackage(app)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				library.collectSearchActivities(candidates, rutubeIntent, app);
			}
			// The generic search applies to any dotted package name of up to 200 characters except
			// two excluded ones; only the rutube package is sent the formatted title.
			if (app != null && app.length() <= 200 && app.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
				&& !"ru.mts.mtstv".equals(app) && !"ru.kinopoisk.tv".equals(app))
			{
				Intent fallbackSearch = new Intent(Intent.ACTION_SEARCH)
					.setPackage(app)
					.putExtra(SearchManager.QUERY, "ru.rutube.app".equals(app) ? MediaLibrary.formatTitle(entry) : query);
				if ("com.seena.app".equals(app) || "ru.rutube.app".equals(app))
					fallbackSearch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				library.collectSearchActivities(candidates, fallbackSearch, app);
			}
		}
		// The first candidate that starts wins; a missing activity or security error moves on to
		// the next.
		for (Intent target : candidates)
			try { activity.startActivity(target); return; }
			catch (ActivityNotFoundException | SecurityException ignored) {}
		try { activity.startActivity(intent); showToast("Автоматически открыть фильм не удалось. Найдите «" + query + "» в приложении"); }
		catch (ActivityNotFoundException | SecurityException ignored) { showToast("Не удалось открыть кинотеатр"); }
	}

	/**
	 * For the rutube package it cancels any running search and starts a new one only when the
	 * client is alive, not released and the title passes isSafeText; otherwise it returns without
	 * launching.
	 */
	public final void openMovie(Entry entry, String app)
	{
		if ("ru.rutube.app".equals(app))
		{
			ActivityCallback rutubeCallback = new ActivityCallback(1, this, entry, app);
			ActionRunnable rutubeFallback = new ActionRunnable(this, entry, app, 2);
			SearchClient search = rutubeSearch;
			search.cancel();
			if (!search.released && search.isAlive.getAsBoolean() && HomeModel.isSafeText(entry.title))
			{
				// The generation and profile are captured so that the timeout and the task both
				// carry this search's values; finished is shared between them.
				int generation = search.generation;
				String searchProfile = (String) search.querySupplier.get();
				String movieTitle = entry.title + " · " + entry.source;
				TaskRunner dialogAction = new TaskRunner(search, 16);
				search.onCancel = DialogHelper.showCancelable(search.activity, "Поиск в RUTUBE", movieTitle, dialogAction);
				AtomicBoolean finished = new AtomicBoolean();
				BackgroundTask timeout = new BackgroundTask(search, generation, searchProfile, finished, rutubeFallback);
				// timeout check after 15 seconds
				search.mainHandler.postDelayed(timeout, 15000L);
				MediaTask task = new MediaTask(search, entry, timeout, generation, searchProfile, finished, rutubeFallback, rutubeCallback);
				search.searchTask = search.executor.submit(task);
			}
			return;
		}
		launchMovieIn(entry, app);
	}
}
