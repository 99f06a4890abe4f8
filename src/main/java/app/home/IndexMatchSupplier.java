package app.home;

import java.util.function.BooleanSupplier;

/** True while the host is active and its current code still equals the captured one. */
public final class IndexMatchSupplier implements BooleanSupplier {
    public final AmbientController owner;
    public final int codeAtVisibleScreen;

    public IndexMatchSupplier(AmbientController owner, int requestCode) {
        this.owner = owner;
        this.codeAtVisibleScreen = requestCode;
    }

    @Override
    public boolean getAsBoolean() {
        // Turns false once the screen goes off or a newer request code replaces the captured one.
        return owner.screenOn && codeAtVisibleScreen == owner.requestCode;
    }
}
