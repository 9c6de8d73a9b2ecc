/*
 * Drives the channel player and the channel list's routing under Robolectric, using files served
 * by the ServedData rule. A channel reaches VideoPlayerActivity in one of two ways: through the
 * intent that a ChannelAdapter item click starts, or through an intent built here with the channel
 * as its "channel" extra. Media loads answer on other threads, so checks of shown durations or
 * player errors go through ServedData.waitFor, which idles the main looper between polls. Every
 * player started through play() is recorded and torn down after the test; a test ends any
 * controller it builds some other way itself.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.tabs.TabLayout;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.adapters.ChannelAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public final ServedData served = new ServedData();

    /**
     * Id of the duration text view in ExoPlayer's controls; once the player knows a media's length
     * it shows it as mm:ss, e.g. "00:07" for the 7 s manifest below.
     */
    private static final int DURATION = com.google.android.exoplayer2.ui.R.id.exo_duration;

    /** Taps the channel at the position in a channel list as the channel pages show it; returns the started intent. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Intent tap(Activity host, int position, Channel... channels) {
        // Raw types are used because the adapter's holder type is not named here. The real adapter
        // binds the item as the list would, so its own click listener chooses the target activity.
        RecyclerView.Adapter adapter = new ChannelAdapter(host, Arrays.asList(channels));
        // View type 0 and a bare FrameLayout parent are enough to inflate one item outside a
        // RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(host), 0);
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        // The click starts the activity from the host, so the host's shadow holds the intent; this
        // is null if the click started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    static Activity host() {
        // setup() takes the plain activity to resumed, giving the adapter a context and a start
        // target.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The short class name is relative to the package, e.g.
        // ".activities.StreamSnifferActivity"; null means nothing was started.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private static Player player(Activity activity) {
        return ((StyledPlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    /** The player opened on the channel: created only, as for a reroute that finishes at once. */
    private static ActivityController<VideoPlayerActivity> open(Channel channel) {
        // The cast picks putExtra's Parcelable overload for the "channel" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("channel", (Parcelable) channel);
        // Only onCreate runs, so a channel that the player reroutes can be checked for its started
        // activity and isFinishing without start or resume.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).create();
    }

    /** Players a test started, released at its end. */
    private final List<ActivityController<VideoPlayerActivity>> players = new ArrayList<>();

    private VideoPlayerActivity play(Channel channel) {
        // The controller is recorded before use, so releasePlayers ends it even if a later
        // assertion fails.
        players.add(open(channel).start().resume());
        return players.get(players.size() - 1).get();
    }

    private VideoPlayerActivity play(String url) {
        // Wraps a bare URL in a News channel so that only the URL decides how it plays.
        return play(new Channel("Channel", url, "", "News"));
    }

    @After
    public void releasePlayers() {
        // Pause, stop and destroy run in lifecycle order; controllers a test ends itself are never
        // added to this list.
        for (ActivityController<VideoPlayerActivity> player : players) {
            player.pause().stop().destroy();
        }
    }

    /**
     * Emits value little-endian, one char per byte, low byte first: le(16, 4) gives chars 16, 0,
     * 0, 0, and bits above 8*bytes are dropped.
     */
    private static String le(int value, int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            out.append((char) ((value >> (8 * i)) & 0xff));
        }
        return out.toString();
    }

    // Job 19
    @Test
    public void aChannelPlaysInTheNativePlayerWithItsControls() {
        // A 7 s DASH manifest with two video qualities.
        served.put("streams.example/tv/news.mpd", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT7S\"><Period><AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.42c01e\">"
                + "<SegmentTemplate media=\"$RepresentationID$.m4s\" duration=\"7\"/>"
                + "<Representation id=\"sd\" bandwidth=\"300000\" width=\"640\" height=\"360\"/>"
                + "<Representation id=\"hd\" bandwidth=\"900000\" width=\"1280\" height=\"720\"/></AdaptationSet></Period></MPD>");
        // Declaring the picture-in-picture feature lets the pip button switch the activity into
        // that mode later in the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Channel news = new Channel("News 24", "https://streams.example/tv/news.mpd", "", "News");
        Channel sport = new Channel("Sport 1", "https://streams.example/tv/sport.m3u8", "", "Sports");
        // The intent comes from tapping the first list item, so this also checks that a DASH URL
        // is routed to the native player.
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, tap(host(), 0, news, sport)).setup();
        VideoPlayerActivity activity = controller.get();
        assertEquals("News 24", text(activity, R.id.text_view_channel_name));
        // The duration appears only after the manifest has been fetched and parsed off the main
        // thread.
        ServedData.waitFor(() -> "00:07".equals(text(activity, DURATION)));

        activity.findViewById(R.id.image_view_favorite).performClick();
        // A fresh FavoritesManager sees the favourite, so the click stored it rather than only
        // changing the icon.
        assertTrue(new FavoritesManager(activity).isFavorite(news));
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The tap opens the dialog once the selector has the manifest's tracks.
        ServedData.waitFor(() -> {
            // The button is clicked on every poll because it does nothing until the track selector
            // knows the tracks. Idling lets the dialog fragment's transaction commit before the
            // lookup.
            activity.findViewById(R.id.exo_track_selection_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return activity.getSupportFragmentManager().findFragmentByTag("track_selection") != null;
        });
        DialogFragment tracks = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("track_selection");
        TabLayout tabs = tracks.getDialog().findViewById(R.id.track_selection_dialog_tab_layout);
        assertEquals("Video", tabs.getTabAt(0).getText().toString());

        // Recreated with the track dialog open: the position and the dialog stay.
        player(activity).seekTo(3000);
        // recreate() saves state and builds a new activity instance, so the checks below read the
        // new instance's player and fragment manager.
        controller.recreate();
        VideoPlayerActivity recreated = controller.get();
        assertEquals(3000, player(recreated).getCurrentPosition());
        assertNotNull(recreated.getSupportFragmentManager().findFragmentByTag("track_selection"));

        // newIntent delivers the second channel to the same instance, which switches the title and
        // the player's media item without starting a new activity.
        controller.newIntent(new Intent().putExtra("channel", (Parcelable) sport));
        assertEquals("Sport 1", text(recreated, R.id.text_view_channel_name));
        assertEquals("https://streams.example/tv/sport.m3u8",
                player(recreated).getCurrentMediaItem().localConfiguration.uri.toString());
        recreated.findViewById(R.id.exo_pip_icon).performClick();
        assertTrue(recreated.isInPictureInPictureMode());
        // This controller is not in players, so it is ended here before the live case starts
        // another player.
        controller.pause().stop().destroy();

        // Live streams have no favourite; back asks once, then leaves.
        news.setLiveStream(true);
        VideoPlayerActivity live = play(news);
        assertEquals(View.GONE, live.findViewById(R.id.image_view_favorite).getVisibility());
        // The first press only shows the toast and keeps the activity; a second press right after
        // it finishes the activity.
        live.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(live.isFinishing());
        live.onBackPressed();
        assertTrue(live.isFinishing());
    }

    @Test
    public void theChannelListAndThePlayerRouteEachUrlToItsPlayer() {
        // A and B share this page URL and differ only in category, so the category alone picks
        // between the sniffer and the web player.
        String page = "https://cdnlivetv.tv/embed/arena";
        // C carries an iframe snippet instead of a URL. D is a direct HLS URL in a lowercase
        // "premium" category, and it still goes to the native player.
        Channel[] list = {new Channel("A", page, "", "Premium"), new Channel("B", page, "", "Sports"),
                new Channel("C", "<iframe src=\"https://cdnlivetv.tv/e/1\"></iframe>", "", "Sports"),
                new Channel("D", "https://cdnlivetv.tv/live/arena.m3u8?token=1", "", "premium")};
        // Premium pages of the CDN go to the sniffer, other embeds to the web player, streams to the native one.
        Activity host = host();
        assertEquals(".activities.StreamSnifferActivity", tap(host, 0, list).getComponent().getShortClassName());
        assertEquals(".activities.WebViewPlayerActivity", tap(host, 1, list).getComponent().getShortClassName());
        assertEquals(".activities.WebViewPlayerActivity", tap(host, 2, list).getComponent().getShortClassName());
        assertEquals(".activities.VideoPlayerActivity", tap(host, 3, list).getComponent().getShortClassName());

        // Lists that always open the native player are rerouted by it; a missing channel closes it.
        VideoPlayerActivity sniffed = open(list[0]).get();
        assertEquals(".activities.StreamSnifferActivity", started(sniffed));
        assertTrue(sniffed.isFinishing());
        VideoPlayerActivity embedded = open(new Channel("E", "https://site.example/embed/1", "", "Sports")).get();
        assertEquals(".activities.WebViewPlayerActivity", started(embedded));
        assertTrue(embedded.isFinishing());
        // With no extras at all, the player finishes at once.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).create().get().isFinishing());

        // HLS wins over DASH in one URL, RTSP reports its failure, anything else plays progressively.
        served.put("streams.example/a/list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:5.0,\ns0.ts\n"
                + "#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        // Two seconds of silent 16-bit mono WAV at 4112 Hz; every header byte is ASCII.
        served.put("streams.example/a/clip.wav", "RIFF" + le(16484, 4) + "WAVEfmt " + le(16, 4) + le(1, 2) + le(1, 2)
                + le(4112, 4) + le(8224, 4) + le(2, 2) + le(16, 2) + "data" + le(16448, 4) + new String(new char[16448]));
        // The URL ends in .m3u8 but its query names an .mpd file. A duration of 00:09, the served
        // 5 s plus 4 s segments, shows the URL was read as HLS.
        VideoPlayerActivity hls = play("https://streams.example/a/list.m3u8?alt=list.mpd");
        // The served WAV works out as follows: 4112 Hz times 2 bytes gives a byte rate of 8224, so
        // 16448 data bytes last 2 s, and the RIFF size 16484 is the data plus 36 header bytes.
        // Every one of these values has only bytes below 0x80, and the data chars are NUL, so
        // put's UTF-8 writes each char as exactly one byte.
        VideoPlayerActivity progressive = play("https://streams.example/a/clip.wav");
        VideoPlayerActivity rtsp = play("rtsp://streams.example/cam");
        // All three players load at once, and the condition holds only when each has reached its
        // end state.
        ServedData.waitFor(() -> "00:09".equals(text(hls, DURATION)) && "00:02".equals(text(progressive, DURATION))
                && player(rtsp).getPlayerError() != null);
        assertEquals("Playback error: Source error", ShadowToast.getTextOfLatestToast());
        // The toast gives the generic source error, while the player error's cause carries the
        // RTSP message.
        assertEquals("RTSP is not available in this build", player(rtsp).getPlayerError().getCause().getMessage());
    }
}
