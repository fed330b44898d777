/*
 * Requests the alarm list on each resume and on each NewAlarmEvent, and redraws from every
 * AlarmsEvent. Every command (read, acknowledge, acknowledge-and-delete, delete, delete all) goes
 * out as an ALARM_REQ through sendAlarmReq, and none of them changes the list locally.
 * mSelectedAlarm is the shared state: a click sets it, each new list re-binds it by db id, and
 * showDetail draws the detail panel from it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.AlarmsAdapter;
import eu.ralvara.app.event.AlarmsEvent;
import eu.ralvara.app.event.NewAlarmEvent;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

/**
 * The alarms the service received: a list, and the selected alarm in detail with acknowledge,
 * acknowledge-and-delete and delete; the menu deletes them all. Opening an alarm in state 1 (new)
 * marks it read. Each ALARM_REQ is answered with the whole list again.
 */
public class AlarmsFragment extends EventBusFragment implements AlarmsAdapter.OnAlarmClickListener {

    /**
     * Tag and back stack name that show uses to find and replace this screen.
     */
    public static final String LABEL = "alarms";

    /** alarm state sent as read, as acknowledged */
    private static final String STATE_READ = "Read";
    private static final String STATE_ACK_SENT = "AckSent";

    private AlarmsAdapter mAdapter;
    private TextView mNoData;
    private View mDetail;
    private TextView mDetailTitle;
    private TextView mDetailMessage;
    private ImageView mDetailIcon;
    private TextView mDetailState;
    private Button mBtnAck;
    private Button mBtnAckAndDelete;
    /**
     * The alarm shown in detail; null hides the panel. It is replaced by the matching alarm
     * whenever a new list arrives.
     */
    private Alarm mSelectedAlarm;

    /**
     * Does nothing while the screen is visible; otherwise it pops any older alarm entry and
     * everything above it before pushing a new one, so repeated calls don't stack copies.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(LABEL);
        if (fragment != null && fragment.isVisible()) {
            return;
        }
        fragmentManager.popBackStack(LABEL, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, new AlarmsFragment(), LABEL)
                .addToBackStack(LABEL)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the delete-all item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mAdapter = new AlarmsAdapter(getActivity(), this);
        list.setAdapter(mAdapter);
        mNoData = view.findViewById(R.id.noData);
        mDetail = view.findViewById(R.id.alarm_detail);
        mDetailTitle = view.findViewById(R.id.detail_title);
        mDetailMessage = view.findViewById(R.id.detail_message);
        mDetailIcon = view.findViewById(R.id.detail_type_icon);
        mDetailState = view.findViewById(R.id.detail_state);
        mBtnAck = view.findViewById(R.id.btn_ack);
        mBtnAckAndDelete = view.findViewById(R.id.btn_ack_delete);
        // The handlers read mSelectedAlarm when clicked, not when the listener is set.
        mBtnAck.setOnClickListener(v -> sendAlarmReq("setState", mSelectedAlarm.getDbId(), STATE_ACK_SENT));
        mBtnAckAndDelete.setOnClickListener(v -> sendAlarmReq("setStateAndDelete", mSelectedAlarm.getDbId(), STATE_ACK_SENT));
        // Delete asks for confirmation first and sends no state.
        view.findViewById(R.id.btn_delete).setOnClickListener(v -> confirm(
                com.solmetor.lib_string_res.R.string.alarms_detail_delete,
                com.solmetor.lib_string_res.R.string.alarms_delete_confirm,
                () -> sendAlarmReq("delete", mSelectedAlarm.getDbId(), null)));
        // Draws the panel for any selection the fragment still holds from before the view was
        // re-created, and hides it when there is none.
        showDetail();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), com.solmetor.lib_string_res.R.string.alarms_list_label);
        // Asks again on every resume, so returning to the screen shows the current list.
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ALARMS, null)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added in code with a fixed id that onOptionsItemSelected matches.
        menu.add(Menu.NONE, R.id.menu_delete_all, Menu.NONE, com.solmetor.lib_string_res.R.string.alarms_delete_all_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_all) {
            confirm(com.solmetor.lib_string_res.R.string.alarms_delete_all_title,
                    com.solmetor.lib_string_res.R.string.alarms_delete_all_confirm,
                    () -> sendAlarmReq("deleteAll", null, null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAlarmClicked(Alarm alarm) {
        mSelectedAlarm = alarm;
        mAdapter.setSelectedAlarm(alarm);
        mAdapter.notifyDataSetChanged();
        showDetail();
        // State 1 is new: opening such an alarm sends setState with "Read", but the detail shows
        // the old state until the next list arrives.
        if (alarm.getState() == 1) {
            sendAlarmReq("setState", alarm.getDbId(), STATE_READ);
        }
    }

    public void onEventMainThread(AlarmsEvent event) {
        Alarms alarms = event.getAlarms();
        mAdapter.updateAlarms(alarms);
        // the selection follows the alarm with the same id into the new list, or ends with it
        Alarm selected = null;
        // If db ids repeat, the loop keeps the last match.
        if (mSelectedAlarm != null) {
            for (Alarm a : alarms.getAlarms()) {
                if (a.getDbId().equals(mSelectedAlarm.getDbId())) {
                    selected = a;
                }
            }
        }
        mSelectedAlarm = selected;
        mAdapter.setSelectedAlarm(selected);
        // The hint shows only when the new list is empty.
        mNoData.setVisibility(alarms.getAlarms().isEmpty() ? View.VISIBLE : View.GONE);
        showDetail();
    }

    public void onEventMainThread(NewAlarmEvent event) {
        // Fetches the whole list again instead of adding the single alarm locally.
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ALARMS, null)));
    }

    private void showDetail() {
        if (mSelectedAlarm == null) {
            mDetail.setVisibility(View.GONE);
            return;
        }
        mDetail.setVisibility(View.VISIBLE);
        AlarmHelper.setAlarmPreviewView(getActivity(), mDetailTitle, mDetailMessage, mDetailIcon, mSelectedAlarm);
        int stateRes;
        // Maps the numeric state to a label: 1 received, 2 read, 3 acknowledgement sent, any other
        // value unknown.
        switch (mSelectedAlarm.getState()) {
            case 1:
                stateRes = com.solmetor.lib_string_res.R.string.alarms_state_received;
                break;
            case 2:
                stateRes = com.solmetor.lib_string_res.R.string.alarms_state_read;
                break;
            case 3:
                stateRes = com.solmetor.lib_string_res.R.string.alarms_state_ack_sent;
                break;
            default:
                stateRes = com.solmetor.lib_string_res.R.string.alarms_state_unknown;
                break;
        }
        mDetailState.setText(stateRes);
        // an acknowledged alarm is not acknowledged again
        boolean acknowledged = mSelectedAlarm.getState() == 3;
        mBtnAck.setEnabled(!acknowledged);
        mBtnAckAndDelete.setEnabled(!acknowledged);
    }

    /**
     * onYes runs only on OK; Cancel just closes the dialog.
     */
    private void confirm(int titleRes, int messageRes, Runnable onYes) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onYes.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds one ALARM_REQ with the alarm id in id, the command in value1 and the state in value2;
     * delete passes a null state, and deleteAll passes a null id and a null state. The driver id
     * is null when the Application has no driver.
     */
    private void sendAlarmReq(String command, String alarmId, String state) {
        DriverAction action = new DriverAction.Builder()
                .uniqueIdDriver(Application.getInstance().getDriver() != null ? Application.getInstance().getDriver().getUniqueId() : null)
                .type(DriverAction.Type.ALARM_REQ)
                .id(alarmId)
                .value1(command)
                .value2(state)
                .build();
        sendMessage(MessageHelper.createMessage(action));
    }
}
