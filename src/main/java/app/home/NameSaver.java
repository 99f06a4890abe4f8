/*
 * Consumer that takes a profile name and submits a ProfileTask for it through
 * NamePresenter.runIfReady. Kind 0 uses task kind 3 and then runs onChanged. Any other kind uses
 * task kind 4 and shows a saved-name toast. Either follow-up happens only when runIfReady returns
 * true.
 */
package app.home;

import java.util.function.Consumer;

public final class NameSaver implements Consumer {

    public final int kind;
    public final NamePresenter presenter;

    public NameSaver(NamePresenter presenter, int kind) {
        this.kind = kind;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object value) {
        int i = this.kind;
        // Any value other than a String or null throws ClassCastException here.
        String profileName = (String) value;
        switch (i) {
            case 0:
                if (this.presenter.runIfReady(new ProfileTask(this.presenter, profileName, 3))) {
                    this.presenter.onChanged.run();
                    return;
                }
                return;
            default:
                if (this.presenter.runIfReady(new ProfileTask(this.presenter, profileName, 4))) {
                    this.presenter.showToast("Имя сохранено");
                    return;
                }
                return;
        }
    }
}
