/*
 * Shows a fixed menu of three tappable cards in a RecyclerView, each opening a help, configuration
 * or report fragment in the host activity's container. The constructor builds the action list
 * through generateActions, which reads labels from the context, so the context must be usable at
 * construction time. onBindViewHolder maps each Action to a card. A non-null title gives an active
 * card with icon and click handler, and a null title gives a blank card with no click and the
 * disabled background color. invalidate rebuilds the list and redraws every row.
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

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.TruckBoxConfigFragment;
import eu.ralvara.app.fragment.TruckBoxConfigHelpFragment;
import eu.ralvara.app.fragment.TruckBoxConfigReportFragment;

import java.util.ArrayList;
import java.util.List;

public class GarageMenuAdapter extends RecyclerView.Adapter<GarageMenuAdapter.ViewHolder> {


    /**
     * Caches the title, icon and button views of one row; mButtonView may be a CardView, which
     * setCardViewAwareBackgroundColor handles separately.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitleView;

        public ImageView mIconView;

        public View mButtonView;

        public ViewHolder(View itemView) {
            super(itemView);

            mButtonView = itemView.findViewById(R.id.action_button);
            mTitleView = itemView.findViewById(android.R.id.text1);
            mIconView = itemView.findViewById(android.R.id.icon);
        }
    }


    /**
     * One menu entry. A null title marks a placeholder row that is drawn disabled, and a null
     * action leaves an enabled row without a click handler.
     */
    public static class Action {
        public String title;
        public int iconRes;
        public Runnable action;

        public Action(String t, int i, Runnable a) {
            title = t;
            iconRes = i;
            action = a;
        }
    }


    private List<GarageMenuAdapter.Action> mActions;

    private FragmentActivity mActivity;

    /**
     * Used only to resolve the label strings in generateActions.
     */
    Context mContext;

    public GarageMenuAdapter(FragmentActivity activity, Context c) {
        super();

        mActivity = activity;
        mContext = c;

        // Must run after both fields above are assigned, because the action lambdas and label
        // lookups use them; it also makes mActions non-null before the first getItemCount.
        generateActions();
    }


    @Override
    public GarageMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_garage_menu, parent, false);

        // create ViewHolder

        return new GarageMenuAdapter.ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final GarageMenuAdapter.ViewHolder holder, final int position) {
        Action a = mActions.get(position);
        if (a.title != null) {
            holder.mTitleView.setText(a.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(a.iconRes);
            // Setting null when there is no action clears any listener that a recycled holder
            // still carries from another row.
            holder.itemView.setOnClickListener(a.action != null ? v -> a.action.run() : null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        } else {
            // Every view is reset here, because a recycled holder may still show an enabled row's
            // text, icon and listener.
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }

    }

    /**
     * Sets the background color of the given view; for a {@link CardView} the card background color is set.
     *
     * @param view View
     * @param providedStringColorCode color value
     */
    private void setCardViewAwareBackgroundColor( View view, int providedStringColorCode ) {
        // A CardView paints its background through setCardBackgroundColor; a plain
        // setBackgroundColor would replace the card's own background drawable.
        if( (view instanceof CardView) )
            ((CardView) view).setCardBackgroundColor(providedStringColorCode);
        else
            view.setBackgroundColor(providedStringColorCode);
    }



    @Override
    public int getItemCount() {
        // Guards the case where mActions was never built, returning zero rows.
        return mActions != null ? mActions.size() : 0;
    }

    /**
     * Rebuilds every action with freshly resolved strings, then redraws all rows, since the whole
     * list object changes.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
    }

    private void generateActions() {
        // A new list replaces the old one on each call, so positions always restart at the three
        // entries below.
        mActions = new ArrayList<>();


        mActions.add(new GarageMenuAdapter.Action(mContext.getString(com.solmetor.lib_string_res.R.string.devconfig_button_docu), R.drawable.ic_info, () -> {
            // Each action replaces the container content and adds the transaction to the back
            // stack, so Back returns to this menu; every entry uses its own fragment tag and back
            // stack name.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TruckBoxConfigHelpFragment.newInstance(), "tc_config_documentation_help")
                    .addToBackStack("truckbox_config_documentation_help")
                    .commit();
        }));


        mActions.add(new GarageMenuAdapter.Action(mContext.getString(com.solmetor.lib_string_res.R.string.devcfg_config_button), R.drawable.ic_settings_drawer, () -> {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TruckBoxConfigFragment.newInstance(), "tc_config")
                    .addToBackStack("truckbox_config")
                    .commit();
        }));

        mActions.add(new GarageMenuAdapter.Action(mContext.getString(com.solmetor.lib_string_res.R.string.devconfig_button_config_report), R.drawable.ic_tasks, () -> {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TruckBoxConfigReportFragment.newInstance(), "tc_config_report")
                    .addToBackStack("truckbox_config_report")
                    .commit();
        }));


    }


}
