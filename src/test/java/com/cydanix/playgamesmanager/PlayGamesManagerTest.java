/*
 * Drives PlayGamesManager under Robolectric and checks what its callbacks hand back: integer codes
 * from authenticate and isAuthenticated, result and error info from saves, and data, result and
 * error info from loads. All callbacks append to one results list. Their Task listeners run only
 * when the main looper is idled, so each test queues its calls first and reads the list after
 * idle(). Sign-in, network state and snapshot conflicts are set up through PlayGames directly.
 */
package com.cydanix.playgamesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesManagerTest {

    private Activity activity;
    private PlayGamesManager manager;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        PlayGames.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new PlayGamesManager(activity);
    }

    /** Runs the Task listeners, which are posted to the main looper, and returns the callbacks' values. */
    private List<Object> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The same list is returned, so idle().clear() drops earlier values and later indexes
        // start again at 0.
        return results;
    }

    private void signIn() {
        PlayGames.getGamesSignInClient(activity).signIn();
    }

    private void save(String name, String data) {
        // Each save appends two entries: result, then errorInfo.
        manager.saveStringToCloud(name, data, (result, errorInfo) -> {
            results.add(result);
            results.add(errorInfo);
        });
    }

    private void load(String name) {
        // Each load appends three entries: data, result, errorInfo.
        manager.loadStringFromCloud(name, (data, result, errorInfo) -> {
            results.add(data);
            results.add(result);
            results.add(errorInfo);
        });
    }

    /** This device commits, then another that opened the name before that commit: the later
     * commit becomes a conflict. */
    private void makeConflict(String name, String older, String newer) {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        Snapshot first = client.open(name, true, 3).getResult().getData();
        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().build();
        first.getSnapshotContents().writeBytes(older.getBytes());
        client.commitAndClose(first, change);
        client.commitAndClose(new Snapshot(name, first.version, newer.getBytes(), 0), change);
    }

    @Test
    public void constructorTakesWorkingClients() {
        new PlayGamesManager(activity).authenticate(results::add);

        assertEquals(List.of(0), idle());
    }

    @Test
    public void isAuthenticatedReportsTheSignInState() {
        manager.isAuthenticated(results::add);
        signIn();
        manager.isAuthenticated(results::add);

        // The call before signIn yields 1 and the call after it yields 0, in call order.
        assertEquals(List.of(1, 0), idle());
    }

    @Test
    public void authenticateSignsInSilentlyOrReportsAlreadySignedIn() {
        manager.authenticate(results::add);
        assertEquals(List.of(0), idle());

        manager.isAuthenticated(results::add);
        manager.authenticate(results::add);
        // The list was not cleared, so these two 0s follow the first authenticate's 0.
        assertEquals(List.of(0, 0, 0), idle());
    }

    @Test
    public void aFailedCheckIsReportedOnce() {
        PlayGames.setNetworkAvailable(false);
        manager.isAuthenticated(results::add);
        manager.authenticate(results::add);

        // With the network off, each call reports exactly once: 2 from isAuthenticated and 4 from
        // authenticate.
        assertEquals(List.of(2, 4), idle());
    }

    @Test
    public void saveStringToCloudCommitsTheSnapshot() {
        signIn();
        save("slot", "saved");

        // Index 0 is the save's result and index 1 its errorInfo, which is null on success.
        assertEquals(List.of(1), idle().subList(0, 1));
        assertNull(results.get(1));
    }

    @Test
    public void loadStringFromCloudReturnsWhatWasSaved() {
        signIn();
        save("slot", "{\"level\":3}");
        idle().clear();
        load("slot");
        load("new");

        // Indexes 0–2 come from the load of slot and 3–5 from the load of a name never saved,
        // which yields empty data with result 1.
        assertEquals(List.of("{\"level\":3}", 1), idle().subList(0, 2));
        assertNull(results.get(2));
        assertEquals(List.of("", 1), results.subList(3, 5));

        // A load closes its snapshot, so the name opens again.
        load("slot");
        assertEquals(List.of("{\"level\":3}", 1), idle().subList(6, 8));
    }

    @Test
    public void withoutSignInSaveAndLoadCannotOpen() {
        save("slot", "saved");
        load("slot");

        // The save's entries are 0–1 and the load's are 2–4; the load's data at index 2 is not
        // checked.
        assertEquals(-40, idle().get(0));
        assertTrue(((String) results.get(1)).startsWith("ApiException#4"));
        assertEquals(List.of(-40), results.subList(3, 4));
        assertTrue(((String) results.get(4)).startsWith("ApiException#4"));
    }

    @Test
    public void conflictsResolveToTheNewerSnapshot() {
        signIn();
        makeConflict("slot", "older", "newer");
        load("slot");
        assertEquals(List.of("newer", 1), idle().subList(0, 2));

        idle().clear();
        makeConflict("other", "older", "newer");
        // Saving over a name that was left in conflict still reports 1, and the next load reads
        // the saved text rather than either conflicting one.
        save("other", "latest");
        assertEquals(List.of(1), idle().subList(0, 1));
        load("other");
        // The save's entries sit at 0–1, so the load's data and result are at 2–3.
        assertEquals(List.of("latest", 1), idle().subList(2, 4));
    }
}
