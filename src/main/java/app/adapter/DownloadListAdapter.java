/*
 * Keeps two parallel lists, the downloads and the percentage last shown for each, at matching
 * indexes and looked up by download id. addItem inserts at the top, updateItem and updateProgress
 * replace an entry in place, and a removed or deleted status drops the row from both lists.
 * onBindViewHolder reads the stored status and percentage, then points the action, delete and
 * rename buttons at the listener with that row's id. A tap on a finished row opens the file in the
 * player, and rename goes through a dialog that hands the old and new paths to the listener.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2.Download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.listener.DownloadListener;
import cysania.android.R;
import cysania.android.activities.VideoPlayerActivity;

/**
 * The URL tab's download list, newest on top. Item controls hand their action to the
 * DownloadListener (the fragment): pause -> onStarted, resume -> onCompleted, retry -> onFailed,
 * delete -> onCancelled, rename -> onFileSaved. A finished item plays in VideoPlayerActivity.
 */
public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {
    private final DownloadListener listener;
    private final Activity activity;
    private final List<Download> downloads = new ArrayList<>();
    /**
     * Parallel to downloads: entry i is the percentage for downloads entry i, so every insert and
     * removal must change both lists at the same index.
     */
    private final List<Integer> percents = new ArrayList<>();

    public DownloadListAdapter(DownloadListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Linear search by id that returns -1 when the id is absent; every caller checks for -1 before
     * indexing.
     */
    private int indexOf(int id) {
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void addItem(Download download) {
        if (indexOf(download.getId()) != -1) {
            // A duplicate id is not inserted twice. With progress -1, the stored download is
            // replaced and its percentage kept, unless the status sets it to 100 or removes the
            // row.
            updateProgress(download, -1, 0);
            return;
        }
        // New rows go on top, which shifts every existing position by one; notifyItemInserted(0)
        // tells the RecyclerView exactly that.
        downloads.add(0, download);
        // A download that is already complete when added starts at 100%; any other starts at 0%
        // until its first progress report.
        percents.add(0, download.getStatus() == Status.COMPLETED ? 100 : 0);
        notifyItemInserted(0);
    }

    /**
     * Replaces only the download object and keeps the stored percentage; an unknown id is ignored.
     */
    public void updateItem(int id, Download download) {
        int index = indexOf(id);
        if (index != -1) {
            downloads.set(index, download);
            notifyItemChanged(index);
        }
    }

    /**
     * progress -1 keeps the last known percentage; removed and deleted downloads leave the list.
     */
    public void updateProgress(Download download, long progress, long total) {
        int index = indexOf(download.getId());
        if (index == -1) {
            return;
        }
        if (download.getStatus() == Status.REMOVED || download.getStatus() == Status.DELETED) {
            // Both lists drop the same index so they stay aligned.
            downloads.remove(index);
            percents.remove(index);
            notifyItemRemoved(index);
            return;
        }
        downloads.set(index, download);
        if (download.getStatus() == Status.COMPLETED) {
            percents.set(index, 100);
        } else if (progress >= 0 && total > 0) {
            percents.set(index, (int) (progress * 100 / total));
        }
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Download download = downloads.get(position);
        int id = download.getId();
        String path = download.getFile();
        Status status = download.getStatus();
        holder.name.setText(new File(path).getName());
        // Shows the enum name and then the percentage, for example "DOWNLOADING 25%".
        holder.status.setText(status.name() + " " + percents.get(position) + "%");
        holder.progress.setProgress(percents.get(position));
        // Visibility is reset on every bind because holders are recycled; a holder last bound to a
        // finished row would otherwise keep its action hidden.
        holder.action.setVisibility(View.VISIBLE);
        if (status == Status.DOWNLOADING || status == Status.QUEUED) {
            holder.action.setText(R.string.pause);
            holder.action.setOnClickListener(v -> listener.onStarted(id));
        } else if (status == Status.PAUSED) {
            holder.action.setText(R.string.resume);
            holder.action.setOnClickListener(v -> listener.onCompleted(id));
        } else if (status == Status.FAILED || status == Status.CANCELLED) {
            holder.action.setText(R.string.retry);
            holder.action.setOnClickListener(v -> listener.onFailed(id));
        } else {
            // Completed and any other remaining status get no action button.
            holder.action.setVisibility(View.GONE);
        }
        // Delete is wired for every status, including rows still downloading.
        holder.delete.setOnClickListener(v -> listener.onCancelled(id));
        // Rename is offered only once the file is complete.
        holder.rename.setVisibility(status == Status.COMPLETED ? View.VISIBLE : View.GONE);
        holder.rename.setOnClickListener(v -> showRenameDialog(id, path));
        // The status is captured at bind time, so a tap opens the player only if the row was
        // completed when it was last bound.
        holder.itemView.setOnClickListener(v -> {
            if (status == Status.COMPLETED) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                // The player receives the local file path and transmitido false.
                intent.putExtra("sd_videoUrl", path);
                intent.putExtra("transmitido", false);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The field starts with the current file name, and an entry that is blank after trimming does
     * nothing. The new path keeps the old folder: /x/a.mp4 renamed to b.mp4 gives /x/b.mp4. Both
     * paths go to the listener, and this method does not touch the file itself.
     */
    private void showRenameDialog(int id, String path) {
        File file = new File(path);
        EditText input = new EditText(activity);
        input.setHint(R.string.rename_hint);
        input.setText(file.getName());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rename)
                .setView(input)
                .setPositiveButton(R.string.confirm_ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        listener.onFileSaved(id, path, new File(file.getParent(), name).getPath());
                    }
                })
                .setNegativeButton(R.string.confirm_no, null)
                .show();
    }

    /**
     * Holds one item_download row's views, looked up once when the layout is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final ProgressBar progress;
        final Button action;
        final Button rename;
        final Button delete;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.download_name);
            status = view.findViewById(R.id.download_status);
            progress = view.findViewById(R.id.download_progress);
            action = view.findViewById(R.id.btn_action);
            rename = view.findViewById(R.id.btn_rename);
            delete = view.findViewById(R.id.btn_delete);
        }
    }
}
