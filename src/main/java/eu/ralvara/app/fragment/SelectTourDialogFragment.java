/*
 * Offers the logged-in driver's tours in a DataBindingArrayAdapter, handing it the actual tour's
 * id. With no tours it shows the no_tours message instead of a list. Picking a tour makes openTour
 * replace the container with a TourFragment for that id, under the tag and back stack name "tour".
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DataBindingArrayAdapter;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;

/**
 * Lists the tours of the logged-in driver; the one picked opens in the tour screen.
 */
public class SelectTourDialogFragment extends DialogFragment {

    public static SelectTourDialogFragment newInstance() {
        return new SelectTourDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Driver driver = Application.getInstance().getDriver();
        final ArrayList<ListItem> tours = driver != null && driver.getTours() != null ? driver.getTours() : new ArrayList<>();
        // Null when there is no driver or no actual tour; the adapter then gets no id.
        String actualTourId = driver != null && driver.getActualTour() != null ? driver.getActualTour().getUniqueId() : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setTitle(com.solmetor.lib_string_res.R.string.select_tour)
                .setNegativeButton(com.solmetor.lib_string_res.R.string.dialog_abort, null);
        // The builder gets either a message or an adapter, never both, so an empty list shows the
        // no_tours text with only the abort button.
        if (tours.isEmpty()) {
            builder.setMessage(com.solmetor.lib_string_res.R.string.no_tours);
        } else {
            builder.setAdapter(new DataBindingArrayAdapter(getActivity(), tours, 0, actualTourId),
                    (dialog, which) -> openTour(tours.get(which).getUniqueId()));
        }
        return builder.create();
    }

    private void openTour(String tourId) {
        // Once the fragment is detached getActivity() is null and the pick is dropped.
        if (getActivity() == null) {
            return;
        }
        // Popping the earlier "tour" entry inclusive means a newly chosen tour replaces the open
        // tour screen instead of stacking on top of it.
        getActivity().getSupportFragmentManager().popBackStack("tour", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TourFragment.newInstance(tourId), "tour")
                .addToBackStack("tour")
                .commit();
    }
}
