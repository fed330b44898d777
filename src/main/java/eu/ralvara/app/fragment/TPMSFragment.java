/*
 * Shows a trailer's tyre pressure data and keeps it fresh by asking the service for TIRES_TPMS
 * data for the trailer passed to newInstance. The first request goes out in onCreate. Each
 * TPMSEvent stores the data, schedules the next request on the view and redraws if the fragment is
 * visible. onStop drops the pending scheduled request and marks the fragment stopped, so the next
 * onStart asks again at once. updateUI draws whatever was last stored, whether it is called from
 * the event or later from onCreateView.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.TPMSView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Trailer;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Trailer tab "tpms": the trailer's tyres (TPMSView), polled like the other telemetry tabs. A
 * click on a tyre opens its detail (TPMSDetailDialogFragment).
 */
public class TPMSFragment extends EventBusFragment {
    private Trailer mTrailer;
    /**
     * Last TPMS data received; it stays null until the first event, and while it is null the
     * progress view shows.
     */
    private TPMS mTpms;
    private ContentLoadingProgressBar mProgressView;
    private View mContentView;
    private TPMSView mTpmsView;
    private TextView mTimestampView;
    /**
     * Set only by onStop, so onStart sends a request only after a real stop. The first onStart
     * skips it because onCreate already asked.
     */
    private boolean mStopped;

    public static TPMSFragment newInstance(Trailer trailer) {
        TPMSFragment fragment = new TPMSFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrailer = (Trailer) (getArguments() != null ? getArguments().getSerializable("trailer") : null);

        requestTpms();
    }

    private void requestTpms() {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // Nothing is sent without an attached activity or a trailer. The reply callback does
        // nothing, so the screen changes only through TPMSEvent.
        if (activity != null && mTrailer != null)
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TIRES_TPMS, mTrailer.getUniqueId())), message -> {
            }, 30000L);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mStopped) {
            mStopped = false;
            requestTpms();
        }
    }

    @Override
    public void onStop() {
        // Removes whatever was posted on the view's handler with the TIRES_TPMS token. This ends
        // the request chain while the fragment is not started.
        if (getView() != null && getView().getHandler() != null)
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.TIRES_TPMS);
        mStopped = true;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tpms, container, false);
        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mTpmsView = view.findViewById(R.id.tpms);
        mTimestampView = view.findViewById(R.id.timestamp);
        TextView name = view.findViewById(R.id.asset_name);
        name.setText(Common.getTrailerText2Display(getContext(), mTrailer));
        updateUI();
        return view;
    }

    /**
     * Each TPMSEvent schedules the next request after the update interval (10 s without data).
     */
    public void onEventMainThread(TPMSEvent event) {
        mTpms = event.getTpms();
        // The delay is the data's update interval when it is positive, else 10. For example, an
        // interval of 30 gives 30, while an interval of 0 or no data at all gives 10.
        if (mTrailer != null)
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.TIRES_TPMS, mTrailer.getUniqueId()),
                    mTpms != null && mTpms.getUpdateInterval() > 0 ? mTpms.getUpdateInterval() : 10);
        // Data that arrives while the fragment is hidden is only stored; the next updateUI, for
        // example from onCreateView, draws it.
        if (isVisible())
            updateUI();
    }

    private void updateUI() {
        // Null until onCreateView has run, so an early event only stores the data.
        if (mContentView == null)
            return;
        if (mTpms == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
            return;
        }
        mProgressView.hide();
        mContentView.setVisibility(View.VISIBLE);
        mTimestampView.setText(mTpms.getTimestamp() != null
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(mTpms.getTimestamp()) : "-");
        // A tyre click opens its detail dialog in the child fragment manager under the tag
        // tpms-detail.
        mTpmsView.setTires(mTpms.getTires(), false, (tire, twin, numAxles) ->
                TPMSDetailDialogFragment.newInstance(tire, false, twin, numAxles).show(getChildFragmentManager(), "tpms-detail"));
    }
}
