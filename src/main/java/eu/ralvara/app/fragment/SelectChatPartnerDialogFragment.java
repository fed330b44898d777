/*
 * Builds an AlertDialog whose rows come from a DataBindingArrayAdapter over the logged-in driver's
 * chat partners. The stored last partner id is handed to that adapter. Picking a row saves the
 * partner's unique id in the default shared preferences under "last.chat.partner.id", then calls
 * CommunicationFragment.show with it.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DataBindingArrayAdapter;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;

/**
 * Lists the chat partners of the logged-in driver; the one picked is kept as the last partner and
 * its conversation opens.
 */
public class SelectChatPartnerDialogFragment extends DialogFragment {

    public static SelectChatPartnerDialogFragment newInstance() {
        return new SelectChatPartnerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Driver driver = Application.getInstance().getDriver();
        // An empty list stands in for a missing driver or partner list, so the adapter and click
        // handler always get a list; the dialog then shows only the title and abort button.
        final ArrayList<ListItem> partners = driver != null && driver.getChatPartners() != null ? driver.getChatPartners() : new ArrayList<>();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        // Taken now and captured by the click handler, so the handler does not have to call
        // getActivity() when the row is picked.
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setTitle(com.solmetor.lib_string_res.R.string.select_chat_partner)
                .setAdapter(new DataBindingArrayAdapter(getActivity(), partners, 0, prefs.getString("last.chat.partner.id", null)),
                        (dialog, which) -> {
                            String partnerId = partners.get(which).getUniqueId();
                            // apply() saves in the background; the next time this dialog opens it
                            // reads the id back and passes it to the adapter.
                            prefs.edit().putString("last.chat.partner.id", partnerId).apply();
                            CommunicationFragment.show(fragmentManager, partnerId);
                        })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.dialog_abort, null)
                .create();
    }
}
