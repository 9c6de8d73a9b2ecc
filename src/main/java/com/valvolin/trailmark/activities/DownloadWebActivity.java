/*
 * Loads the page named by the url extra in a JavaScript-enabled WebView and turns each download
 * the page starts into a Fetch request. The loading label is hidden when a page finishes. The
 * results of Fetch's callbacks are shown as toasts on the UI thread. onDestroy releases both the
 * WebView and this activity's Fetch handle.
 */
package com.valvolin.trailmark.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.valvolin.trailmark.R;

import java.io.File;

/**
 * Shows the download site's page for a movie or an episode (the "url" extra). A download the page
 * starts is queued to Fetch in the default namespace, the one DownloadsActivity lists, and saved
 * in the public Downloads folder, which xml/file_paths shares for opening the finished file.
 */
public class DownloadWebActivity extends AppCompatActivity {

    private static final String TAG = "DownloadWebActivity";

    private WebView webView;
    private TextView textLoading;
    private Fetch fetch;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_web);

        webView = findViewById(R.id.webview);
        textLoading = findViewById(R.id.text_loading);

        // This button finishes directly, skipping the page history that the system back key walks
        // through.
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_view_downloads).setOnClickListener(v ->
            startActivity(new Intent(this, DownloadsActivity.class)));

        // No namespace is set, so this is the same default namespace DownloadsActivity reads.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .build();
        // getInstance builds a Fetch from this configuration; with a limit of three, a fourth
        // download waits in the queue until one of the running ones ends.
        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, later navigations included; the label only ever goes
                // from visible to gone.
                textLoading.setVisibility(View.GONE);
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // guessFileName takes the Content-Disposition name if there is one, otherwise the
            // URL's last segment, and adds an extension from the MIME type. Two downloads with the
            // same guessed name map to the same file path.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String filePath = new File(downloadsDir, fileName).getAbsolutePath();

            // Only the URL and the target path go into the request; the user agent and content
            // length that the WebView reports are not passed on.
            Request request = new Request(url, filePath);
            // The callbacks are not assumed to run on the main thread, so each toast is posted
            // through runOnUiThread.
            fetch.enqueue(request,
                result -> runOnUiThread(() ->
                    Toast.makeText(this, "Download queued: " + fileName, Toast.LENGTH_SHORT).show()),
                error -> {
                    Log.e(TAG, "Could not queue download " + url + ": " + error);
                    runOnUiThread(() ->
                        Toast.makeText(this, "Download failed: " + error, Toast.LENGTH_SHORT).show());
                });
        });

        // A missing extra gives null, which goes to loadUrl as it is.
        String url = getIntent().getStringExtra("url");
        Log.d(TAG, "Opening download page " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the site's pages before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the WebView and the Fetch handle are always created, because onCreate here never
        // returns early.
        webView.destroy();
        fetch.close();
    }
}
