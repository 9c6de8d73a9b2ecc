/*
 * Shows a list of Fetch downloads, one row per Download, and turns row taps into Fetch calls or
 * player launches. The owner feeds rows in with updateDownloads for a full refresh and with
 * updateDownload for a single change. Both mutate the same downloads list that getItemCount and
 * onBindViewHolder read, then notify the RecyclerView. Each bind formats size, speed and time left
 * through the private format helpers. It also wires listeners that capture that row's Download,
 * its status and its File, so a button acts on the state from the last bind until the row is
 * rebound.
 */
package com.valvolin.trailmark.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.UnityAdsManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    /**
     * Used for inflating rows, building dialogs, starting activities and resolving content types.
     */
    private final Context context;
    /**
     * Fetch client that receives the pause, resume, retry, delete and remove calls made by the row
     * buttons.
     */
    private final Fetch fetch;
    /**
     * Rows in display order: list index i is adapter position i, so every insert or removal here
     * must be paired with the matching notify call.
     */
    private final List<Download> downloads = new ArrayList<>();

    public DownloadAdapter(Context context, Fetch fetch) {
        this.context = context;
        this.fetch = fetch;
    }

    /**
     * Replaces the whole list; a null argument leaves it empty instead of failing, and
     * notifyDataSetChanged rebinds every visible row.
     */
    public void updateDownloads(List<Download> newDownloads) {
        downloads.clear();
        if (newDownloads != null) {
            downloads.addAll(newDownloads);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by download id with a linear scan: a known id replaces that row in place and rebinds
     * only it, while an unknown id is appended as the last row. For example, with ids 4 and 7
     * listed, an event for 7 updates position 1 and an event for 9 becomes position 2.
     */
    public void updateDownload(Download download) {
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).getId() == download.getId()) {
                downloads.set(i, download);
                notifyItemChanged(i);
                return;
            }
        }
        downloads.add(download);
        notifyItemInserted(downloads.size() - 1);
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // The File wraps the path Fetch writes to; its name is the row title, and the same File is
        // used below to check, delete and open the download.
        Download download = downloads.get(position);
        File file = new File(download.getFile());
        holder.textFilename.setText(file.getName());
        
        int progress = download.getProgress();
        // A negative progress is clamped to 0 so the bar never receives a value below its start.
        if (progress < 0) progress = 0;
        holder.progressBar.setProgress(progress);

        String downloadedSize = formatBytes(download.getDownloaded());
        String totalSize = formatBytes(download.getTotal());
        String sizeInfo = downloadedSize + " / " + totalSize;

        Status status = download.getStatus();
        
        // Default states
        holder.btnPlay.setVisibility(View.GONE);
        // Both buttons are reset on every bind because holders are recycled and may still show a
        // completed row's layout; only the COMPLETED case flips them.
        holder.btnPauseResume.setVisibility(View.VISIBLE);
        
        switch (status) {
            case DOWNLOADING:
                holder.imageThumbnail.setImageResource(R.drawable.baseline_downloading_24);
                holder.btnPauseResume.setImageResource(android.R.drawable.ic_media_pause);
                
                // Speed and time left are shown only while downloading, e.g. "1.5 KB/s • 2m left",
                // with a retry count appended once Fetch has auto-retried at least once.
                String speed = formatSpeed(download.getDownloadedBytesPerSecond());
                String eta = formatEta(download.getEtaInMilliSeconds());
                holder.textSizeInfo.setText(sizeInfo);  
                    String downloadInfo = speed + " • " + eta;
                    if (download.getAutoRetryAttempts() > 0) {
                        downloadInfo += " • Retry(" + download.getAutoRetryAttempts() + ")";
                    }
                    holder.textSpeedEta.setText(downloadInfo);
                break;
            case PAUSED:
                holder.imageThumbnail.setImageResource(R.drawable.baseline_downloading_24);
                holder.btnPauseResume.setImageResource(android.R.drawable.ic_media_play);
                holder.textSizeInfo.setText(sizeInfo);
                holder.textSpeedEta.setText("Paused");
                break;
            case COMPLETED:
                holder.imageThumbnail.setImageResource(R.drawable.baseline_download_for_offline_24);
                holder.btnPauseResume.setVisibility(View.GONE);
                holder.btnPlay.setVisibility(View.VISIBLE);
                // A finished row shows only the total size and forces a full bar, whatever
                // progress value came in.
                holder.textSizeInfo.setText(formatBytes(download.getTotal()));
                holder.textSpeedEta.setText("Completed");
                holder.progressBar.setProgress(100);
                break;
            case FAILED:
                holder.imageThumbnail.setImageResource(R.drawable.baseline_downloading_24);
                holder.btnPauseResume.setImageResource(R.drawable.ic_refresh);
                holder.textSizeInfo.setText( "Failed");
                // The error's text is shown with the auto-retry count, and the pause button
                // carries a refresh icon because a tap in this state calls retry.
                holder.textSpeedEta.setText(download.getError().toString() + " • Retry(" + download.getAutoRetryAttempts() + ")");
                break;
            case QUEUED:
                holder.imageThumbnail.setImageResource(R.drawable.baseline_downloading_24);
                holder.btnPauseResume.setImageResource(android.R.drawable.ic_media_pause);
                holder.textSizeInfo.setText(sizeInfo);
                holder.textSpeedEta.setText("Waiting in queue");
                break;
            default:
                // Any other status keeps the size line and an "Initializing" label.
                holder.imageThumbnail.setImageResource(R.drawable.baseline_downloading_24);
                holder.textSizeInfo.setText(sizeInfo);
                holder.textSpeedEta.setText("Initializing");
                break;
        }

        // Pause/Resume/Retry Action
        holder.btnPauseResume.setOnClickListener(v -> {
            // Uses the status captured at bind time; for statuses other than these four, the tap
            // does nothing.
            if (status == Status.DOWNLOADING || status == Status.QUEUED) {
                fetch.pause(download.getId());
            } else if (status == Status.PAUSED) {
                fetch.resume(download.getId());
            } else if (status == Status.FAILED) {
                fetch.retry(download.getId());
            }
        });

        // Cancel/Delete Action
        holder.btnCancelDelete.setOnClickListener(v -> {
            // One dialog serves both cases: a completed row offers to delete the file, an
            // unfinished one offers to cancel, and only the completed case gets the neutral button
            // added below.
            boolean isCompleted = (status == Status.COMPLETED);
            String title = isCompleted ? "Delete Download" : "Cancel Download";
            String message = isCompleted ? 
                "Do you want to permanently delete this downloaded file from storage, or only remove it from the list?" : 
                "Do you want to cancel this download and delete its temporary files?";
            String positiveText = isCompleted ? "Delete File" : "Cancel & Delete";
            
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, (dialog, which) -> {
                        // After asking Fetch to delete the download, the file is also removed
                        // directly if it still exists, with any error only logged.
                        fetch.delete(download.getId());
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // The position is read from the holder at click time rather than the bound
                        // position, since rows may have moved while the dialog was open; the range
                        // check skips the list update if the row is already gone.
                        int currentPos = holder.getAdapterPosition();
                        if (currentPos != RecyclerView.NO_POSITION && currentPos < downloads.size()) {
                            downloads.remove(currentPos);
                            notifyItemRemoved(currentPos);
                            // Rebinds the rows after the removed one so their views match their
                            // new positions.
                            notifyItemRangeChanged(currentPos, downloads.size());
                        }
                    })
                    .setNegativeButton(isCompleted ? "Keep" : "Keep Download", null);

            if (isCompleted) {
                builder.setNeutralButton("Only Remove from List", (dialog, which) -> {
                    // This path drops the entry from Fetch and from the list but does not touch
                    // the file here.
                    fetch.remove(download.getId());
                    int currentPos = holder.getAdapterPosition();
                    if (currentPos != RecyclerView.NO_POSITION && currentPos < downloads.size()) {
                        downloads.remove(currentPos);
                        notifyItemRemoved(currentPos);
                        notifyItemRangeChanged(currentPos, downloads.size());
                    }
                });
            }
            builder.show();
        });

        // Play the downloaded file in the built-in player
        holder.btnPlay.setOnClickListener(v -> {
            // Playback runs as the callback handed to trackClick, so the existence check happens
            // when that callback runs.
            UnityAdsManager.getInstance().trackClick(context, () -> {
                if (file.exists()) {
                    // VideoPlayerActivity is given a Channel extra, as in the other adapters, so a
                    // local one is built with the file name as title and the absolute path as URL;
                    // the cast picks the Parcelable overload of putExtra.
                    Channel dummyChannel = new Channel();
                    dummyChannel.setName(file.getName());
                    dummyChannel.setUrl(file.getAbsolutePath());
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("channel", (Parcelable) dummyChannel);
                    context.startActivity(intent);
                } else {
                    android.widget.Toast.makeText(context, "File not found on storage", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Tapping a finished download opens an external player
        holder.itemView.setOnClickListener(v -> {
            // Only completed rows react to a tap on the row itself.
            if (status == Status.COMPLETED) {
                if (file.exists()) {
                    try {
                        // The file is exposed as a FileProvider content URI, which only resolves
                        // if a provider with this package-name-plus-".provider" authority is
                        // declared; otherwise the catch below shows the error toast.
                        Uri uri = FileProvider.getUriForFile(
                                context,
                                context.getPackageName() + ".provider",
                                file
                        );
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String mimeType = context.getContentResolver().getType(uri);
                        if (mimeType == null || mimeType.isEmpty()) {
                            mimeType = "video/*";
                        }
                        intent.setDataAndType(uri, mimeType);
                        // The read grant lets the chosen app open the content URI, and NEW_TASK
                        // allows starting from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent chooser = Intent.createChooser(intent, "Play Video With");
                        context.startActivity(chooser);
                    } catch (Exception e) {
                        e.printStackTrace();
                        android.widget.Toast.makeText(context, "Error opening external player", android.widget.Toast.LENGTH_SHORT).show();
                    }
                } else {
                    android.widget.Toast.makeText(context, "File not found on storage", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    private String formatBytes(long bytes) {
        // Zero and negative counts, such as an unknown total, print as "0 B".
        if (bytes <= 0) return "0 B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the base-1024 logarithm rounded down. For example, 1536 bytes gives
        // log10(1536)/log10(1024) ≈ 1.06, so index 1 and "1.5 KB"; 1048576 gives index 2 and "1.0
        // MB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format("%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    private String formatSpeed(long bytesPerSecond) {
        // A non-positive rate prints as "0 KB/s" instead of going through formatBytes, which would
        // give "0 B/s".
        if (bytesPerSecond <= 0) return "0 KB/s";
        return formatBytes(bytesPerSecond) + "/s";
    }

    private String formatEta(long etaInMs) {
        // A negative time, such as one not yet known, prints as "--:--".
        if (etaInMs < 0) return "--:--";
        long seconds = etaInMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Only the largest unit and the one below it are shown. For example, 3,725,000 ms is 3725
        // s, 62 min and 1 h, giving "1h 2m left"; 90,000 ms gives "1m left" with the 30 seconds
        // dropped; 0 gives "0s left".
        if (hours > 0) {
            return String.format("%dh %dm left", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm left", minutes);
        } else {
            return String.format("%ds left", seconds);
        }
    }

    /**
     * Looks up a row's views once when it is inflated, so each bind only sets values.
     */
    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        TextView textFilename, textSizeInfo, textSpeedEta;
        ProgressBar progressBar;
        ImageView btnPlay, btnPauseResume, btnCancelDelete, imageThumbnail;

        DownloadViewHolder(@NonNull View itemView) {
            super(itemView);
            textFilename = itemView.findViewById(R.id.text_filename);
            textSizeInfo = itemView.findViewById(R.id.text_size_info);
            textSpeedEta = itemView.findViewById(R.id.text_speed_eta);
            progressBar = itemView.findViewById(R.id.progress_bar);
            btnPlay = itemView.findViewById(R.id.btn_play);
            btnPauseResume = itemView.findViewById(R.id.btn_pause_resume);
            btnCancelDelete = itemView.findViewById(R.id.btn_cancel_delete);
            imageThumbnail = itemView.findViewById(R.id.image_thumbnail);
        }
    }
}
