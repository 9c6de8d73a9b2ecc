/*
 * Wraps the LevelPlay mediation SDK as a process-wide singleton that loads one interstitial and
 * one rewarded ad, reloads each after it is shown, and retries failed loads with a doubling delay.
 * Callers first call initialize, whose success callback starts both loads. trackClick then counts
 * user clicks against two thresholds and either shows an ad or runs the caller's action directly.
 * While an ad is on screen, the action waits in the pending-callback fields until the SDK listener
 * reports the ad closed or failed. Thresholds are copied from SettingsConfig at init and can be
 * replaced later through updateConfig or the setters.
 */
package com.valvolin.trailmark.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UnityAdsManager {
    private static final String TAG = "UnityAdsManager";

    private static final String APP_KEY = "YOUR_LEVELPLAY_APP_KEY";
    private static final String INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String REWARDED_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Cap for the retry delay. Starting at 2000 ms and doubling gives 2, 4, 8, 16 and 32 s; the
     * next step, 64 s, is clamped to 60 s.
     */
    private static final long MAX_RETRY_DELAY_MS = 60 * 1000L;

    /**
     * Created lazily in getInstance, whose class-level lock keeps two threads from each building
     * their own instance.
     */
    private static UnityAdsManager instance;

    /**
     * Each ad object is created on its first load and then reused, so the listener set there
     * handles every later load and show of that unit.
     */
    private LevelPlayInterstitialAd mInterstitialAd;
    private LevelPlayRewardedAd mRewardedAd;

    /**
     * Cleared by showRewarded before each show and set by onAdRewarded, so onAdClosed can tell a
     * completed view from an early close.
     */
    private boolean earnedReward = false;

    /**
     * Current backoff for each ad type. It is reset to 2000 ms on init success and on each
     * successful load, and doubled up to MAX_RETRY_DELAY_MS each time a scheduled retry runs.
     */
    private long interstitialRetryDelayMs = 2000L;
    private long rewardedRetryDelayMs = 2000L;

    /**
     * One background thread runs every scheduled retry, so retried loads call loadInterstitial and
     * loadRewarded off the main thread; cleanup shuts it down.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Both counters grow on every counted click, and each is reset only when its own ad is
     * actually shown.
     */
    private int interstitialClickCount = 0;
    private int rewardedClickCount = 0;

    /**
     * Defaults stay in use until initialize or updateConfig copies values from settings: an
     * interstitial every 4th click and a rewarded ad every 20th.
     */
    private int interstitialThreshold = 4;
    private int rewardedThreshold = 20;

    /**
     * Pending callbacks for the ad being shown. Each is set just before showAd, and the listener
     * clears it before running it, so a later SDK event cannot fire the same callback twice.
     */
    private Runnable currentInterstitialListener;
    private Runnable currentRewardedListener;
    private Runnable currentRewardedFailedListener;

    public static synchronized UnityAdsManager getInstance() {
        if (instance == null) {
            instance = new UnityAdsManager();
        }
        return instance;
    }

    private UnityAdsManager() {}

    /**
     * Thresholds are applied before the SDK call, so they hold even if init fails. Ads are loaded
     * only from onInitSuccess, so both show methods report not ready until then.
     */
    public void initialize(Context context) {
        // Load initial thresholds from the current settings if available
        com.valvolin.trailmark.utils.SettingsConfig.SettingsData settings = com.valvolin.trailmark.utils.SettingsConfig.getCurrentSettings();
        // A null settings object leaves the current thresholds as they are.
        if (settings != null) {
            interstitialThreshold = settings.interstitialThreshold;
            rewardedThreshold = settings.rewardedThreshold;
        }

        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(APP_KEY).build();
        LevelPlayInitListener initListener = new LevelPlayInitListener() {
            @Override
            public void onInitSuccess(@NonNull LevelPlayConfiguration configuration) {
                Log.d(TAG, "LevelPlay Ads initialized successfully");
                // Resetting here makes the first load failure after init wait 2 s, whatever
                // earlier failures had raised the delay to.
                interstitialRetryDelayMs = 2000L;
                rewardedRetryDelayMs = 2000L;
                loadInterstitial();
                loadRewarded();
            }

            @Override
            public void onInitFailed(@NonNull LevelPlayInitError error) {
                Log.e(TAG, "LevelPlay Ads initialization failed: " + error.getErrorMessage());
            }
        };
        // The application context is passed, so no Activity reference goes into the SDK.
        LevelPlay.init(context.getApplicationContext(), initRequest, initListener);
    }

    public void initialize(Activity activity) {
        // The cast selects the Context overload, so this forwards there instead of calling itself.
        initialize((Context) activity);
    }

    /**
     * Updates the internal thresholds for interstitial and rewarded ads dynamically
     * from the given settings.
     */
    public void updateConfig(com.valvolin.trailmark.utils.SettingsConfig.SettingsData settings) {
        // A null argument returns without changing either threshold.
        if (settings == null) return;
        this.interstitialThreshold = settings.interstitialThreshold;
        this.rewardedThreshold = settings.rewardedThreshold;
        Log.d(TAG, "Dynamic thresholds updated. Interstitial: " + interstitialThreshold + ", Rewarded: " + rewardedThreshold);
    }

    public int getInterstitialThreshold() {
        return interstitialThreshold;
    }

    public void setInterstitialThreshold(int interstitialThreshold) {
        this.interstitialThreshold = interstitialThreshold;
    }

    public int getRewardedThreshold() {
        return rewardedThreshold;
    }

    public void setRewardedThreshold(int rewardedThreshold) {
        this.rewardedThreshold = rewardedThreshold;
    }

    public int getInterstitialClickCount() {
        return interstitialClickCount;
    }

    public void setInterstitialClickCount(int interstitialClickCount) {
        this.interstitialClickCount = interstitialClickCount;
    }

    public int getRewardedClickCount() {
        return rewardedClickCount;
    }

    public void setRewardedClickCount(int rewardedClickCount) {
        this.rewardedClickCount = rewardedClickCount;
    }

    /**
     * Creates and wires the interstitial on the first call, then requests a load on every call. It
     * is called on init success, by retries, after each close or display failure, and from
     * loadInterstitialAd.
     */
    private void loadInterstitial() {
        if (mInterstitialAd == null) {
            mInterstitialAd = new LevelPlayInterstitialAd(INTERSTITIAL_UNIT_ID);
            mInterstitialAd.setListener(new LevelPlayInterstitialAdListener() {
                @Override
                public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Interstitial loaded");
                    // A successful load resets the backoff, so the next failure again waits 2 s.
                    interstitialRetryDelayMs = 2000L;
                }

                @Override
                public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
                    Log.w(TAG, "LevelPlay Interstitial failed to load: " + error.getErrorMessage() + " — retrying in " + (interstitialRetryDelayMs / 1000) + "s");
                    // The logged delay is the one used now, and the doubling happens inside the
                    // task. With a 2000 ms delay, the retry waits 2 s, sets the delay to 4000 ms
                    // and loads; a further failure then waits 4 s.
                    scheduleRetry(interstitialRetryDelayMs, () -> {
                        interstitialRetryDelayMs = Math.min(interstitialRetryDelayMs * 2, MAX_RETRY_DELAY_MS);
                        loadInterstitial();
                    });
                }

                @Override
                public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Interstitial displayed");
                }

                @Override
                public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @NonNull LevelPlayAdInfo adInfo) {
                    Log.w(TAG, "LevelPlay Interstitial show failed: " + error.getErrorMessage());
                    // Reloading before running the callback starts fetching the next ad even
                    // though this one never appeared.
                    loadInterstitial(); // Pre-load next ad
                    // The callback is copied and the field cleared before it runs, so a new
                    // listener stored by a show started inside the callback is not wiped.
                    Runnable listener = currentInterstitialListener;
                    currentInterstitialListener = null;
                    if (listener != null) {
                        listener.run();
                    }
                }

                @Override
                public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {}

                @Override
                public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Interstitial closed");
                    // Same reload-then-callback sequence as a display failure, so the caller's
                    // action runs whether the ad was seen or not.
                    loadInterstitial(); // Pre-load next ad
                    Runnable listener = currentInterstitialListener;
                    currentInterstitialListener = null;
                    if (listener != null) {
                        listener.run();
                    }
                }

                @Override
                public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {}
            });
        }
        mInterstitialAd.loadAd();
    }

    /**
     * Mirrors loadInterstitial for the rewarded unit, with its own backoff field and two pending
     * callbacks.
     */
    private void loadRewarded() {
        if (mRewardedAd == null) {
            mRewardedAd = new LevelPlayRewardedAd(REWARDED_UNIT_ID);
            mRewardedAd.setListener(new LevelPlayRewardedAdListener() {
                @Override
                public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Rewarded loaded");
                    rewardedRetryDelayMs = 2000L;
                }

                @Override
                public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
                    Log.w(TAG, "LevelPlay Rewarded failed to load: " + error.getErrorMessage() + " — retrying in " + (rewardedRetryDelayMs / 1000) + "s");
                    // Same backoff as the interstitial: 2 s, 4 s, 8 s and so on, capped at 60 s.
                    scheduleRetry(rewardedRetryDelayMs, () -> {
                        rewardedRetryDelayMs = Math.min(rewardedRetryDelayMs * 2, MAX_RETRY_DELAY_MS);
                        loadRewarded();
                    });
                }

                @Override
                public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Rewarded displayed");
                }

                @Override
                public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @NonNull LevelPlayAdInfo adInfo) {
                    Log.w(TAG, "LevelPlay Rewarded show failed: " + error.getErrorMessage());
                    loadRewarded(); // Pre-load next ad
                    Runnable failedListener = currentRewardedFailedListener;
                    currentRewardedFailedListener = null;
                    // Both rewarded callbacks are cleared, so a stale onRewarded cannot run on a
                    // later close.
                    currentRewardedListener = null;
                    if (failedListener != null) {
                        failedListener.run();
                    }
                }

                @Override
                public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {}

                @Override
                public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Rewarded closed");
                    loadRewarded(); // Pre-load next ad
                    // earnedReward picks the callback. If onAdRewarded has fired by the time of
                    // close, onRewarded runs; otherwise onFailed runs. Both fields are cleared
                    // either way.
                    if (earnedReward) {
                        Runnable rewardedListener = currentRewardedListener;
                        currentRewardedListener = null;
                        currentRewardedFailedListener = null;
                        if (rewardedListener != null) {
                            rewardedListener.run();
                        }
                    } else {
                        Runnable failedListener = currentRewardedFailedListener;
                        currentRewardedFailedListener = null;
                        currentRewardedListener = null;
                        if (failedListener != null) {
                            failedListener.run();
                        }
                    }
                }

                @Override
                public void onAdRewarded(@NonNull LevelPlayReward reward, @NonNull LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "LevelPlay Rewarded earned: " + reward.getName() + " amount=" + reward.getAmount());
                    // Only records the reward; the callback waits for onAdClosed.
                    earnedReward = true;
                }

                @Override
                public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {}
            });
        }
        mRewardedAd.loadAd();
    }

    /**
     * Runs block once after delayMs on the executor thread. Once cleanup has shut the executor
     * down, schedule throws RejectedExecutionException.
     */
    private void scheduleRetry(long delayMs, Runnable block) {
        executorService.schedule(block, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * When no ad is ready, onClosed runs at once on the calling thread. Otherwise the callback is
     * stored before the UI-thread post, so it is in place before the SDK can report a close or a
     * failure.
     */
    public void showInterstitial(@NonNull Activity activity, @NonNull Runnable onClosed) {
        if (mInterstitialAd == null || !mInterstitialAd.isAdReady()) {
            Log.d(TAG, "LevelPlay Interstitial not ready, skipping");
            onClosed.run();
            return;
        }
        currentInterstitialListener = onClosed;
        activity.runOnUiThread(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.showAd(activity);
            }
        });
    }

    /**
     * Same flow as showInterstitial with two callbacks. earnedReward is cleared before the show,
     * so a reward from the previous ad cannot count for this one.
     */
    public void showRewarded(@NonNull Activity activity, @NonNull Runnable onRewarded, @NonNull Runnable onFailed) {
        if (mRewardedAd == null || !mRewardedAd.isAdReady()) {
            Log.d(TAG, "LevelPlay Rewarded not ready, skipping");
            onFailed.run();
            return;
        }
        currentRewardedListener = onRewarded;
        currentRewardedFailedListener = onFailed;
        earnedReward = false;
        activity.runOnUiThread(() -> {
            if (mRewardedAd != null) {
                mRewardedAd.showAd(activity);
            }
        });
    }

    /**
     * Registers a click and decides if an ad must be triggered based on configuration thresholds.
     * If both triggers are met at once, a Rewarded ad is preferred.
     *
     * @param context Application or Activity context
     * @param action  Runnable that performs the click-destined action if the ad is dismissed or if no ad is displayed.
     */
    public void trackClick(@NonNull Context context, @NonNull Runnable action) {
        // Clicks from a context with no reachable Activity run the action without being counted,
        // since showing an ad needs an Activity.
        Activity activity = getActivity(context);
        if (activity == null) {
            Log.w(TAG, "Could not resolve Activity from context, running action immediately.");
            action.run();
            return;
        }

        // With thresholds 4 and 20 and ads ready, clicks 4, 8, 12 and 16 show interstitials and
        // reset only the interstitial counter. Click 20 meets both thresholds and prefers the
        // rewarded ad, which resets both counters.
        interstitialClickCount++;
        rewardedClickCount++;

        Log.d(TAG, "Tracked click. Interstitial count: " + interstitialClickCount + ", Rewarded count: " + rewardedClickCount);

        boolean rewardedTriggerMet = rewardedClickCount >= rewardedThreshold;
        boolean interstitialTriggerMet = interstitialClickCount >= interstitialThreshold;

        if (rewardedTriggerMet && interstitialTriggerMet) {
            // Both triggers are met simultaneously. Preference: Rewarded Ad has precedence!
            if (isRewardedReady()) {
                Log.d(TAG, "Intersection of triggers. Preference: Rewarded ad");
                // Reset counts
                rewardedClickCount = 0;
                interstitialClickCount = 0;
                // The same action is passed as both callbacks, so the click proceeds whether or
                // not the user earns the reward.
                showRewarded(activity, action, action);
            } else if (isInterstitialReady()) {
                Log.d(TAG, "Intersection of triggers. Rewarded ad not ready, playing Interstitial instead.");
                // Only the interstitial counter resets, so the rewarded trigger stays met and is
                // tried again on the next click.
                interstitialClickCount = 0;
                showInterstitial(activity, action);
            } else {
                Log.d(TAG, "Intersection of triggers. Neither ad is ready. Continuing.");
                action.run();
            }
        } else if (rewardedTriggerMet) {
            if (isRewardedReady()) {
                Log.d(TAG, "Triggered Rewarded ad");
                rewardedClickCount = 0;
                showRewarded(activity, action, action);
            } else {
                Log.d(TAG, "Rewarded ad trigger met but ad not ready. Continuing.");
                // A counter is not reset when its ad is not ready, so the trigger is checked again
                // on each following click until an ad is shown.
                action.run();
            }
        } else if (interstitialTriggerMet) {
            if (isInterstitialReady()) {
                Log.d(TAG, "Triggered Interstitial ad");
                interstitialClickCount = 0;
                showInterstitial(activity, action);
            } else {
                Log.d(TAG, "Interstitial ad trigger met but ad not ready. Continuing.");
                action.run();
            }
        } else {
            // Neither trigger is met
            action.run();
        }
    }

    /**
     * Unwraps nested ContextWrapper layers until an Activity is found. A chain that ends in a base
     * context that is neither a wrapper nor an Activity gives null.
     */
    private Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public boolean isInterstitialReady() {
        return mInterstitialAd != null && mInterstitialAd.isAdReady();
    }

    public boolean isRewardedReady() {
        return mRewardedAd != null && mRewardedAd.isAdReady();
    }

    public void incrementClickCounter() {
        // no-op
    }

    public void loadInterstitialAd() {
        loadInterstitial();
    }

    /**
     * True only when a rewarded ad is loaded and ready.
     */
    public boolean canWatchVideo() {
        return isRewardedReady();
    }

    /**
     * Stops the retry executor. By default, retries already scheduled still run, but no new ones
     * can be scheduled.
     */
    public void cleanup() {
        executorService.shutdown();
    }
}
