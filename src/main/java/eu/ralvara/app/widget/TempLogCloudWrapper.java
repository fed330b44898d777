/*
 * Arranges the temperature log views for a cloud request: one shared status view and, for asset
 * indexes 0 and 1, a filter view, a result view and a PDF view. init links each filter view to its
 * result view as results listener and each result view to its PDF view as data listener, so a
 * filter outcome flows into the preview and then into the PDF view. updateData stores the log, and
 * updateUi shows the block only while the interval's request state is one of the four cloud
 * states. The second asset is shown only when initAsset set hasTemp7_12. A per-asset flag toggled
 * by the header icons controls whether that asset's wrapper is expanded.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.ralvara.app.R;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogInterval;

/**
 * Wrapper for the cloud state, filter, result and pdf views of up to two assets
 */
public class TempLogCloudWrapper extends LinearLayout implements TempLogFocusReqHandler {

    public final static String TAG = "TempLogCloudWrapper";

    /**
     * Root of the inflated layout, used to look up the children and to hide or show the whole
     * block.
     */
    private View tempLogCloudWrapper;
    private LinearLayout headerAsset0, headerAsset1;
    private LinearLayout wrapperAsset0, wrapperAsset1;



    /** The temperature log which should be used */
    private TempLog mTempLog = null;
    /**
     * Both flags are set true in init. onClickFilterToggle flips them, and updateUi and
     * toggleFilterVisibility read them.
     */
    private boolean mShowFilter0 = false;
    private boolean mShowFilter1 = false;

    public View mFilterToggle0;
    public View mFilterToggle1;
    public ImageView mFilterToggleIcon0;
    public ImageView mFilterToggleIcon1;
    /**
     * Gates everything for the second asset: its filter update and its header in updateUi.
     */
    private boolean mHasTemp7_12 = false;

    /** The temperature log cloud state view */
    private TempLogCloudStatusView mTempLogCloudStatusView = null;
    /**
     * Index 0 and 1 views form one chain per asset: filter, then result, then PDF.
     */
    private TempLogCloudFilterView mTempLogCloudFilterView0 = null;
    private TempLogCloudFilterView mTempLogCloudFilterView1 = null;
    private TempLogCloudResultView mTempLogResultView0 = null;
    private TempLogCloudResultView mTempLogResultView1 = null;

    private TempLogCreatePDFView mTempLogCreatePDFView0 = null;
    private TempLogCreatePDFView mTempLogCreatePDFView1 = null;

    private TextView mTitleAsset0 = null;
    private TextView mTitleAsset1 = null;

    public TempLogCloudWrapper(Context context) { super(context); init(context); }
    public TempLogCloudWrapper(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public TempLogCloudWrapper(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }

    public void init(Context context)
    {
        // Inflate layout of this view, and initialize member variables
        tempLogCloudWrapper = LayoutInflater.from(context).inflate(R.layout.temp_log_cloud_wrapper, this);
        mTempLogCloudStatusView = tempLogCloudWrapper.findViewById(R.id.cloud_state_view);
        mTempLogCloudFilterView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_filter_view1);
        // Filter views start hidden; updateUi shows them once a log in a cloud state arrives.
        mTempLogCloudFilterView0.setVisibility(GONE);
        mTempLogCloudFilterView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_filter_view2);
        mTempLogCloudFilterView1.setVisibility(GONE);
        mTempLogResultView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_result_view1);
        mTempLogResultView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_result_view2);
        headerAsset0 = tempLogCloudWrapper.findViewById(R.id.header_asset1);
        headerAsset1 = tempLogCloudWrapper.findViewById(R.id.header_asset2);
        wrapperAsset0 = tempLogCloudWrapper.findViewById(R.id.wrapper_asset1);
        wrapperAsset1 = tempLogCloudWrapper.findViewById(R.id.wrapper_asset2);
        mTempLogCreatePDFView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_create_pdf_view1);
        mTempLogCreatePDFView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_create_pdf_view2);
        mTitleAsset0 = tempLogCloudWrapper.findViewById(R.id.title_asset1);
        mTitleAsset1 = tempLogCloudWrapper.findViewById(R.id.title_asset2);

        if (mTempLogCloudFilterView0 != null)
        {
            // Pairs by index, so asset 0's filter results reach only asset 0's result view.
            mTempLogCloudFilterView0.setTempLogResultsListener(mTempLogResultView0);
        }
        if (mTempLogCloudFilterView1 != null)
        {
            mTempLogCloudFilterView1.setTempLogResultsListener(mTempLogResultView1);
        }

        if (mTempLogResultView0 != null) {
            // Gives each result view the PDF view of its own asset as its data listener.
            mTempLogResultView0.setPDFDataListener(mTempLogCreatePDFView0);
        }

        if (mTempLogResultView1 != null) {
            mTempLogResultView1.setPDFDataListener(mTempLogCreatePDFView1);
        }
        mFilterToggle0 = tempLogCloudWrapper.findViewById(R.id.filter_expand1);
        mFilterToggle1 = tempLogCloudWrapper.findViewById(R.id.filter_expand2);
        mFilterToggleIcon0 = tempLogCloudWrapper.findViewById(R.id.filter_icon_expand1);
        mFilterToggleIcon1 = tempLogCloudWrapper.findViewById(R.id.filter_icon_expand2);
        // Both wrappers start expanded, which matches the "expand up" icons set just below.
        mShowFilter0 = true;
        mShowFilter1 = true;

        mFilterToggleIcon0.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        mFilterToggleIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        mFilterToggle0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles only asset 0's wrapper and flag; the listener below does the same for
                // asset 1.
                onClickFilterToggle(wrapperAsset0, mFilterToggleIcon0, 0);
            }
        });
        mFilterToggle1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFilterToggle(wrapperAsset1, mFilterToggleIcon1, 1);
            }
        });
        // mTempLog is still null here, so this call hides the whole block until updateData
        // supplies a log.
        updateUi();
    }

    /**
     * Both result views get the same names, and the second title gets a suffix; for example "A"
     * becomes "A (2)".
     */
    public void initAsset(String assetId, boolean hasTemp7_12, String assetName, String obuSN)
    {
        // Read only inside updateUi, so the flag takes effect on the next updateData call.
        mHasTemp7_12 = hasTemp7_12;
        if (mTempLogResultView0 != null)
        {
            mTempLogResultView0.initAsset(assetId, assetName, obuSN);
        }
        if (mTempLogResultView1 != null)
        {
            mTempLogResultView1.initAsset(assetId, assetName, obuSN);
        }
        if (mTitleAsset0 != null)
        {
            mTitleAsset0.setText(assetName);
        }
        if (mTitleAsset1 != null)
        {
            mTitleAsset1.setText(assetName + " (2)");
        }
    }

    /**
     * Does nothing per asset unless the log is in a cloud state. Otherwise it refreshes the status
     * view and then handles each asset index in turn.
     */
    private void updateUi() {
        if (tempLogHasCloudState(mTempLog)) {
            mTempLogCloudStatusView.update(mTempLog);
            for (int i = 0; i <= 1; i++) {
                // Index 0 always uses its filter view. Index 1 uses its view only when hasTemp7_12
                // is set; otherwise it gets null and the loop skips it.
                TempLogCloudFilterView tempLogCloudFilterView = (i == 0) ? mTempLogCloudFilterView0 : mHasTemp7_12 ? mTempLogCloudFilterView1 : null;
                LinearLayout wrapper = (i == 0) ? wrapperAsset0 : wrapperAsset1;
                LinearLayout header = (i == 0) ? headerAsset0 : headerAsset1;
                if (tempLogCloudFilterView != null && mTempLog != null) {
                    // Wrapper visibility follows the toggle flag, so a refresh keeps a wrapper
                    // collapsed if the user collapsed it.
                    wrapper.setVisibility(((i == 0) ? mShowFilter0 : mShowFilter1) ? VISIBLE : GONE);
                    header.setVisibility(VISIBLE);

                    tempLogCloudWrapper.setVisibility(VISIBLE);
                    tempLogCloudFilterView.setVisibility(VISIBLE);
                    tempLogCloudFilterView.updateData(mTempLog, i);
                }
            }

            if (mTempLogResultView0 != null && mTempLog != null)
            {
                mTempLogResultView0.setVisibility(VISIBLE);
                // The header shows only when the log carries cloud data. This can hide a header
                // that the loop above just made visible.
                headerAsset0.setVisibility(mTempLog.getCloudData() != null ? VISIBLE : GONE);
            }
            if (mTempLogResultView1 != null && mTempLog != null)
            {
                mTempLogResultView1.setVisibility(VISIBLE);
                // Asset 1's header also needs hasTemp7_12, even though its result view was made
                // visible on the line above.
                headerAsset1.setVisibility(mTempLog.getCloudData() != null && mHasTemp7_12 ? VISIBLE : GONE);
            }
        }
        else {
            // Any log that is not in a cloud state, including null, hides the whole block.
            tempLogCloudWrapper.setVisibility(GONE);
        }
    }

    /**
     * Always returns true, after storing the log and refreshing the UI.
     */
    public boolean updateData( TempLog tempLog ) {
        mTempLog = tempLog;
        updateUi();
        return true;
    }

    /**
     * Applies the current flag to the icon and the wrapper without changing the flag. Any index
     * other than 0 reads asset 1's flag.
     */
    public void toggleFilterVisibility(LinearLayout wrapper, ImageView toggleIcon, int index)
    {
        Boolean showFilter = true;
        if (index == 0) {
            showFilter = mShowFilter0;
        } else {
            showFilter = mShowFilter1;
        }
        toggleIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), showFilter ? R.drawable.ic_expand_up : R.drawable.ic_expand_down, null));
        wrapper.setVisibility(showFilter ? VISIBLE : GONE);
    }

    /**
     * The flag is flipped first, so the following call shows the new state.
     */
    private void onClickFilterToggle(LinearLayout wrapper, ImageView toggleIcon, int index)
    {
        if (index == 0) {
            mShowFilter0 = !mShowFilter0;
        } else {
            mShowFilter1 = !mShowFilter1;
        }

        toggleFilterVisibility(wrapper, toggleIcon, index);
    }

    @Override
    public void requestFocus(TempLogViews targetView, int assetIdx)
    {

    }

    /**
     * Returns 0 for a null target. For RESULT and PDF the wrapper's top is added to the child's
     * top, because getTop is measured from the view's own parent. Any assetIdx other than 0
     * selects asset 1.
     */
    @Override
    public int getScrollOffset(TempLogViews targetView, int assetIdx)
    {
        int selPos = 0;
        if (targetView != null) {
            switch (targetView) {
                case STATE:
                    selPos = mTempLogCloudStatusView.getTop();
                    break;
                case FILTERS:
                    selPos = (assetIdx == 0) ? mTempLogCloudFilterView0.getTop() : mTempLogCloudFilterView1.getTop();
                    break;
                case RESULT:
                    selPos = (assetIdx == 0) ? wrapperAsset0.getTop() + mTempLogResultView0.getTop() : wrapperAsset1.getTop() + mTempLogResultView1.getTop();
                    break;
                case PDF:
                    selPos = (assetIdx == 0) ? wrapperAsset0.getTop() + mTempLogCreatePDFView0.getTop() : wrapperAsset1.getTop() + mTempLogCreatePDFView1.getTop();
                    break;
            }
        }
        return selPos;
    }

    /**
     * Passes one handler to both filter views and both result views; the status and PDF views do
     * not receive it.
     */
    public void setFocusReqHandler( TempLogFocusReqHandler reqHandler )
    {
        if( mTempLogCloudFilterView0 != null )
        {
            mTempLogCloudFilterView0.setFocusReqHandler( reqHandler );
        }
        if( mTempLogCloudFilterView1 != null )
        {
            mTempLogCloudFilterView1.setFocusReqHandler( reqHandler );
        }
        if( mTempLogResultView0 != null )
        {
            mTempLogResultView0.setFocusReqHandler( reqHandler );
        }
        if (mTempLogResultView1 != null)
        {
            mTempLogResultView1.setFocusReqHandler( reqHandler );
        }
    }

    /**
     * Hides the asset headers, invalidates the filter data, clears the result views and empties
     * the PDF views. mTempLog and the toggle flags are left unchanged.
     */
    public void clearData() {
        if (mTempLogCloudFilterView0 != null) {
            headerAsset0.setVisibility(GONE);
            mTempLogCloudFilterView0.invalidateData();
        }
        if (mTempLogCloudFilterView1 != null) {
            headerAsset1.setVisibility(GONE);
            mTempLogCloudFilterView1.invalidateData();
        }
        if (mTempLogResultView0 != null) {
            mTempLogResultView0.clearResults();
        }
        if (mTempLogResultView1 != null) {
            mTempLogResultView1.clearResults();
        }
        if (mTempLogCreatePDFView0 != null) {
            mTempLogCreatePDFView0.Clear();
        }
        if (mTempLogCreatePDFView1 != null) {
            mTempLogCreatePDFView1.Clear();
        }
    }

    /**
     * Null-safe: a missing log or interval counts as not being in a cloud state.
     */
    private static boolean tempLogHasCloudState(TempLog templog) {
        return templog != null
                && templog.getInterval() != null
                && isCloudState(templog.getInterval().getReqState());
    }

    /**
     * Only the requested, success, error and timeout cloud states count; any other state returns
     * false.
     */
    private static boolean isCloudState(TempLogInterval.TempLogReqState state) {
        return state == TempLogInterval.TempLogReqState.CLOUD_REQUESTED
                || state == TempLogInterval.TempLogReqState.CLOUD_SUCCESS
                || state == TempLogInterval.TempLogReqState.CLOUD_ERROR
                || state == TempLogInterval.TempLogReqState.CLOUD_TIMEOUT;
    }
}
