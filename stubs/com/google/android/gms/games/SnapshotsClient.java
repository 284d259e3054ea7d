// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {

    /** The store every client shares: the committed snapshot of each name, and a stale commit
     * kept as a pending conflict. The conflict id is the name. */
    static final Map<String, Snapshot> stored = new HashMap<>();
    static final Map<String, Snapshot> pending = new HashMap<>();
    /** The names opened and not yet committed or discarded; such a name can't be opened again. */
    static final Set<String> opened = new HashSet<>();
    private static long lastStamp;

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return snapshot.name;
        }
    }

    /** The policy is not acted on: conflicts reach the caller. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean create, int policy) {
        if (!GamesSignInClient.signedIn)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        if (!opened.add(name))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        Snapshot current = stored.get(name);
        // The create flag is ignored, so a missing name is always made empty, whereas Play Games
        // fails the open when create is false.
        if (current == null) {
            current = new Snapshot(name, 0, new byte[0], 0);
            stored.put(name, current);
        }
        // Callers get a copy, so writing into it changes nothing until it is committed.
        Snapshot opened = copy(current, current.version);
        Snapshot conflicting = pending.get(name);
        if (conflicting == null)
            return Tasks.forResult(new DataOrConflict<>(opened, null));
        return Tasks.forResult(new DataOrConflict<Snapshot>(null, new SnapshotConflict(opened, conflicting)));
    }

    /** Stores the contents if nothing was committed since the snapshot was opened, else keeps
     * them as the name's pending conflict. Each commit is stamped strictly later than the last. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        // The change is ignored, so a description set on it is never stored, unlike in Play Games.
        opened.remove(snapshot.name);
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        Snapshot committed = new Snapshot(snapshot.name, snapshot.version + 1,
                snapshot.getSnapshotContents().bytes, lastStamp);
        if (stored.get(snapshot.name).version == snapshot.version)
            stored.put(snapshot.name, committed);
        else
            pending.put(snapshot.name, committed);
        return Tasks.forResult(committed.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        opened.remove(snapshot.name);
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot chosen) {
        opened.remove(conflictId);
        pending.remove(conflictId);
        stored.put(conflictId, copy(chosen, stored.get(conflictId).version + 1));
        return open(conflictId, true, 0);
    }

    private static Snapshot copy(Snapshot snapshot, int version) {
        return new Snapshot(snapshot.name, version, snapshot.getSnapshotContents().bytes,
                snapshot.getMetadata().getLastModifiedTimestamp());
    }
}
