// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
package com.unity3d.mediation;

/**
 * Holds only a message; the real class also gives an error code.
 */
public final class LevelPlayAdError {
    private final String errorMessage;

    public LevelPlayAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
