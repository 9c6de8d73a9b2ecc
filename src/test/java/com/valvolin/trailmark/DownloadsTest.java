/*
 * Robolectric tests for the download flow: the web page screen that hands browser downloads to the
 * Fetch library, and the Downloads screen that lists, retries, pauses, plays, deletes and removes
 * Fetch downloads. Files are served by the ServedData rule and written to a shadowed public
 * Downloads folder set up before each test. Fetch works on its own threads and answers through the
 * main looper, so helpers idle that looper and tests poll with ServedData.waitFor. A Fetch built
 * here from the page's configuration sees the same download list, which lets tests queue, inspect
 * and delete downloads directly; the after hook pauses any opened screen and deletes every
 * download.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.valvolin.trailmark.activities.DownloadWebActivity;
import com.valvolin.trailmark.activities.DownloadsActivity;
import com.valvolin.trailmark.models.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Rule
    public final ServedData served = new ServedData();

    /** The Downloads screen a test opened; paused at the end so it stops listening to the shared Fetch. */
    private ActivityController<DownloadsActivity> screen;

    /**
     * Keeps the controller so tests can pause, resume or recreate the screen and the after hook
     * can pause it.
     */
    private DownloadsActivity openDownloads() {
        screen = Robolectric.buildActivity(DownloadsActivity.class).setup();
        return screen.get();
    }

    /**
     * The file's place in the public Downloads folder, inside the storage folder set up before
     * each test.
     */
    private static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** The download manager in the namespace the download page queues to. */
    private static Fetch fetch() {
        return Fetch.Impl.getInstance(new FetchConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setDownloadConcurrentLimit(3).build());
    }

    private static List<Download> downloads() {
        List<Download> all = new ArrayList<>();
        // getDownloads answers through a callback on the main looper; idling it runs the callback,
        // so the list is filled before it is returned.
        fetch().getDownloads(all::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        return all;
    }

    /**
     * Gives null for a missing file, so a waitFor condition keeps polling instead of failing; read
     * errors are rethrown unchecked.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void addExternalStorage() {
        // Laid out as on a device: Download inside the external storage, which is the first external dir.
        Path storage = ShadowEnvironment.addExternalDir("storage").toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Both roots point at the same folder, so the public Downloads folder ends up inside the
        // external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    @After
    public void removeDownloads() {
        if (screen != null) {
            // Paused before the deletes below, so the screen is no longer listening while
            // downloads vanish.
            screen.pause();
        }
        for (Download download : downloads()) {
            fetch().delete(download.getId());
        }
    }

    // Job 22
    @Test
    public void aMoviesDownloadPageQueuesItsDownloadIntoTheDownloadsFolder() {
        // Both files are served, so both downloads can complete.
        served.put("downloads.example/files/lighthouse.mp4", "lighthouse film");
        served.put("downloads.example/files/lighthouse.srt", "1\n00:00 Storm");
        // The movie detail screen's Download button opens the page so.
        Intent site = new Intent(RuntimeEnvironment.getApplication(), DownloadWebActivity.class)
                .putExtra("url", "https://vidvault.ru/movie/101");
        DownloadWebActivity page = Robolectric.buildActivity(DownloadWebActivity.class, site).setup().get();
        WebView view = page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        assertEquals("https://vidvault.ru/movie/101", web.getLastLoadedUrl());
        // A finished page load hides the loading text.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.text_loading).getVisibility());
        // The mp4's Content-Disposition names the saved file The Last Lighthouse.mp4; the srt has
        // none, so it is named from the last segment of its link.
        web.getDownloadListener().onDownloadStart("https://downloads.example/files/lighthouse.mp4", "UA",
                "attachment; filename=\"The Last Lighthouse.mp4\"", "video/mp4", 15);
        web.getDownloadListener().onDownloadStart("https://downloads.example/files/lighthouse.srt", "UA",
                "", "application/x-subrip", 14);
        ServedData.waitFor(() -> "lighthouse film".equals(read(downloaded("The Last Lighthouse.mp4")))
                && "1\n00:00 Storm".equals(read(downloaded("lighthouse.srt"))));
        // Each start shows a toast, and the latest is the subtitle's.
        assertEquals("Download queued: lighthouse.srt", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.btn_view_downloads).performClick();
        // The button opens the Downloads screen; started gives the started activity's short class
        // name.
        assertEquals(".activities.DownloadsActivity", PlayerTest.started(page));
    }

    // Job 23: before Android 11, a declined storage request is not asked again as its dialog closes.
    @Test
    public void aDeclinedStorageRequestIsNotRepeatedWhenTheScreenResumes() {
        int sdk = Build.VERSION.SDK_INT;
        // Android 10, so the screen takes the older storage permission path; the real value is put
        // back in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            openDownloads();
            ShadowActivity shadow = shadowOf(screen.get());
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // The request's dialog pauses the screen; declined, it resumes it.
            screen.pause();
            // The result marks each asked permission as -1, which is PERMISSION_DENIED.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
            screen.resume();
            // The same request object means resuming after the refusal asked nothing new.
            assertSame(asked, shadow.getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // Job 23: a rotation's new screen takes a new Fetch instance and the old one is closed.
    @Test
    public void aRecreatedDownloadsScreenClosesTheFetchOfTheOldOne() {
        // Reads the screen's private fetch field directly.
        Fetch first = ReflectionHelpers.getField(openDownloads(), "fetch");
        screen.recreate();
        assertTrue(first.isClosed());
        assertFalse(((Fetch) ReflectionHelpers.getField(screen.get(), "fetch")).isClosed());
    }

    /**
     * Queues straight into Fetch; only names with a served body complete, the rest fail, and the
     * callbacks are ignored.
     */
    private static void queue(String name) {
        fetch().enqueue(new Request("https://downloads.example/files/" + name, downloaded(name).getPath()),
                request -> { }, error -> { });
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_downloads);
        // The row must already be laid out, or the view holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 23
    @Test
    public void theDownloadsScreenRetriesPlaysDeletesAndRemovesDownloads() {
        // Only a.mp4 is served, so b.mp4 fails and gives the screen one row of each kind.
        served.put("downloads.example/files/a.mp4", "first film");
        queue("a.mp4");
        queue("b.mp4");
        ServedData.waitFor(() -> downloads().stream().allMatch(d -> d.getStatus() == Status.COMPLETED || d.getStatus() == Status.FAILED));
        DownloadsActivity activity = openDownloads();
        ServedData.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_view_downloads)).getChildCount() == 2);
        assertEquals("a.mp4", rowText(activity, 0, R.id.text_filename));
        assertEquals("Completed", rowText(activity, 0, R.id.text_speed_eta));
        assertEquals("Failed", rowText(activity, 1, R.id.text_size_info));
        // A failed row shows the error name and a retry counter.
        assertTrue(rowText(activity, 1, R.id.text_speed_eta).startsWith("REQUEST_NOT_SUCCESSFUL • Retry("));

        served.put("downloads.example/files/b.mp4", "second film");
        // On a failed row the pause/resume button retries, which now succeeds because b.mp4 is
        // served.
        row(activity, 1).findViewById(R.id.btn_pause_resume).performClick();
        ServedData.waitFor(() -> "Completed".equals(rowText(activity, 1, R.id.text_speed_eta)));
        assertEquals("second film", read(downloaded("b.mp4")));

        // Play opens the in-app player with a Channel whose url is the file's path.
        row(activity, 0).findViewById(R.id.btn_play).performClick();
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(downloaded("a.mp4").getAbsolutePath(), ((Channel) inApp.getSerializableExtra("channel")).getUrl());
        // Tapping the row offers the file to other apps: a chooser around ACTION_VIEW with a
        // content URI from the app's provider.
        row(activity, 0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.valvolin.trailmark.provider/downloads/a.mp4", view.getDataString());

        // Delete takes the file too; remove from the list keeps it.
        row(activity, 0).findViewById(R.id.btn_cancel_delete).performClick();
        // The positive button deletes the download and its file.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(downloaded("a.mp4").exists());
        ServedData.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_view_downloads)).getChildCount() == 1);
        row(activity, 0).findViewById(R.id.btn_cancel_delete).performClick();
        // The neutral button only removes the entry, so the file is still there and the test
        // deletes it by hand.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(downloaded("b.mp4").delete());
        assertTrue(downloads().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_state).getVisibility());
    }

    @Test
    public void aRunningDownloadPausesResumesAndCancelsFromItsRow() throws Exception {
        // A server that takes the connection and never answers keeps the download running.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("downloads.example"))) {
            fetch().enqueue(new Request("https://downloads.example:" + silent.getLocalPort() + "/big.mp4",
                    downloaded("big.mp4").getPath()), request -> { }, error -> { });
            DownloadsActivity activity = openDownloads();
            ServedData.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_view_downloads)).getChildCount() == 1);
            // No bytes have arrived, so the row shows zero speed and an unknown time left.
            assertEquals("0 KB/s • --:--", rowText(activity, 0, R.id.text_speed_eta));
            row(activity, 0).findViewById(R.id.btn_pause_resume).performClick();
            ServedData.waitFor(() -> "Paused".equals(rowText(activity, 0, R.id.text_speed_eta)));
            row(activity, 0).findViewById(R.id.btn_pause_resume).performClick();
            // Resuming must bring Fetch back to DOWNLOADING and the row off Paused before it is
            // cancelled.
            ServedData.waitFor(() -> downloads().get(0).getStatus() == Status.DOWNLOADING
                    && !"Paused".equals(rowText(activity, 0, R.id.text_speed_eta)));
            row(activity, 0).findViewById(R.id.btn_cancel_delete).performClick();
            // On a running download the positive answer cancels it, leaving the list empty and the
            // empty state shown.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(downloads().isEmpty());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_state).getVisibility());
        }
    }
}
