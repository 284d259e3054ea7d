// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static class Builder {

        /** The description is not kept: nothing in the stand-in reads it. */
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
