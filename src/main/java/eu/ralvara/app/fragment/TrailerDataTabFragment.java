/*
 * Base for trailer tabs that show a progress view until a subclass hands over its data with
 * setData, and the content view after that. The trailer comes from the arguments set by
 * withTrailer and is named in the asset_name view. Each subclass layout has to contain progress,
 * content and asset_name views.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Trailer;

/**
 * A trailer tab showing the trailer's name and, once the service has sent the tab's data, that
 * data; until then the progress view.
 */
public abstract class TrailerDataTabFragment extends EventBusFragment {
    private Trailer mTrailer;
    private Object mData;
    private ContentLoadingProgressBar mProgressView;
    private View mContentView;

    /**
     * Returns the same fragment typed as the subclass, so a subclass factory can return the result
     * directly.
     */
    static <T extends TrailerDataTabFragment> T withTrailer(T fragment, Trailer trailer) {
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrailer = (Trailer) (getArguments() != null ? getArguments().getSerializable("trailer") : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        TextView name = view.findViewById(R.id.asset_name);
        name.setText(Common.getTrailerText2Display(getContext(), mTrailer));
        updateUI();
        return view;
    }

    /**
     * Passing null brings the progress view back. Data set before onCreateView is kept and drawn
     * when the view is created.
     */
    protected void setData(Object data) {
        mData = data;
        updateUI();
    }

    private void updateUI() {
        // The views do not exist before onCreateView, which calls this method itself.
        if (mContentView == null)
            return;
        if (mData != null) {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
        } else {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }
    }
}
