/*
 * Keeps its own list of photo URI strings, decodes each one into a thumbnail row and, while
 * enabled, lets a tap remove a photo after a yes/no dialog. setPhotoList replaces the list
 * silently. addPhoto and a confirmed removal each pass a fresh copy of the list to the listener
 * through notifyListener. setEnabled takes effect only for rows bound after it is called.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.R;

/**
 * The photos of a picture checklist item, one thumbnail each. While enabled, a tap on a photo
 * offers to remove it; every change is reported to the data update listener.
 */
public class ChecklistItemPhotoAdapter extends RecyclerView.Adapter<ChecklistItemPhotoAdapter.ViewHolder> {

    /**
     * Each photo string is a URI; its path part is the file decoded in onBindViewHolder.
     */
    private final List<String> mPhotos = new ArrayList<>();
    private boolean mEnabled = true;
    private IChecklistItemPhotoDataUpdateListener mListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
        }
    }

    public void setDataUpdateListener(IChecklistItemPhotoDataUpdateListener listener) {
        mListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Shows the given photos; the listener is not told.
     */
    public void setPhotoList(List<String> photos) {
        mPhotos.clear();
        mPhotos.addAll(photos);
        notifyDataSetChanged();
    }

    /**
     * A null photo (scaling failed) is not added.
     */
    public void addPhoto(String photo) {
        if (photo == null) {
            return;
        }
        mPhotos.add(photo);
        // The new photo is always the last row, so only that one position is reported as inserted.
        notifyItemInserted(mPhotos.size() - 1);
        notifyListener();
    }

    private void notifyListener() {
        if (mListener != null) {
            // A copy, so the listener's list is unaffected by later adds and removals here.
            mListener.updatePhotoList(new ArrayList<>(mPhotos));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String photo = mPhotos.get(position);
        // The file is decoded at its stored size on every bind. A missing or unreadable file makes
        // decodeFile return null, and the row shows no image.
        holder.photo.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(photo).getPath()));
        // When disabled, the click listener is set to null. This matters because a recycled row
        // may still carry the listener from an earlier, enabled bind.
        holder.itemView.setOnClickListener(!mEnabled ? null : v -> new AlertDialog.Builder(v.getContext())
                .setMessage(com.solmetor.lib_string_res.R.string.checklistitem_photo_delete_confirm)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, which) -> {
                    // The index is looked up again when the user confirms, not taken from
                    // position, because rows may have moved or the photo been removed while the
                    // dialog was open. With duplicate strings, the first match is removed.
                    int index = mPhotos.indexOf(photo);
                    if (index >= 0) {
                        mPhotos.remove(index);
                        notifyItemRemoved(index);
                        notifyListener();
                    }
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                .show());
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }
}
