/*
 * Drives the clock-moving edit mode on the home screen and keeps the widget layout clear of the
 * clock. In onKey, the D-pad keys shift the clock offsets in 24-pixel steps. autoPlace then
 * measures the drawn bounds, checks the safe margins, the clock area and any curved text, and
 * calls reflow to push widgets out of the way; a rejected step restores the settings snapshot.
 * loadProfiles records the active profile and the raw profiles string, and isProfileUnchanged
 * compares against both on every key, apply and save, so edits made against a stale profile are
 * discarded.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class LayoutController
{
    /**
     * Run after every handled move and after apply so the owner can redraw.
     */
    public final Runnable onChanged;
    /**
     * Last key that applied or confirmed an edit; reset to 0 when a profile change aborts editing.
     */
    public int lastKey;
    /**
     * Elapsed-realtime milliseconds of the last accepted arrow press, used to drop auto-repeats
     * that arrive closer than 100 ms apart.
     */
    public long lastKeyTime;
    /**
     * Proposed widget layout from the last successful autoPlace; set to null whenever editing
     * ends.
     */
    public HomeModel layout;
    /**
     * Copy of the measured edges at the last successful placement, or null when no edges were
     * measured.
     */
    public float[] bounds;
    public final WidgetHost panel;
    /**
     * Widgets as saved in preferences; empty until loadProfiles decodes them, and reflow reads its
     * input from here.
     */
    public HomeModel widgets=new HomeModel(Collections.emptyList());
    public final SharedPreferences prefs;
    /**
     * True while an edit is in progress; onKey and apply do nothing otherwise.
     */
    public boolean pending;
    /**
     * Active profile and raw profiles string captured by loadProfiles; isProfileUnchanged compares
     * against both.
     */
    public String profileKey;
    public String profilesSnapshot;
    /**
     * Settings applied by apply when the profile is unchanged; when null, apply reloads from
     * preferences instead.
     */
    public SettingsSnapshot callback;
    /**
     * Set when autoPlace found a curved-text glyph off its path; onKey clears it before each move.
     */
    public boolean invalid;
    public final Activity activity;
    public final SettingsState settings;
    public final PaintSurface screen;

    /**
     * Rounds up to the next multiple of 24, so 30 gives 48 and 24 stays 24; a negative value
     * rounds toward zero, so -10 gives 0.
     */
    public static int snapToGrid(float coordinate)
    {
        return (int)Math.ceil(coordinate/24f)*24;
    }

    public LayoutController(Activity activity,SettingsState settings,PaintSurface screen,WidgetHost panel,ActivityTask onChanged)
    {
        this.activity=activity;
        this.settings=settings;
        this.screen=screen;
        this.panel=panel;
        this.onChanged=onChanged;
        // Preferences private to this activity; loadSettings, loadProfiles and the profile checks
        // all read this one store.
        this.prefs=activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Once pending is set, returns true for every key, so no key reaches the home screen during an
     * edit.
     */
    public final boolean onKey(int keyCode,KeyEvent event)
    {
        if(!pending)return false;
        // Profiles were switched or edited since loadProfiles: drop the edit, reload persisted
        // clock settings and the panel, and show a dialog asking to repeat the move.
        if(!isProfileUnchanged())
        {
            pending=settings.editMode=false;
            callback=null;
            layout=null;
            bounds=null;
            lastKey=0;
            loadSettings();
            panel.reload();
            DialogHelper.showAcknowledge(activity,"Расположение не изменено","Профиль изменился. Повторите перемещение");
            return true;
        }
        // Back commits the edit through apply.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            apply();
            lastKey=keyCode;
            return true;
        }
        else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER)
        {
            lastKey=keyCode;
            return true;
        }
        else if(keyCode<KeyEvent.KEYCODE_DPAD_UP||keyCode>KeyEvent.KEYCODE_DPAD_RIGHT)return true;
        long now=SystemClock.elapsedRealtime();
        // Throttles held keys: a repeat within 100 ms of the last accepted press is ignored, while
        // a fresh press always passes.
        if(event.getRepeatCount()>0&&now-lastKeyTime<100)return true;
        lastKeyTime=now;
        // Cleared so invalid reflects only this move's placement check.
        invalid=false;
        // Snapshot of all clock settings and the current layout so a rejected move can be undone
        // exactly; the local named layout shadows the field, hence this.layout below.
        int font=settings.clockFont;
        int weight=settings.clockWeight;
        int size=settings.clockSize;
        int color=settings.clockColor;
        int position=settings.clockPosition;
        int layout=settings.clockLayout;
        int depth=settings.clockDepth;
        int offsetX=settings.clockOffsetX;
        int offsetY=settings.clockOffsetY;
        int weather=settings.weatherPlacement;
        boolean visible=settings.clockVisible;
        HomeModel fallback=this.layout;
        int step=24;
        // Left and right shift X by one 24-pixel step, up and down shift Y; the other axis gets 0.
        settings.clockOffsetX=offsetX+(keyCode==KeyEvent.KEYCODE_DPAD_LEFT?-step:keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?step:0);
        settings.clockOffsetY=offsetY+(keyCode==KeyEvent.KEYCODE_DPAD_UP?-step:keyCode==KeyEvent.KEYCODE_DPAD_DOWN?step:0);
        // Drops the cached text layout so the next measurement uses the new offsets.
        settings.cachedLayout=null;
        // With automatic false, autoPlace rejects any move that leaves the safe margins, touches
        // the clock area or bends text off its path, instead of correcting it.
        boolean ok=autoPlace(false);
        if(!ok)
        {
            settings.clockFont=font;
            settings.clockWeight=weight;
            settings.clockSize=size;
            settings.clockColor=color;
            settings.clockPosition=position;
            settings.clockLayout=layout;
            settings.clockDepth=depth;
            settings.clockOffsetX=offsetX;
            settings.clockOffsetY=offsetY;
            settings.weatherPlacement=weather;
            settings.clockVisible=visible;
            settings.cachedLayout=null;
            this.layout=fallback;
        }
        // Pushes the accepted or restored layout and its widget list to the panel, then notifies
        // both listeners.
        HomeModel synced=this.layout;
        this.panel.widgetList=synced;
        this.panel.configState.pendingItems=(List)synced.state;
        this.panel.configState.label="";
        this.panel.onChange.run();
        onChanged.run();
        return true;
    }

    /**
     * Tries up to six times to find a clock position and widget layout that fit, setting layout
     * and bounds on success. In automatic mode each failed check nudges the offsets and retries;
     * otherwise the first failed check returns false with settings untouched.
     */
    public final boolean autoPlace(boolean automatic)
    {
        attempts:
        for(int attempt=0;attempt<6;attempt++)
        {
            float[] edges=ScreenBounds.measure(screen,settings);
            // No measured edges: only the fixed clock area is protected, and bounds becomes null.
            if(edges==null)
            {
                HomeModel free=reflow(null);
                if(free==null)return false;
                layout=free;
                bounds=null;
                return true;
            }

            // Indices 0 to 3 are read as left, top, right, bottom; bounds wider than 1776 or
            // taller than 676 cannot fit the safe area, so no retry is made.
            if(edges[2]-edges[0]>1776||edges[3]-edges[1]>676)return false;
            float clockLeft=1486;
            float clockRight=1904;
            float clockTop=56;
            float clockBottom=276;
            float left=edges[0];
            float right=edges[2];
            int safeLeft=72;
            int safeRight=1848;
            int safeTop=72;
            int safeBottom=748;
            // Distance outside the safe rectangle, rounded up to the grid: a left edge at 50 gives
            // snapToGrid(22) = 24 to the right, and a right edge at 1900 gives -snapToGrid(52) =
            // -72. Left and top take priority over right and bottom.
            int dx=left<safeLeft?snapToGrid(safeLeft-left):right>safeRight?-snapToGrid(right-safeRight):0;
            float top=edges[1];
            float bottom=edges[3];
            int dy=top<safeTop?snapToGrid(safeTop-top):bottom>safeBottom?-snapToGrid(bottom-safeBottom):0;
            if(dx!=0||dy!=0)
            {
                if(!automatic)return false;
                settings.clockOffsetX+=dx;
                settings.clockOffsetY+=dy;
                settings.cachedLayout=null;
                continue;
            }

            WidgetRect clock=new WidgetRect((int)clockLeft,(int)clockTop,(int)(clockRight-clockLeft),(int)(clockBottom-clockTop));
            // Drawn bounds grown outward to whole pixels: floor on the left and top, ceil on the
            // right and bottom.
            WidgetRect occupied=new WidgetRect((int)Math.floor(edges[0]),(int)Math.floor(edges[1]),(int)Math.ceil(edges[2])-(int)Math.floor(edges[0]),(int)Math.ceil(edges[3])-(int)Math.floor(edges[1]));
            // Drawn bounds within 24 pixels of the fixed clock area: move either left past it or
            // down below it, whichever is shorter.
            if(occupied.isNearby(clock,24))
            {
                if(!automatic)return false;
                // Leftward shift that leaves the right edge 24 pixels clear of the clock area's
                // left edge; a right edge of 1600 gives -snapToGrid(138) = -144. It is chosen only
                // if no longer than the vertical shift and the left edge stays inside the safe
                // margin.
                int offset=-snapToGrid(occupied.right()-(int)clockLeft+24);
                int vertical=snapToGrid(clock.bottom()+24-occupied.top);
                if(Math.abs(offset)<=vertical&&occupied.left+offset>=safeLeft)settings.clockOffsetX+=offset;
                else settings.clockOffsetY+=vertical;
                settings.cachedLayout=null;
                continue;
            }

            // curved clock text must stay on its path, otherwise move it up and retry
            if(settings.clockVisible&&settings.clockLayout==2&&settings.clockDepth>0&&(settings.wallpaperKind==3?settings.depthMask!=null:(settings.wallpaperKind==0?CurveData.pathUp:settings.wallpaperKind==1?CurveData.pathDown:settings.wallpaperKind==6?CurveData.pathMid:null)!=null))
            {
                TranslatingCanvas probe=ColorUtils.prepareBounds(screen,settings);
                TextLayoutEngine measured=CurveData.getCachedLayout(probe,settings);
                // Every glyph except the colon is drawn on the curve; an overshoot that is not
                // finite or lies outside 0 to 0.4 counts as off the path.
                for(int glyph=0;glyph<measured.glyphs.length;glyph++)
                {
                    if(measured.glyphs[glyph].equals(":"))continue;
                    float overshoot=probe.drawTextOnPath(measured.glyphs[glyph],measured.referenceX[glyph],measured.baseline,measured.textSize,measured.typeface,measured.curve);
                    if(!Float.isFinite(overshoot)|| overshoot<0 || overshoot>.4f)
                    {
                        invalid=true;
                        if(!automatic)return false;
                        settings.clockOffsetY-=24;
                        settings.cachedLayout=null;
                        // Each retry uses up one of the six attempts, so text that stays off its
                        // path ends in false.
                        continue attempts;
                    }
                }
            }
            // Offsets beyond the full movable range are rejected even when every other check
            // passed.
            if(Math.abs(settings.clockOffsetX)>1776||Math.abs(settings.clockOffsetY)>676)return false;
            // The drawn clock bounds join the fixed clock area as obstacles for the widgets.
            HomeModel draft=reflow(occupied);
            if(draft==null)return false;
            layout=draft;
            // Cloned so the stored bounds do not share the measured array.
            bounds=edges.clone();
            return true;
        }
        // All six attempts were used without finding a fitting position.
        return false;
    }

    /**
     * Must run before editing: until profileKey is set, isProfileUnchanged is false, so onKey
     * aborts and saveProfiles throws. A blocked store throws, asking for a restore from backup;
     * otherwise the store is loaded again before its data is read.
     */
    public final void loadProfiles()
    {
        com.google.zxing.qrcode.encoder.ProfileStore store=new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
        store.load();
        if(store.blocked)throw new java.lang.IllegalStateException("Восстановите профили из резервной копии");
        store.load();
        HomeConfig recovered=(HomeConfig)store.data;
        profileKey=recovered.activeProfile;
        // The whole string is kept so that an edit to any profile, not only a switch, counts as a
        // change.
        profilesSnapshot=prefs.getString("personal-profiles-v1","");
        widgets=HomeModel.decodeWidgetSettings(prefs.getString("widgets",""));
    }

    /**
     * Ends the edit. With the profile unchanged and a callback set, the callback applies its
     * settings; otherwise settings are reloaded from preferences. Either way the proposed layout
     * and bounds are dropped and onChanged runs.
     */
    public final void apply()
    {
        if(!pending)return;
        boolean profileChanged=!isProfileUnchanged();
        pending=settings.editMode=false;
        if(profileChanged||callback==null)loadSettings();
        else callback.applyTo(settings);
        panel.reload();
        callback=null;
        layout=null;
        bounds=null;
        onChanged.run();
    }

    /**
     * Restores all eleven clock fields from preferences with their defaults (size 2, position 1,
     * depth 2, visible true) and clears the cached text layout so it is rebuilt.
     */
    public final void loadSettings()
    {
        settings.clockFont=prefs.getInt("clockFont",0);
        settings.clockWeight=prefs.getInt("clockWeight",0);
        settings.clockSize=prefs.getInt("clockSize",2);
        settings.clockColor=prefs.getInt("clockColor",0);
        settings.clockPosition=prefs.getInt("clockPosition",1);
        settings.clockLayout=prefs.getInt("clockLayout",0);
        settings.clockDepth=prefs.getInt("clockDepth",2);
        settings.clockOffsetX=prefs.getInt("clockOffsetX",0);
        settings.clockOffsetY=prefs.getInt("clockOffsetY",0);
        settings.weatherPlacement=prefs.getInt("weatherPlacement",0);
        settings.clockVisible=prefs.getBoolean("clockVisible",true);
        settings.cachedLayout=null;
    }

    /**
     * False when no profile was loaded; otherwise true only when both the active profile and the
     * whole profiles string match what loadProfiles recorded. Reads the store fresh on each call.
     */
    public final boolean isProfileUnchanged()
    {
        if(profileKey==null)return false;
        com.google.zxing.qrcode.encoder.ProfileStore store=new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
        store.load();
        HomeConfig current=(HomeConfig)store.data;
        return profileKey.equals(current.activeProfile)&&profilesSnapshot.equals(prefs.getString("personal-profiles-v1",""));
    }

    /**
     * Refuses to save over a profile that changed since loading. Otherwise it encodes the current
     * layout's widget settings and passes them to a ProfileStore edit through an
     * IndicatorDialogListener, so layout must be non-null here.
     */
    public final void saveProfiles()
    {
        if(!isProfileUnchanged())throw new java.lang.IllegalStateException("Профиль или настройки изменились. Повторите действие");
        final String state=layout.encodeWidgetSettings();
        new com.google.zxing.qrcode.encoder.ProfileStore(prefs).edit(new IndicatorDialogListener(this,state,1),true);
    }

    /**
     * Returns a new model with widgets moved to avoid the obstacles, or null when no arrangement
     * is found. Obstacles are the given area, if any, plus the fixed clock rectangle; with no
     * widgets the result is an empty model.
     */
    public final HomeModel reflow(WidgetRect protectedArea)
    {
        List<WidgetRect> obstacles=new ArrayList<>();
        if(protectedArea!=null)obstacles.add(protectedArea);
        obstacles.add(new WidgetRect(1486,56,1904-1486,276-56));
        List<OwnWidget> items=new ArrayList<>();
        for(WidgetSpec spec:widgets.state)items.add(spec.widget);
        // At most 10 widgets and 32 obstacles are accepted; larger input throws instead of
        // searching.
        if(items.size()>10||obstacles.size()>32)throw new IllegalArgumentException("Invalid reflow input");
        List<OwnWidget> order=new ArrayList<>(items);
        List<OwnWidget> fixed=new ArrayList<>();
        List<OwnWidget> moving=new ArrayList<>();
        HashSet<Integer> ids=new HashSet<>();
        long area=0;
        for(OwnWidget widget:order)
        {
            // Null widgets or repeated ids throw, since results are matched back by id.
            if(widget==null||!ids.add(widget.ownWidget))throw new IllegalArgumentException("Duplicate reflow widget");
            area+=(long)ReflowUtil.getShapeWidth(widget.kind)*ReflowUtil.getShapeHeight(widget.kind);
        }
        WidgetRect space=ReflowUtil.defaultBounds;
        List<OwnWidget> placed;
        // Quick reject: if the widgets' combined shape area exceeds the available space, they
        // cannot all fit.
        if(area>(long)space.width*space.height)placed=null;
        else
        {
            List<WidgetRect> blocked=Collections.unmodifiableList(new ArrayList<>(obstacles));
            if(blocked.contains(null))throw new IllegalArgumentException("Null reflow obstacle");
            // widgets that still fit where they are keep their place
            for(OwnWidget widget:order)
            {
                if(blocked.size()>32||fixed.size()>10)throw new IllegalArgumentException("Invalid widget space");
                List<WidgetRect> rects=Collections.unmodifiableList(new ArrayList<>(blocked));
                List<OwnWidget> kept=Collections.unmodifiableList(new ArrayList<>(fixed));
                if(rects.contains(null)||kept.contains(null))throw new IllegalArgumentException("Missing widget obstacle");
                WidgetRect rect=widget.toInfo();
                boolean free=space.contains(rect);
                // A widget stays only if it lies inside the space, keeps 24 pixels from every
                // obstacle and 16 from widgets already kept, so earlier widgets in the list win a
                // conflict.
                for(Iterator<WidgetRect> it=rects.iterator();free&&it.hasNext();)free=!rect.isNearby(it.next(),24);
                for(Iterator<OwnWidget> it=kept.iterator();free&&it.hasNext();)free=!rect.isNearby(it.next().toInfo(),16);
                if(free)fixed.add(widget);
                else moving.add(widget);
            }
            // Nothing collides, so the original order is returned as is.
            if(moving.isEmpty())placed=Collections.unmodifiableList(order);
            else
            {
                moving.sort(new SortComparator2(2));
                // free grid spots for each moved widget, nearest to its old place first
                List<List<OwnWidget>> choices=new ArrayList<>();
                boolean complete=true;
                for(OwnWidget widget:moving)
                {
                    List<OwnWidget> spots=new ArrayList<>();
                    if(blocked.size()>32||fixed.size()>10)throw new IllegalArgumentException("Invalid widget space");
                    List<WidgetRect> rects=Collections.unmodifiableList(new ArrayList<>(blocked));
                    List<OwnWidget> kept=Collections.unmodifiableList(new ArrayList<>(fixed));
                    if(rects.contains(null)||kept.contains(null))throw new IllegalArgumentException("Missing widget obstacle");
                    int left=space.left;
                    // The candidate grid keeps the widget's own offset from the 24-pixel grid:
                    // with space left 0 and column 100, x runs 4, 28, 52 and so on, and the row is
                    // treated the same way.
                    int column=Math.floorMod(widget.column-left,24);
                    int y=Math.floorMod(widget.row-space.top,24)+space.top;
                    while(ReflowUtil.getShapeHeight(widget.kind)+y<=space.bottom())
                    {
                        for(int x=left+column;ReflowUtil.getShapeWidth(widget.kind)+x<=space.right();x+=24)
                        {
                            OwnWidget spot=new OwnWidget(widget.ownWidget,x,y,widget.kind);
                            WidgetRect rect=spot.toInfo();
                            boolean free=space.contains(rect);
                            for(Iterator<WidgetRect> it=rects.iterator();free&&it.hasNext();)free=!rect.isNearby(it.next(),24);
                            // Spots are checked only against obstacles and kept widgets, not
                            // against other moved widgets, so two moved widgets may list the same
                            // spot.
                            for(Iterator<OwnWidget> it=kept.iterator();free&&it.hasNext();)free=!rect.isNearby(it.next().toInfo(),16);
                            if(free)spots.add(spot);
                        }
                        y+=24;
                    }
                    spots.sort(new SortComparator(widget,1));
                    // A widget with no free spot at all makes the whole reflow fail.
                    if(spots.isEmpty())
                    {
                        complete=false;
                        break;
                    }
                    choices.add(spots);
                }
                placed=null;
                if(complete)
                {
                    List<OwnWidget> solution=new ArrayList<>(fixed);
                    // The solution starts with the kept widgets; placeItems gets index 0, the
                    // candidate lists and a one-element array holding 20000. When it returns true,
                    // the solution is put back into the original widget order by id.
                    if(ReflowUtil.placeItems(0,choices,solution,new int[]{20000}))
                    {
                        HashMap<Integer,OwnWidget> byId=new HashMap<>();
                        for(OwnWidget widget:solution)byId.put(widget.ownWidget,widget);
                        List<OwnWidget> ordered=new ArrayList<>();
                        for(OwnWidget widget:order)ordered.add(byId.get(widget.ownWidget));
                        placed=Collections.unmodifiableList(ordered);
                    }
                }
            }
        }
        if(placed==null)return null;
        List<WidgetSpec> result=new ArrayList<>();
        // Each placed position replaces the widget in its saved spec, keeping the rest of that
        // spec.
        for(OwnWidget widget:placed)result.add(widgets.findWidget(widget.ownWidget).withWidget(widget));
        return new HomeModel(result);
    }
}
