/*
 * Applies the result of a film-recommendation request to a CinemaHub's current SelectionState. The
 * constructor captures a snapshot of what was on screen when the request started: the profile key,
 * the screen-state timestamp, the selection object and its firstIndex, and the saved genre filter.
 * dispatch first takes over the session's queued request. If one is waiting and the session is not
 * released, it runs that request instead of applying this result. Otherwise it applies the result
 * only if the snapshot still matches. On success it installs the new list, restores focus and
 * caches it; on failure it sets an error label. Both paths then save, recompute statuses and call
 * onDone.
 */
package app.home;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FilmSelectionTask {
    public final CinemaHub session;
    public final long sequence;
    public final SelectionState state;
    public final int stateCode;
    public final boolean refreshOnEmpty;
    public final String sourceName;
    public final String filmName;
    public final String endpoint;

    public FilmSelectionTask(CinemaHub watchList, String zoneKey, long version, SelectionState lastIndex, int zoneIndex, String filmName, boolean cloudChanged, String updatedAt) {
        this.session = watchList;
        this.sourceName = zoneKey;
        this.sequence = version;
        this.state = lastIndex;
        this.stateCode = zoneIndex;
        this.filmName = filmName;
        this.refreshOnEmpty = cloudChanged;
        this.endpoint = updatedAt;
    }

    public final void dispatch(Entry[] aiItems, HashMap<String, String> aiIds, String errorCode, String resultSource) {
        String statusText;
        Entry[] items;
        CinemaHub watchList = this.session;
        // The deferred flag and pendingTask are cleared before any check, so a queued task is
        // taken exactly once. It is either run at the end of this method or dropped.
        watchList.deferred = false;
        SendRequestRunnable deferredTask = watchList.pendingTask;
        watchList.pendingTask = null;
        // A newer request queued while this one was in flight takes priority over this result,
        // unless the session has been released.
        if (watchList.released || deferredTask == null) {
            if (watchList.isActive() && this.sourceName.equals(watchList.currentProfileKey())) {
                String filter = watchList.getSavedGenres();
                // Apply the result only while the same selection is still on screen
                if (this.session.screenState.millis == this.sequence && this.session.settings.screen == 24 && this.session.settings.selection == this.state && this.state.firstIndex == this.stateCode && this.filmName.equals(filter)) {
                    // The id map is copied, so later changes to the caller's map do not reach the
                    // session. A null map becomes an empty map.
                    Map<String, String> result = aiIds != null ? new HashMap<>(aiIds) : Collections.emptyMap();
                    // Only 1 to 5 items with no error code count as success. An empty array, a
                    // null array or 6 or more items fall through to the error-label path.
                    if (errorCode == null && aiItems != null && aiItems.length != 0 && aiItems.length <= 5) {
                        String key = null;
                        Entry[] oldItems = this.state.items;
                        // The focused title is remembered so focus can follow the same film into
                        // the new list. This assumes state.count is a valid index into the old
                        // items.
                        if (oldItems.length != 0) {
                            key = oldItems[this.state.count].title;
                        }
                        String keyOfItem = key;
                        this.state.items = this.session.filterUnmarked(aiItems);
                        this.state.count = 0;
                        int index = 0;
                        // Linear search for the remembered title in the filtered list. For
                        // example, old focus "B" and new list [A, C, B] give count 2. If the title
                        // is absent, count stays 0.
                        while (true) {
                            items = this.state.items;
                            if (index >= items.length) {
                                break;
                            } else if (items[index].title.equals(keyOfItem)) {
                                this.state.count = index;
                                break;
                            } else {
                                index++;
                            }
                        }
                        this.session.idMap = result;
                        this.session.usingCache = true;
                        // A cache write failure is swallowed so that the on-screen update still
                        // completes.
                        try {
                            this.session.cacheStore.storeCache(this.endpoint, new AmbientListener(this.state.items, result));
                        } catch (RuntimeException e) {
                        }
                        // items here is the filtered list left by the loop. It is empty when
                        // filterUnmarked removed every suggestion. Otherwise the label depends on
                        // resultSource: "catalogue", "deepseek-cached", or any other value.
                        this.state.filter = items.length == 0 ? "Все предложенные фильмы уже отмечены" : "catalogue".equals(resultSource) ? "Каталог фильмов" : "deepseek-cached".equals(resultSource) ? "Сохранённая подборка" : "Подборка для вас";
                    } else {
                        boolean keywordMatch = this.refreshOnEmpty;
                        // The built-in catalogue is reloaded only when the flag is set and no
                        // cached AI list is in use.
                        if (keywordMatch && !this.session.usingCache) {
                            this.session.reloadCatalogue(true);
                        }
                        // Each error label names its fallback from usingCache: the previous AI
                        // list or the built-in catalogue. AI_BUSY and VPN_BLOCKED have their own
                        // texts. Any other error, including a bad item count, uses the generic
                        // one.
                        boolean resetError = "VPN_BLOCKED".equals(errorCode);
                        String fallbackText = "Сервер недоступен · прошлая ИИ-подборка";
                        if ("AI_BUSY".equals(errorCode)) {
                            if (this.session.usingCache) {
                                statusText = "ИИ занят · прошлая ИИ-подборка";
                            } else {
                                statusText = "ИИ занят · встроенный каталог";
                            }
                            this.state.filter = statusText;
                        } else if (resetError) {
                            if (this.session.usingCache) {
                                statusText = "VPN блокирует сервер · прошлая ИИ-подборка";
                            } else {
                                statusText = "VPN блокирует сервер · встроенный каталог";
                            }
                            this.state.filter = statusText;
                        } else {
                            if (!this.session.usingCache) {
                                fallbackText = "ИИ недоступен · встроенный каталог";
                            }
                            this.state.filter = fallbackText;
                        }
                    }
                    this.session.saveRecentList();
                    this.session.computeStatuses();
                    // A lastIndex in 5..9 is remapped so it tracks the restored item: count 2
                    // gives 7. An empty list gives 11. Values outside 5..9 are left alone.
                    if (this.state.lastIndex >= 5 && this.state.lastIndex < 10) {
                        this.state.lastIndex = this.state.items.length == 0 ? 11 : this.state.count + 5;
                    }
                    this.session.onDone.run();
                    return;
                }
                return;
            }
            return;
        }
        // The queued task runs only if screen 24 is still shown. Otherwise it is lost, because
        // pendingTask was already cleared.
        if (watchList.settings.screen == 24) {
            deferredTask.run();
        }
    }
}
