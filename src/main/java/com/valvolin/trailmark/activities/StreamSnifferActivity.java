package com.valvolin.trailmark.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.models.Channel;

public class StreamSnifferActivity extends AppCompatActivity {

    private static final String TAG = "StreamSniffer";
    private static final long TIMEOUT_MS = 12000; // 12 seconds timeout before fallback

    private WebView hiddenWebView;
    private Channel channel;
    private String originalUrl = "";
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isResolved = false;

    private Runnable timeoutRunnable = () -> {
        if (!isResolved) {
            Log.w(TAG, "Sniffing timed out! Falling back to WebView player.");
            fallbackToWebViewPlayer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fullscreen setup
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stream_sniffer);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        channel = (Channel) getIntent().getSerializableExtra("channel");
        if (channel == null || channel.getUrl() == null) {
            finish();
            return;
        }

        originalUrl = channel.getUrl();
        String targetUrl = originalUrl;

        if (targetUrl.contains("<iframe")) {
            targetUrl = extractIframeSrc(targetUrl);
        }

        if (targetUrl.isEmpty()) {
            fallbackToWebViewPlayer();
            return;
        }

        hiddenWebView = findViewById(R.id.hidden_web_view);
        hiddenWebView.getSettings().setJavaScriptEnabled(true);
        hiddenWebView.getSettings().setDomStorageEnabled(true);
        hiddenWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        hiddenWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String reqUrl = request.getUrl().toString();
                
                // Detect .m3u8 stream URLs carrying a token or key
                if (reqUrl.contains(".m3u8") && (reqUrl.contains("token=") || reqUrl.contains("key="))) {
                    handleSniffedUrl(reqUrl);
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Start sniff & countdown
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        hiddenWebView.loadUrl(targetUrl);
    }

    private String extractIframeSrc(String iframeHtml) {
        try {
            int startIndex = iframeHtml.indexOf("src=\"") + 5;
            int endIndex = iframeHtml.indexOf("\"", startIndex);
            if (startIndex > 4 && endIndex != -1) {
                return iframeHtml.substring(startIndex, endIndex).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"); // undo TextUtils.htmlEncode
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract src from iframe", e);
        }
        return "";
    }

    // Synchronized with fallbackToWebViewPlayer: the request arrives on a WebView thread while the
    // timeout runs on the main thread, and only the first of them may resolve.
    private synchronized void handleSniffedUrl(String sniffedUrl) {
        if (isResolved) return;
        isResolved = true;
        handler.removeCallbacks(timeoutRunnable);

        handler.post(() -> {
            Log.d(TAG, "Successfully sniffed secure stream: " + sniffedUrl);
            channel.setUrl(sniffedUrl);
            
            // Open in VideoPlayerActivity
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("channel", (Parcelable) channel);
            startActivity(intent);
            cleanupAndFinish();
        });
    }

    private synchronized void fallbackToWebViewPlayer() {
        if (isResolved) return;
        isResolved = true;
        handler.removeCallbacks(timeoutRunnable);

        Toast.makeText(this, "Native stream not found. Using Web Player.", Toast.LENGTH_SHORT).show();
        channel.setUrl(originalUrl); // Reset back to the original URL
        
        // Open in WebViewPlayerActivity
        Intent intent = new Intent(this, WebViewPlayerActivity.class);
        intent.putExtra("channel", (Parcelable) channel);
        startActivity(intent);
        cleanupAndFinish();
    }

    private void cleanupAndFinish() {
        if (hiddenWebView != null) {
            hiddenWebView.stopLoading();
            hiddenWebView.destroy();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        if (hiddenWebView != null) {
            hiddenWebView.stopLoading();
            hiddenWebView.destroy();
        }
        super.onDestroy();
    }
}
