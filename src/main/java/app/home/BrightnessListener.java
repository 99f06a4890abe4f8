/*
 * Handles the brightness callbacks of an AmbientController. Each callback returns at once unless
 * ambient use is allowed and its token still equals the controller's requestCode, so results from
 * an older request are dropped. onIndexSelected starts a backlight probe for a value clamped to
 * 10..100, with a listener of id 0 that records a confirmed value or shows a message. Ids other
 * than 0, including the 2 given to the slider's apply action, either offer fallback choices or
 * open a slider dialog for a new value.
 */
package app.home;

import android.app.Activity;

public final class BrightnessListener implements StateListener, IndexCallback {
    public final int id;
    public final AmbientController owner;
    public final int token;
    public BrightnessListener(AmbientController owner, int token, int id) { this.id = id; this.owner = owner; this.token = token; }
    @Override public void onIndexSelected(int i) {
        AmbientController o = owner; int token = this.token;
        if(!o.isAmbientAllowed() || token != o.requestCode) return;
        Activity a = o.activity; IndexMatchSupplier c = new IndexMatchSupplier(o, token);
        BrightnessListener r = new BrightnessListener(o, token, 0);
        // Clamps the index to 10..100, so 5 becomes 10, 140 becomes 100 and 55 is kept.
        BacklightProbe.startProbe(a, new BrightnessSetter(c, Math.max(10, Math.min(100, i))), r, true);
    }
    @Override public void onToggle(boolean enabled, int param) { switch(id) {
        case 0: {
            AmbientController o = owner; int token = this.token;
            if(!o.isAmbientAllowed() || token != o.requestCode) return;
            // The confirmed value is saved under "brightness-confirmed" before refreshStatus, so
            // the refresh can see it.
            if(enabled) { o.prefs.edit().putInt("brightness-confirmed", param).apply(); o.refreshStatus(); }
            else o.showMessage("Яркость не подтверждена", "Система не подтвердила новое значение подсветки. Для этой команды разрешите локальное подключение tvOS HOME на самом ТВ. Используется уже встроенная отладка; доступ к другим устройствам не нужен.");
            break; }
        default: {
            AmbientController o = owner; int token = this.token;
            if(!o.isAmbientAllowed() || token != o.requestCode) return;
            if(!enabled) {
                // The first entry's label depends on settings.night; choices go to
                // AmbientSettingsListener with id 1.
                DialogHelper.showList(o.activity, "Подсветка этого ТВ не подтверждена", "Прошивка не дала прямого управления подсветкой. Можно использовать затемнение главного экрана tvOS HOME или открыть настройки ТВ. Затемнение tvOS HOME не меняет яркость в других приложениях.",
                        new String[]{o.settings.night?"Выключить затемнение tvOS HOME":"Включить затемнение tvOS HOME","Настройки экрана ТВ","Отмена"}, -1, new AmbientSettingsListener(o,1));
            } else {
                // The value is saved before the dialog is built, so the status is refreshed even
                // if the user never applies a new one.
                o.prefs.edit().putInt("brightness-confirmed", param).apply(); o.refreshStatus();
                Activity a=o.activity; BrightnessListener r=new BrightnessListener(o,token,2);
                DialogHelper v=new DialogHelper(a,"Яркость","Подсветка всего экрана. Изменение применяется после подтверждения.");
                android.widget.TextView value=v.createText("",54,0xFFF6F9FC,true); v.addWithTopMargin(v.panel,value,-2,14);
                // The slider covers 10..100 in steps of 1 on key presses and starts at param
                // clamped to that range; the label is filled once here from the starting progress.
                android.widget.SeekBar b=new android.widget.SeekBar(a); b.setMin(10); b.setMax(100); b.setKeyProgressIncrement(1); b.setProgress(Math.max(10,Math.min(100,param))); value.setText(b.getProgress()+"%");
                b.setFocusable(true); b.setDefaultFocusHighlightEnabled(false); b.setBackground(v.createButtonBackground()); b.setContentDescription("Яркость"); b.setPadding(v.scaledPx(20),0,v.scaledPx(20),0);
                android.content.res.ColorStateList ac=new android.content.res.ColorStateList(DialogHelper.stateSets,new int[]{0xFF006FC5,0xFF006FC5,0xFF006FC5,0xFF7EC8FF}); b.setThumbTintList(ac); b.setProgressTintList(ac);
                b.setProgressBackgroundTintList(new android.content.res.ColorStateList(DialogHelper.stateSets,new int[]{0xFF8495A6,0xFF8495A6,0xFF8495A6,0xFF8997A6}));
                b.setOnSeekBarChangeListener(new PercentSeekListener(value));
                v.addWithTopMargin(v.panel,b,v.scaledPx(64),6);
                // The apply button runs MultiActionRunnable with the id-2 listener, the slider
                // gets a KeyActivationListener tied to that button, and focus starts on the
                // slider.
                android.widget.TextView c=v.createButtonRow("Применить",new MultiActionRunnable(r,b,17),false,null,null); b.setOnKeyListener(new KeyActivationListener(c,0)); v.showWithFocus(b);
            }
            break; }
    } }
}
