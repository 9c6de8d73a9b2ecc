// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
package com.unity3d.mediation;

public final class LevelPlayInitRequest {

    public static final class Builder {
        /**
         * The app key is ignored, and the built request holds nothing.
         */
        public Builder(String appKey) {
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest();
        }
    }
}
