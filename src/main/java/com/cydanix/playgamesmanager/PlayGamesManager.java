/*
 * Wraps the Play Games Services SDK for one Activity, covering sign-in checks and saving or
 * loading a string under a snapshot name in cloud saved games. The constructor must run first with
 * a non-null activity, because it initializes the SDK and fills the static sign-in and snapshot
 * clients that the public methods read. Saves and loads open the named snapshot and send any
 * conflict through processSnapshotOpenResult, which keeps the newer side. They then write and
 * commit, or read and discard, the snapshot. Each outcome reaches the caller as an integer code
 * through a callback interface: save and load callbacks are posted to the UI thread, while
 * authentication callbacks are invoked directly from the task listeners.
 */
package com.cydanix.playgamesmanager;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class PlayGamesManager {

    /**
     * Receives a SignInResult ordinal, so 0 means Success and 4 means Failed; reordering that enum
     * changes the numbers callers see.
     */
    public interface AuthenticationCallback
    {
        public void onAuthenticationComplete(int result);
    }

    /**
     * result is a CloudWriteResult value; errorInfo is null on success and otherwise comes from
     * errorInfoFromException.
     */
    public interface CloudSaveCallback
    {
        public void onCloudSaveComplete(int result, String errorInfo);
    }

    /**
     * data holds the loaded string only when result is 1 (CloudReadResult.Success); every failure
     * path passes null.
     */
    public interface CloudLoadCallback
    {
        public void onCloudLoadComplete(String data, int result, String errorInfo);
    }

    /**
     * Read outcome codes sent to CloudLoadCallback; -40 and -41 hold the same values as in
     * CloudWriteResult, so connection and conflict failures look alike for loads and saves.
     */
    private enum CloudReadResult
    {
        Success(1),
        PlayGamesConnectionError(-40),
        UnresolvedConflict(-41),
        ErrorReadingBytes(-42),
        ErrorReadingSnapshot(-43);

        private final  int id;
        private CloudReadResult(int id){this.id = id;}
        public int getValue(){return id;}
    }

    /**
     * Write outcome codes sent to CloudSaveCallback; -44 marks a failed commit and -45 a failure
     * while filling the snapshot before the commit.
     */
    private enum CloudWriteResult
    {
        Success(1),
        PlayGamesConnectionError(-40),
        UnresolvedConflict(-41),
        CommitCloseError(-44),
        ErrorWritingToSnapshot(-45);

        private final int id;
        private CloudWriteResult(int id){this.id = id;}
        public int getValue(){return id;}
    }

    /**
     * Reported by ordinal rather than by an explicit id, so the declaration order fixes the codes
     * 0 to 4.
     */
    private enum SignInResult
    {
        Success,
        NotAuthenticated,
        PlayGamesNotWorking,
        SilentSignInFailed,
        Failed;
    }

    private static final String TAG = "CLOUD";

    private Activity activity;

    /**
     * Static, so each new PlayGamesManager replaces the clients for all instances; they stay null
     * until some constructor gets past its activity null check.
     */
    private static SnapshotsClient _snapshotClient;
    private static GamesSignInClient _signInClient;
    private static final int RC_SAVED_GAMES = 9009;
    /**
     * Upper bound for the retry counter in processSnapshotOpenResult; with the counter starting at
     * 0, resolveConflict can run up to 11 times before the returned task fails.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * Constructor for PlayGamesManager.
     * @param activity Current java activity instance
     */
    public PlayGamesManager(Activity activity)
    {
        // A null activity leaves the SDK uninitialized and the static clients unchanged, so later
        // calls use whatever an earlier instance stored, or null.
        if(activity == null)
        {
            Log.e(TAG, "No activity found");
            return;
        }

        try
        {
            this.activity = activity;
            // The availability check only logs; SDK initialization is attempted whatever it
            // returns.
            boolean result = checkPlayServices();

            if(!result)
                Log.d(TAG, "Play services is not available");

            Log.d(TAG, "Initializing PlayGamesSdk");
            PlayGamesSdk.initialize(activity);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error initializing sdk", ex);
        }

        // These lookups sit outside the try, so an exception thrown here reaches the caller of the
        // constructor.
        _snapshotClient = PlayGames.getSnapshotsClient(activity);
        _signInClient = PlayGames.getGamesSignInClient(activity);
    }

    /**
     * Builds a short error description from an exception.
     * @param e The exception, may be null
     * @return The description, or null if there is no exception
     */
    private static String errorInfoFromException(Exception e) {
        if (e == null) {
            return null;
        }
        // Example: an ApiException with status code 4 and message "m" gives "ApiException#4 m";
        // any other type gives its simple class name, e.g. "IOException: m".
        if (e instanceof ApiException) {
            return "ApiException#" + ((ApiException) e).getStatusCode() + " " + e.getMessage();
        }
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * Checks if user has is authenticated/signed-in.
     * @param callback Callback to invoke on completion
     */
    public void isAuthenticated(final AuthenticationCallback callback)
    {
        // Relies on the constructor having set _signInClient; otherwise this call throws before
        // any listener is added, and no callback is made.
        Task<AuthenticationResult> authResult = _signInClient.isAuthenticated();

        // Both listeners watch the same task. On failure the complete listener returns early and
        // the failure listener reports PlayGamesNotWorking (2), so each outcome produces one
        // callback.
        authResult.addOnCompleteListener(task -> {
            // A failed check is reported by the failure listener alone.
            if (task.getException() != null) return;
            // isSuccessful() is checked first because getResult() throws on a cancelled task. A
            // successful check whose result is not authenticated also maps to NotAuthenticated.
            boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();

            if (!isAuthenticated) {
                Log.d(TAG, "Not authenticated");
                callback.onAuthenticationComplete(SignInResult.NotAuthenticated.ordinal());
            } else {
                Log.d(TAG, "Authenticated");
                callback.onAuthenticationComplete(SignInResult.Success.ordinal());
            }
        }).addOnFailureListener(ex -> {
            Log.d(TAG, "Play games not working", ex);
            callback.onAuthenticationComplete(SignInResult.PlayGamesNotWorking.ordinal());
        });
    }

    /**
     * Checks if user is already authenticated. If not, attempts to "silently" sign in.
     * The result is reported through the given callback.
     */
    public void authenticate(final AuthenticationCallback callback) {

        // The try only covers exceptions thrown synchronously while starting the check, such as a
        // null _signInClient; failures inside the tasks arrive through the listeners.
        try {
            Task<AuthenticationResult> authResult = _signInClient.isAuthenticated();

            authResult.addOnCompleteListener(task -> {
                // A failed check is reported by the failure listener alone, without a sign-in.
                if (task.getException() != null) return;
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();

                if (isAuthenticated) {
                    Log.d(TAG, "Already authenticated");
                    callback.onAuthenticationComplete(SignInResult.Success.ordinal());
                } else {
                    Log.d(TAG, "Not authenticated, attempting silent sign-in");

                    // Reached after a check that did not fail but reported no authentication,
                    // which includes a cancelled check.
                    Task<AuthenticationResult> authNewResult = _signInClient.signIn();
                    authNewResult.addOnCompleteListener(authRes -> {
                        // isSuccessful() guards getResult(), so a failed or cancelled sign-in task
                        // falls through to SilentSignInFailed (3) without throwing.
                        if (authRes.isSuccessful() && authRes.getResult().isAuthenticated()) {
                            Log.d(TAG, "Silent sign-in succeeded");
                            callback.onAuthenticationComplete(SignInResult.Success.ordinal());
                        } else {
                            Log.d(TAG, "Silent sign-in failed");
                            callback.onAuthenticationComplete(SignInResult.SilentSignInFailed.ordinal());
                        }
                    });
                }
            }).addOnFailureListener(ex -> {
                // Reports Failed (4) when the initial isAuthenticated task fails; the complete
                // listener has already returned early in that case.
                Log.e(TAG, "Error cloud sign in", ex);
                callback.onAuthenticationComplete(SignInResult.Failed.ordinal());
            });

        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception occured while authenticating");
            callback.onAuthenticationComplete(SignInResult.Failed.ordinal());
        }
    }

    /**
     * Attempts to save a snapshot to cloud
     * @param data String data being saved
     */
    public void saveStringToCloud(String saveName, String data, CloudSaveCallback callback) {
        Log.d(TAG, "Saving to cloud. Key: " + saveName);

        boolean createNewFileIfNeeded = true;

        // Success of the open task carries either the snapshot or a conflict; failure means the
        // snapshot could not be opened at all and is reported as PlayGamesConnectionError (-40).
        _snapshotClient.open(saveName, createNewFileIfNeeded, 3)
                             .addOnSuccessListener(dataOrConflict -> {
                                 // Snapshot has successfully been opened or a conflict has been found and we
                                 // have a reference to the DataOrConflict object.
                                 if (dataOrConflict.isConflict()) {
                                     // Resolve the conflict first, then save into the resolved snapshot
                                     processSnapshotOpenResult(dataOrConflict, 0)
                                             .addOnSuccessListener(snapshot -> {
                                                 saveSnapshot(snapshot, data, callback);
                                             })
                                             .addOnFailureListener(ex -> {
                                                 // Error processing conflict data
                                                 Log.e(TAG, "Error processing conflict data", ex);

                                                 // A conflict that could not be resolved, including
                                                 // one still present at the retry limit, ends as
                                                 // UnresolvedConflict (-41), and nothing is written.
                                                 activity.runOnUiThread(()-> callback.onCloudSaveComplete(
                                                         CloudWriteResult.UnresolvedConflict.getValue(), errorInfoFromException(ex)));
                                             });
                                 } else {
                                     // We opened the Snapshot without conflict,
                                     // and we can continue by saving the data

                                     saveSnapshot(dataOrConflict.getData(), data, callback);
                                 }
                             })
                             .addOnFailureListener(ex -> {
                                 // Error opening snapshot
                                 Log.d(TAG, "Couldn't connect play games", ex);

                                 // Callbacks go through runOnUiThread, so they run on the
                                 // activity's main thread whichever thread the task listener used.
                                 activity.runOnUiThread(()-> callback.onCloudSaveComplete(
                                         CloudWriteResult.PlayGamesConnectionError.getValue(), errorInfoFromException(ex)));
                             });
    }

    private void saveSnapshot(Snapshot snapshot, String data, CloudSaveCallback callback)
    {
        try {

            // The string becomes bytes in the platform default charset, which matches the new
            // String(bytes) decoding in loadSnapshotData.
            snapshot.getSnapshotContents().writeBytes(data.getBytes());
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription("Saved game data")
                    .build();

            // The commit uses a client fetched again from the activity rather than the static one;
            // on success the callback gets Success (1) with null errorInfo.
            PlayGames.getSnapshotsClient(activity).commitAndClose(snapshot, metadataChange)
                                                  .addOnSuccessListener(metadata ->{
                                                      Log.d(TAG, "Successfully saved snapshot");
                                                      activity.runOnUiThread(()-> callback.onCloudSaveComplete(
                                                              CloudWriteResult.Success.getValue(), null));
                                                  })
                                                   .addOnFailureListener(ex->{
                                                       Log.d(TAG, "Couldn't commit and close snapshot", ex);
                                                       // The write succeeded but the commit task failed;
                                                       // this is reported as CommitCloseError (-44).
                                                       activity.runOnUiThread(()-> callback.onCloudSaveComplete(
                                                               CloudWriteResult.CommitCloseError.getValue(), errorInfoFromException(ex)));
                                                   });
        } catch (Exception ex) {
            Log.d(TAG, "Couldn't write to snapshot", ex);
            // A failure while writing or building the metadata discards and closes the snapshot so
            // it is not left open, then reports ErrorWritingToSnapshot (-45).
            PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);

            activity.runOnUiThread(()-> callback.onCloudSaveComplete(
                    CloudWriteResult.ErrorWritingToSnapshot.getValue(), errorInfoFromException(ex)));
        }

    }

    /**
     * Attempts to load a snapshot from the cloud
     * @param saveName The name of the snapshot
     */
    public void loadStringFromCloud(String saveName, CloudLoadCallback callback) {
        Log.d(TAG, "Loading from cloud. Key: " + saveName);

        boolean createNewFileIfNeeded = true;

        // Created if absent, so loading a name that was never saved opens a new snapshot instead
        // of failing the open.
        _snapshotClient.open(saveName, createNewFileIfNeeded, 3)
                .addOnSuccessListener(dataOrConflict -> {
                    if (dataOrConflict.isConflict()) {
                        // Resolve the conflict first, then load from the resolved snapshot

                        processSnapshotOpenResult(dataOrConflict, 0)
                                .addOnSuccessListener(snapshot -> {
                                    // The resolved snapshot is read and then discarded by
                                    // loadSnapshotData, just like an unconflicted one.
                                    loadSnapshotData(snapshot, callback);
                                })
                                .addOnFailureListener(ex -> {
                                    // Error processing conflict data
                                    Log.e(TAG, "Error processing conflict data", ex);

                                    activity.runOnUiThread(()-> callback.onCloudLoadComplete(
                                            null,CloudReadResult.UnresolvedConflict.getValue(), errorInfoFromException(ex)));
                                });

                    } else {
                        loadSnapshotData(dataOrConflict.getData(), callback);
                    }
                })
                .addOnFailureListener(ex -> {
                    // Error opening snapshot
                    Log.d(TAG, "Couldn't connect play games", ex);

                    // The open itself failed, so data is null and the code is
                    // PlayGamesConnectionError (-40).
                    activity.runOnUiThread(()-> callback.onCloudLoadComplete(
                            null, CloudReadResult.PlayGamesConnectionError.getValue(), errorInfoFromException(ex)));
                });
    }

    /**
     * Returns the conflicting snapshot only when it is strictly newer than the given one:
     * timestamps 2000 against 1000 pick the conflicting snapshot, while 1000 against 1000 keep the
     * given one.
     */
    private static Snapshot getResolvedSnapshot(SnapshotsClient.DataOrConflict<Snapshot> result, Snapshot snapshot) {
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot toReturn = conflict.getConflictingSnapshot();

        if (toReturn.getMetadata().getLastModifiedTimestamp()
                <= snapshot.getMetadata().getLastModifiedTimestamp()) {
            toReturn = snapshot;
        }

        return toReturn;
    }



    private void loadSnapshotData(Snapshot snapshot, CloudLoadCallback callback)
    {
        try {
            // readFully loads the whole contents at once; an IOException here becomes
            // ErrorReadingSnapshot (-43).
            byte[] saveData = snapshot.getSnapshotContents().readFully();

            String loadedJson = new String(saveData);

            activity.runOnUiThread(()-> callback.onCloudLoadComplete(
                    loadedJson, CloudReadResult.Success.getValue(), null));

        } catch (IOException ex) {
            Log.d(TAG, "Couldn't read snapshot data", ex);
            // Only IOException is caught; other exceptions still pass through the finally, which
            // discards the snapshot, and then propagate out to the calling listener.
            activity.runOnUiThread(()-> callback.onCloudLoadComplete(
                    null, CloudReadResult.ErrorReadingSnapshot.getValue(), errorInfoFromException(ex)));
        } finally {
            // A load changes nothing, so its snapshot is discarded, which closes it for later opens.
            PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);
        }
    }

    /**
     * Turns an open or resolve result into a task that yields a single snapshot. Without a
     * conflict it returns a task that is already complete and holds the data. With a conflict it
     * picks the newer side, resolves it, and processes the resolve result again with the counter
     * raised by one, because resolving can bring up another conflict. The returned task fails if
     * resolving fails or the counter reaches its limit.
     */
    Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        if (!result.isConflict()) {
            Log.d(TAG, "No snapshot conflicts.");
            // TaskCompletionSource gives a task that has already succeeded, so callers can chain
            // the same listeners as on the conflict path.
            TaskCompletionSource<Snapshot> tcs = new TaskCompletionSource<>();
            tcs.setResult(result.getData());
            return tcs.getTask();
        }

        Log.d(TAG, "Snapshots have conflicts, resolving... Retry Count: " + retryCount);

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Keep the most recently modified snapshot
        Snapshot resolvedSnapshot = snapshot;
        // Strict comparison: equal timestamps keep conflict.getSnapshot(), while 5000 against 6000
        // picks the conflicting snapshot.
        if (snapshot.getMetadata().getLastModifiedTimestamp() <
                conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        }

        return PlayGames.getSnapshotsClient(activity).resolveConflict(
                        conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>,
                        Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        // task.getResult() throws if resolveConflict failed, which fails the
                        // returned task. Below the limit, a fresh result without a conflict ends
                        // the recursion with its data.
                        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                        } else {
                            Log.e(TAG, "Could not resolve snapshot conflicts");
                            throw new Exception("Could not resolve snapshot conflicts");
                        }
                    }
                });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; whether the error is user-resolvable changes
     * only the log message, and no resolution dialog is shown.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(
                activity.getApplicationContext());

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.e(TAG, "GooglePlayAPI is not available: Resolvable - Result Code: " + result);
            } else {
                Log.e(TAG, "GooglePlayAPI is not available: NOT Resolvable - Result Code: " + result);
            }

            return false;
        } else {
            Log.d(TAG, "GooglePlayAPI is available - Result Code: " + result);
        }

        return true;
    }
}
