// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
package com.unity3d.mediation;

/**
 * Holds only the ad unit id, unlike the real class's richer ad data.
 */
public final class LevelPlayAdInfo {
    private final String adUnitId;

    public LevelPlayAdInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
