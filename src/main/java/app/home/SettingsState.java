package app.home;

/**
 * The home screen's shared state: HomeView creates it once as {@code state}, and every controller
 * reads and writes it. HomeView sets the defaults.
 */
public final class SettingsState {
    /** Current screen: 0 home, 1 control panel, 2 clock, 3 app grid, 4 wallpaper, 8 apps, 9 dock item menu, 12 about, 14 memory, 17 inputs, 19 support, 20 home, 21 profiles, 22 schedules, 23 backup, 24 cinema. */
    public int screen;
    /** Row or tile cursor on the current screen. */
    public int cursor;
    /** Dock slot. */
    public int selectedIndex;
    /** Top bar focus: -5 support pill, -4 home help, -3 files, 0 apps, 1 control, 2 cinema, 3 premium. */
    public int focusTarget;
    public boolean menuActive;
    public boolean inCatalog;
    public boolean focusList;
    public boolean reorderMode;
    public boolean editingDock;
    public boolean forceDock;
    public boolean needsRedraw;
    public int catalogIndex;
    public int scrollRow;
    public int savedSize;
    public int parity;

    public boolean premium;
    public boolean box;
    public boolean night;
    public boolean dimmed;
    public boolean hideHomeHelp;
    public boolean cinemaEnabled;
    public int cinemaPlacement;
    public boolean showAllApps;
    public boolean showDockInputs;
    public boolean showDockSettings;
    public boolean showWeather;
    public int homeStyle;
    public int dockSize;
    public int wallpaperKind;

    public int clockFont;
    public int clockWeight;
    public int clockSize;
    public int clockColor;
    public int clockPosition;
    public int clockLayout;
    public int clockDepth;
    public int clockOffsetX;
    public int clockOffsetY;
    public int weatherPlacement;
    public boolean clockVisible;
    /** The measured clock layout; null makes it measured again. */
    public TextLayoutEngine cachedLayout;

    /** Weather shown with the clock and on the weather card. */
    public TextEntry clock = new TextEntry("", 1);
    /** The evening-film page. */
    public SelectionState selection;

    public String mainTitle;
    public String photoHint;
    public String settingsHint;
    public String timerHint;
    public String wallpaperHint;
    public String nightHint;
    public String memoryUsed;
    public String memoryFree;
    public String depthKey;
    public String greeting;
    public String timeText;
    public String dateLabel;
    public boolean hasPhoto;
    public boolean showSubtitle;
    public boolean dockEnabled;
    public boolean fadeEnabled;
    public boolean autoHide;
    public boolean wideLayout;
    public boolean compactMode;
    public boolean autoScroll;
    public boolean keyLocked;
    /** Set while a dialog's blurred backdrop is up over the home screen. */
    public boolean dialogShown;
    /** The depth polygon of the wallpaper; null when there is none. */
    public float[] depthMask;
    public String[] suggestions;
    public String[] hiddenNames;
    public String[] tvInputLabels;
    public String[] dockLabels;
    public String[] appList;
    public int[] buttonOrder;
    public int tileLimit;
    public int maxItems;
    public float cardWidth;
    public float fade;
    /** Transient work that keeps the screen from counting as idle; a new intent clears it. */
    public boolean busy;
    public boolean pressed;
    public boolean animating;
    public int pendingOps;
    /** Control-tile status lines written by AmbientController.refreshStatus. */
    public String sleepTimerText;
    public String screensaverText;
    public String powerText;
    public String extraStatusText;
    public boolean timerActive;
    /** True while the layout editor's move session runs; it holds back top-bar taps, the profile chooser and the network wallpaper download. */
    public boolean editMode;
    /** Profile screen lines written by NamePresenter.syncSettingsToUi. */
    public boolean askProfileStart;
    public boolean multipleProfiles;
    public String profileName;
    public String[] scheduleLabels;
    public String[] scheduleDetails;
    /** Per-profile layout extras read by LayoutManager.reload: status icons and control-panel order. */
    public boolean statusLayout;
    public boolean controlLayout;
    public int wifiPosition;
    public int vpnPosition;
    /** Lowest edge of the clock at the top right (at least 488); the home hint and support pill sit below it. */
    public float clockBottom;
    /** The clock's bounds-recording canvas, reused while it wraps the same surface. */
    public TranslatingCanvas renderContext;
    /** Media volume shown on the free control panel's sound tile. */
    public int volume;
    public int maxVolume;
    /** Network and Bluetooth readings written by NetworkStateMonitor.refresh. */
    public boolean wifiEnabled;
    public boolean wifiConnected;
    public String wifiName;
    public boolean vpnConnected;
    public boolean networksChecked;
    public boolean bluetoothKnown;
    public boolean bluetoothEnabled;
}
