/*
 * Shows a fixed menu of help topics for the device configuration screen, one card per topic, built
 * by generateActions into a list of Action entries. Tapping a card runs that entry's Runnable,
 * which swaps a help content fragment for its topic into the activity's container and adds the
 * transaction to the back stack, so Back returns to the menu. invalidate rebuilds the entries and
 * redraws the whole list.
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
import eu.ralvara.app.fragment.TruckboxConfigHelpContentFragment;

import java.util.ArrayList;
import java.util.List;

public class TruckboxConfigDocuAdapter extends RecyclerView.Adapter<TruckboxConfigDocuAdapter.ViewHolder> {

    private List<Action> mActions;

    private FragmentActivity mActivity;
    /**
     * Used to resolve the titles in generateActions, so it must be set before that method runs, as
     * the constructor does.
     */
    Context mContext;

    public TruckboxConfigDocuAdapter(FragmentActivity activity, Context ctx) {
        mActivity = activity;
        mContext = ctx;

        // The list exists as soon as the adapter is built, so getItemCount can be called
        // immediately.
        generateActions();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_garage_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Action act = mActions.get(position);
        // An entry with a null title is drawn as an empty, disabled-looking placeholder: no icon,
        // no click handler and the disabled background colour.
        if (act.title != null) {
            holder.mTitleView.setText(act.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(act.iconRes);
            // When the entry has no Runnable, the listener is cleared so a recycled row does not
            // keep an earlier entry's handler.
            holder.itemView.setOnClickListener((act.action != null) ? (view) -> act.action.run() : null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        } else {
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
    }

    /**
     * A CardView keeps its own rounded background, so its colour is set through
     * setCardBackgroundColor; plain views take setBackgroundColor instead.
     */
    private void setCardViewAwareBackgroundColor(View v, int colorVal) {
        if (v instanceof CardView) {
            ((CardView) v).setCardBackgroundColor(colorVal);
        } else {
            v.setBackgroundColor(colorVal);
        }
    }

    @Override
    public int getItemCount() {
        return mActions != null ? mActions.size() : 0;
    }

    /**
     * Replaces the entry list with a fresh one and redraws every row, which picks up titles
     * resolved again from mContext.
     */
    public void invalidate() {
        generateActions();

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mButtonView;
        public TextView mTitleView;
        public ImageView mIconView;

        public ViewHolder(View itemView) {
            super(itemView);

            mButtonView = itemView.findViewById(R.id.action_button);
            mTitleView = itemView.findViewById(android.R.id.text1);
            mIconView = itemView.findViewById(android.R.id.icon);
        }
    }


    //
    // Helpers
    //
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

    /**
     * Each entry opens TruckboxConfigHelpContentFragment with a topic key, using a distinct
     * fragment tag and back stack name per topic; the order of the additions is the order shown on
     * screen.
     */
    private void generateActions() {
        mActions = new ArrayList<>();

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devconfig_help_temp1_2), R.drawable.ic_info, () -> {
            // The transaction is built when the card is tapped, not when the entry is created, so
            // it uses the activity's fragment manager at that moment.
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Temp"), "tc_config_documentation_help_temp")
                    .addToBackStack("tbc_help_temp")
                    .commit();
        }));

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devcfg_tco_d8), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("D8"), "tc_config_documentation_help_d8")
                    .addToBackStack("tbc_help_d8")
                    .commit();
        }));

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devcfg_tco_download), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("TCO_DL"), "tc_config_documentation_help_tco")
                    .addToBackStack("tbc_help_tco")
                    .commit();
        }));

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devcfg_fms), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("FMS"), "tc_config_documentation_help_fms")
                    .addToBackStack("tbc_help_fms")
                    .commit();
        }));

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devconfig_help_digin1_2), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Digin1_2"), "tc_config_documentation_help_digin_1_2")
                    .addToBackStack("tbc_help_digin_1_2")
                    .commit();
        }));

        mActions.add(new Action(mContext.getString(com.solmetor.lib_string_res.R.string.devconfig_help_digin3_4), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Digin3_4"), "tc_config_documentation_help_digin_3_4")
                    .addToBackStack("tbc_help_digin_3_4")
                    .commit();
        }));

    }
}
