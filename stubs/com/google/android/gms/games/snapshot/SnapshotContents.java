// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    /** Read by the stand-in SnapshotsClient when committing. */
    public byte[] bytes;

    /**
     * Returns nothing and keeps the given array itself, whereas Play Games' writeBytes returns
     * whether it wrote.
     */
    public void writeBytes(byte[] content) {
        bytes = content;
    }

    public byte[] readFully() throws IOException {
        return bytes;
    }
}
