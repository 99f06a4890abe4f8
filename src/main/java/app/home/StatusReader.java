/*
 * A single-method job that reads an integer status through an AdbShellClient;
 * BacklightProbe.startProbe accepts it as its job.
 */
package app.home;

import java.io.IOException;

public interface StatusReader {
    int readStatus(AdbShellClient adbClient) throws IOException, InterruptedException;
}
