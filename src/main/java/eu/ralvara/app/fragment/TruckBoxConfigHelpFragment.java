/*
 * Shows the truck box configuration help pages as a vertical RecyclerView list whose entries come
 * from TruckboxConfigDocuAdapter.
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
import eu.ralvara.app.adapter.TruckboxConfigDocuAdapter;

/**
 * Documentation of the truck box configuration: the list of help pages (TruckboxConfigDocuAdapter).
 */
public class TruckBoxConfigHelpFragment extends Fragment {

    public static TruckBoxConfigHelpFragment newInstance() {
        return new TruckBoxConfigHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truckboxconfig_help, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is made for each view created, and it receives both the activity and the
        // context.
        list.setAdapter(new TruckboxConfigDocuAdapter(getActivity(), getContext()));
        return view;
    }
}
