/*
 * Shows one row per alert, and AlertViewHelper fills each row's view with a list holding only that
 * alert. The list comes in at construction, and a null list gives no rows.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.common.model.Alert;

import java.util.ArrayList;
import java.util.Collections;

public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.ViewHolder> {

    private ArrayList<Alert> mAlers;

    public AlertAdapter(ArrayList<Alert> alerts) {
        mAlers = alerts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // singletonList cannot be changed, so it is copied into an ArrayList, which gives the
        // helper a one-element list of type ArrayList.
        AlertViewHelper.forView(holder.itemView).setAlerts(new ArrayList<>(Collections.singletonList(mAlers.get(position))));
    }

    @Override
    public int getItemCount() {
        return (mAlers == null) ? 0 : mAlers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
