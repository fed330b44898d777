package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

class BodeTourRenderer extends CargoFleetTourRenderer {

	private static boolean requiresLHMUpdate(Task task, String id) {
		// Both conditions must hold: the task id ends in "/transport" and the item id ends in one
		// of the two pallet suffixes. id must be non-null whenever task is non-null.
		return task != null && task.getUniqueId().endsWith("/transport") && (id.endsWith("cb_lhm_defekt") || id.endsWith("lhm_EUR_needed"));
	}

    /**
     * Builds the pallet checklist in a fixed order: EUR, H1, Duesseldorfer, industrial,
     * disposable, CHEP, comment, defect flag. An item already in items is reused and renamed in
     * place, so the caller's objects are changed; a missing one gets a placeholder.
     */
    private synchronized ArrayList<ChecklistItem> createLHMCheckList(FvDataList doc, ArrayList<ChecklistItem> items, String stopUniqueId) {
        ChecklistItem task;
        ArrayList<ChecklistItem> ret = new ArrayList<>();
        // position given to the next placeholder item
        int index = 0;
        ChecklistItem eurItem = ChecklistItemHelper.getItemFromList(items, "lhm_EUR");
        if (eurItem != null) {
            eurItem.setName(mContext.getString(R.string.lc_eu_pal));
            ret.add(eurItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_EUR", index, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem h1Item = ChecklistItemHelper.getItemFromList(items, "lhm_h1");
        if (h1Item != null) {
            h1Item.setName(mContext.getString(R.string.sl_hm_euro_h1));
            ret.add(h1Item);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_h1", index, mContext.getString(R.string.sl_hm_euro_h1), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem duesseldorferItem = ChecklistItemHelper.getItemFromList(items, "lhm_duesseldorfer");
        if (duesseldorferItem != null) {
            duesseldorferItem.setName(mContext.getString(R.string.sl_hm_duesseldorfer));
            ret.add(duesseldorferItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_duesseldorfer", index, mContext.getString(R.string.sl_hm_duesseldorfer), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem industrialItem = ChecklistItemHelper.getItemFromList(items, "lhm_industrial");
        if (industrialItem != null) {
            industrialItem.setName(mContext.getString(R.string.sl_hm_industrial_pallet));
            ret.add(industrialItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_industrial", index, mContext.getString(R.string.sl_hm_industrial_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem disposableItem = ChecklistItemHelper.getItemFromList(items, "lhm_disposable");
        if (disposableItem != null) {
            disposableItem.setName(mContext.getString(R.string.sl_hm_disposable_pallet));
            ret.add(disposableItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_disposable", index, mContext.getString(R.string.sl_hm_disposable_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem chepItem = ChecklistItemHelper.getItemFromList(items, "lhm_chep");
        if (chepItem != null) {
            chepItem.setName(mContext.getString(R.string.sl_hm_chep_pal));
            ret.add(chepItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_chep", index, mContext.getString(R.string.sl_hm_chep_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem commentItem = ChecklistItemHelper.getItemFromList(items, "lhm_comment");
        if (commentItem != null) {
            commentItem.setName(mContext.getString(R.string.comment));
            ret.add(commentItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_comment", index, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, "", false));
            index++;
        }

        ChecklistItem defektItem = ChecklistItemHelper.getItemFromList(items, "cb_lhm_defekt");
        boolean lhmDefekt = false;
        if (defektItem != null) {
            defektItem.setName(mContext.getString(R.string.tourstop_broken_lhm));
            ret.add(defektItem);
            // Only the exact string "true" counts as defective. A placeholder flag starts as
            // "false", so the follow-up fields below appear only once an existing defect item has
            // been set.
            lhmDefekt = "true".equals(defektItem.getValue());
        } else {
            ret.add(ChecklistItem.createDummy("cb_lhm_defekt", index, mContext.getString(R.string.tourstop_broken_lhm), ChecklistItem.ValueType.BOOLEAN, "false", false, 0));
            index++;
        }

        if (lhmDefekt) {
            ChecklistItem brokenNumberItem = ChecklistItemHelper.getItemFromList(items, "lhm_broken_number");
            if (brokenNumberItem != null) {
                brokenNumberItem.setName(mContext.getString(R.string.tourstop_number_broken_lhm));
                ret.add(brokenNumberItem);
            } else {
                ret.add(ChecklistItem.createInstance("lhm_broken_number", index, mContext.getString(R.string.tourstop_number_broken_lhm), ChecklistItem.ValueType.STRING, null, true, null));
                index++;
            }

            // Photo items are tied to the stop through their ref id, e.g. stop "4711" gives
            // "broken_lhm_4711". Up to three pictures are allowed.
            task = ChecklistItem.createInstance("lhm_broken_photos", index, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true, null);
            task.setRefId(String.format("broken_lhm_%s", new Object[]{stopUniqueId}));
            task.setMaxEntries(3);
            ret.add(task);
        }

        return ret;
    }

    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> items, String stopId, String extId, Integer stopType, String optionLabel) {
        ArrayList<ChecklistItem> items2 = new ArrayList<>();

        // Options are passed as one comma-joined string in this order. The first entry is the
        // "please select" prompt.
        String[] strArr = new String[]{mContext.getString(R.string.spinner_please_select_option), mContext.getString(R.string.drvtask_cg_dropdown_jn_1), mContext.getString(R.string.tourstop_dropdown_no_damage_report)};

		ChecklistItem task = ChecklistItem.createDummy("photo_delivery_receipt", 0, mContext.getString(R.string.tourstop_photo_delivery_receipt), ChecklistItem.ValueType.PICTURE, null, true);
		task.setRefId("del_receipt_"+stopId);
		task.setMaxEntries(3);
		items2.add(task);

        // "loading_end" selects the loading label. Any other value, including null, selects the
        // unloading label.
        items2.add(ChecklistItem.createDummy("goods_accepted", 1, 	mContext.getString("loading_end".equals(optionLabel) ? R.string.tourstop_goods_accepted_loading : R.string.tourstop_goods_accepted_unloading), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", strArr), true));
		items2.add(ChecklistItem.createDummy("comment", 2, mContext.getString(R.string.devconfig_report_examiner_comment), ChecklistItem.ValueType.STRING, "", false));
		task = ChecklistItem.createDummy("photo_delivery_note", 3, mContext.getString(R.string.tourstop_photo_delivery_note), ChecklistItem.ValueType.PICTURE, null, true);
		task.setRefId("del_note_"+stopId);
		task.setMaxEntries(3);
		items2.add(task);

        task = ChecklistItem.createDummy("gr_signature", 4, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        task.setRefId(String.format("stop_end_sig_%s", new Object[]{stopId}));
        items2.add(task);

        return items2;
    }

    private ArrayList<ArrayList<String>> createItemsForPfandDataList(String pfandList, ArrayList<ArrayList<String>> arrayList) {
        // A null or empty list adds nothing and returns arrayList unchanged. Rows are appended to
        // the list passed in, not to a new one.
        if (!StringUtils.isEmpty(pfandList)) {
            String[] s = pfandList.split("\\s*,\\s*");
            // entries come in groups of three values
            for (int i = 0; i + 3 <= s.length; i += 3) {
                ArrayList<String> strings = new ArrayList<>();
                strings.add(translatePfandItemName(s[i]));
                strings.add(s[i + 1]);
                strings.add(s[i + 2]);
                arrayList.add(strings);
            }
        }
		return arrayList;
    }

	private synchronized void completeTourStop(String stopId, ArrayList<ChecklistItem> items)
	{
		TourContext tourContext = null;
		StopContext stopContext = mState.stopContexts.get(stopId);
		if(stopContext != null) tourContext = mState.tourContexts.get(stopContext.tourID);

		// "n/a" stands in when the stop or its tour is not known in mState.
		String tourText = tourContext != null ? tourContext.tourIdText : "n/a";
		String stopText = ((stopContext != null && stopContext.getStop() != null) ? stopContext.getStop().getItemNo() : "n/a");

		// The same "15" is passed to sendAllMissingAcks below, so keep the two values in step.
		FvDataList doc = mAckDocumentFormatter.createAckDocument(3, items, null, null, tourText, stopText, null, String.valueOf(15));

		FvDataString eventTimeString = null;
		// The formatter may wrap the document in a "DocsList". In that case the event time and the
		// inner "Doc" are taken from it. Otherwise doc is sent as is, with no event time.
		if(doc != null &&  "DocsList".equals(doc.getFeature())){
			eventTimeString = doc.findItem("extEventTime", FvDataString.class);
			doc = doc.findItem("Doc", FvDataList.class);
		}
		sendAllMissingAcks(stopId, String.valueOf(15), doc, TourStop.State.COMPLETED.name(), (eventTimeString != null) ? eventTimeString.getValue() : null);
	}

	/**
	 * All shipments of the stop go into a single consignment. Any parse error, such as a
	 * non-numeric state, yields an empty list rather than a partial one.
	 */
	private List<Consignment> createConsignments(FvDataList data, int shipmentType, Integer shipmentState) {
		List<Consignment> consignments = new ArrayList<>();
		try {
			Consignment consignment = new Consignment(null, null);
			List<Shipment> shipmentList = createShipmentListForStop(data, shipmentType, shipmentState);
			consignment.setShipments(shipmentList);
			consignments.add(consignment);
		} catch (Exception e) {
			Trace.e("BodeTourRenderer", "createConsignments", e);
			consignments.clear();
		}
		return consignments;
	}

	private List<Shipment> createShipmentListForStop(FvDataList doc, int shipmentType, Integer shipmentState) {
		List<Shipment> shipmentList = new ArrayList<>();
		FvDataList subItems = doc.getItem("SubItems", FvDataList.class);
		if (subItems != null) {
			// Only list entries become shipments. Other entries and unparsable ones are skipped.
			for (IFvData item : subItems) {
				if (item instanceof FvDataList) {
					Shipment shipment = parseBodeShipment((FvDataList) item, false, shipmentType, shipmentState);
					if (shipment != null) {
						shipmentList.add(shipment);
					}
				}
			}
		}
		return shipmentList;
	}

	@Override
	public Shipment onChangeShipmentData(
			TransactionManager manager, int handle, final String shipmentUniqueId, final String shipmentID, String newScanCode, FvDataList additionalParams, FvDataList file) {

		// The change request is issued before the shipment is queried again, and the fresh data is
		// parsed as a full shipment.
		QueryUtilities.queryChangeShipmentReq(manager, handle, shipmentUniqueId, shipmentID);
		Future<FvDataList> docRepoFuture = QueryUtilities.startQueryShipmentById(manager, handle, shipmentUniqueId);
		try {
			FvDataList shipmentList = QueryUtilities.extractShipmentById(docRepoFuture);
			if (shipmentList != null) {
				// A missing entry makes parseBodeShipment return null. A non-list entry throws,
				// and the catch below turns that into null.
				FvDataList shipmentData = (FvDataList) shipmentList.getItem(shipmentUniqueId);
				return parseBodeShipment(shipmentData, true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		} catch (Exception e) {
			// a failed query yields no shipment
		}
		return null;
	}

	private Shipment parseBodeShipment(FvDataList shipmentData, boolean isFullShipment, int shipmentType, Integer shipmentState) {
		if (null == shipmentData) return null;
		Shipment resultShipment = new Shipment();
		String uniqueId = shipmentData.getFeature();
		// Full shipments use "StateID" and the "Doc/" container, while stop sub-items use
		// "shipmentStateID" and "DocShip/". A missing state reads as 0, and a non-numeric one
		// throws NumberFormatException.
		int state = Integer.parseInt(shipmentData.findValueAsString(isFullShipment ? "StateID" : "shipmentStateID", "0"));
		// The caller's state replaces only a missing or zero state, never a real one.
		if(shipmentState != null && state == 0) state = shipmentState;

		String shipmentContainer = isFullShipment ? "Doc/" : "DocShip/";

		String shipmentRef1 = shipmentData.findValueAsString(shipmentContainer + "162", "");
		String shipmentRef2 = shipmentData.findValueAsString(shipmentContainer + "177", "");
		String productName = shipmentData.findValueAsString(shipmentContainer + "188", "");
		String quantity = shipmentData.findValueAsString(shipmentContainer + "170", "0");
		String deliveryNoteNumber = shipmentData.findValueAsString(shipmentContainer + "174", "0");
		String numberOfPallets = shipmentData.findValueAsString(shipmentContainer + "186", "0");

		String palletType = shipmentData.findValueAsString(shipmentContainer + "175", "");
		shipmentData.findValueAsString(shipmentContainer + "178", "");
		String tempLow = shipmentData.findValueAsString(shipmentContainer + "179", "");

		String extInfo2 = shipmentData.findValueAsString(shipmentContainer + "166", "");
		String note = shipmentData.findValueAsString(shipmentContainer + "171", "");

		String extInfo = shipmentData.findValueAsString(shipmentContainer + "27_5", "");

		String scancode = shipmentData.findValueAsString(isFullShipment ? "Scancode" : "shipmentScancode", "");
		String name = shipmentData.findValueAsString(shipmentContainer + "27_3", "");
		String name2 = shipmentData.findValueAsString(shipmentContainer + "27_4", "");
		String street = shipmentData.findValueAsString(shipmentContainer + "27_6", "");
		String country = shipmentData.findValueAsString(shipmentContainer + "27_8", "");
		String zip = shipmentData.findValueAsString(shipmentContainer + "27_9", "");
		String city = shipmentData.findValueAsString(shipmentContainer + "27_6", "");

		String sendungNr = shipmentData.findValueAsString(shipmentContainer + "165", "");
		// Throws if the position number is not an integer.
		int positionsNr = Integer.parseInt(shipmentData.findValueAsString(shipmentContainer + "172", "0"));

		resultShipment.setUniqueId(uniqueId);
		resultShipment.setType(shipmentType);
		resultShipment.setStatus(state);
		resultShipment.setProductBarcode(scancode);
		resultShipment.setNumberPallets(numberOfPallets);
		resultShipment.setPalletType(palletType);
		resultShipment.setName1(name);
		resultShipment.setName2(name2);
		resultShipment.setStreetAndNumber(street);
		resultShipment.setCountry(country);
		resultShipment.setZIP(zip);
		resultShipment.setTown(city);
		resultShipment.setProductName(productName);
		resultShipment.setShipmentRef01(shipmentRef1);
		resultShipment.setShipmentRef02(shipmentRef2);
		// Throws if the quantity field is not a number. A missing field defaults to "0".
		resultShipment.setQuantity(Double.parseDouble(quantity));
		resultShipment.setDeliveryNoteNumber(deliveryNoteNumber);
		resultShipment.setSendungNr1(sendungNr);
		resultShipment.setPositionsNr(positionsNr);
		resultShipment.setTempMin(tempLow);
		resultShipment.setTempMax(null);
		resultShipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);
		resultShipment.setNote(note);
		resultShipment.setExtInfo(extInfo);
		resultShipment.setExtInfo2(extInfo2);

		return resultShipment;
	}

	private Task createTaskArrived(String taskUniqueId, Set<Integer> renderer_ids) {
		TaskContext tContext = createTaskContextArrived(taskUniqueId, renderer_ids);
		// The state is computed before the task is built, and the context is then registered under
		// its task id so later lookups in mState find it.
		int state = tContext.getTaskState(renderer_ids);
		Task arrivedtask = tContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
				mContext.getResources().getString(R.string.job_arrived), "", "");
		arrivedtask.setSuppressProblems(true);
		arrivedtask.setCompulsory(true);
		mState.taskContexts.put(tContext.getTaskId(), tContext);
		return arrivedtask;
	}

	private TaskContext createTaskContextArrived(String taskUniqueId, Set<Integer> renderer_ids) {
		TaskContext task = new TaskContext(
				mState,
				"arrived",
				Long.parseLong(taskUniqueId),
				mTaskStatusChangeCallback,
				6,
				6,
				0,
				5, mAckDocumentFormatter);
		// With renderer id 6 the arrival needs no input. Otherwise it asks for one required
		// date/time entry.
		if (renderer_ids.contains(6)) {
			task.setCheckList(new ArrayList<ChecklistItem>());
		} else {
			ArrayList<ChecklistItem> list = new ArrayList<>();
			list.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time), ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));
			task.setCheckList(list, true);
		}
		return task;
	}

	private FvDataList findAckHistoryDoc(FvDataList aDoc, String state) {

		if (aDoc == null)
			return null;

		FvDataList hist = aDoc.getItem("SubItems", FvDataList.class);
		if (hist == null)
			return null;

		FvDataList foundDoc = null;

		// Every entry is scanned with no early exit, so the last entry whose state matches wins.
		// null is returned when nothing matches.
		for (IFvData entry : hist) {
			if (!(entry instanceof FvDataList)) {
				continue;
			}
			FvDataList histEntry = (FvDataList) entry;
			String histState = histEntry.getValueAsString("ackState", "n/a");
			if (histState.equals(state)) {
				foundDoc = histEntry.getItem("DocAck", FvDataList.class);
			}
		}

		return foundDoc;
	}

	/*------------------------------------------------------------------------------

	Label der Tour

	-------------------------------------------------------------------------------*/

	public String getTourTypeLabel(int tourType)
	{
		// Codes 1010 to 1016 have their own labels, and any other code gets the generic tour
		// label.
		switch(tourType)
		{
			case 1010:
				return mContext.getString(R.string.sl_bode_general_cargo);

			case 1011:
				return mContext.getString(R.string.sl_bode_general_cargo_with_seal);

			case 1012:
				return mContext.getString(R.string.sl_bode_refrigerated);

			case 1013:
				return mContext.getString(R.string.sl_bode_refrigerated_with_seal);

			case 1014:
				return mContext.getString(R.string.sl_bode_ref_double);

			case 1015:
				return mContext.getString(R.string.sl_bode_ref_double_with_seal);

			case 1016:
				return mContext.getString(R.string.tourstop_trailer_transport);

			default:
				return mContext.getString(R.string.tour);
		}
	}

	@Override
	public String createTourName(FvDataList doc, String tourPrefix, String defaultTourId) {
		if(doc != null) {
			// The tour name is read from "<prefix>/188", with the prefix defaulting to "Doc". An
			// empty value falls back to the parent's naming.
			String tourId = doc.findValueAsString((tourPrefix !=null ? tourPrefix : "Doc") + "/188", "");
			if(!TextUtils.isEmpty(tourId))
				return tourId;
		}

		return super.createTourName(doc, tourPrefix, defaultTourId);
	}

	/*------------------------------------------------------------------------------

    Laden-Entladen: Ladungssicherung

    -------------------------------------------------------------------------------*/
	protected ArrayList<ChecklistItemWrapper> createLoadSecuringChecklist() {
		ArrayList<ChecklistItemWrapper> list = new ArrayList<>();
		// Order matters: prompt first, then OK, then not OK.
		int[] options = new int[]{R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};
		list.add(new ChecklistItemWrapper("dc_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, options, mContext));
		return list;
	}
}
