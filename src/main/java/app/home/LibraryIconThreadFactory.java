/*
 * Names every created thread library-icon so workers are identifiable in thread dumps.
 */
package app.home;

import java.util.concurrent.ThreadFactory;

public final class LibraryIconThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "library-icon");
    }
}
