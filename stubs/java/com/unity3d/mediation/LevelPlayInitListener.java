// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess(LevelPlayConfiguration configuration);

    void onInitFailed(LevelPlayInitError error);
}
