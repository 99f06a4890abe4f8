package app.home;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names BackupFile.storeCache writes: exactly 64 lowercase hex characters, so the
 * AtomicFile .bak and .new siblings are left out.
 */
public final class CacheFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return name.matches("[a-f0-9]{64}");
    }
}
