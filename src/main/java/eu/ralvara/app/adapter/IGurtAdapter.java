/*
 * Lists IGurt entries from an IGurts holder, drawing each entry's target and actual tension in an
 * iGurtView and its identifier with the last two characters in bold. Taps go through the
 * ViewHolder's listener, which reads the item at the current adapter position from the shared
 * mIGurts field, so setData changes what later taps deliver. A row's state is timeout when its
 * timestamp plus the holder's timeout interval lies in the past, otherwise alarm or normal.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.widget.iGurtProgress;
import eu.ralvara.app.widget.iGurtView;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;

import java.util.Date;

public class IGurtAdapter extends RecyclerView.Adapter<IGurtAdapter.ViewHolder> {

    private IGurts mIGurts;
    private ClickCallback mCallback;

    public IGurtAdapter(IGurts igurts, ClickCallback callback) {
        mIGurts = igurts;
        mCallback = callback;
    }

    public void setData(IGurts igurtList) {
        mIGurts = igurtList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView igurtName;
        TextView igurtNameShort;
        TextView soll;
        TextView spannkraft;
        iGurtView mIgurtView;

        public ViewHolder(View v, final ClickCallback callback) {
            super(v);
            igurtName = v.findViewById(R.id.tvId);
            igurtNameShort = v.findViewById(R.id.tvIdShort);
            soll = v.findViewById(R.id.tvSoll);
            spannkraft = v.findViewById(R.id.tvSpannkraft);
            mIgurtView = v.findViewById(R.id.iGurtView);

            // The position is read at click time rather than bind time, so it follows moves; the
            // checks drop clicks while the row is being removed or after the list has shrunk.
            v.setOnClickListener((view) -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= IGurtAdapter.this.getItemCount()) {
                    return;
                }
                // Hands the callback both the item and its id, looked up in whatever list setData
                // last stored.
                callback.onClick(mIGurts.getIGurts().get(pos),
                        mIGurts.getIGurts().get(pos).getId());
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_igurt, parent, false);

        // create ViewHolder

        return new ViewHolder(itemLayoutView, mCallback);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        IGurt item = mIGurts.getIGurts().get(position);
        holder.mIgurtView.setSetpoint(item.getTargetTension());
        holder.mIgurtView.setValue(item.getActualTension());
        // This initial state is always replaced by the timeout check at the end of the method,
        // whose three branches each set a state.
        holder.mIgurtView.setState(iGurtProgress.State.TIMEOUT);

        String shortId = null;
        // A layout that has the short-id view uses the short id, otherwise the full id; the chosen
        // text then goes to whichever of the two views exist.
        if(holder.igurtNameShort!=null) {
            shortId = item.getShortId();
        } else {
            shortId = item.getId();
        }

        Spannable bold_shortId = null;

        if(!StringUtils.isEmpty(shortId)) {
            int len = shortId.length();
            // Only ids of two or more characters get a span; for "A7X" the characters "7X" are
            // bold, while a one-character or empty id leaves bold_shortId null and the views show
            // an empty string.
            if(len>=2) {
                bold_shortId = new SpannableStringBuilder(shortId);
                StyleSpan bold = new StyleSpan(Typeface.BOLD); // Span to make text bold
                bold_shortId.setSpan(bold, len - 2, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make last 2 characters Bold

            }
        }

        if(holder.igurtName!=null)
            holder.igurtName.setText(bold_shortId != null ? bold_shortId : "");

        if(holder.igurtNameShort!=null)
            holder.igurtNameShort.setText(bold_shortId != null ? bold_shortId : "");

        if(holder.soll!=null)
            holder.soll.setText(String.valueOf(item.getTargetTension()));

        if(holder.spannkraft!=null)
            holder.spannkraft.setText(item.getTensionLossPercentStr());

        // check for timeout
        if ((item.getTimestamp().getTime() + mIGurts.getTimeoutInterval()) < new Date().getTime()) {
            holder.mIgurtView.setState(iGurtProgress.State.TIMEOUT);
        } else if (item.isAlarmActive()) {
            holder.mIgurtView.setState(iGurtProgress.State.ALARM);
        } else {
            holder.mIgurtView.setState(iGurtProgress.State.NORMAL);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default, so every row uses the single item_igurt layout.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Both the holder and its inner list may be null; either case yields zero rows.
        return mIGurts != null && mIGurts.getIGurts()!=null ? mIGurts.getIGurts().size() : 0;
    }


    public interface ClickCallback {
        void onClick(IGurt igurt, String igurtId);
    }
}
