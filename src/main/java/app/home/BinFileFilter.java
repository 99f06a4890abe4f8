/*
 * Accepts only names of exactly 64 lowercase hex characters followed by ".bin".
 */
package app.home;

import java.io.File;
import java.io.FilenameFilter;

public final class BinFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return name.matches("[a-f0-9]{64}[.]bin");
    }
}
