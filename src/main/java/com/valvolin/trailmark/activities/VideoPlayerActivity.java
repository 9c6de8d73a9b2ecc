/*
 * Shows one channel's stream full-window, either through ExoPlayer with adaptive track selection,
 * tuned buffering and a media session, or through a WebView for embedded pages, and hands some
 * channel URLs on to other activities before any UI is built. onCreate reads the Channel extra,
 * routes by URL substrings, then builds views, the media session, one of the two playback paths,
 * the favorite toggle and picture-in-picture params, in that order. Position, play-when-ready and
 * item index are copied out of the player by savePlayerState and onSaveInstanceState and fed back
 * into setupPlayer. The fullscreen and isInPictureInPictureMode flags are shared by the lifecycle,
 * orientation, back and PiP handlers to pick system UI flags and control visibility.
 */
package com.valvolin.trailmark.activities;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.TrackSelectionDialog;
import com.valvolin.trailmark.utils.VidrockHelper;
import com.valvolin.trailmark.webview.MyWebView;
import com.valvolin.trailmark.webview.VideoEnabledWebChromeClient;

/**
 * Views are looked up once in initializeViews; on the WebView path exoPlayer stays null, so the
 * lifecycle methods check it before use.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private static final String TAG = "VideoPlayerActivity";
    /**
     * Bundle keys under which onSaveInstanceState stores the player's position, play-when-ready
     * flag and media item index; onCreate reads them back with defaults 0, true and 0.
     */
    private static final String KEY_PLAYER_POSITION = "player_position";
    private static final String KEY_PLAYER_PLAY_WHEN_READY = "player_play_when_ready";
    private static final String KEY_PLAYER_WINDOW_INDEX = "player_window_index";
    
    private StyledPlayerView styledPlayerView;
    private ExoPlayer exoPlayer;
    private ProgressBar progressBar;
    private MyWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private FrameLayout videoLayout;
    private FrameLayout embedVideoContainer;
    private RelativeLayout parentView;
    private TextView textViewChannelName;
    private ImageView imageViewFavorite;
    private ImageView fullscreenButton;
    private ImageView trackSelectionButton;
    private ImageView pipButton;
    private LinearLayout channelInfoOverlay;
    private LinearLayout webviewExtraControls;
    private ImageView btnRefresh;
    private ImageView btnOrientation;
    private ImageView btnBack;
    private String videoUrl;
    private Channel channel;
    private FavoritesManager favoritesManager;
    /**
     * True while the player is in landscape immersive mode; flipped by toggleFullscreen, set
     * directly from orientation in onConfigurationChanged, and read when leaving PiP to pick
     * system UI flags.
     */
    private boolean fullscreen = false;
    /**
     * Mirror of the PiP state kept by onPictureInPictureModeChanged; it has the same name as the
     * framework's isInPictureInPictureMode() method, which onPause calls instead.
     */
    private boolean isInPictureInPictureMode = false;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
     * the first press always shows the hint.
     */
    private long exitTime = 0;
    
    /**
     * Runs hideControlsRunnable after the WebView overlay timeout; built with no looper argument,
     * it binds to the thread constructing the activity, the main thread.
     */
    private Handler controlsHandler = new Handler();
    /**
     * Whether the WebView overlays are shown; toggleWebViewControls branches on it and
     * hideControlsRunnable clears it.
     */
    private boolean areControlsVisible = false;
    /**
     * Assigned in setupWebViewControls, so the toggle and timer methods assume that call has
     * already run.
     */
    private Runnable hideControlsRunnable;
    
    // ExoPlayer specific variables
    private DefaultTrackSelector trackSelector;
    /**
     * Built in setupPlayer; createMediaSource reads it for HLS, DASH and progressive sources, so
     * it must be set before the first createMediaSource call.
     */
    private DefaultDataSource.Factory dataSourceFactory;
    /**
     * Session and connector are created before setupPlayer, which hands the player to the
     * connector; onDestroy detaches and releases them.
     */
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    
    // Save player state when activity is paused
    private long playerPosition = 0;
    /**
     * Restored from the saved bundle in onCreate, refreshed by savePlayerState, and applied by
     * setupPlayer and the start and resume callbacks.
     */
    private boolean playWhenReady = true;
    private int currentWindowIndex = 0;
    /**
     * Becomes true the first time the player reports STATE_READY and is not reset afterwards; it
     * gates resuming playback and PiP on leave hint.
     */
    private boolean isPlayerPrepared = false;

    /**
     * Routes the channel before any layout work: a missing Channel extra finishes at once, and
     * each redirect finishes this activity after starting the other one, so nothing below runs in
     * those cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        channel = (Channel) getIntent().getSerializableExtra("channel");
        if (channel == null) {
            finish();
            return;
        }
        
        // A null URL skips both redirect checks below.
        videoUrl = channel.getUrl();
        if (videoUrl != null) {
            // URLs on one particular host go to StreamSnifferActivity unless they already name an
            // HLS playlist; a page URL on that host is redirected, while the same host with a
            // .m3u8 path stays here.
            if (videoUrl.contains("cdnlivetv.tv") && !videoUrl.contains(".m3u8")) {
                Intent snifferIntent = new Intent(this, StreamSnifferActivity.class);
                snifferIntent.putExtra("channel", (Parcelable) channel);
                startActivity(snifferIntent);
                finish();
                return;
            }
            
            // Raw iframe markup or any URL containing the substring embed opens
            // WebViewPlayerActivity; it is a plain substring test, so a path such as /embedded/
            // also matches.
            if (videoUrl.contains("<iframe") || videoUrl.contains("embed")) {
                Intent webIntent = new Intent(this, WebViewPlayerActivity.class);
                webIntent.putExtra("channel", (Parcelable) channel);
                startActivity(webIntent);
                finish();
                return;
            }
        }
        
        // Set window properties
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        setContentView(R.layout.activity_video_player);
        
        // Handle system bars
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        
        // Starts with system bars visible; orientation and fullscreen handlers later switch to
        // immersive flags.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_VISIBLE
        );

        // Only a recreated activity has saved values; a fresh launch keeps the field defaults of
        // position 0, play when ready, index 0.
        if (savedInstanceState != null) {
            playerPosition = savedInstanceState.getLong(KEY_PLAYER_POSITION, 0);
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAYER_PLAY_WHEN_READY, true);
            currentWindowIndex = savedInstanceState.getInt(KEY_PLAYER_WINDOW_INDEX, 0);
        }
        
        // Order matters: initializeViews creates favoritesManager and looks up every view used
        // below, and setupMediaSession must run before setupPlayer hands the player to the
        // connector.
        initializeViews();
        setupMediaSession();
        // isEmbedUrl repeats the embed test used for redirecting above and picks between the
        // WebView and ExoPlayer paths.
        if (isEmbedUrl()) {
            setupWebView();
        } else {
            setupPlayer();
        }
        setupFavoriteButton();
        // Registers PiP params during creation, so on API 31 and up auto-enter is already set
        // before playback starts.
        setupPictureInPictureParams();
    }
    /**
     * Writes the live player state, not the cached fields; on the WebView path exoPlayer is null
     * and nothing is stored, so a recreated activity falls back to defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save current player state
        if (exoPlayer != null) {
            outState.putLong(KEY_PLAYER_POSITION, exoPlayer.getCurrentPosition());
            outState.putBoolean(KEY_PLAYER_PLAY_WHEN_READY, exoPlayer.getPlayWhenReady());
            outState.putInt(KEY_PLAYER_WINDOW_INDEX, exoPlayer.getCurrentMediaItemIndex());
        }
    }

    /**
     * Handles a new Channel delivered to the running activity: the same redirects as onCreate
     * apply, otherwise the player switches source in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new channel.
        setIntent(intent);
        
        Channel newChannel = (Channel) intent.getSerializableExtra("channel");
        if (newChannel != null) {
            String newUrl = newChannel.getUrl();
            
            // Re-check routing logic
            if (newUrl != null) {
                if (newUrl.contains("cdnlivetv.tv") && !newUrl.contains(".m3u8")) {
                    Intent snifferIntent = new Intent(this, StreamSnifferActivity.class);
                    snifferIntent.putExtra("channel", (Parcelable) newChannel);
                    startActivity(snifferIntent);
                    finish();
                    return;
                }
                
                if (newUrl.contains("<iframe") || newUrl.contains("embed")) {
                    Intent webIntent = new Intent(this, WebViewPlayerActivity.class);
                    webIntent.putExtra("channel", (Parcelable) newChannel);
                    startActivity(webIntent);
                    finish();
                    return;
                }
            }
            
            // If we are here, it's an ExoPlayer stream
            // Check if it's actually a new channel (one without a URL has nothing to play)
            if (channel != null && newUrl != null && !newUrl.equals(channel.getUrl())) {
                // Update current channel
                channel = newChannel;
                videoUrl = channel.getUrl();
                
                // Update UI
                textViewChannelName.setText(channel.getName());
                // Refreshes the heart icon for the new channel's stored favorite state.
                updateFavoriteIcon();
                
                // Reload player with new URL
                if (exoPlayer != null) {
                    // Stop before swapping the source, then prepare and play; the new stream
                    // starts from its default position and does not use the saved playWhenReady. A
                    // channel whose URL equals the current one leaves playback untouched.
                    exoPlayer.stop();
                    exoPlayer.setMediaSource(createMediaSource(Uri.parse(videoUrl)));
                    exoPlayer.prepare();
                    exoPlayer.setPlayWhenReady(true);
                }
            }
        }
    }

    /**
     * Creates and activates the media session; the connector bridges it to the player that
     * setupPlayer later hands over and has no player until then.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setActive(true);
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
    }

    /**
     * Looks up views from the inflated layout and wires the inset, overlay and layout listeners;
     * it must run after setContentView and needs channel to be non-null for the title.
     */
    private void initializeViews() {
        styledPlayerView = findViewById(R.id.exoPlayerView);
        progressBar = findViewById(R.id.progressBar);
        parentView = findViewById(R.id.parent_view);
        textViewChannelName = findViewById(R.id.text_view_channel_name);
        imageViewFavorite = findViewById(R.id.image_view_favorite);
        channelInfoOverlay = findViewById(R.id.channel_info_overlay);
        webView = findViewById(R.id.webView);
        embedVideoContainer = findViewById(R.id.embed_video_container);
        videoLayout = findViewById(R.id.videoLayout);
        webviewExtraControls = findViewById(R.id.webview_extra_controls);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnOrientation = findViewById(R.id.btn_orientation);
        btnBack = findViewById(R.id.btn_back);
        favoritesManager = new FavoritesManager(this);
        
        textViewChannelName.setText(channel.getName());
        
        // Handle edge-to-edge layout
        RelativeLayout navigationBarView = findViewById(R.id.navigation_bar_view);
        
        if (navigationBarView != null) {
             // The insets listener is installed only when the layout has a navigation bar view; it
             // pads that view by the bottom system bar inset and pushes the channel overlay down
             // by the top inset.
             ViewCompat.setOnApplyWindowInsetsListener(parentView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutouts = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                
                // Clearing the root padding keeps content drawn edge to edge; insets are applied
                // to the child views instead.
                v.setPadding(0, 0, 0, 0);
                
                navigationBarView.setPadding(0, 0, 0, insets.bottom);
                
                // Handle status bar and display cutout
                int statusBarHeight = Math.max(insets.top, cutouts.top);
                
                // Add margin to top if needed
                if (statusBarHeight == 0) {
                    // When neither the status bar nor a cutout reports a top inset, 24dp is used;
                    // at density 2.75 that gives 66 pixels of top padding.
                    statusBarHeight = (int) (24 * getResources().getDisplayMetrics().density); // 24dp
                }
                
                // Apply margin to channel info overlay
                channelInfoOverlay.setPadding(
                    channelInfoOverlay.getPaddingLeft(),
                    channelInfoOverlay.getPaddingBottom() + statusBarHeight,
                    channelInfoOverlay.getPaddingRight(),
                    channelInfoOverlay.getPaddingBottom()
                );
                
                // Returning the insets unconsumed lets them still be dispatched to child views.
                return windowInsets;
            });
        }
        
        // The custom buttons and controller listener are looked up on styledPlayerView, so this
        // runs on both paths even when the player view is later hidden.
        setupCustomControls();
        setupControllerVisibilityListener();
        
        // Add layout change listener for aspect ratio updates
        styledPlayerView.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * Setup listener to synchronize custom overlay visibility with ExoPlayer controller
     */
    private void setupControllerVisibilityListener() {
        // Ties the top overlay to the ExoPlayer controller so both appear and hide together; the
        // visibility value passes straight through, and during PiP the overlay stays as
        // onPictureInPictureModeChanged left it.
        styledPlayerView.setControllerVisibilityListener((StyledPlayerView.ControllerVisibilityListener) visibility -> {
            // Only sync controls if not in PiP mode
            if (!isInPictureInPictureMode) {
                 // Using channelInfoOverlay as the top bar container
                 channelInfoOverlay.setVisibility(visibility);
            }
        });
    }

    /**
     * Setup custom controls added to the PlayerView
     */
    private void setupCustomControls() {
        // Setup Track Selection button (Settings)
        View settingsButton = styledPlayerView.findViewById(R.id.exo_track_selection_view);
        // Each custom button is optional in the controller layout; a missing one leaves its field
        // null and is simply not wired.
        if (settingsButton != null) {
            trackSelectionButton = (ImageView) settingsButton;
            trackSelectionButton.setOnClickListener(v -> showTrackSelectionDialog());
        }

        // Setup Fullscreen button
        View fsButton = styledPlayerView.findViewById(R.id.exo_fullscreen_icon);
        if (fsButton != null) {
            fullscreenButton = (ImageView) fsButton;
            fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        }

        // Setup PiP button
        View pipBtn = styledPlayerView.findViewById(R.id.exo_pip_icon);
        if (pipBtn != null) {
            pipButton = (ImageView) pipBtn;
            pipButton.setOnClickListener(v -> startPictureInPictureMode());
            
            // Hide PiP button if not supported
            if (!isPictureInPictureSupported()) {
                // Devices without the PiP system feature get no button at all.
                pipButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPictureInPictureSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void setupPictureInPictureParams() {
        if (isPictureInPictureSupported()) {
            updatePictureInPictureParams();
        }
    }

    /**
     * Rebuilds and applies the PiP params from the current layout; called after layout,
     * orientation, fullscreen and playback changes so the hint tracks the player view.
     */
    private void updatePictureInPictureParams() {
        if (isPictureInPictureSupported()) {
            try {
                PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
                
                // Update source rect hint for smooth transition
                Rect sourceRectHint = new Rect();
                // The hint is the player view's visible area in window coordinates, so the system
                // can animate from where the video sits on screen.
                styledPlayerView.getGlobalVisibleRect(sourceRectHint);
                params.setSourceRectHint(sourceRectHint);
                
                // Set aspect ratio
                Rational aspectRatio = new Rational(16, 9);
                // Aspect ratio is fixed at 16:9 rather than taken from the video's size.
                params.setAspectRatio(aspectRatio);
                
                // Auto enter PiP on user leave hint for API 31+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and up the system enters PiP by itself when the user leaves, in
                    // addition to onUserLeaveHint.
                    params.setAutoEnterEnabled(true);
                }
                
                setPictureInPictureParams(params.build());
            } catch (Exception e) {
                // Ignore failures
            }
        }
    }

    /**
     * Manual PiP from the controller button: state is saved first, the stored params are
     * refreshed, then a fresh 16:9 request goes to enterPictureInPictureMode; an exception from
     * entering shows a toast.
     */
    private void startPictureInPictureMode() {
        if (isPictureInPictureSupported()) {
            savePlayerState();
            updatePictureInPictureParams();
            try {
                PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
                Rational aspectRatio = new Rational(16, 9);
                params.setAspectRatio(aspectRatio);
                enterPictureInPictureMode(params.build());
            } catch (Exception e) {
                Toast.makeText(this, "Cannot enter Picture-in-Picture mode", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Picture-in-Picture not supported on this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps between a bare video view in PiP and the normal controls afterward, keeping the field
     * mirror in step.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        this.isInPictureInPictureMode = isInPictureInPictureMode;
        
        if (isInPictureInPictureMode) {
            // Entering PiP mode - hide all controls
            styledPlayerView.setUseController(false);
            channelInfoOverlay.setVisibility(View.GONE);
            
            // Hide system UI
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            // Exiting PiP mode - restore normal UI
            styledPlayerView.setUseController(true);
            // On return the overlay is forced visible and the controller shown for 5 seconds so
            // both start in step again.
            channelInfoOverlay.setVisibility(View.VISIBLE);
            
            // Restore system UI based on fullscreen state
            if (fullscreen) {
                 // System UI flags follow the fullscreen flag as it stood before PiP.
                 getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            
            // Force show controller to ensure it's visible/interactive
            styledPlayerView.setControllerShowTimeoutMs(5000);
            styledPlayerView.showController();
            
            // Single update to ensure correct state
            updatePictureInPictureParams();
        }
    }

    /**
     * Enters PiP when the user leaves by home or a similar action, but only once playback has
     * reached the ready state and not while already in PiP; any exception from the system is
     * swallowed.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enter PIP mode when user leaves the app (e.g., presses home button) and player is prepared
        if (isPlayerPrepared && !isInPictureInPictureMode) {
            // Try to enter PiP mode
            try {
                PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
                Rational aspectRatio = new Rational(16, 9);
                params.setAspectRatio(aspectRatio);
                enterPictureInPictureMode(params.build());
            } catch (Exception ignored) {
                // PiP not supported or not allowed
            }
        }
    }

    /**
     * Same substring test as the redirects: true for iframe markup or any URL containing embed; a
     * null URL returns false.
     */
    private boolean isEmbedUrl() {
        return videoUrl != null && (videoUrl.contains("<iframe") || videoUrl.contains("embed"));
    }

    /**
     * Setup WebView for embed URLs
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Hide ExoPlayer and show WebView container
        styledPlayerView.setVisibility(View.GONE);
        // The WebView path hides the player view and shows the embed container with a back button;
        // setupPlayer is not called, so exoPlayer stays null.
        embedVideoContainer.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        
        // Lets the sensor pick the orientation so rotating the device switches between the
        // portrait 16:9 box and full-screen landscape.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        // Sizes the container for the current orientation before the page loads.
        updateEmbedContainerSize();
        
        // Get the parent view that contains both mainLayout and videoLayout for fullscreen
        final View nonVideoLayout = findViewById(R.id.background_view);
        
        // Keep ProgressBar visible initially
        progressBar.setVisibility(View.VISIBLE);
        // Hide loading after 4 seconds regardless of onProgressChanged
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The spinner hides on a fixed 4-second timer, whatever the page's load progress.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }, 4000); // Hide loading after 4 seconds

        // Initialize VideoEnabledWebChromeClient
        webChromeClient = new VideoEnabledWebChromeClient(
            nonVideoLayout,
            videoLayout,
            null, // No custom loading view
            webView,
            progressBar
        ) {
            // Left empty so page progress is ignored here; only the timer above hides the spinner.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress bar is hidden by the timer above
            }
        };

        // Set fullscreen toggle listener
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            // When the page enters fullscreen video, FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON are
            // added and immersive flags set; leaving clears both flags and shows the bars again.
            if (fullscreen) {
                // Entering fullscreen
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // OR-ing the bits keeps any other window flags already set.
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            } else {
                // Exiting fullscreen
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // AND-NOT clears just these two bits and keeps the rest.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE
                );
            }
        });

        // Set WebChromeClient for JavaScript popups and fullscreen video
        webView.setWebChromeClient(webChromeClient);

        // Set WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every page-initiated navigation, so the frame stays on
                // the loaded content; the String overload covers the older callback used before
                // API 24.
                return true; // Block all navigation
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true; // Block all navigation
            }
        });

        // JavaScript and DOM storage are enabled, and media may start without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
        // Wires the overlay buttons and touch toggle; hideControlsRunnable exists only after this
        // call.
        setupWebViewControls();
        
        if (btnBack != null) {
            // The back button finishes the activity directly, skipping the double-press check in
            // onBackPressed.
            btnBack.setOnClickListener(v -> finish());
        }

        // Three ways to load: markup is wrapped or used as is, URLs on two specific hosts are
        // turned into HTML by VidrockHelper, and anything else loads as a normal URL.
        if (videoUrl.contains("<iframe") || videoUrl.contains("<html")) {
            String html = videoUrl;
            // Only wrap if it doesn't look like a full HTML document
            if (!html.toLowerCase().contains("<html")) {
                 // A bare iframe is wrapped in a page whose CSS stretches it to 100vw by 100vh on
                 // a black, margin-free body; for example <iframe src=...></iframe> becomes that
                 // page's body.
                 html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>body{margin:0;padding:0;background-color:#000;overflow:hidden;}iframe{width:100vw;height:100vh;border:none;}</style></head><body>" + html + "</body></html>";
            }
            // Loading with a base URL gives the markup an origin for relative links and
            // same-origin rules.
            webView.loadDataWithBaseURL(VidrockHelper.getBaseUrl(), html, "text/html", "UTF-8", null);
        } else if (videoUrl.contains("vidrock.ru") || videoUrl.contains("vidvault.ru")) {
            String html = VidrockHelper.buildEmbedHtml(videoUrl);
            webView.loadDataWithBaseURL(VidrockHelper.getBaseUrl(), html, "text/html", "UTF-8", null);
        } else {
            // Any other embed URL loads as a normal page.
            webView.loadUrl(videoUrl);
        }
    }
    
    /**
     * Landscape fills the parent; portrait uses full width and a height of width times 9/16. A
     * null container returns without change.
     */
    private void updateEmbedContainerSize() {
        if (embedVideoContainer == null) return;
        
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        // Get current layout params
        ViewGroup.LayoutParams params = embedVideoContainer.getLayoutParams();
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Fullscreen Landscape
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Fixed 16:9 for Portrait
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // A 1080-pixel-wide screen gives 1080 × 9 / 16 = 607.5, truncated to 607 pixels.
            params.height = (int) (screenWidth * 9f / 16f);
        }
        
        // Setting the params back triggers a new layout pass.
        embedVideoContainer.setLayoutParams(params);
    }
    
    /**
     * Sets up fading overlays for the WebView path: a tap toggles them and a shown overlay hides
     * itself after 3.5 seconds.
     */
    private void setupWebViewControls() {
        // Runnables to hide controls
        hideControlsRunnable = () -> {
            // The flag flips at once, before the 300 ms fades finish, so a tap during a fade-out
            // starts a fade-in.
            areControlsVisible = false;
            // Views become GONE only at the end of the fade, so they keep drawing while alpha
            // drops.
            channelInfoOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> 
                channelInfoOverlay.setVisibility(View.GONE));
                
            webviewExtraControls.animate().alpha(0f).setDuration(300).withEndAction(() ->
                webviewExtraControls.setVisibility(View.GONE));
                
            // In landscape hiding also reapplies immersive system UI flags; portrait leaves the
            // bars as they are.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                 getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | 
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        };
        
        // Initial state: hidden
        channelInfoOverlay.setVisibility(View.GONE);
        // Starting at alpha 0 and GONE matches the hidden state, so the first toggle fades in from
        // transparent.
        webviewExtraControls.setVisibility(View.GONE);
        channelInfoOverlay.setAlpha(0f);
        webviewExtraControls.setAlpha(0f);
        
        // Touch listener to toggle controls
        webView.setOnTouchListener((v, event) -> {
             // Only ACTION_DOWN toggles, so one tap counts once rather than for every move or up
             // event.
             if (event.getAction() == MotionEvent.ACTION_DOWN) {
                 toggleWebViewControls();
             }
             // Returning false leaves the event to the WebView, so taps still reach the page.
             return false; // Propagate for clicks
        });
        
        // Button Actions
        btnRefresh.setOnClickListener(v -> {
            if (webView != null) {
                webView.reload();
            }
            // Button presses restart the 3.5-second hide timer so the overlay stays while in use.
            resetControlsTimer(); // Reset visibility timer
        });
        
        btnOrientation.setOnClickListener(v -> {
            // Switches between portrait and sensor landscape based on the current orientation;
            // sensor landscape allows either landscape side.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            resetControlsTimer(); // Reset visibility timer
        });
    }
    
    /**
     * Hiding cancels the pending timed hide and runs it now; showing makes the views visible,
     * fades them to full alpha and starts the timer.
     */
    private void toggleWebViewControls() {
        if (areControlsVisible) {
            controlsHandler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable.run();
        } else {
            areControlsVisible = true;
            
            // Show overlays
            channelInfoOverlay.setVisibility(View.VISIBLE);
            // Passing null makes the fade-in carry no end action, so only fade-outs set GONE.
            channelInfoOverlay.animate().alpha(1f).setDuration(300).withEndAction(null);
            
            webviewExtraControls.setVisibility(View.VISIBLE);
            webviewExtraControls.animate().alpha(1f).setDuration(300).withEndAction(null);
            
            // Keep system UI hidden in landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | 
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
            
            resetControlsTimer();
        }
    }
    
    /**
     * Removing first keeps at most one hide pending; each call pushes the deadline to 3.5 seconds
     * from now.
     */
    private void resetControlsTimer() {
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.postDelayed(hideControlsRunnable, 3500); // 3.5s timeout
    }

    /**
     * Setup ExoPlayer for media playback with tuned buffering and error handling
     */
    @SuppressLint("WrongConstant")
    private void setupPlayer() {
        // Build track selector with viewport constraints
        DefaultTrackSelector.Parameters trackSelectorParameters = 
            new DefaultTrackSelector.ParametersBuilder(this)
                .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
                .setMaxVideoBitrate(Integer.MAX_VALUE)
                .setMinVideoBitrate(0)
                .setViewportSizeToPhysicalDisplaySize(this, false)
                .build();
        
        // Track selection adapts among variants with no cap on resolution or bitrate, bounded by
        // the physical display size; false tells the selector the viewport orientation does not
        // change.
        AdaptiveTrackSelection.Factory trackSelectionFactory = 
            new AdaptiveTrackSelection.Factory();
        
        trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        // The load control built next keeps 50 to 60 seconds buffered, starts playback after 2.5
        // seconds (5 seconds after a rebuffer), and sets no byte target, with time thresholds
        // taking priority over size.
        trackSelector.setParameters(trackSelectorParameters);
        
        // Build load control for buffering
        LoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                50000, // minBufferMs
                60000, // maxBufferMs
                2500,  // bufferForPlaybackMs
                5000   // bufferForPlaybackAfterRebufferMs
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();
        
        // Create ExoPlayer with custom configurations
        exoPlayer = new ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build();
        
        // Set player to PlayerView
        styledPlayerView.setPlayer(exoPlayer);
        
        // Attach media session connector
        mediaSessionConnector.setPlayer(exoPlayer);
        
        // Set controller auto-hide timeout to 5 seconds
        styledPlayerView.setControllerShowTimeoutMs(5000);
        // The controller shows for 5 seconds and a touch on the visible controller hides it; both
        // also drive the top overlay through the visibility listener.
        styledPlayerView.setControllerHideOnTouch(true);
        
        // HTTP data source factory
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)
            .setAllowCrossProtocolRedirects(true);
        
        // HTTP uses 8-second connect and read timeouts and follows redirects between http and
        // https; the default factory adds local file, asset and content URIs on top of HTTP.
        dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        
        // Create MediaSource
        MediaSource mediaSource = createMediaSource(Uri.parse(videoUrl));
        
        // Set player listeners
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The spinner follows buffering; every other state hides it.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (playbackState == Player.STATE_READY) {
                        // Readiness also refreshes PiP params, and only from here on does
                        // onUserLeaveHint allow PiP.
                        isPlayerPrepared = true;
                        // Update PiP params when ready
                        updatePictureInPictureParams();
                    }
                }
            }
            
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Errors show a toast with the message; no retry happens here.
                Toast.makeText(VideoPlayerActivity.this, 
                    "Playback error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
            
            // Play or pause refreshes the params so the source hint stays current.
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Update PiP params when play/pause state changes
                updatePictureInPictureParams();
            }
        });
        
        // Set media source and prepare
        exoPlayer.setMediaSource(mediaSource);
        // Prepare first, then seek, so the seek applies to the prepared source at the saved item
        // index.
        exoPlayer.prepare();
        
        // Restore playback position if available
        if (playerPosition > 0) {
            // A saved position of 0 skips the seek, so a first launch starts at the stream's
            // default position.
            exoPlayer.seekTo(currentWindowIndex, playerPosition);
        }
        
        // Set play when ready state
        exoPlayer.setPlayWhenReady(playWhenReady);
    }
    
    /**
     * Save player state for restoration later
     */
    private void savePlayerState() {
        // Copies position, play-when-ready and item index into the fields read by setupPlayer and
        // the resume callbacks; does nothing without a player.
        if (exoPlayer != null) {
            playerPosition = exoPlayer.getCurrentPosition();
            playWhenReady = exoPlayer.getPlayWhenReady();
            currentWindowIndex = exoPlayer.getCurrentMediaItemIndex();
        }
    }

    /**
     * Create appropriate MediaSource based on URL type
     */
    private MediaSource createMediaSource(Uri uri) {
        if (uri.toString().contains(".m3u8")) {
            // HLS Stream
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
            return hlsFactory.createMediaSource(MediaItem.fromUri(uri));
            
        } else if (uri.toString().contains(".mpd")) {
            // DASH Stream
            DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(dataSourceFactory);
            return dashFactory.createMediaSource(MediaItem.fromUri(uri));
        } else if (uri.toString().startsWith("rtsp://")) {
            // RTSP Stream
            RtspMediaSource.Factory rtspFactory = new RtspMediaSource.Factory();
            // RTSP uses its own transport and does not take dataSourceFactory.
            return rtspFactory.createMediaSource(MediaItem.fromUri(uri));
        } else {
            // Progressive Stream (MP4, etc.)
            ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            return progressiveFactory.createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Show track selection dialog for quality/language switching
     */
    private void showTrackSelectionDialog() {
        // Opens the dialog only when the selector has tracks to offer; otherwise the button does
        // nothing. The dismissal callback is empty.
        if (TrackSelectionDialog.willHaveContent(trackSelector)) {
            TrackSelectionDialog dialog = TrackSelectionDialog.createForTrackSelector(
                trackSelector,
                (dismissedDialog) -> {
                    // Dialog dismissed callback
                }
            );
            dialog.show(getSupportFragmentManager(), "track_selection");
        }
    }

    /**
     * Toggle fullscreen mode
     */
    private void toggleFullscreen() {
        // Both branches give the player view MATCH_PARENT; only orientation and system UI flags
        // differ. Leaving locks portrait and shows the bars; entering locks landscape and goes
        // immersive.
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            
            ViewGroup.LayoutParams params = styledPlayerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            styledPlayerView.setLayoutParams(params);
            
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

            ViewGroup.LayoutParams params = styledPlayerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            styledPlayerView.setLayoutParams(params);
        }

        // The flag flips after the UI change; onConfigurationChanged also sets it from the new
        // orientation when a rotation reaches it.
        fullscreen = !fullscreen;
        
        // Update PiP params after fullscreen change
        // This ensures sourceRectHint reflects new layout
        updatePictureInPictureParams();
    }

    /**
     * Setup favorite button for non-live channels
     */
    private void setupFavoriteButton() {
        // The favorite button is hidden for a missing channel, embed URLs and live streams; only
        // other channels get the toggle.
        if (channel == null || isEmbedUrl() || channel.isLiveStream()) {
            imageViewFavorite.setVisibility(View.GONE);
            return;
        }
        
        imageViewFavorite.setVisibility(View.VISIBLE);
        updateFavoriteIcon();

        imageViewFavorite.setOnClickListener(v -> {
            // Toggle, then redraw, so the icon shows the stored state.
            favoritesManager.toggleFavorite(channel);
            updateFavoriteIcon();
        });
    }

    private void updateFavoriteIcon() {
        // Filled red heart for favorites, white outline otherwise; the state is read from
        // favoritesManager on each call.
        boolean isFavorite = favoritesManager.isFavorite(channel);
        imageViewFavorite.setImageResource(
            isFavorite ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border
        );

        int color = isFavorite 
            ? ContextCompat.getColor(this, android.R.color.holo_red_light)
            : ContextCompat.getColor(this, android.R.color.white);
        imageViewFavorite.setColorFilter(color);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback resumes only after the first READY state, using the cached play-when-ready
        // value so a paused stream stays paused.
        if (exoPlayer != null && isPlayerPrepared) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // State is saved on stop; playback pauses unless the activity is in PiP, where it keeps
        // playing in the small window.
        if (exoPlayer != null) {
            savePlayerState();
            // Only pause if not in PiP mode
            if (!isInPictureInPictureMode) {
                exoPlayer.setPlayWhenReady(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView timers and media resume only when the WebView is the visible path.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            webView.onResume();
        }
        if (exoPlayer != null && isPlayerPrepared) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves player state on every pause; the WebView is paused only when it is the visible
        // path, and the player keeps playing until onStop.
        savePlayerState(); 
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            webView.onPause();
        }
        
        if (isInPictureInPictureMode()) {
            // Keep playing in PiP
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: detach the player from the connector before releasing the session, save
        // state and release the player, then destroy the WebView; fields are nulled so later null
        // checks skip them.
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        
        // Remove layout change listener
        if (styledPlayerView != null) {
            styledPlayerView.removeOnLayoutChangeListener(onLayoutChangeListener);
        }

        if (exoPlayer != null) {
            savePlayerState();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored in PiP; landscape steps back to portrait first; a WebView in custom
        // fullscreen handles back next; otherwise a second press within 2 seconds exits.
        if (isInPictureInPictureMode) {
            // In PiP mode, do nothing on back press
            return;
        }

        // If in landscape, switch to portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        
        if (webChromeClient != null && webChromeClient.onBackPressed()) {
            return;
        }
        
        // A press 1500 ms after the hint exits, while one 2500 ms later shows the hint again and
        // resets exitTime.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // For orientation changes delivered to the activity: resizes the embed container, shows or
        // hides the navigation bar view, sets fullscreen from orientation and refreshes PiP
        // params.
        super.onConfigurationChanged(newConfig);
        
        // Leave layout untouched while in PiP
        if (isInPictureInPictureMode) {
             // While in PiP nothing is resized or reflagged; onPictureInPictureModeChanged
             // restores the UI on exit.
             return;
        }

        // Update container size for embed/webview
        updateEmbedContainerSize();
        
        // Update navigation bar visibility
        RelativeLayout navigationBarView = findViewById(R.id.navigation_bar_view);
        
        // Check orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // LANDSCAPE
            if (navigationBarView != null) {
                navigationBarView.setVisibility(View.GONE);
            }
            
            // Hide status bar for immersive experience
            fullscreen = true;
            // Landscape hides status and navigation bars with sticky immersive mode after marking
            // fullscreen true, so a later toggleFullscreen takes the leaving branch.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

            // Both orientations give the player view MATCH_PARENT in each direction.
            ViewGroup.LayoutParams params = styledPlayerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            styledPlayerView.setLayoutParams(params);
            
        } else {
            // PORTRAIT
            if (navigationBarView != null) {
                navigationBarView.setVisibility(View.VISIBLE);
            }
            
            // Show system bars properly
            fullscreen = false;
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE
            );

            ViewGroup.LayoutParams params = styledPlayerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            styledPlayerView.setLayoutParams(params);
        }
        
        // Update PiP params on config change
        updatePictureInPictureParams();
    }

    // Listener for layout changes to update PiP params
    private final View.OnLayoutChangeListener onLayoutChangeListener = 
        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a real change of bounds refreshes the PiP source hint; the listener is a field
            // initializer, so it already exists when initializeViews adds it.
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                updatePictureInPictureParams();
            }
        };
}
