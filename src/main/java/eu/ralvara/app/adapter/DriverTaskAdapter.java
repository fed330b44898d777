/*
 * Turns the current driver's tasks into a menu of tappable rows, each opening a DriverTaskFragment
 * for its task. generateActions reads the driver from Application at construction and again on
 * invalidate. It builds Action objects whose runnables replace the container fragment and add the
 * change to the back stack. onBindViewHolder only draws those actions, and an action with a null
 * title gives a greyed, non-clickable row.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DriverTaskFragment;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.List;

public class DriverTaskAdapter extends RecyclerView.Adapter<DriverTaskAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mButtonView;
        public TextView mTitleView;
        public ImageView mIconView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mButtonView = itemView.findViewById(R.id.action_button);
            this.mTitleView = itemView.findViewById(android.R.id.text1);
            this.mIconView = itemView.findViewById(android.R.id.icon);
        }
    }

    /**
     * One menu entry: the title, a drawable resource and the work to run on tap.
     */
    public static class Action {
        public String title;
        public int iconRes;
        public Runnable action;

        public Action(String title, int iconRes, Runnable action) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }
    }

    private List<Action> mActions;
    /**
     * Supplies the fragment manager used by task actions and the colors used for row backgrounds.
     */
    private FragmentActivity mActivity;

    public DriverTaskAdapter(FragmentActivity activity) {
        this.mActivity = activity;
        generateActions();
    }

    @Override
    public DriverTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.item_drivertask_menu, parent, false);
        return new DriverTaskAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DriverTaskAdapter.ViewHolder holder, int position) {
        Action data = this.mActions.get(position);
        if (data.title != null) {
            holder.mTitleView.setText(data.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(data.iconRes);
            // A null action leaves the row without a click listener.
            holder.itemView.setOnClickListener(data.action != null ? v -> data.action.run() : null);
            // A CardView's card color is separate from its plain background, so the color is set
            // through the helper below.
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        } else {
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
    }

    private void setCardViewAwareBackgroundColor(View buttonView, int color) {
        if (buttonView instanceof CardView) {
            ((CardView)buttonView).setCardBackgroundColor(color);
        } else {
            buttonView.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return this.mActions.size();
    }

    /**
     * Call after the driver's task list changes; it rebuilds all actions and redraws every row.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
    }

    private void generateActions() {

        // The driver must not be null, because getTasks() is called on it directly.
        Driver driver = Application.getInstance().getDriver();

        ConfigHelper config = new ConfigHelper(driver);
        config.isDemoToggleEnabled();

        ArrayList<DriverTaskAdapter.Action> actions = new ArrayList<>();

        if (driver.getTasks() != null) {
            for (Task task : driver.getTasks()) {
                // Tasks without an icon fall back to ic_tasks. The highlight name is used when
                // present, otherwise the plain name.
                int iconRes = task.getIconRes() != null ? task.getIconRes() : R.drawable.ic_tasks;
                String title = task.getTaskHighlightName() != null ? task.getTaskHighlightName() : task.getName();
                // Every task uses the same tag and back-stack name "driver-task", so pressing back
                // pops the task screen that was opened.
                actions.add( new DriverTaskAdapter.Action(title, iconRes, () -> {mActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, DriverTaskFragment.newInstance(task), "driver-task")
                        .addToBackStack("driver-task")
                        .commit();
                }));
            }
        }

        // The list is replaced as a whole; callers still need notifyDataSetChanged, which
        // invalidate calls.
        mActions = actions;
    }

}
