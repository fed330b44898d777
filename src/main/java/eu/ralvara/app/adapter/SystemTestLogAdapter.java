/*
 * Keeps the log lines in its own list: addLogItems appends batches and clearLogItems empties it.
 * It remembers the RecyclerView it is attached to, so with auto scroll on, each batch ends with
 * the list scrolled to the last line. While the adapter is detached, no scrolling happens.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;

import java.util.ArrayList;

/**
 * The log of the system tests, one row per line; with auto scroll on, the list follows the newest
 * line.
 */
public class SystemTestLogAdapter extends RecyclerView.Adapter<SystemTestLogAdapter.ViewHolder> {

    private final ArrayList<String> mLogEntries = new ArrayList<>();
    private boolean mAutoScroll = false;
    /**
     * Set and cleared by the attach and detach callbacks; null whenever the adapter is not
     * attached.
     */
    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_test_log, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(mLogEntries.get(position));
    }

    @Override
    public int getItemCount() {
        return mLogEntries.size();
    }

    public void addLogItems(ArrayList<String> logEntries) {
        // Only the appended range is reported as inserted; for example, 5 lines plus a batch of 3
        // inserts positions 5 to 7.
        int start = mLogEntries.size();
        mLogEntries.addAll(logEntries);
        notifyItemRangeInserted(start, logEntries.size());
        // The empty check covers an empty batch added to an empty log, where size - 1 would be -1.
        if (mAutoScroll && mRecyclerView != null && !mLogEntries.isEmpty()) {
            mRecyclerView.scrollToPosition(mLogEntries.size() - 1);
        }
    }

    public void clearLogItems() {
        mLogEntries.clear();
        notifyDataSetChanged();
    }

    /**
     * A copy of the lines, oldest first.
     */
    public ArrayList<String> getLogEntries() {
        return new ArrayList<>(mLogEntries);
    }

    /**
     * Affects only later batches; turning auto scroll on does not scroll the list by itself.
     */
    public void setAutoScrollState(boolean autoScroll) {
        mAutoScroll = autoScroll;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);
        }
    }
}
