/*
 * Feeds an AdapterView from an FvDataList whose children are themselves FvDataLists, one per row.
 * Each row picks its layout from the resource name in its "LayoutResId" value. The row is inflated
 * once, filled by a LayoutBinder, and kept in a per-position cache. swapData replaces the list and
 * the cache together and notifies observers, so it must run before any row is requested.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.torlerel.lib.fleet.R;
import com.torlerel.rt.core.fvdata.FvDataList;

public class FvDataAdapter extends BaseAdapter {
	public static final String TAG = "FvDataAdapter";
    protected Context mContext;
    protected LayoutInflater mInflater;
	protected LayoutBinder mLayoutBinder;
	protected FvDataList mData = null;
    protected boolean mIsDataValid = false;
	/**
	 * Holds one inflated row per position and is sized to the list in swapData; a null slot means
	 * that row is not built yet. Rows are reused from here, never from convertView.
	 */
	protected ViewGroup[] mViewCache;
	
    private final View.OnClickListener mOnViewClicked = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	public FvDataAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutBinder = new LayoutBinder(context, mOnViewClicked, mOnItemClicked, null);
	}

    /**
     * Returns the previous list, or null when the same list is passed again; in that case nothing
     * is notified or rebuilt. Passing null empties the adapter and invalidates observers.
     */
    public FvDataList swapData(FvDataList data) {
        final FvDataList oldData = mData;
        if (data == oldData) return null;
        mData = data;
        if (data != null) {
            mIsDataValid = true;
            // notify the observers about the new data
            mViewCache = new ViewGroup[data.getNumItems()];
            notifyDataSetChanged();
        } else {
            mIsDataValid = false;
            // notify the observers about the lack of a data set
            mViewCache = null;
            notifyDataSetInvalidated();
        }
        return oldData;
    }

    public int getCount() {
        if (mIsDataValid && mData != null) {
            return mData.getNumItems();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        if (mIsDataValid && mData != null) {
            return mData.getItemAt(position);
        } else {
            return null;
        }
    }

    /**
     * The position doubles as the id, so ids do not follow items across a swap.
     */
    public long getItemId(int position) {
        if (mIsDataValid && mData != null) {
	        return position;
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		// Assumes mData is set; with no data getCount is 0, so no row is requested.
		FvDataList dataList = (FvDataList) mData.getItemAt(position);
		String resName = dataList.getValueAsString("LayoutResId", null);
		// Falls back to R.layout.main when the row gives no name or the name matches no layout in
		// the app package.
		int resId = R.layout.main;
        if (resName != null)
        	resId = ResourceUtils.findLayoutResId(mContext, resName, R.layout.main);

		// A cached row is returned as built, so the layout lookup above only matters on the first
		// call for each position.
		ViewGroup v = mViewCache[position];
		if (v == null) {
			v = (ViewGroup) mInflater.inflate(resId, parent, false);
			mLayoutBinder.bindLayout(v, dataList);
			mViewCache[position] = v;
		}
		return v;
    }
}
