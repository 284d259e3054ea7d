// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games.snapshot;

/**
 * A plain class here, while in Play Games Snapshot is an interface that the library implements.
 */
public class Snapshot {

    /** The save name and the stored version it was opened at, for the stand-in SnapshotsClient. */
    public final String name;
    public final int version;
    private final SnapshotContents contents = new SnapshotContents();
    private final SnapshotMetadata metadata;

    public Snapshot(String name, int version, byte[] bytes, long lastModified) {
        this.name = name;
        this.version = version;
        contents.bytes = bytes;
        metadata = new SnapshotMetadata(lastModified);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
