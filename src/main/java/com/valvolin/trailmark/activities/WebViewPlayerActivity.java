/*
 * Reads a Channel from the intent, sets up a black fullscreen window and plays the channel's URL
 * in MyWebView. VideoEnabledWebChromeClient gets both layouts so it can move a page's fullscreen
 * video into videoLayout and back. The toggle callback registered here then sets or clears
 * keep-screen-on and hides or shows the system bars. The WebViewClient refuses every navigation
 * the page itself starts. The lifecycle methods forward resume, pause and destroy to the WebView,
 * and back first asks the chrome client to leave fullscreen.
 */
package com.valvolin.trailmark.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.VidrockHelper;
import com.valvolin.trailmark.webview.MyWebView;
import com.valvolin.trailmark.webview.VideoEnabledWebChromeClient;

/**
 * Plays an embed in a WebView: the channel's URL is either iframe HTML, loaded as a page with the
 * Vidrock base URL as origin, or an embed page address, loaded directly. A page's fullscreen video
 * goes through the chrome client. This is the end of the player routing: it never hands a page on
 * to StreamSnifferActivity.
 */
public class WebViewPlayerActivity extends AppCompatActivity {

    private static final String TAG = "WebViewPlayerActivity";

    private MyWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private ProgressBar progressBar;
    private Channel channel;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channel = (Channel) getIntent().getSerializableExtra("channel");
        // Finishing inside onCreate sends the activity straight to onDestroy, skipping onResume
        // and onPause, so only onDestroy has to cope with a null webView.
        if (channel == null || channel.getUrl() == null) {
            finish();
            return;
        }

        // Set before setContentView so the layout is measured without the status bar.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_webview_player);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));

        // Orientation follows the sensor for embedded players.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        webView = findViewById(R.id.player_web_view);
        progressBar = findViewById(R.id.progressBar);
        View nonVideoLayout = findViewById(R.id.main_non_video_layout);
        ViewGroup videoLayout = findViewById(R.id.main_video_layout);
        ImageView btnBack = findViewById(R.id.back_button);
        ImageView btnRefresh = findViewById(R.id.btn_refresh);
        ImageView btnOrientation = findViewById(R.id.btn_orientation);

        // The progress bar follows the page load through the chrome client.
        webChromeClient = new VideoEnabledWebChromeClient(
            nonVideoLayout,
            videoLayout,
            null, // No custom loading view
            webView,
            progressBar
        );

        // Entering fullscreen keeps the screen on and hides the status and navigation bars, with
        // IMMERSIVE_STICKY showing them only briefly after a swipe. Leaving fullscreen clears
        // keep-screen-on and shows the bars again.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            if (fullscreen) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            } else {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // Only keep-screen-on is cleared; FLAG_FULLSCREEN stays set, because the window
                // has been fullscreen since onCreate.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });

        webView.setWebChromeClient(webChromeClient);

        // Navigation away from the loaded page (ad redirects) is blocked, as in the embed mode of
        // VideoPlayerActivity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL has been handled, so it is neither
                // loaded nor passed on. The String overload covers devices older than API 24,
                // where the WebResourceRequest one is not called.
                return true; // Block all navigation
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true; // Block all navigation
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets embedded players start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        btnBack.setOnClickListener(v -> finish());
        btnRefresh.setOnClickListener(v -> webView.reload());
        // Toggles away from the current orientation: portrait locks to landscape, either way round
        // by sensor, and anything else locks to portrait. This replaces the sensor setting made in
        // onCreate.
        btnOrientation.setOnClickListener(v -> {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        loadEmbed(channel.getUrl());
    }

    private void loadEmbed(String url) {
        Log.d(TAG, "Loading embed for " + channel.getName());
        // Either marker means the URL field holds markup rather than an address. For example, a
        // bare "<iframe src=...>" lacks "<html", so it is wrapped below, while a full document is
        // loaded unchanged.
        if (url.contains("<iframe") || url.contains("<html")) {
            String html = url;
            // Only wrap if it doesn't look like a full HTML document
            if (!html.toLowerCase().contains("<html")) {
                // A black, margin-free page with the iframe sized to the full viewport.
                html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>body{margin:0;padding:0;background-color:#000;overflow:hidden;}iframe{width:100vw;height:100vh;border:none;}</style></head><body>" + html + "</body></html>";
            }
            // The base URL is the inline page's address, so relative URLs in the markup resolve
            // against it and the page runs with that origin rather than a data: one.
            webView.loadDataWithBaseURL(VidrockHelper.getBaseUrl(), html, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called only after a complete onCreate, so webView is set; it undoes the WebView's
        // onPause.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause pauses what it can while the screen is hidden, such as animations.
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early without a channel.
        if (webView != null) {
            // Cleared after destroy so no later call reaches a destroyed WebView.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // A fullscreen video is left first; the next back closes the player.
        if (webChromeClient != null && webChromeClient.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
