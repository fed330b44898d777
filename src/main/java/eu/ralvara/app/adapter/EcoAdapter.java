/*
 * Shows an Ecoresponse's parameters as expandable, colored rows. They are followed by one footer
 * row with the response message when that message is non-empty. Row count and view type both
 * depend on hasFooter, so the footer is always the last position and item positions map directly
 * to indexes in the parameter list. Tapping a row's top area toggles an HTML notes WebView and
 * flips the arrow icon. update swaps the whole response and redraws.
 */
package eu.ralvara.app.adapter;

import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.EcoresponseParam;

import java.text.DateFormat;

public class EcoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitleView;
        public TextView mValueView;
        public ImageView mStateView;
        public View mTopWrapperView;
        public WebView mNotesView;
        public TextView mTimestampView;
        public ImageView mDropArrowView;


        public ItemViewHolder(View v) {
            super(v);
            mTitleView = v.findViewById(R.id.title);
            mValueView = v.findViewById(R.id.value);
            mStateView = v.findViewById(R.id.state);
            mTopWrapperView = v.findViewById(R.id.eco_wrapper);
            mNotesView = v.findViewById(R.id.notes);
            mTimestampView = v.findViewById(R.id.timestamp);
            mDropArrowView = v.findViewById(R.id.drop_arrow);


        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public TextView mMessageView;

        public FooterViewHolder(View v) {
            super(v);
            mMessageView = v.findViewById(R.id.message);

        }
    }

    /**
     * getItemViewType returns only these two values.
     */
    private static final int VIEW_TYPE_FOOTER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_ecoresponse_footer, parent, false);
            return new FooterViewHolder(v);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_eco, parent, false);
            return new ItemViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
            FooterViewHolder fooHolder = (FooterViewHolder) holder;
            // The footer message is rendered as HTML.
            fooHolder.mMessageView.setText(Html.fromHtml(mEcoresponse.getEcoresponseMessage()));

        } else if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Items sit at positions 0 to n-1 and the footer at n, so the position is used
            // directly as the list index.
            EcoresponseParam item = mEcoresponse.getEcoresponseParams().get(position) ;
            itemHolder.mTitleView.setText(item.getName());
            // Shows one decimal, for example value 12.345 with unit "l" gives "12.3 l"; the
            // decimal mark follows the default locale.
            itemHolder.mValueView.setText(String.format("%1$.1f %2$s", item.getValue(), item.getUnit()));
            // Status 2 is yellow and 3 is red; any other status is green.
            int backgroundColor = item.getStatus() == 2 ? itemHolder.itemView.getResources().getColor(R.color.eco_state_yellow) :
                    item.getStatus() == 3 ? itemHolder.itemView.getResources().getColor(R.color.eco_state_red) : itemHolder.itemView.getResources().getColor(R.color.eco_state_green);

            itemHolder.mStateView.setImageDrawable(new ColorDrawable(backgroundColor));
            // Every bind starts collapsed, so a recycled row does not keep another item's expanded
            // state.
            itemHolder.mNotesView.setVisibility(View.GONE);
            itemHolder.mDropArrowView.setImageResource(R.drawable.ic_expand_down_2);
            if (item.getDetails() != null) {
                // Details are loaded as HTML; without details the WebView is emptied.
                itemHolder.mNotesView.loadDataWithBaseURL(null, item.getDetails(), "text/html", "utf-8", null);
            } else {
                itemHolder.mNotesView.loadData("", "text/html", "utf-8");
                itemHolder.mTopWrapperView.setOnClickListener(null);
            }
            if (item.getTimestamp() == null) {
                itemHolder.mTimestampView.setVisibility(View.GONE);
            } else {
                itemHolder.mTimestampView.setVisibility(View.VISIBLE);
                itemHolder.mTimestampView.setText(DateFormat.getDateTimeInstance().format(item.getTimestamp()));
            }
            // Set for every item row after the branches above, so it applies whether or not
            // details exist.
            itemHolder.mTopWrapperView.setOnClickListener((v) -> {
                itemHolder.mNotesView.setVisibility(itemHolder.mNotesView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Asks for another layout 500 ms later so the row is measured again after the
                // notes change visibility.
                itemHolder.mNotesView.postDelayed(() -> itemHolder.mNotesView.requestLayout(), 500);
                // The arrow shows the state just toggled to: up when expanded, down when
                // collapsed.
                itemHolder.mDropArrowView.setImageResource(itemHolder.mNotesView.getVisibility() == View.VISIBLE ? R.drawable.ic_expand_up_2 : R.drawable.ic_expand_down_2);
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 parameters and a message give a count of 4, and position 3 is the footer.
        // With no message, positions 0 to 2 are all items.
        if (position == getItemCount()-1 && hasFooter()) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // A null response or parameter list counts as zero items, but a footer can still follow
        // them.
        int size = this.mEcoresponse == null ? 0 : Common.nonNullCollection(mEcoresponse.getEcoresponseParams()).size();
        if (hasFooter()) {
            size++;
        }
        return size;
    }

    public void update(Ecoresponse ecoresponse) {
        this.mEcoresponse = ecoresponse;
        notifyDataSetChanged();
    }

    private boolean hasFooter() {
        // The footer appears only for a non-null response with a non-empty message.
        return mEcoresponse != null && !TextUtils.isEmpty(mEcoresponse.getEcoresponseMessage());
    }

    private Ecoresponse mEcoresponse;

}
