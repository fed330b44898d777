package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds the three-row problem checklist: a reason dropdown, free-text notes and a photo row.
     * The photo refId is taken from entry "164" of the "DocTp" list. If that read fails, the error
     * is only traced and the list is still built.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList refObjList) {
        String refId = "";
        try {
            FvDataList oDocTp = (FvDataList) refObjList.getItemOrThrow("DocTp");
            refId = oDocTp.getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("OT2iDemoTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }
        ArrayList<ChecklistItem> problemChecklist = new ArrayList<ChecklistItem>();
        // The first reason carries the "*" and is the preselected option.
        String reasonList = this.mContext.getString(R.string.lc_cutomer_not_found) + "*," +  //Asterisk indicates default option
                this.mContext.getString(R.string.lc_shipment_refused) + "," +
                this.mContext.getString(R.string.lc_shipment_defective) + "," +
                this.mContext.getString(R.string.lc_misc);
        ChecklistItem checklistItem = ChecklistItem.createDummy("0", 0, this.mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasonList, false);
        problemChecklist.add(checklistItem);

        checklistItem = ChecklistItem.createDummy("1", 1, this.mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false);
        problemChecklist.add(checklistItem);

        checklistItem = ChecklistItem.createDummy("photo_prob", 2, this.mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        // After a failed lookup this is "prob_" alone, so every document that hits the failure
        // gets the same refId.
        checklistItem.setRefId("prob_" + refId);
        // A problem report holds at most three photos.
        checklistItem.setMaxEntries(3);
        problemChecklist.add(checklistItem);

        return problemChecklist;
    }
    /**
     * Sets the list on the task's context when one is registered under the task's unique id, and
     * on the task in every case. A null list or task makes the call do nothing. The method is
     * synchronized on the renderer, so two calls cannot interleave their writes.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items==null || task==null) return;
        String taskId = task.getUniqueId();
        TaskContext tCtx = this.mState.taskContexts.get(taskId);
        if (tCtx!=null) {
            tCtx.setCheckList(items);
        }
        task.setChecklist(items);
    }
    /**
     * True only for a task whose unique id ends with "/TourStart" and an item id ending in one of
     * these suffixes. Each suffix matches an item whose answer decides which rows
     * createTourStartChecklist adds. Several suffixes cover both truck and trailer items. For
     * example, "_fahrzeugDokumente" matches dc_fahrzeugDokumente and dc_tr_fahrzeugDokumente, and
     * "_fs_beschaedigungKarosserie" matches dc_fs_ and dc_tr_fs_. Once the task id matches, id
     * must not be null.
     */
    private static boolean requiresDepCheckUpdate(Task task, String id) {
        return (task != null && task.getUniqueId().endsWith("/TourStart") &&
            (id.endsWith("_fahrzeugDokumente") ||
             id.endsWith("_fahrzeugausruestung") ||
             id.endsWith("_ladungssicherungsmittel") ||
             id.endsWith("_fahrzeugSichtpruefung") ||
             id.endsWith("_reinigung") ||
             id.endsWith("dc_trailer") ||
             id.endsWith("_fs_beschaedigungKarosserie")));
    }
    /**
     * Rebuilds the whole tour-start checklist and carries earlier answers over from currentItems
     * by item id, so they survive the rebuild. Each check dropdown decides whether its detail rows
     * are added: index 2 adds them and any other index leaves them out. The trailer dropdown
     * decides whether the trailer block is added at all.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String defaultTruck, String defaultTrailer,
                                                              ArrayList<ChecklistItem> currentItems) {
        int currFd, currFa, currLm, currFs, currTFd, currTFa, currTLm, currTFs, currTRn;
        boolean tExists = !StringUtils.isEmpty(defaultTrailer);
        // With a default trailer the dropdown starts on option 1 and the trailer block is shown.
        // Without one it starts on option 2 and the block is left out.
        int currTrailerChoice = (tExists) ? 1 : 2;
        currFd = currFa = currLm = currFs = currTFd = currTFa = currTLm = currTFs = currTRn = 0;
        String currTruckNumber = defaultTruck;
        String currTrailerNumber = defaultTrailer;
        if (currentItems != null) {
            ChecklistItem cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_vehicleName");
            // An empty stored vehicle name falls back to the default truck instead of keeping the
            // blank.
            currTruckNumber = (cItem != null && !StringUtils.isEmpty(cItem.getValue())) ? cItem.getValue() : defaultTruck;
            int idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_trailer"));
            // Only a stored index above 0 overrides the default, so currTrailerChoice is 1 or 2
            // from here on.
            currTrailerChoice = (idx > 0) ? idx : currTrailerChoice;
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_trailerName");
            // A stored trailer name is reused only while option 1 is selected and the name is not
            // empty. Otherwise the default trailer is used.
            currTrailerNumber = (currTrailerChoice == 1 && cItem != null && !StringUtils.isEmpty(cItem.getValue())) ? cItem.getValue() : defaultTrailer;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugDokumente"));
            // A missing item or a stored index of 0 leaves the value at 0. The result indexes the
            // three-entry dropDownChoices table, so only 0 to 2 are valid here and for the other
            // check dropdowns below.
            currFd = (idx >= 1) ? idx : currFd;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugausruestung"));
            currFa = (idx >= 1) ? idx : currFa;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_ladungssicherungsmittel"));
            currLm = (idx >= 1) ? idx : currLm;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugSichtpruefung"));
            currFs = (idx >= 1) ? idx : currFs;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugDokumente"));
            currTFd = (idx >= 1) ? idx : currTFd;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugausruestung"));
            currTFa = (idx >= 1) ? idx : currTFa;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_ladungssicherungsmittel"));
            currTLm = (idx >= 1) ? idx : currTLm;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugSichtpruefung"));
            currTFs = (idx >= 1) ? idx : currTFs;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_reinigung"));
            currTRn = (idx >= 1) ? idx : currTRn;
        }
        // rowIdx is incremented for every row added. Rows are therefore numbered consecutively in
        // list order, and each conditional row shifts the numbers of all rows after it.
        int rowIdx = 0;
        ArrayList<ChecklistItem> tourStartChecklist = new ArrayList<ChecklistItem>();
        //Fahrzeug
        ChecklistItem checklistItem = ChecklistItem.createInstance("dc_vehicleName",
                rowIdx++, this.mContext.getString(R.string.vehicleNumber), ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                (StringUtils.isEmpty(currTruckNumber)) ? null : currTruckNumber, true, null);
        checklistItem.setRefId("truck:");
        tourStartChecklist.add(checklistItem);
        ChecklistItem cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_mileageInKm");
        tourStartChecklist.add(ChecklistItem.createInstance("dc_mileageInKm",
                rowIdx++, this.mContext.getString(R.string.mileageInKm), ChecklistItem.ValueType.INTEGER,
                (cItem != null) ? cItem.getValue() : null, false, null));
        // The three arrays hold the same options and differ only in which option carries the "*"
        // marking the selected choice. The value is passed as one comma-joined string, so the
        // option texts must not contain commas.
        String[] dropDownChoices0 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dropDownChoices1 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dropDownChoices2 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"};
        // indexed by the currently selected option, which gets the asterisk
        String[][] dropDownChoices = {dropDownChoices0, dropDownChoices1, dropDownChoices2};
        // Each check dropdown is followed by its detail rows only when index 2 is selected. Its
        // label and description are separated by a <br> tag.
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugDokumente",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fd_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFd]), true, null);
        tourStartChecklist.add(checklistItem);
        // Each detail row is prefilled from the previous answer with the same id. When the
        // dropdown leaves index 2, these rows are not added to the new list.
        if (currFd == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_fahrzeugausweis");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_tachopruefbericht");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_grueneVersicherungskarte");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_leerfahrtenbewilligung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_europaeischesUnfallprotokoll");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugausruestung",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fa_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFa]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currFa == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_adrAusruestung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_warnweste");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_warnweste",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_gueltigeFeuerloescher");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_unterlegekeil");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_pannendreieck");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_pannendreieck",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_verbandskasten");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_verbandskasten",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa6), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_tachographErsatzrollen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa7), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_winterausruestung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_winterausruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa8), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_ladungssicherungsmittel",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_lm_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currLm]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currLm == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_spannset");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_spannset",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_hochstangen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_hochstangen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_querstangen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_querstangen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugSichtpruefung",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fs_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFs]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currFs == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_niveaukontrolle");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_dieseltank");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_dieseltank",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_adblueTank");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_adblueTank",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_reifen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_reifen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beleuchtung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beleuchtung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_bremsanlage");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_bremsanlage",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs6), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            // The id contains umlauts written as Unicode escapes. The lookup and the new item must
            // use exactly the same spelling, or the previous answer is not found.
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_t\u00fcrverschl\u00fcsse");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_t\u00fcrverschl\u00fcsse",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs7), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beschaedigungKarosserie");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs8), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            // The description row is added only when the previous damage answer is "true", and it
            // follows the damage row directly. The check reads currentItems, not the new row, so
            // the description appears on the rebuild after the damage box is ticked. Unlike the
            // boolean rows, it is created with the flag set to true.
            if (cItem != null && "true".equals(cItem.getValue())) {
                ChecklistItem cItemInfo = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beschreibungBeschaedigung");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage), ChecklistItem.ValueType.STRING,
                        (cItemInfo != null) ? cItemInfo.getValue() : null, true, null));
            }
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_fzSauberkeit");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs9), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_laderaum");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_laderaum",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs10), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        // Truck photos hold at most three pictures under refId "dc_truck". This is separate from
        // the "dc_trailer" tag that is deleted when no trailer is selected.
        cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_photos");
        ChecklistItem cItemPhoto = ChecklistItem.createInstance("dc_photos",
                rowIdx++, this.mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE,
                (cItem != null) ? cItem.getValue() : null, false, null);
        cItemPhoto.setRefId("dc_truck");
        cItemPhoto.setMaxEntries(3);
        tourStartChecklist.add(cItemPhoto);

        // The trailer dropdown follows the same pattern and is indexed by currTrailerChoice.
        String[] trailerChoices = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        String[] trailerDropDownChoices = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        String[] trailerDropDownChoices2 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"};
        String[] trailerDropDownChoicesArray[] = {trailerChoices, trailerDropDownChoices, trailerDropDownChoices2};
        String dropDownTrailerItem = TextUtils.join(",", trailerDropDownChoicesArray[currTrailerChoice]);
        checklistItem = ChecklistItem.createInstance("dc_trailer",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN, dropDownTrailerItem, true, null);
        tourStartChecklist.add(checklistItem);

        // Trailer number, trailer checks and trailer photos exist only while option 1 is selected.
        // Any other choice takes the else branch and removes the trailer photo files.
        if (currTrailerChoice == 1) {
            checklistItem = ChecklistItem.createInstance("dc_tr_trailerName",
                    rowIdx++, this.mContext.getString(R.string.trailerNumber), ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                    (StringUtils.isEmpty(currTrailerNumber)) ? null : currTrailerNumber, true, null);
            checklistItem.setRefId("trailer:");
            tourStartChecklist.add(checklistItem);
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugDokumente",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFd]), true, null);
            tourStartChecklist.add(checklistItem);

            if (currTFd == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_fahrzeugausweis");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_transportlizenz");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_europaeischesUnfallprotokoll");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugausruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFa]), true, null);
            tourStartChecklist.add(checklistItem);

            if (currTFa == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fa_gueltigeFeuerloescher");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fa_unterlegekeil");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTLm]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTLm == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_spannset");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_spannset",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_hochstangen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_querstangen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFs]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTFs == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_niveaukontrolle");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_dieseltank");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_reifen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_reifen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beleuchtung");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs4), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_bremsanlage");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs5), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                // Same spelling rule as the truck id: lookup and new item must match character for
                // character.
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_t\u00fcrverschl\u00fcsse");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_t\u00fcrverschl\u00fcsse",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs6), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beschaedigungKarosserie");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs7), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                // Same rule as for the truck: the description row depends on the previous trailer
                // damage answer and sits right after the damage row.
                if (cItem != null && "true".equals(cItem.getValue())) {
                    ChecklistItem cItemInfo = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beschreibungBeschaedigung");
                    tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung",
                            rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage), ChecklistItem.ValueType.STRING,
                            (cItemInfo != null) ? cItemInfo.getValue() : null, true, null));
                }
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_reinigung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTRn]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTRn == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_rn_fzSauberkeit");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_rn1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            // The lookup only supplies the previous value. The variable is then reused for the new
            // item.
            cItemPhoto = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_photos");
            cItemPhoto = ChecklistItem.createInstance("dc_tr_photos",
                    rowIdx++, this.mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE,
                    (cItemPhoto != null) ? cItemPhoto.getValue() : null, false, null);
            // This refId is the tag passed to deleteFiles in the else branch below.
            cItemPhoto.setRefId("dc_trailer");
            cItemPhoto.setMaxEntries(3);
            tourStartChecklist.add(cItemPhoto);
        }
        else {
            // no trailer: drop the files stored for the trailer photos
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            // The string passed here equals the refId given to the trailer photo item in the
            // branch above, so keep the two equal. When no "FiSeMgr" component is registered,
            // nothing is deleted.
            if (fileSendMgr != null) fileSendMgr.deleteFiles("dc_trailer");
        }
        return tourStartChecklist;
    }
}
