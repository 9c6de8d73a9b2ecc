// Stand-in for the Unity LevelPlay ad service (com.unity3d.mediation), not served by any registry here.
// No ad loads unless a test has made one available; a shown ad reports displayed, then closed.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public final class LevelPlayInterstitialAd {
    private final LevelPlayAdInfo info;
    private LevelPlayInterstitialAdListener listener;
    private boolean ready;

    public LevelPlayInterstitialAd(String adUnitId) {
        info = new LevelPlayAdInfo(adUnitId);
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fill comes only from LevelPlay's test flag, read when the posted answer runs.
     */
    public void loadAd() {
        LevelPlay.answer(() -> {
            ready = LevelPlay.isAdAvailable();
            if (ready) {
                listener.onAdLoaded(info);
            } else {
                listener.onAdLoadFailed(new LevelPlayAdError("No fill"));
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    /**
     * Nothing is shown: a loaded ad at once reports displayed, then closed.
     */
    public void showAd(Activity activity) {
        LevelPlay.answer(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(new LevelPlayAdError("No ad loaded"), info);
                return;
            }
            ready = false;
            listener.onAdDisplayed(info);
            listener.onAdClosed(info);
        });
    }
}
