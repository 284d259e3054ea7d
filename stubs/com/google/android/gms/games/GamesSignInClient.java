// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {

    /** Shared by every client in the process; the player starts signed out. */
    static boolean signedIn;
    /** Without the network the sign-in check fails. */
    static boolean networkAvailable = true;

    public Task<AuthenticationResult> isAuthenticated() {
        if (!networkAvailable)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        // Always succeeds, even with the network off; in Play Games a manual sign-in can fail or
        // be cancelled.
        signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
