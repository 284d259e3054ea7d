// Stand-in for the Play Games v2 client (sign-in and cloud saves), not the real library.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {

    /** Nothing to set up: the stand-in's store is ready from the start. */
    public static void initialize(Context context) {
    }
}
