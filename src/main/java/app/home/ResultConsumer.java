/*
 * Consumer switched by kind: kind 0 casts the accepted object to a Uri and any other kind casts it
 * to an Intent, so an object of the wrong type throws ClassCastException.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;

    public ResultConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0: {
                Uri uri = (Uri) object;
                break;
            }
            default: {
                Intent intent = (Intent) object;
                break;
            }
        }
    }
}
