package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

class HartmannTourRenderer extends CargoFleetTourRenderer {

    @Override
    public Shipment onChangeShipmentData(TransactionManager transactionManager, int transactionId, String shipmentNumber, String scanCode, String trunk, FvDataList allCallParams, FvDataList allInParams) {
        // The change request is sent first, so the shipment read back afterwards is queried only
        // once that request has gone out.
        QueryUtilities.queryChangeShipmentReq(transactionManager, transactionId, shipmentNumber, scanCode);

        Future<FvDataList> shipmentFuture = QueryUtilities.startQueryShipmentById(transactionManager, transactionId, shipmentNumber);
        try {
            FvDataList shipment = QueryUtilities.extractShipmentById(shipmentFuture);
            if((shipment != null)){
                // The query result is keyed by shipment number. A failed cast or parse below is
                // caught, and the method then returns null.
                FvDataList shipmentData = (FvDataList) shipment.getItem(shipmentNumber);
                return parseHartmannShipment(shipmentData, true, Shipment.SHIPMENT_TYPE_NONE, null);
            }
        } catch (Exception x) {

        }
        return null;
    }


    private Shipment parseHartmannShipment(FvDataList shipmentParams, boolean isDoc, int nProduct, Integer defaultMode){
        if(shipmentParams != null){
            String prefix = null;
            Shipment shipment = new Shipment();
            String feature = shipmentParams.getFeature();
            // isDoc selects the key set: "StateID" with the "Doc/" prefix, or "shipmentStateID"
            // with the "DocShip/" prefix. A non-numeric state throws NumberFormatException.
            int mode = Integer.parseInt(shipmentParams.findValueAsString(isDoc?"StateID":"shipmentStateID", "0"));
            if(defaultMode != null && mode == 0){
                // no state delivered: fall back to the given default
                mode = defaultMode;
            }
            prefix = isDoc?"Doc/":"DocShip/";
            String shipmentRef01 = shipmentParams.findValueAsString(prefix + "162", "");
            String shipmentRef02 = shipmentParams.findValueAsString(prefix + "177", "");
            String productName = shipmentParams.findValueAsString(prefix + "188", "");
            // Defaults to "0" so that parseDouble further down has a number when the key is
            // absent.
            String quantity = shipmentParams.findValueAsString(prefix + "170", "0");
            String deliveryNoteNumber = shipmentParams.findValueAsString(prefix + "174", "0");
            String numberPallets = shipmentParams.findValueAsString(prefix + "186", "0");
            String palletType = shipmentParams.findValueAsString(prefix + "175", "");
            String tempMin = shipmentParams.findValueAsString(prefix + "179", "");
            String infoLink = shipmentParams.findValueAsString(prefix + "27_3", "");
            String extInfo2 = shipmentParams.findValueAsString(prefix + "166", "");
            String note1 = shipmentParams.findValueAsString(prefix + "171", "");
            String note2 = shipmentParams.findValueAsString(prefix + "27_5", "");
            String productScanCode = shipmentParams.findValueAsString(isDoc?"Scancode":"shipmentScancode", "");
            String name1 = shipmentParams.findValueAsString(prefix + "27_3", "");
            String name2 = shipmentParams.findValueAsString(prefix + "27_4", "");
            String country = shipmentParams.findValueAsString(prefix + "27_8", "");
            String zip = shipmentParams.findValueAsString(prefix + "27_9", "");
            String town = shipmentParams.findValueAsString(prefix + "27_6", "");
            String sendNr1 = shipmentParams.findValueAsString(prefix + "165", "");
            int positionsNr = Integer.parseInt(shipmentParams.findValueAsString(prefix + "172", "0"));

            shipment.setUniqueId(feature);
            shipment.setType(nProduct);
            shipment.setStatus(mode);
            shipment.setProductBarcode(productScanCode);
            shipment.setNumberPallets(numberPallets);
            shipment.setPalletType(palletType);
            shipment.setName1(name1);
            shipment.setName2(name2);
            shipment.setCountry(country);
            shipment.setZIP(zip);
            shipment.setTown(town);
            shipment.setProductName(productName);
            shipment.setShipmentRef01(shipmentRef01);
            shipment.setShipmentRef02(shipmentRef02);
            shipment.setQuantity(Double.parseDouble(quantity));
            shipment.setDeliveryNoteNumber(deliveryNoteNumber);
            shipment.setSendungNr1(sendNr1);
            shipment.setPositionsNr(positionsNr);

            shipment.setTempMin(tempMin);
            shipment.setTempMax(null);
            shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);
            // An empty link is passed as null. The second argument is the two labels joined by one
            // space.
            shipment.setInfoLink((infoLink!=null && infoLink.length()>0) ? infoLink : null, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_hm_delivery_note));
            shipment.setNote(note1);
            shipment.setExtInfo(note2);
            shipment.setExtInfo2(extInfo2);

            return shipment;
        }
        return null;
    }



    /**
     * Builds the compulsory "arrived" confirmation task and stores its context in
     * mState.taskContexts under the task id.
     */
    private Task createTaskArrived(String targetId, Set<Integer> possibleStepStates) {
        TaskContext context = createTaskContextArrived(targetId, possibleStepStates);
        int curState = context.getTaskState(possibleStepStates);
        Task task = context.createTask(128, Task.Mode.CONFIRM_COMPLETE, curState, mContext.getResources().getString(R.string.job_arrived), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(context.getTaskId(), context);
        return task;
    }


    /**
     * The checklist depends on the step states the caller allows.
     */
    private TaskContext createTaskContextArrived(String targetId, Set<Integer> possibleStepStates) {
        TaskContext context = new TaskContext(mState, String.valueOf("arrived"), Long.parseLong(targetId), mTaskStatusChangeCallback, 6, 6, 0, 5, mAckDocumentFormatter);
        // When state 6 is among the possible step states, the checklist stays empty. Otherwise the
        // driver gets a single string item for the pager number.
        if(possibleStepStates.contains(6)) {
            context.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            ArrayList<ChecklistItem> list = new ArrayList<>();
            list.add(ChecklistItem.createInstance("pager_number", 0, mContext.getString(R.string.tourstop_pager_nr), ChecklistItem.ValueType.STRING, null, false, null));
            context.setCheckList(list, true);
        }
        return context;
    }


    /**
     * Returns null for a missing list, missing SubItems, no entry with the given state, or an
     * entry without DocAck.
     */
    private FvDataList findAckHistoryDoc(FvDataList historyList, String state){
        if(historyList == null) {
            return null;
        }
        FvDataList subItems = (FvDataList) historyList.getItem("SubItems", FvDataList.class);
        if(subItems == null) {
            return null;
        }
        FvDataList rv = null;
        // The loop does not stop at a match, so the last entry whose ackState equals the state
        // wins.
        for (IFvData item : subItems) {
            if (item instanceof FvDataList) {
                FvDataList subItemList = (FvDataList) item;
                // Entries without ackState read as "n/a" and match only if that same text is
                // passed as the state.
                String ackState = subItemList.getValueAsString("ackState", "n/a");
                if(ackState.equals(state))  {
                    rv = (FvDataList) subItemList.getItem("DocAck", FvDataList.class);
                }
            }
        }
        return rv;
    }


    /**
     * A null jobType throws NullPointerException when the switch unboxes it. 1002 and every
     * unlisted type get the generic tour label.
     */
    public String getTourTypeLabel(Integer jobType) {
        String tourTypeLabel;
        switch (jobType) {
            case 1003:
                tourTypeLabel = mContext.getString(R.string.sl_hm_cold);
                break;
            case 1004:
                tourTypeLabel = mContext.getString(R.string.sl_hm_pharma);
                break;
            case 1005:
                tourTypeLabel = mContext.getString(R.string.sl_hm_trocken);
                break;
            case 1006:
                tourTypeLabel = mContext.getString(R.string.sl_hm_coil);
                break;
            case 1002:
            default:
                tourTypeLabel = mContext.getString(R.string.tour);
                break;
        }
        return tourTypeLabel;
    }



    @Override
    public String createTourName(FvDataList doc, String prefix, String tourName) {
        String content = null;
        if(doc != null) {
            String jobType = doc.getValueAsString("tourJobtypID", "1002");
            // An empty job type is treated like a missing one. A non-numeric value still throws
            // from parseInt below.
            if(jobType.isEmpty()) {
                jobType = "1002";
            }
            String tourTypeLabel = getTourTypeLabel(Integer.parseInt(jobType));
            String docPrefix = prefix != null ? prefix : "Doc";
            // With job type 1004 and reference "A12", the name is the pharma label followed by
            // "-A12".
            String tourReference = doc.findValueAsString(docPrefix + "/188", "");
            if(!TextUtils.isEmpty(tourReference)) {
                if(tourTypeLabel != null) {
                    tourTypeLabel = tourTypeLabel + "-";
                }else {
                    tourTypeLabel = "";
                }
                content = tourTypeLabel + tourReference;
            }
        }
        // Falls back to the parent's name when doc is null or the tour reference is empty.
        return (content != null) ? content : super.createTourName(doc, prefix, tourName);
    }


    protected ArrayList<ChecklistItemWrapper> createLoadSecuringChecklist() {
        ArrayList<ChecklistItemWrapper> list = new ArrayList<>();
        // The first entry is the "please select" placeholder, followed by OK and NOK.
        int[] dropDownItems = {R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};
        list.add(new ChecklistItemWrapper("dc_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, dropDownItems, mContext));
        return list;
    }


    /**
     * parameters must not be null. The result is a set, so repeated delivery note numbers appear
     * once.
     */
    private Set<String> createDeliveryNoteNumberList(FvDataList parameters) {
        FvDataList shipmentList = (FvDataList)parameters.getItem("SubItems", FvDataList.class);
        Set<String> nameList = new HashSet<>();
        if(shipmentList != null) {
            for (IFvData item : shipmentList) {
                if (item instanceof FvDataList) {
                    FvDataList itemList = (FvDataList) item;
                    // Entries without a delivery note number yield "0", so all of them collapse
                    // into a single "0" element.
                    String deliveryNoteNumber = itemList.findValueAsString("DocShip/174", "0");
                    if (deliveryNoteNumber != null) {
                        nameList.add(deliveryNoteNumber);
                    }
                }
            }
        }
        return nameList;
    }


}
