/*
 * Plain fragment that shows the truck box menu as a vertical list. The entries, and what a tap on
 * them does, come from GarageMenuAdapter, which gets the hosting activity and the context.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.GarageMenuAdapter;

/**
 * The truck box menu (fragment_garage_menu): documentation, configuration and configuration
 * report, as GarageMenuAdapter offers them.
 */
public class GarageMenuFragment extends Fragment {

    public static GarageMenuFragment newInstance() {
        return new GarageMenuFragment();
    }

    /**
     * As a plain Fragment rather than an EventBusFragment, it receives no bus events and sends
     * nothing itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_garage_menu, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new GarageMenuAdapter(getActivity(), getContext()));
        return view;
    }
}
