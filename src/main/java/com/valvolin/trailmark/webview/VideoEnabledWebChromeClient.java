/*
 * Swaps between the page and a fullscreen video, using two layouts owned by the activity and state
 * kept between calls. onShowCustomView records the page's view and callback and sets a flag.
 * onHideCustomView uses them to undo the swap, tells the page through the callback, and clears
 * them. The flag guards onHideCustomView, so a second hide, or a back press with no fullscreen
 * video, does nothing. The optional fullscreen callback is told after each swap, and load progress
 * is mirrored to the bar independently of either mode.
 */
package com.valvolin.trailmark.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Chrome client that shows a page's fullscreen video. The page hands its video view to
 * onShowCustomView; it is put into the video layout and the non-video layout is hidden, and
 * onHideCustomView (or back) puts things back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told when the page's video enters or leaves fullscreen.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Both layouts belong to the activity; this client only toggles their visibility and adds or
     * removes the video layout's child.
     */
    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final ProgressBar progressBar;

    /**
     * True only between a show and its matching hide; onBackPressed reads it to decide whether
     * back is used up.
     */
    private boolean isVideoFullscreen = false;
    /**
     * The view and its callback are held so the hide can remove this exact view and notify the
     * page; both are nulled afterwards.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param activityNonVideoView the layout hidden while a video is fullscreen
     * @param activityVideoView the layout that holds the fullscreen video
     * @param loadingView a view to show while a fullscreen video loads; every caller passes null,
     *                    so the WebView's own loading view is used and this is not kept
     * @param webView the WebView this client is set on; kept in the callers' order but not needed
     * @param progressBar follows the page's load progress
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
                                       View loadingView, WebView webView, ProgressBar progressBar) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.progressBar = progressBar;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;

        activityNonVideoView.setVisibility(View.INVISIBLE);
        // Fills the whole video layout. The non-video layout is only made invisible, not gone, so
        // it keeps its layout size.
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) {
            return;
        }
        // Cleared first, because telling the page below may call back into this method.
        isVideoFullscreen = false;

        activityVideoView.setVisibility(View.INVISIBLE);
        // The stored view is removed before the page is told, so the video layout is already empty
        // when onCustomViewHidden runs.
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);

        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        videoView = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // Shown while the page loads, hidden once it has finished.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves fullscreen if a video is fullscreen.
     *
     * @return true if it left fullscreen, false if there was nothing to do
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            // Reuses the hide path, so back and the page's own exit restore the layouts the same
            // way.
            onHideCustomView();
            return true;
        }
        return false;
    }
}
