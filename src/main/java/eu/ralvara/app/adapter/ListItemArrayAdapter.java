/*
 * Adapts a list of ListItem entries for a list view and its drop-down, showing each item's
 * description and a picture loaded with Picasso from its URL, or the default drawable when the URL
 * is empty. getView bolds the whole description of the item whose unique id equals mHighlightedId,
 * while getDropDownView draws the same row without bolding. getCount reads the held list directly
 * and returns zero when it is null.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {

	private ArrayList<ListItem> mListItems;

    private String mHighlightedId = null;

	private int mDefaultPicture;

	/**
	 * No holder is stored on the view, so each getView call builds a new one and repeats the
	 * findViewById lookups, even on recycled views.
	 */
	public class ViewHolder {
		public View view;
		public TextView textView;
		public ImageView pictureView;

		public ViewHolder(View view) {
			this.view = view;
			textView = view.findViewById(android.R.id.text1);
			pictureView = view.findViewById(R.id.picture);
		}
	}

	public ListItemArrayAdapter(Context context, ArrayList<ListItem> items, int defaultPicture) {
	    // Passes a null highlight id; since the id comparison calls equals on the item's id, no
	    // row is bolded.
	    this(context, items, defaultPicture, null);
    }

	public ListItemArrayAdapter(Context context, ArrayList<ListItem> items, int defaultPicture, String highlightedId) {
		// The layout given to the superclass is never used by the two overridden view methods,
		// which inflate item_listitem themselves.
		super(context, android.R.layout.simple_list_item_1, items);
		mDefaultPicture = defaultPicture;
		mListItems = items;
		mHighlightedId = highlightedId;
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		ListItem item = getItem(position);
        // A recycled convertView is reused as is; only a missing one leads to inflating a new row.
        ViewHolder viewHolder = (convertView == null)	? new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listitem, parent, false))
														: new ViewHolder(convertView);

        String description = item.getDescription();

        SpannableString ss = new SpannableString(description);
        // The item's id is the receiver of equals, so mHighlightedId may be null, while every item
        // must have a non-null unique id.
        if(item.getUniqueId().equals(mHighlightedId)) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        }

		viewHolder.textView.setText(ss);

        // A null or empty URL falls back to the default picture resource; the placeholder shows
        // while loading and the error icon if loading fails.
        RequestCreator r =
                TextUtils.isEmpty(item.getPictureUrl())
						?
						Picasso.get().load(mDefaultPicture)
						:
						Picasso.get().load(item.getPictureUrl());
		r.placeholder(android.R.drawable.ic_menu_gallery)
		.error(android.R.drawable.ic_menu_close_clear_cancel)
		.into(viewHolder.pictureView);

		return viewHolder.view;
	}

	@NonNull
	@Override
	public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		ListItem item = getItem(position);
		ViewHolder viewHolder = (convertView == null)	? new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listitem, parent, false))
														: new ViewHolder(convertView);

		// Same row as getView, but the description is set as plain text without the bold span.
		viewHolder.textView.setText(item.getDescription());

		RequestCreator r =
				TextUtils.isEmpty(item.getPictureUrl())
						?
						Picasso.get().load(mDefaultPicture)
						:
						Picasso.get().load(item.getPictureUrl());
		r.placeholder(android.R.drawable.ic_menu_gallery)
				.error(android.R.drawable.ic_menu_close_clear_cancel)
				.into(viewHolder.pictureView);

		return viewHolder.view;
	}

	@Override
	public int getCount() {
		// Counts the held list rather than the superclass storage, and returns zero for a null
		// list.
		if (mListItems == null) return 0;
		return mListItems.size();
	}
}
