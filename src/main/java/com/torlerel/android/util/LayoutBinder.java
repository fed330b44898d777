package com.torlerel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;

/**
 * Binds FvData to views and builds the view bindings of a view config.
 *
 * bindLayout: each view whose id name (e.g. "title" for R.id.title) names an item of the data gets
 * that item's value as its text (TextView), printed through the StringPrinter when there is one;
 * the click listener is set on every bound view that is not an AdapterView.
 *
 * translateViewBindings: the "ViewBindings" list of the view config is a template; each binding is
 * translated against the view context by the StringPrinter (placeholders printed, "_Ref" items
 * replaced by the referenced data, e.g. Path "ViewModel/Jobs", Name "Model").
 */
public class LayoutBinder {
    private static final String TAG = "LayoutBinder";

    private final Context mContext;
    private final View.OnClickListener mOnClickListener;
    private final AdapterView.OnItemClickListener mOnItemClickListener;
    private final StringPrinter mStringPrinter;

    public LayoutBinder(Context context, View.OnClickListener onClickListener,
                        AdapterView.OnItemClickListener onItemClickListener, StringPrinter stringPrinter) {
        mContext = context;
        mOnClickListener = onClickListener;
        mOnItemClickListener = onItemClickListener;
        mStringPrinter = stringPrinter;
    }

    public void bindLayout(ViewGroup layout, FvDataList data) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            bindView(child, data);
            if (child instanceof AdapterView && mOnItemClickListener != null) {
                ((AdapterView<?>) child).setOnItemClickListener(mOnItemClickListener);
            } else if (child instanceof ViewGroup) {
                bindLayout((ViewGroup) child, data);
            }
        }
    }

    private void bindView(View view, FvDataList data) {
        if (view.getId() == View.NO_ID) {
            return;
        }
        String name;
        try {
            name = mContext.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return;
        }
        IFvData item = data.findItem(name);
        if (item == null) {
            return;
        }
        if (view instanceof TextView) {
            String text = item.getValue();
            if (mStringPrinter != null) {
                text = mStringPrinter.print(text, data);
            }
            ((TextView) view).setText(text);
        }
        if (mOnClickListener != null && !(view instanceof AdapterView)) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    public void translateViewBindings(FvDataList bindings, FvDataList viewConfig, FvDataList context) {
        FvDataList template = viewConfig.getItem("ViewBindings", FvDataList.class);
        if (template == null || mStringPrinter == null) {
            return;
        }
        for (IFvData binding : template) {
            IFvData translated = mStringPrinter.translateData(binding, context);
            if (translated != null) {
                bindings.insertItem(translated);
            }
        }
    }
}
