/*
 * Holds no list of its own: the rows, their count and their order come from ExtMessageHelper's
 * active attachments, so they follow every change to that helper. addPhoto, the row delete button
 * and deleteEverything each update the helper, redraw the whole list and then call the listener.
 * The listener is called without a null check, so it must not be null. Deleting an attachment also
 * deletes the photo file at the path of its URL.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.comp.messages.ExtMessageHelper;

import java.io.File;
import java.util.ArrayList;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Attachment;

/**
 * The photos attached to the message being written. The attachments themselves are kept by
 * ExtMessageHelper (its refid is the photo's file name, its url the photo); this adapter shows
 * them, adds and removes them and tells the listener when their number changed.
 */
public class MessageAttachmentAdapter extends RecyclerView.Adapter<MessageAttachmentAdapter.ViewHolder> {

    public interface OnNumAttachmentsChangedListener {
        void OnNumAttachmentsChanged();
    }

    private final Context mContext;
    private final OnNumAttachmentsChangedListener mListener;

    public MessageAttachmentAdapter(Context context, OnNumAttachmentsChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final View delete;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.name);
            delete = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * picturePath is the file URI of the scaled photo; null (scaling failed) adds nothing.
     */
    public void addPhoto(String picturePath) {
        if (picturePath == null) {
            return;
        }
        String fileName = new File(Uri.parse(picturePath).getPath()).getName();
        // The display name is the localized word for photo plus the helper's next attachment
        // number.
        String name = mContext.getString(com.solmetor.lib_string_res.R.string.photo) + " " + ExtMessageHelper.getNextAttmNumber();
        ExtMessageHelper.addAttachment(new Attachment(fileName, name, picturePath));
        notifyDataSetChanged();
        mListener.OnNumAttachmentsChanged();
    }

    /**
     * Drops every attachment and deletes its photo file.
     */
    public void deleteEverything() {
        // The files are deleted before the helper is reset, because after the reset their URLs can
        // no longer be reached here.
        ArrayList<Attachment> attachments = ExtMessageHelper.getActiveAttachments();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                deleteFile(attachment);
            }
        }
        ExtMessageHelper.resetAttachments();
        notifyDataSetChanged();
        mListener.OnNumAttachmentsChanged();
    }

    private void deleteFile(Attachment attachment) {
        if (attachment != null && attachment.getUrl() != null) {
            String path = Uri.parse(attachment.getUrl()).getPath();
            if (path != null) {
                // The result of delete is ignored, so a file that is already gone does not stop
                // the remaining deletions.
                new File(path).delete();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The attachment is read from the helper at bind time. The click handler keeps that
        // object, so it deletes the attachment that was shown when the row was bound.
        final Attachment attachment = ExtMessageHelper.getActiveAttachments().get(position);
        holder.photo.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(attachment.getUrl()).getPath()));
        holder.name.setText(attachment.getName());
        holder.delete.setOnClickListener(v -> {
            // The file is deleted first, then the helper entry by refid. notifyDataSetChanged is
            // used because every position after the removed one shifts.
            deleteFile(attachment);
            ExtMessageHelper.removeAttachment(attachment.getRefId());
            notifyDataSetChanged();
            mListener.OnNumAttachmentsChanged();
        });
    }

    @Override
    public int getItemCount() {
        return ExtMessageHelper.getNumAttachments();
    }
}
