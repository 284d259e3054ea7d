// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    /** For tests: signs the player out, turns the network on and empties the shared snapshot store. */
    public static void reset() {
        GamesSignInClient.signedIn = false;
        GamesSignInClient.networkAvailable = true;
        SnapshotsClient.stored.clear();
        SnapshotsClient.pending.clear();
        SnapshotsClient.opened.clear();
    }

    /** For tests: turns the network off or on. */
    public static void setNetworkAvailable(boolean available) {
        GamesSignInClient.networkAvailable = available;
    }
}
