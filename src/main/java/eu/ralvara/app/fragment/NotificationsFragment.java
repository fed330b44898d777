/*
 * Keeps NotificationsAdapter's list in step with the service. Each SysNotificationsEvent replaces
 * the adapter's list field, and a fresh list is requested on resume and on every
 * NewSysNotificationEvent. Each change the driver makes (delete one, delete all, mark read) goes
 * out through sendSysNoteReq as a SYSNOTE_REQ DriverAction. That action puts the note id in id,
 * the command in value1 and the new state in value2. Nothing is removed locally: the screen
 * changes only when the service answers with a new list.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.NotificationsAdapter;
import eu.ralvara.app.event.NewSysNotificationEvent;
import eu.ralvara.app.event.SysNotificationsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SystNotification;

import java.util.ArrayList;

/**
 * The system notifications of the service: a list in which each can be deleted, and the menu
 * deletes them all. The open ones (state 1) the driver has seen here are marked read when the
 * screen is left. Each SYSNOTE_REQ is answered with the whole list again.
 */
public class NotificationsFragment extends EventBusFragment implements NotificationsAdapter.ClickListener {

    /**
     * Serves both as the fragment tag and as the back stack entry name, which lets show() find a
     * visible instance and pop an earlier entry.
     */
    public static final String LABEL = "notifications";

    private NotificationsAdapter mAdapter;
    private TextView mNoData;

    /**
     * Does nothing when the screen is already visible. Otherwise it pops the earlier LABEL entry
     * together with everything above it before adding a new one, so reopening replaces the earlier
     * entry instead of stacking another.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(LABEL);
        if (fragment != null && fragment.isVisible()) {
            return;
        }
        fragmentManager.popBackStack(LABEL, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, new NotificationsFragment(), LABEL)
                .addToBackStack(LABEL)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the delete-all item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mAdapter = new NotificationsAdapter(this, getActivity());
        list.setAdapter(mAdapter);
        mNoData = view.findViewById(R.id.noData);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), com.solmetor.lib_string_res.R.string.sysnotes_title);
        // Runs on every resume, so returning to the screen always refreshes it; the answer arrives
        // as a SysNotificationsEvent.
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.SYSNOTIFICATIONS, null)));
    }

    @Override
    public void onPause() {
        // The list is null until the first SysNotificationsEvent; leaving before then marks
        // nothing.
        if (mAdapter.mSystemNotificationList != null) {
            for (SystNotification note : mAdapter.mSystemNotificationList) {
                // Each open note gets its own setState request. Because the local list is not
                // updated afterwards, a later pause sends the same notes again unless a newer list
                // has arrived in between.
                if (note.getState() == 1) {
                    sendSysNoteReq("setState", note.getDbId(), "Read");
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added in code rather than from a menu resource; onOptionsItemSelected
        // recognises it by R.id.menu_delete_all.
        menu.add(Menu.NONE, R.id.menu_delete_all, Menu.NONE, com.solmetor.lib_string_res.R.string.sysnotes_delete_all);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_all) {
            // deleteAll is sent only after the driver confirms, with null id and null state.
            // Returning true marks the item as handled.
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                    .setMessage(com.solmetor.lib_string_res.R.string.sysnotes_delete_all_confirm)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> sendSysNoteReq("deleteAll", null, null))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotificationDeleteClicked(int pos) {
        // pos is checked against the adapter's current list because that list may have been
        // replaced since the row was bound; out-of-range positions are ignored.
        ArrayList<SystNotification> notes = mAdapter.mSystemNotificationList;
        if (notes != null && pos >= 0 && pos < notes.size()) {
            sendSysNoteReq("delete", notes.get(pos).getDbId(), null);
        }
    }

    public void onEventMainThread(SysNotificationsEvent event) {
        // The list is replaced by reference and the whole list is redrawn. The empty-state text
        // shows exactly when the adapter reports zero items.
        mAdapter.mSystemNotificationList = event.getSysNotifications().getSysNotes();
        mAdapter.notifyDataSetChanged();
        mNoData.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void onEventMainThread(NewSysNotificationEvent event) {
        // The new note is not inserted locally; the whole list is requested again instead.
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.SYSNOTIFICATIONS, null)));
    }

    private void sendSysNoteReq(String command, String noteId, String state) {
        // With no logged-in driver the driver id is null, but the action is still built and sent.
        DriverAction action = new DriverAction.Builder()
                .uniqueIdDriver(Application.getInstance().getDriver() != null ? Application.getInstance().getDriver().getUniqueId() : null)
                .type(DriverAction.Type.SYSNOTE_REQ)
                .id(noteId)
                .value1(command)
                .value2(state)
                .build();
        sendMessage(MessageHelper.createMessage(action));
    }
}
