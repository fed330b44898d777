/*
 * Builds a coupling tree from a JSON array response and reads trucks, trailers, modes and request
 * states back out of the resulting CouplingState. Element 0 of the array describes the own asset,
 * and every later element describes another asset, found by its ASSET.ID.
 * getCouplingStateFromResponse builds the own CoupledAsset from element 0. It then calls
 * parseCoupledAsset, which searches elements 1 and up and calls itself to attach parent, coupled
 * and child assets. The read helpers treat a parent of the own asset as the current truck, and
 * read the trailer from that parent when it exists. All members are static and share no state.
 */
package com.solmetor.lib.proxy.common.couplingctrl;

import com.torlerel.rt.core.Trace;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CoupledAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouplingCtrlHelper {

    private static final String TAG = "CouplingCtrl";

    /**
     * Never returns null: null or empty input, or any exception raised while reading the JSON,
     * yields the state built with null, and the exception is logged. Because updateAsset is the
     * last step, a failure before it leaves the state without an own asset.
     */
    public static CouplingState getCouplingStateFromResponse(JSONArray responseArray){
        CouplingState state = new CouplingState(null);

        try{
            if (responseArray == null || responseArray.length() <= 0){
                Trace.d(TAG, "getCouplingStateFromResponse: responseArray missing or empty");
                return state;
            }

            JSONObject firstObj = responseArray.getJSONObject(0);

            JSONObject baseAsset = null;
            if (firstObj != null){
                baseAsset = firstObj.has("ASSET") ? firstObj.getJSONObject("ASSET") : null;
            }

            String assetName = null;
            String assetId = null;
            String assetType = null;
            Boolean isTruck = null;
            BaseAsset.AssetType assetTypeEnum = null;
            if (baseAsset != null){
                assetName = baseAsset.has("NAME") ? baseAsset.getString("NAME") : null;
                assetId = baseAsset.has("ID") ? baseAsset.getString("ID") : null;
                assetType = baseAsset.has("TYPE") ? baseAsset.getString("TYPE") : null;
                assetTypeEnum = getAssetTypeFromString(assetType);
                // IS_TRUCK is true only for the text "true", ignoring case; any other value gives
                // false, and a missing key gives null.
                isTruck = baseAsset.has("IS_TRUCK") ? "true".equalsIgnoreCase(baseAsset.getString("IS_TRUCK")) : null;
            }

            String couplingChildFixedMobileId = null;
            String couplingOnDemandId = null;
            String couplingOnDemandModeEnum = null;
            JSONObject event = null;
            if (firstObj != null){
                event = firstObj.has("EVENT") ? firstObj.getJSONObject("EVENT") : null;
            }
            if (event != null){
                JSONArray coupledAssets = null;
                JSONArray couplingTypes = null;
                coupledAssets = event.has("AD_COUPLED_ASSETS") ? event.getJSONArray("AD_COUPLED_ASSETS") : null;
                couplingTypes = event.has("AD_COUPLING_TYPES") ? event.getJSONArray("AD_COUPLING_TYPES") : null;
                // The two arrays are parallel: the type at index i belongs to the asset ID at
                // index i. If they are empty, missing or of different lengths, no coupling is read
                // and the own asset is stored alone.
                if (couplingTypes != null && coupledAssets != null &&
                        coupledAssets.length() > 0 && coupledAssets.length() == couplingTypes.length()){
                    for (int i=0; i < coupledAssets.length(); i++){
                        String couplingType = couplingTypes.getString(i);
                        String couplingAsset = coupledAssets.getString(i);
                        if (couplingAsset != null && couplingAsset.length() > 0){
                            // Only the first non-empty CHILD_FIXED_MOBILE entry and the first
                            // non-empty ON_DEMAND/AUTOMATIC/FIXED entry are kept; the latter's
                            // type becomes the mode. Example: types
                            // ["FIXED","CHILD_FIXED_MOBILE","ON_DEMAND"] with assets ["A","B","C"]
                            // give child B and on-demand A in mode FIXED, and C is ignored.
                            if ("CHILD_FIXED_MOBILE".equals(couplingType) && couplingChildFixedMobileId == null){
                                couplingChildFixedMobileId = couplingAsset;
                            }else if (("ON_DEMAND".equals(couplingType) || "AUTOMATIC".equals(couplingType)
                                    || "FIXED".equals(couplingType)) && couplingOnDemandId == null) {
                                couplingOnDemandId = couplingAsset;
                                couplingOnDemandModeEnum = couplingType;
                            }
                        }
                    }
                }
            }

            // Own asset is built from the first response element
            CoupledAsset ownTruckAsset = firstObj != null ? new CoupledAsset(true, assetName, assetId,
                    assetTypeEnum, assetTypeEnum == null ? assetType : null, isTruck) : null;
            if (ownTruckAsset != null){
                // A CHILD_FIXED_MOBILE entry takes precedence, so any on-demand entry is ignored
                // at this level. The referenced asset becomes the own asset's parent and is parsed
                // with both lookups on. The own ID is excluded so that the parent does not link
                // back to the own asset. The result may be null when no element matches, and it is
                // passed to setParent unchecked.
                if (couplingChildFixedMobileId != null){

                    CoupledAsset ownTrailerAsset =
                            parseCoupledAsset(couplingChildFixedMobileId, responseArray, true,
                                    true, assetId);

                    ownTruckAsset.setParent(ownTrailerAsset);
                }else if (couplingOnDemandId != null){
                    // Parsed with checkForCoupledAsset false, so only this asset's CHILD_FIXED_BOX
                    // child is followed, not its own coupled entries. The own asset is linked only
                    // when a matching element exists.
                    CoupledAsset onDemandTrailerAsset =
                            parseCoupledAsset(couplingOnDemandId, responseArray, true, false,
                                    assetId);
                    if (onDemandTrailerAsset != null){
                        ownTruckAsset.setCoupled(onDemandTrailerAsset,
                                getCouplingModeFromString(couplingOnDemandModeEnum));
                    }
                }
                state.updateAsset(ownTruckAsset);
            }


        }catch (Exception e){
            Trace.e(TAG, "getCouplingStateFromResponse: exception trying to parse coupling state from restData", e);
        }

        return state;
    }

    /**
     * Finds the first element at index 1 or later whose ASSET.ID equals assetId and builds a
     * non-own CoupledAsset from it. It then attaches the CHILD_FIXED_BOX child when checkForChild
     * is set, and the first ON_DEMAND/AUTOMATIC/FIXED asset when checkForCoupledAsset is set.
     * Recursion depth is bounded because each nested call turns flags off: the child call passes
     * both false, and the coupled call passes checkForCoupledAsset false. Returns null when the
     * array has fewer than two elements, assetId is null, or nothing matches.
     */
    private static CoupledAsset parseCoupledAsset(String assetId, JSONArray responseArray,
                                                  boolean checkForChild, boolean checkForCoupledAsset,
                                                  String excludeAssetId){
        CoupledAsset coupledAsset = null;
        try{
            if (responseArray == null || responseArray.length() <= 1 || assetId == null){
                Trace.d(TAG, "getCouplingStateFromResponse: responseArray missing or empty");
                return null;
            }

            //First response array element is own asset, skip that and loop from 1
            JSONObject matchedAssetObj = null;
            String matchedAssetId = null;
            String lastAssetId = null;

            String assetName = null;
            String assetType = null;
            Boolean isTruck = null;
            BaseAsset.AssetType assetTypeEnum = null;

            String couplingChildAssetId = null;
            String couplingOnDemandAssetId = null;
            String couplingOnDemandModeEnum = null;

            // Index 0 is the own asset and is never matched here. On duplicate IDs the first match
            // wins because of the break below.
            for (int i=1; i < responseArray.length(); i++){
                JSONObject assetObj = responseArray.getJSONObject(i);

                JSONObject baseAsset = null;
                if (assetObj != null){
                    baseAsset = assetObj.has("ASSET") ? assetObj.getJSONObject("ASSET") : null;
                }

                if (baseAsset != null){
                    // A missing ID gives null, which never equals assetId because assetId was
                    // checked for null above, so such elements are skipped.
                    lastAssetId = baseAsset.has("ID") ? baseAsset.getString("ID") : null;
                    if (!assetId.equals(lastAssetId)){
                        continue;
                    }
                    assetName = baseAsset.has("NAME") ? baseAsset.getString("NAME") : null;
                    assetType = baseAsset.has("TYPE") ? baseAsset.getString("TYPE") : null;
                    assetTypeEnum = getAssetTypeFromString(assetType);
                    isTruck = baseAsset.has("IS_TRUCK") ? "true".equalsIgnoreCase(baseAsset.getString("IS_TRUCK")) : null;
                }
                if (baseAsset == null){
                    continue;
                }
                // Only an element whose ASSET id matches the requested id is taken as match
                matchedAssetId = lastAssetId;
                matchedAssetObj = assetObj;
                break;
            }

            JSONObject event = null;
            if (matchedAssetObj != null){
                event = matchedAssetObj.has("EVENT") ? matchedAssetObj.getJSONObject("EVENT") : null;
            }
            if (event != null){
                JSONArray coupledAssets = null;
                JSONArray couplingTypes = null;
                coupledAssets = event.has("AD_COUPLED_ASSETS") ? event.getJSONArray("AD_COUPLED_ASSETS") : null;
                couplingTypes = event.has("AD_COUPLING_TYPES") ? event.getJSONArray("AD_COUPLING_TYPES") : null;
                if (couplingTypes != null && coupledAssets != null &&
                        coupledAssets.length() > 0 && coupledAssets.length() == couplingTypes.length()){
                    for (int i=0; i < coupledAssets.length(); i++){
                        String couplingType = couplingTypes.getString(i);
                        String couplingAsset = coupledAssets.getString(i);

                        // Skips the entry that points back to the caller's asset, so a two-way
                        // link between assets does not produce a cycle in the tree.
                        if (excludeAssetId != null && excludeAssetId.equals(couplingAsset)){
                            continue;
                        }

                        if (couplingAsset != null && couplingAsset.length() > 0){
                            // At this level the child type is CHILD_FIXED_BOX, not
                            // CHILD_FIXED_MOBILE as at the top level, and both kinds of link are
                            // read only when their flag allows it.
                            if ("CHILD_FIXED_BOX".equals(couplingType) && couplingChildAssetId == null && checkForChild){
                                couplingChildAssetId = couplingAsset;
                            }else if (("ON_DEMAND".equals(couplingType) || "AUTOMATIC".equals(couplingType)
                                    || "FIXED".equals(couplingType)) && couplingOnDemandAssetId == null && checkForCoupledAsset) {
                                couplingOnDemandAssetId = couplingAsset;
                                couplingOnDemandModeEnum = couplingType;
                            }
                        }
                    }
                }

            }

            if (matchedAssetObj != null){
                coupledAsset = new CoupledAsset(false, assetName, matchedAssetId,
                        assetTypeEnum, assetTypeEnum == null ? assetType : null, isTruck);
                if (coupledAsset != null){
                    if (couplingChildAssetId != null){

                        // Both flags are false and nothing is excluded, so the child is built only
                        // from its own ASSET fields and links to nothing further.
                        CoupledAsset child =
                                parseCoupledAsset(couplingChildAssetId, responseArray, false,
                                        false, null);

                        coupledAsset.setChild(child);
                    }

                    if (couplingOnDemandAssetId != null){
                        // The matched ID is excluded so that the coupled asset's list, which may
                        // name this asset back, is not followed in reverse. Its child is still
                        // read.
                        CoupledAsset onDemandTrailerAsset =
                                parseCoupledAsset(couplingOnDemandAssetId, responseArray, true,
                                        false, matchedAssetId);
                        if (onDemandTrailerAsset != null){
                            coupledAsset.setCoupled(onDemandTrailerAsset,
                                    getCouplingModeFromString(couplingOnDemandModeEnum));
                        }
                    }
                }

            }

            return coupledAsset;
        }catch (Exception e){
            Trace.e(TAG, "getCouplingStateFromResponse: exception trying to parse coupling state from restData", e);
        }

        // Reached only after an exception is caught and logged. It returns whatever was assigned
        // before the failure: null if the exception came before construction, otherwise the asset
        // with any links made so far.
        return coupledAsset;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name. An unknown or null string gives null,
     * and callers then pass the raw text as the constructor's fifth argument so the type is not
     * lost.
     */
    private static BaseAsset.AssetType getAssetTypeFromString(String assetTypeStr){
        BaseAsset.AssetType assetTypeEnum = null;

        if (assetTypeStr != null){
            try{
                assetTypeEnum = BaseAsset.AssetType.valueOf(assetTypeStr);
            }catch (Exception e){
                // unknown type stays null
            }
        }

        return  assetTypeEnum;
    }

    /**
     * Unlike the asset type, null input gives null, but a non-null string that names no constant
     * gives UNKOWN rather than null.
     */
    private static CoupledAsset.CouplingMode getCouplingModeFromString(String couplingModeStr){
        CoupledAsset.CouplingMode couplingModeEnum = null;

        if (couplingModeStr != null){
            try{
                couplingModeEnum = CoupledAsset.CouplingMode.valueOf(couplingModeStr);
            }catch (Exception e){
                couplingModeEnum = CoupledAsset.CouplingMode.UNKOWN;
            }
        }

        return couplingModeEnum;
    }

    /**
     * The parent set from a CHILD_FIXED_MOBILE link is treated as the current truck. Returns null
     * when there is no state, no own asset or no parent.
     */
    public static String getCurrentTruckNameFromCouplingState(CouplingState couplingState){
        String currentTruckNameFromResponse = null;

        CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;

        if (ownAsset != null && ownAsset.getParentAsset() != null){
            currentTruckNameFromResponse = ownAsset.getParentAsset().getAssetName();
        }

        return currentTruckNameFromResponse;
    }

    /**
     * When a parent exists, the trailer is read only from the parent's coupled asset and never
     * falls back to the own asset's coupled asset. The parser sets only one of the two on the own
     * asset anyway.
     */
    public static String getCurrentTrailerNameFromCouplingState(CouplingState couplingState){
        String currentTrailerNameFromResponse = null;

        CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;

        if (ownAsset != null){
            if (ownAsset.getParentAsset() != null){
                //Own asset has a parent, use that instead
                ownAsset = ownAsset.getParentAsset();
            }
            if (ownAsset != null && ownAsset.getCoupledAsset() != null){
                currentTrailerNameFromResponse = ownAsset.getCoupledAsset().getAssetName();
            }
        }

        return currentTrailerNameFromResponse;
    }

    /**
     * Requested trailer data comes from the request's on-demand fields, while requested truck
     * data, below, comes from its child-fixed-mobile fields. Each helper returns null when there
     * is no state or no request.
     */
    public static String getRequestedTrailerNameFromCouplingState(CouplingState couplingState){
        String requestedTrailerName = null;

        CouplingRequest couplingRequest = couplingState != null ? couplingState.getCouplingRequest() : null;
        if (couplingRequest != null){
            requestedTrailerName = couplingRequest.getOnDemandName();
        }

        return  requestedTrailerName;
    }

    public static CouplingRequest.CouplingRequestState getRequestedTrailerStateFromCouplingState(CouplingState couplingState){
        CouplingRequest.CouplingRequestState state = null;

        CouplingRequest couplingRequest = couplingState != null ? couplingState.getCouplingRequest() : null;
        if (couplingRequest != null){
            state = couplingRequest.getOnDemandState();
        }

        return  state;
    }

    public static CouplingRequest.CouplingRequestState getRequestedTruckStateFromCouplingState(CouplingState couplingState){
        CouplingRequest.CouplingRequestState state = null;

        CouplingRequest couplingRequest = couplingState != null ? couplingState.getCouplingRequest() : null;
        if (couplingRequest != null){
            state = couplingRequest.getChildFixedMobileState();
        }

        return  state;
    }

    public static String getRequestedTruckNameFromCouplingState(CouplingState couplingState){
        String requestedTruckName = null;

        CouplingRequest couplingRequest = couplingState != null ? couplingState.getCouplingRequest() : null;
        if (couplingRequest != null){
            requestedTruckName = couplingRequest.getChildFixedMobileName();
        }

        return  requestedTruckName;
    }

    /**
     * Returns the same asset whose name getCurrentTruckNameFromCouplingState reads.
     */
    public static CoupledAsset getCurrentTruckFromCouplingState(CouplingState couplingState){
        CoupledAsset currentTruck = null;

        CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;

        if (ownAsset != null && ownAsset.getParentAsset() != null){
            currentTruck = ownAsset.getParentAsset();
        }

        return currentTruck;
    }

    public static CoupledAsset getCurrentTrailerFromCouplingState(CouplingState couplingState){
        CoupledAsset currentTrailer = null;

        CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;

        if (ownAsset != null){
            if (ownAsset.getParentAsset() != null){
                //Own asset has a parent, use that instead
                ownAsset = ownAsset.getParentAsset();
            }
            if (ownAsset != null && ownAsset.getCoupledAsset() != null){
                currentTrailer = ownAsset.getCoupledAsset();
            }
        }

        return currentTrailer;
    }

    /**
     * The mode is read from the same asset that holds the coupled trailer. It returns null when
     * that asset has no coupled asset, even if a mode is stored.
     */
    public static CoupledAsset.CouplingMode getCurrentTrailerCouplingModeFromCouplingState(CouplingState couplingState){
        CoupledAsset.CouplingMode currentTrailerCouplingMode = null;

        CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;

        if (ownAsset != null){
            if (ownAsset.getParentAsset() != null){
                //Own asset has a parent, use that instead
                ownAsset = ownAsset.getParentAsset();
            }
            if (ownAsset != null && ownAsset.getCoupledAsset() != null){
                currentTrailerCouplingMode = ownAsset.getCouplingMode();
            }
        }

        return currentTrailerCouplingMode;
    }

    /**
     * Only COUPLE and DECOUPLE map to a state; any other action, including null, gives null.
     */
    public static CouplingRequest.CouplingRequestState getRequestStateFromAction(CouplingRequest.CouplingAction action){
        CouplingRequest.CouplingRequestState requestState = null;

        if (action == CouplingRequest.CouplingAction.COUPLE){
            requestState = CouplingRequest.CouplingRequestState.REQUESTED;
        }else if (action == CouplingRequest.CouplingAction.DECOUPLE){
            requestState = CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED;
        }

        return requestState;
    }

    /**
     * COUPLE gives "1" and DECOUPLE gives "2"; any other action, including null, falls back to
     * "0".
     */
    public static String getStringFromAction(CouplingRequest.CouplingAction action){
        String actionStr = null;

        if (action == CouplingRequest.CouplingAction.COUPLE){
            actionStr = "1";
        }else if (action == CouplingRequest.CouplingAction.DECOUPLE){
            actionStr = "2";
        }else{
            actionStr = "0";
        }

        return actionStr;
    }

    /**
     * Each asset's name fills both name arguments of the dummy item, and the output keeps the
     * input order. A null list gives an empty list; elements must be non-null, because
     * getAssetName is called on each one.
     */
    public static ArrayList<ListItem> getLegacyAssetList(ArrayList<BaseAsset> assets){
        ArrayList<ListItem> legacyAssets = new ArrayList<>();

        if (assets != null){
            for (BaseAsset asset : assets){
                legacyAssets.add(ListItem.createDummy(asset.getAssetName(), asset.getAssetName(), null));
            }
        }

        return legacyAssets;
    }
}
