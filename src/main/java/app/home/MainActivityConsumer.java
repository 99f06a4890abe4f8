/*
 * Consumer bound to a MainActivity, whose action depends on kind. Kinds 0 and 1 take a package
 * name and launch it: kind 0 goes through the main view's activity and kind 1 calls the activity
 * directly. Any other kind takes an Intent and forwards it to the document loader only when its
 * action is VIEW.
 */
package app.home;

import android.content.Intent;

import java.util.function.Consumer;

import ru.evrozo.home.MainActivity;

public final class MainActivityConsumer
implements Consumer {
    public final int kind;
    public final MainActivity activity;

    public MainActivityConsumer(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object object) {
        switch (this.kind) {
            case 0: 
            case 1: {
                String target = (String)object;
                if (this.kind == 0) {
                    HomeView activity = this.activity.mainView;
                    activity.activity.launchPackage(target);
                    break;
                }
                int c = MainActivity.DEFAULT_MODE;
                this.activity.launchPackage(target);
                break;
            }
            default: {
                Intent target = (Intent)object;
                int c = MainActivity.DEFAULT_MODE;
                String action = target.getAction();
                // Every other action, including a null one, is ignored; calling equals on the
                // constant keeps a null action from throwing.
                if (!"android.intent.action.VIEW".equals(action)) break;
                this.activity.documentLoader.onNewIntent(target);
            }
        }
    }
}
