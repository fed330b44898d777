/*
 * Shows a list of photo URLs as images loaded with Picasso and opens a photo's URL in an external
 * viewer on tap. The list passed to the constructor is kept as given, and addPhoto appends to it
 * and announces only the new last row.
 */
package eu.ralvara.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;

import java.util.List;

public class ProblemPhotoAdapter extends RecyclerView.Adapter<ProblemPhotoAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView photoImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            photoImageView = itemView.findViewById(R.id.photo);
        }
    }

    private List<String> mPhotos;

    public ProblemPhotoAdapter(List<String> photos) {
        super();
        mPhotos = photos;
    }

    @Override
    public ProblemPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo, parent, false);

        // create ViewHolder

        return new ProblemPhotoAdapter.ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ProblemPhotoAdapter.ViewHolder holder, int position) {
        final String photoUrl = mPhotos.get(position);
        // Encodes every character outside the listed set, so a space becomes %20 while the URL
        // structure and existing % escapes stay intact; the tap intent below uses the raw URL.
        String encodedPhotoUrl = Uri.encode(photoUrl, ":/%?#&=");

        // Turns on logging of the shared Picasso instance on every bind.
        Picasso.get().setLoggingEnabled(true);

        Picasso.get().load(encodedPhotoUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_close_clear_cancel)
                .into(holder.photoImageView);

        holder.itemView.setOnClickListener((v) -> {
            // Hands the unencoded URL to whichever app handles ACTION_VIEW for it.
            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(photoUrl)));
        });
    }

    @Override
    public int getItemCount() {
        // Unlike the other adapters there is no null check, so the list given to the constructor
        // must be non-null.
        return mPhotos.size();
    }

    public void addPhoto(String photoUrl) {
        mPhotos.add(photoUrl);
        // The appended photo sits at the last index; with three photos, adding one inserts row 3.
        notifyItemInserted(mPhotos.size() - 1);
    }

}
