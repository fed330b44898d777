/*
 * Displays system notifications with title, formatted timestamp, message, a type icon and a
 * colored state bar. The list is the public mSystemNotificationList field, assigned from outside;
 * there is no setter, so callers must assign it and notify the adapter themselves. Icons depend on
 * type and state: type 1 and type 4 each have an open and a closed icon, all other types share the
 * general icons, and state 1 also colors the state bar. Delete taps report the holder's adapter
 * position to the ClickListener.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.NotificationsHelper;
import eu.ralvara.common.model.SystNotification;

import java.util.ArrayList;
import java.util.Date;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotifViewHolder>{

    private ClickListener listener;
    /**
     * Null until a caller assigns it; until then getItemCount reports zero rows and
     * onBindViewHolder returns early.
     */
    public ArrayList<SystNotification> mSystemNotificationList;
    private Context mContext;


    public NotificationsAdapter(ClickListener listener, Context c) {
        this.listener = listener;
        mContext = c;
    }

    @NonNull
    @Override
    public NotifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        // create ViewHolder

        return new NotifViewHolder(itemLayoutView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull NotifViewHolder holder, int position) {
        if (mSystemNotificationList == null) return;

        SystNotification s = mSystemNotificationList.get(position);

        holder.title.setText(s.getTitle());

        Date timestamp = s.getTimestamp();
        // Formatting is delegated to NotificationsHelper, which receives the context as well.
        String dateString = NotificationsHelper.dateToString(timestamp, mContext);
        holder.timestamp.setText(dateString);

        holder.text.setText(s.getMessage());

        // type 1: tour, type 4: temperature monitoring, any other type: general notification
        int type = s.getType();
        if (type == 1) {
            // state 1: open
            if(s.getState() == 1){
                Drawable dr;
                // The comparison is strictly greater than M, so API 24 and up load the drawable
                // with the theme, while API 23 and below inflate the vector through
                // VectorDrawableCompat.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    dr = mContext.getResources().getDrawable(R.drawable.ic_actionbar_tour_active, mContext.getTheme());
                } else {
                    dr = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_tour_active, mContext.getTheme());
                }
                holder.type.setBackground(dr);
            }else {
                // A closed tour notification uses a plain drawable resource, so no version check
                // is needed.
                holder.type.setBackgroundResource(R.drawable.ic_tour_sysnotes);
            }
        } else if (type == 4) {
            // Temperature monitoring uses setBackgroundResource in both states, with the accent
            // icon when open.
            if (s.getState() == 1) {
                holder.type.setBackgroundResource(R.drawable.ic_temp_monitor_accent);
            }
            else{
                holder.type.setBackgroundResource(R.drawable.ic_temp_monitor);
            }
        } else {
            // Every type other than 1 and 4 falls here, with an active and a normal notification
            // icon chosen by state.
            if(s.getState() == 1){
                Drawable dr;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    dr = mContext.getResources().getDrawable(R.drawable.ic_actionbar_notifications_active, mContext.getTheme());
                } else {
                    dr = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_notifications_active, mContext.getTheme());
                }
                holder.type.setBackground(dr);
            }else {
                Drawable dr;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    dr = mContext.getResources().getDrawable(R.drawable.ic_actionbar_notifications, mContext.getTheme());
                } else {
                    dr = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_notifications, mContext.getTheme());
                }
                holder.type.setBackground(dr);
            }
        }
//        highlight the state bar of open notifications
        if(s.getState() == 1) {
            // Both branches set a color on every bind, so a recycled row never keeps the previous
            // notification's highlight.
            holder.state.setBackgroundColor(mContext.getResources().getColor(R.color.compulsory));
        }else{
            holder.state.setBackgroundColor(mContext.getResources().getColor(R.color.content_darkgrey));
        }
    }

    @Override
    public int getItemCount() {
        return mSystemNotificationList != null ? mSystemNotificationList.size() : 0;
    }

    /**
     * Receives only the position; the listener has to look up the notification in the list itself.
     */
    public interface ClickListener{
        void onNotificationDeleteClicked(int pos);
    }

    public class NotifViewHolder extends RecyclerView.ViewHolder {
        View state;
        TextView title;
        ImageView type;
        TextView timestamp;
        ImageView delete;
        TextView text;


        public NotifViewHolder(@NonNull View itemView, ClickListener listener) {
            super(itemView);

            state = itemView.findViewById(R.id.state_bar);
            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);
            timestamp = itemView.findViewById(R.id.timestamp);
            delete = itemView.findViewById(R.id.delete);
            text = itemView.findViewById(R.id.text);

            // The position is read at click time and passed as is; it can be
            // RecyclerView.NO_POSITION while the row is being removed.
            delete.setOnClickListener((v)->{
                listener.onNotificationDeleteClicked(getAdapterPosition());
            });
        }
    }
}
