/*
 * Dialog for one iGurt strap passed in the arguments, together with a timeout in milliseconds.
 * Text fields show the id, set point, tension loss and timestamp. An iGurtView draws the set point
 * against the actual tension in a state colour. The state is decided once, when the dialog is
 * created, and does not change while the dialog stays open.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.widget.iGurtProgress;
import eu.ralvara.app.widget.iGurtView;
import eu.ralvara.common.model.IGurt;

import java.text.DateFormat;
import java.util.Date;

/**
 * Detail of one iGurt strap: its id, set point, actual tension, tension loss and the time of its
 * last value. A strap whose last value is older than the timeout shows as timed out, otherwise as
 * alarm or normal (as in IGurtAdapter).
 */
public class IGurtDetailDialogFragment extends DialogFragment {

    public static IGurtDetailDialogFragment newInstance(IGurt iGurt, long timeoutInterval) {
        IGurtDetailDialogFragment f = new IGurtDetailDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("igurt", iGurt);
        args.putLong("timeout", timeoutInterval);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IGurt iGurt = (IGurt) getArguments().getSerializable("igurt");
        long timeout = getArguments().getLong("timeout");
        View v = View.inflate(getContext(), R.layout.dialog_igurt_overlay, null);
        ((TextView) v.findViewById(R.id.tvId)).setText(iGurt.getId());
        ((TextView) v.findViewById(R.id.tvSoll)).setText(String.valueOf(iGurt.getTargetTension()));
        ((TextView) v.findViewById(R.id.tvSpannkraft)).setText(iGurt.getTensionLossPercentStr());
        ((TextView) v.findViewById(R.id.timestamp)).setText(iGurt.getTimestamp() != null
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(iGurt.getTimestamp()) : "-");
        // The gauge gets the raw set point and actual tension, while the text shows the loss as
        // the strap itself formats it.
        iGurtView gurtView = v.findViewById(R.id.iGurtView);
        gurtView.setSetpoint(iGurt.getTargetTension());
        gurtView.setValue(iGurt.getActualTension());
        // Example: a value stamped at 10:00:00 with a timeout of 60000 counts as timed out from
        // 10:01:00.001 on, and until then alarm wins over normal. A missing timestamp always
        // counts as timed out.
        if (iGurt.getTimestamp() == null || iGurt.getTimestamp().getTime() + timeout < new Date().getTime())
            gurtView.setState(iGurtProgress.State.TIMEOUT);
        else
            gurtView.setState(iGurt.isAlarmActive() ? iGurtProgress.State.ALARM : iGurtProgress.State.NORMAL);
        // The single button only closes the dialog.
        return new AlertDialog.Builder(getContext())
                .setView(v)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                .create();
    }
}
