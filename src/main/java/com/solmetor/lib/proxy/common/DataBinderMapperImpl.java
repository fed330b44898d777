/*
 * Maps this module's two list-item layouts to their data-binding classes for the androidx data
 * binding runtime. A layout resource id is first turned into a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, and the view's tag must then match the expected 'layout/..._0' string
 * before a binding is built. Two holder classes cover the reverse lookups: tag to layout id and
 * binding variable id to name. Unknown layouts yield null or 0, and collectDependencies names the
 * mappers of the libraries this module builds on.
 */
package com.solmetor.lib.proxy.common;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solmetor.lib.proxy.common.databinding.ItemListitemHmBindingImpl;
import com.solmetor.lib.proxy.common.databinding.ItemListitemLeclercBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_ITEMLISTITEMHM = 1;

  private static final int LAYOUT_ITEMLISTITEMLECLERC = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.solmetor.lib.proxy.common.R.layout.item_listitem_hm, LAYOUT_ITEMLISTITEMHM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.solmetor.lib.proxy.common.R.layout.item_listitem_leclerc, LAYOUT_ITEMLISTITEMLECLERC);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an unknown id, and the local constants start at 1, so the >
    // 0 test passes over layouts this module does not own.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // For a known layout a missing tag is an error, not a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMLISTITEMHM: {
          // Only the tag ending in '_0' is accepted; any other tag for a known layout throws
          // instead of returning null.
          if ("layout/item_listitem_hm_0".equals(tag)) {
            return new ItemListitemHmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_hm is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMLECLERC: {
          if ("layout/item_listitem_leclerc_0".equals(tag)) {
            return new ItemListitemLeclercBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_leclerc is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      // A null tag and an unknown tag both give 0.
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for ids not in the table.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // Adds the base adapters library's mapper and the app module's mapper, so their layouts and
    // ids can be resolved as well.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new eu.ralvara.app.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class, so the table is built on the first use of convertBrIdToString; id 0, '_all',
   * comes before the named variables.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "customViewModel");
      sKeys.put(2, "listItem");
      sKeys.put(3, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/item_listitem_hm_0", com.solmetor.lib.proxy.common.R.layout.item_listitem_hm);
      sKeys.put("layout/item_listitem_leclerc_0", com.solmetor.lib.proxy.common.R.layout.item_listitem_leclerc);
    }
  }
}
