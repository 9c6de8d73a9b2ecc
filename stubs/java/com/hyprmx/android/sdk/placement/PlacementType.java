// Stand-in for HyprMX's placement types (com.hyprmx.android.sdk), not served by any registry here.
package com.hyprmx.android.sdk.placement;

public enum PlacementType {
    INTERSTITIAL, REWARDED, INVALID, NOT_INITIALIZED
}
