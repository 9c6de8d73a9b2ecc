/*
 * Drives the two web-based players under Robolectric. WebViewPlayerActivity shows a channel's
 * address or embed HTML in a WebView. StreamSnifferActivity loads a page in a hidden WebView,
 * watches the requests its client is asked about, and hands over to the native player or the embed
 * player. Each test builds a channel list, turns a tap into an Intent through PlayerTest helpers,
 * starts the activity with that Intent, and then inspects the shadowed WebView, the started
 * Intents, the toasts and the main looper. The sniffer's timeout is checked by advancing the
 * looper's clock, not by waiting in real time.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.valvolin.trailmark.activities.StreamSnifferActivity;
import com.valvolin.trailmark.activities.WebViewPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.VidrockHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmbedPlayerTest {

    /**
     * JUnit creates this rule field afresh for every test method, so nothing served in one test
     * carries into the next.
     */
    @Rule
    public final ServedData served = new ServedData();

    /** The request the page's WebView would ask its client about. */
    private static WebResourceRequest request(String url) {
        // Only the URL varies. The other answers are fixed, so the sniffer's client always sees a
        // plain GET for a subresource, with no headers, no redirect and no user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Job 20
    @Test
    public void anEmbedPlaysInTheWebViewWithFullscreenRefreshOrientationAndBack() {
        // The movie channel's URL is embed HTML for movie 101 rather than an address, so the
        // player has to load it as page data. The second channel holds a plain https address.
        String movie = VidrockHelper.buildEmbedHtml(VidrockHelper.buildMovieUrl(101));
        Channel[] list = {new Channel("Lighthouse", movie, "", "Movie"),
                new Channel("Arena", "https://site.example/embed/arena", "", "Sports")};
        Activity host = PlayerTest.host();
        // Tapping index 1 gives the plain address, which the WebView loads through loadUrl
        // unchanged.
        WebViewPlayerActivity arena = Robolectric.buildActivity(WebViewPlayerActivity.class,
                PlayerTest.tap(host, 1, list)).setup().get();
        assertEquals("https://site.example/embed/arena",
                shadowOf((WebView) arena.findViewById(R.id.player_web_view)).getLastLoadedUrl());

        WebViewPlayerActivity activity = Robolectric.buildActivity(WebViewPlayerActivity.class,
                PlayerTest.tap(host, 0, list)).setup().get();
        // The same host and list are tapped at index 0, so this activity receives the HTML channel
        // instead.
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.player_web_view));
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        // HTML embeds go through loadDataWithBaseURL with the vidrock.ru origin. The check that
        // follows shows the embed wrapped, unchanged, as the body of a full document.
        assertEquals("https://vidrock.ru", page.baseUrl);
        assertTrue(page.data.startsWith("<!DOCTYPE html><html>") && page.data.endsWith("<body>" + movie + "</body></html>"));
        // Refresh reloads the current page exactly once. Orientation then asks for sensor
        // landscape.
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        activity.findViewById(R.id.btn_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // The page's video goes fullscreen; back leaves fullscreen first, then the player.
        View video = new View(activity);
        // A one-element array lets the lambda record that the player called the fullscreen
        // callback. It flips only when fullscreen is left.
        boolean[] hidden = {false};
        web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // Entering fullscreen moves the page's video view into main_video_layout. It hides the
        // rest of the screen with INVISIBLE, not GONE, and sets the keep-screen-on window flag.
        assertSame(activity.findViewById(R.id.main_video_layout), video.getParent());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_non_video_layout).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The first back only leaves fullscreen. The callback runs, the video view is detached,
        // the other layout shows again, and the activity keeps running.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_non_video_layout).getVisibility());
        assertFalse(activity.isFinishing());
        // With no custom view showing, the second back finishes the player.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Opened without a channel it closes at once.
        assertTrue(Robolectric.buildActivity(WebViewPlayerActivity.class).create().get().isFinishing());
    }

    // Job 21
    @Test
    public void theSnifferOpensTheNativePlayerForATokenStreamOrTheEmbedAfterTwelveSeconds() {
        // A page address that is loaded directly in the hidden WebView.
        String page = "https://cdnlivetv.tv/embed/arena";
        String frame = "<iframe src=\"https://cdnlivetv.tv/e?a=1&amp;b=2\"></iframe>";
        Channel[] list = {new Channel("Arena", page, "", "Premium"), new Channel("Ring", frame, "", "Premium"),
                new Channel("Broken", "<iframe srcdoc=\"cdnlivetv.tv\"></iframe>", "", "Premium")};
        Activity host = PlayerTest.host();
        StreamSnifferActivity sniffer = Robolectric.buildActivity(StreamSnifferActivity.class,
                PlayerTest.tap(host, 0, list)).setup().get();
        WebView hiddenView = sniffer.findViewById(R.id.hidden_web_view);
        assertEquals(View.INVISIBLE, hiddenView.getVisibility());
        assertEquals(page, shadowOf(hiddenView).getLastLoadedUrl());
        // Requests are fed straight to the client in the order the page would issue them. The main
        // looper is then idled so that any work posted from the client runs.
        shadowOf(hiddenView).getWebViewClient().shouldInterceptRequest(hiddenView, request("https://cdn.example/arena.m3u8"));
        shadowOf(hiddenView).getWebViewClient().shouldInterceptRequest(hiddenView, request("https://cdn.example/a.ts?token=1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the bare .m3u8 address nor the .ts with a token query has started anything.
        assertNull(shadowOf(sniffer).getNextStartedActivity());
        // Only a .m3u8 address carrying a query starts VideoPlayerActivity. That address becomes
        // the new channel's URL, and the sniffer finishes.
        shadowOf(hiddenView).getWebViewClient().shouldInterceptRequest(hiddenView, request("https://cdn.example/arena.m3u8?key=7"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(sniffer).getNextStartedActivity();
        assertEquals(".activities.VideoPlayerActivity", player.getComponent().getShortClassName());
        assertEquals("https://cdn.example/arena.m3u8?key=7", ((Channel) player.getSerializableExtra("channel")).getUrl());
        assertTrue(sniffer.isFinishing());

        // No stream within 12 s: the embed player gets the original iframe.
        StreamSnifferActivity ring = Robolectric.buildActivity(StreamSnifferActivity.class,
                PlayerTest.tap(host, 1, list)).setup().get();
        assertEquals("https://cdnlivetv.tv/e?a=1&b=2", shadowOf((WebView) ring.findViewById(R.id.hidden_web_view)).getLastLoadedUrl());
        // The 11900 ms and the 100 ms add up to 12000 ms. Nothing is started at 11.9 s, and the
        // embed player starts at exactly 12 s. It gets the original iframe HTML, not the unescaped
        // address, along with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11900));
        assertNull(shadowOf(ring).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent embed = shadowOf(ring).getNextStartedActivity();
        assertEquals(".activities.WebViewPlayerActivity", embed.getComponent().getShortClassName());
        assertEquals(frame, ((Channel) embed.getSerializableExtra("channel")).getUrl());
        assertEquals("Native stream not found. Using Web Player.", ShadowToast.getTextOfLatestToast());

        // An iframe without a source goes to the embed player at once.
        StreamSnifferActivity broken = Robolectric.buildActivity(StreamSnifferActivity.class,
                PlayerTest.tap(host, 2, list)).create().get();
        assertEquals(".activities.WebViewPlayerActivity", PlayerTest.started(broken));
    }
}
