// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
// Init reports success; no ad is ever available unless a test's own call makes one available.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LevelPlay {

    private static boolean adAvailable = false;

    /** For tests only: whether the ad service has an ad to give. */
    public static void setAdAvailableForTesting(boolean available) {
        adAvailable = available;
    }

    public static boolean isAdAvailable() {
        return adAvailable;
    }

    /** Runs an ad service answer on the main thread, later, as the real service answers. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        // Always succeeds and ignores the context and the request; the real init can report
        // onInitFailed.
        answer(() -> listener.onInitSuccess(new LevelPlayConfiguration()));
    }
}
