/*
 * Maps this module's data-binding layouts to their binding classes. A layout resource id is first
 * translated through INTERNAL_LAYOUT_ID_LOOKUP to a small local number. getDataBinder then
 * switches on that number and checks the root view's tag against the expected layout tag before it
 * constructs the matching binding. getLayoutId works the other way, from a tag string to a
 * resource id via InnerLayoutIdLookup, and convertBrIdToString turns a binding-variable index into
 * its name. collectDependencies supplies the base-adapters mapper to consult as well.
 */
package eu.ralvara.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.databinding.ItemConsignmentBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentFtBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentSmallBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentSmallFtBindingImpl;
import eu.ralvara.app.databinding.ItemListitemActionBindingImpl;
import eu.ralvara.app.databinding.ItemListitemDatabindingBindingImpl;
import eu.ralvara.app.databinding.ItemListitemMessageBindingImpl;
import eu.ralvara.app.databinding.ItemListitemTrailerBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentBoBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentFtBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentHmBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentLcBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentNagelBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentStateBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for an absent key, and
   * getDataBinder reads 0 as a layout that does not belong to this module.
   */
  private static final int LAYOUT_ITEMCONSIGNMENT = 1;

  private static final int LAYOUT_ITEMCONSIGNMENTFT = 2;

  private static final int LAYOUT_ITEMCONSIGNMENTSMALL = 3;

  private static final int LAYOUT_ITEMCONSIGNMENTSMALLFT = 4;

  private static final int LAYOUT_ITEMLISTITEMACTION = 5;

  private static final int LAYOUT_ITEMLISTITEMDATABINDING = 6;

  private static final int LAYOUT_ITEMLISTITEMMESSAGE = 7;

  private static final int LAYOUT_ITEMLISTITEMTRAILER = 8;

  private static final int LAYOUT_ITEMSHIPMENT = 9;

  private static final int LAYOUT_ITEMSHIPMENTBO = 10;

  private static final int LAYOUT_ITEMSHIPMENTFT = 11;

  private static final int LAYOUT_ITEMSHIPMENTHM = 12;

  private static final int LAYOUT_ITEMSHIPMENTLC = 13;

  private static final int LAYOUT_ITEMSHIPMENTNAGEL = 14;

  private static final int LAYOUT_ITEMSHIPMENTSTATE = 15;

  /**
   * Sized for the 15 layouts. Keys are R.layout resource ids, and values are the LAYOUT_ constants
   * above.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(15);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment, LAYOUT_ITEMCONSIGNMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_ft, LAYOUT_ITEMCONSIGNMENTFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_small, LAYOUT_ITEMCONSIGNMENTSMALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_small_ft, LAYOUT_ITEMCONSIGNMENTSMALLFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_action, LAYOUT_ITEMLISTITEMACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_databinding, LAYOUT_ITEMLISTITEMDATABINDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_message, LAYOUT_ITEMLISTITEMMESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_trailer, LAYOUT_ITEMLISTITEMTRAILER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment, LAYOUT_ITEMSHIPMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_bo, LAYOUT_ITEMSHIPMENTBO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_ft, LAYOUT_ITEMSHIPMENTFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_hm, LAYOUT_ITEMSHIPMENTHM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_lc, LAYOUT_ITEMSHIPMENTLC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_nagel, LAYOUT_ITEMSHIPMENTNAGEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_state, LAYOUT_ITEMSHIPMENTSTATE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: the resource id of item_shipment maps to 9. An unknown id maps to the default 0,
    // skips the switch and ends in null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag on a bound root view names the layout and its variant, for example
      // layout/item_shipment_0. A view without a tag cannot be matched, so it is rejected with an
      // exception instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the _0 tag of its own layout. A tag for another variant of the same
      // layout, or for a different layout, throws IllegalArgumentException. Adding a layout
      // therefore needs a new constant, an entry in the lookup above, a case here and a tag entry
      // in InnerLayoutIdLookup.
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMCONSIGNMENT: {
          if("layout/item_consignment_0".equals(tag)) {
            return new ItemConsignmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTFT: {
          if("layout/item_consignment_ft_0".equals(tag)) {
            return new ItemConsignmentFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTSMALL: {
          if("layout/item_consignment_small_0".equals(tag)) {
            return new ItemConsignmentSmallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_small is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTSMALLFT: {
          if("layout/item_consignment_small_ft_0".equals(tag)) {
            return new ItemConsignmentSmallFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_small_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMACTION: {
          if("layout/item_listitem_action_0".equals(tag)) {
            return new ItemListitemActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_action is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMDATABINDING: {
          if("layout/item_listitem_databinding_0".equals(tag)) {
            return new ItemListitemDatabindingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_databinding is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMMESSAGE: {
          if("layout/item_listitem_message_0".equals(tag)) {
            return new ItemListitemMessageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_message is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMTRAILER: {
          if("layout/item_listitem_trailer_0".equals(tag)) {
            return new ItemListitemTrailerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_trailer is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENT: {
          if("layout/item_shipment_0".equals(tag)) {
            return new ItemShipmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTBO: {
          if("layout/item_shipment_bo_0".equals(tag)) {
            return new ItemShipmentBoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_bo is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTFT: {
          if("layout/item_shipment_ft_0".equals(tag)) {
            return new ItemShipmentFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTHM: {
          if("layout/item_shipment_hm_0".equals(tag)) {
            return new ItemShipmentHmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_hm is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTLC: {
          if("layout/item_shipment_lc_0".equals(tag)) {
            return new ItemShipmentLcBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_lc is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTNAGEL: {
          if("layout/item_shipment_nagel_0".equals(tag)) {
            return new ItemShipmentNagelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_nagel is invalid. Received: " + tag);
        }
        // This is the last registered layout. A new one would follow with local number 16 and
        // would also need entries in both lookup tables.
        case  LAYOUT_ITEMSHIPMENTSTATE: {
          if("layout/item_shipment_state_0".equals(tag)) {
            return new ItemShipmentStateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_state is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids that are not in INTERNAL_LAYOUT_ID_LOOKUP, because every
    // registered case either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup is done.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. For a registered layout a missing tag throws;
      // otherwise this method still returns null, because no binding is built on this path.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The value is unboxed only when it was found, so a missing key returns 0 instead of failing
    // on null unboxing.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for an index outside 0 to 3, as SparseArray.get does for absent keys.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base-adapters mapper from the data-binding library is listed so that ids it knows can be
    // resolved alongside this module's ids.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Index 0 is the _all entry, and 1 to 3 are the named binding variables, in the order
   * convertBrIdToString expects.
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

  /**
   * Inverse of the tag checks in getDataBinder: each tag string maps back to its resource id, so
   * getLayoutId("layout/item_shipment_0") returns R.layout.item_shipment. Both tables must list
   * the same fifteen layouts.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(15);

    static {
      sKeys.put("layout/item_consignment_0", eu.ralvara.app.R.layout.item_consignment);
      sKeys.put("layout/item_consignment_ft_0", eu.ralvara.app.R.layout.item_consignment_ft);
      sKeys.put("layout/item_consignment_small_0", eu.ralvara.app.R.layout.item_consignment_small);
      sKeys.put("layout/item_consignment_small_ft_0", eu.ralvara.app.R.layout.item_consignment_small_ft);
      sKeys.put("layout/item_listitem_action_0", eu.ralvara.app.R.layout.item_listitem_action);
      sKeys.put("layout/item_listitem_databinding_0", eu.ralvara.app.R.layout.item_listitem_databinding);
      sKeys.put("layout/item_listitem_message_0", eu.ralvara.app.R.layout.item_listitem_message);
      sKeys.put("layout/item_listitem_trailer_0", eu.ralvara.app.R.layout.item_listitem_trailer);
      sKeys.put("layout/item_shipment_0", eu.ralvara.app.R.layout.item_shipment);
      sKeys.put("layout/item_shipment_bo_0", eu.ralvara.app.R.layout.item_shipment_bo);
      sKeys.put("layout/item_shipment_ft_0", eu.ralvara.app.R.layout.item_shipment_ft);
      sKeys.put("layout/item_shipment_hm_0", eu.ralvara.app.R.layout.item_shipment_hm);
      sKeys.put("layout/item_shipment_lc_0", eu.ralvara.app.R.layout.item_shipment_lc);
      sKeys.put("layout/item_shipment_nagel_0", eu.ralvara.app.R.layout.item_shipment_nagel);
      sKeys.put("layout/item_shipment_state_0", eu.ralvara.app.R.layout.item_shipment_state);
    }
  }
}
