package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;
import java.util.Set;

/**
 * Renderer that builds the tour start checklist on top of CargoFleetTourRenderer.
 */
class HartmannTourRenderer extends CargoFleetTourRenderer
{
    /**
     * Builds the tour start checklist. editedList holds the driver's current entries, and when it
     * is given, each selection is read back so a rebuilt list keeps the chosen values. When it is
     * null, every dropdown starts on its placeholder, the truck plate comes from licensePlate or
     * the asset name, and the trailer state depends on whether tractorUnit is empty. Item
     * positions are assigned in order and shift with the conditional items.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String licensePlate, String tractorUnit, ArrayList<ChecklistItem> editedList, Set<Integer> checkedItems, int mileage)
    {
        ArrayList<ChecklistItem> l = new ArrayList<>();

        // default vars
        String licensePlateEditText = licensePlate;
        int cabCleaned, sattelkupplung, lichttest, schaden = 0, tireState = 0, dichtigkeit = 0;
        // 1 preselects "available" and 2 preselects "not available" in the trailer dropdown. The
        // tractorUnit value also serves as the default trailer plate.
        int hasTrailer = !StringUtils.isEmpty(tractorUnit) ? 1 : 2;
        // trailerState starts at 1 or 2 and is only replaced by a selection of 1 or more, so it
        // never reaches 0.
        int trailerState = hasTrailer;
        // trailer values keep their defaults unless a trailer is available (trailerState == 1)
        int trailerLoaded, trailerCleaned, trailerType, trailerLocation = 0;
        int trailerArt = 0, trailerDamage = 0, trailerTireState = 0;
        String date_tuev = null, date_sp = null, otherLocationStr = null, trailerLicensePlate = tractorUnit, trailerCommentStr = null, stdComment = null;

        cabCleaned = sattelkupplung = lichttest = 0;
        trailerCleaned = trailerType = trailerLoaded = 0;

        boolean takePicOfBrokenLight = false;
        boolean takePicOfTrailerDamage = false;

        // Used only to delete photo files whose item is no longer shown. A null lookup skips the
        // deletion.
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

        if (editedList != null) {
            ChecklistItem tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_vehicleName");
            if (tmp != null && !StringUtils.isEmpty(tmp.getValue())) {
                licensePlateEditText = tmp.getValue();
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_cab_cleaning");
            cabCleaned = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            // Any value below 1 maps to 0, the placeholder row. This keeps the value usable as an
            // index into the grouped option arrays, and it means "nothing chosen".
            if (cabCleaned < 1)
                cabCleaned = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_sattelkupplung");
            sattelkupplung = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (sattelkupplung < 1)
                sattelkupplung = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_lichttest");
            lichttest = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (lichttest < 1)
                lichttest = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_date_tuev");
            date_tuev = tmp.getValue();
            // Empty dates become null, so the date picker gets no value instead of an empty
            // string.
            if (StringUtils.isEmpty(date_tuev)) {
                date_tuev = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_date_sp");
            date_sp = tmp.getValue();
            if (StringUtils.isEmpty(date_sp)) {
                date_sp = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_reifenzustand");
            tireState = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (tireState < 1)
                tireState = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_dichtigkeit");
            dichtigkeit = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (dichtigkeit < 1)
                dichtigkeit = 0;

            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_trailer");
            int trailerSelection = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            // Only a real selection overrides the preset. The placeholder keeps the state derived
            // from tractorUnit.
            if (trailerSelection >= 1)
                trailerState = trailerSelection;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_bem_schaden");
            stdComment = tmp != null ? tmp.getValue() : null;
            // Empty comments are normalised to null here. The emptiness checks that set the
            // required flags further down depend on this value.
            if (StringUtils.isEmpty(stdComment)) {
                stdComment = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_schaden");
            schaden = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);

            if (schaden < 1)
                schaden = 0;
            // damage reported or any check marked as not ok
            if (schaden == 1 ||
                    sattelkupplung == 2 ||
                    lichttest == 2 ||
                    tireState == 2 ||
                    dichtigkeit == 2) {
                // Cab cleaning is not part of this check. Only damage "Yes" or a value of 2 in one
                // of the four checks adds the truck photo and comment items.
                takePicOfBrokenLight = true;
            }

            // Trailer fields are read only when the trailer is marked available. Otherwise they
            // keep their 0 defaults and trailerLicensePlate stays at tractorUnit.
            if (trailerState == 1) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_trailerName");
                if (tmp != null && !StringUtils.isEmpty(tmp.getValue())) {
                    trailerLicensePlate = tmp.getValue();
                } else {
                    // An emptied plate field falls back to tractorUnit instead of staying blank.
                    trailerLicensePlate = tractorUnit;
                }
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_standort");
                trailerLocation = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerLocation < 1)
                    trailerLocation = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_other_standort");
                otherLocationStr = tmp != null ? tmp.getValue() : null;
                if (StringUtils.isEmpty(otherLocationStr)) {
                    otherLocationStr = null;
                }
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_beladen");
                trailerLoaded = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerLoaded < 1)
                    trailerLoaded = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_gereinigt");
                trailerCleaned = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerCleaned < 1)
                    trailerCleaned = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_art");
                trailerType = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerType < 1)
                    trailerType = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_art_check");
                trailerArt = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerArt < 1)
                    trailerArt = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_reifenzustand");
                trailerTireState = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerTireState < 1)
                    trailerTireState = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_schaden");
                trailerDamage = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerDamage < 1)
                    trailerDamage = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_bem_schaden");
                trailerCommentStr = tmp != null ? tmp.getValue() : null;
                if (StringUtils.isEmpty(trailerCommentStr)) {
                    trailerCommentStr = null;
                }

                // The trailer photo and comment are needed for reported trailer damage ("Yes") or
                // tire state 2. The preparation check (trailerArt) does not trigger them.
                if (trailerDamage == 1 ||
                        trailerTireState == 2) {
                    takePicOfTrailerDamage = true;
                }
            }
        }

        // Three variants of one option list, each with the "*" on a different entry. Index 0 is
        // the placeholder, index 2 is the value that counts as "not ok" in the photo checks below.
        String[] gerneralOptions_yes_no = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)
        };
        String[] gerneralOptions_yes_no_ok = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)
        };
        String[] gerneralOptions_yes_no_nok = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"
        };
        // String[] x[] is a String[][]. The row index is the selected dropdown index, and that row
        // carries the "*" on the chosen entry. Row 0 stars the placeholder, so the joined string
        // tells the dropdown which option is selected.
        String[] generalOptions_yes_no_selections_grouped[] = {
                gerneralOptions_yes_no,
                gerneralOptions_yes_no_ok,
                gerneralOptions_yes_no_nok
        };
        String[] yes_no_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.Yes),
                this.mContext.getString(R.string.No)
        };
        String[] yes_no_rot_selections = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.Yes) + "*",
                this.mContext.getString(R.string.No)
        };
        String[] yes_no_gruen_selections = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.Yes),
                this.mContext.getString(R.string.No) + "*"
        };
        String[] yes_no_selections_grouped[] = {
                yes_no_options,
                yes_no_rot_selections,
                yes_no_gruen_selections
        };
        String[] trailer_location_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_rot_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime*",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_grun_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein*",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_pink_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik*",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_gelb_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof*",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_braun_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim*",
                "Sonstiges"
        };
        String[] trailer_location_dunkel_blau_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges*"
        };
        String[] trailer_location_selections_grouped[] = {
                trailer_location_options,
                trailer_location_rot_selected,
                trailer_location_grun_selected,
                trailer_location_pink_selected,
                trailer_location_gelb_selected,
                trailer_location_braun_selected,
                trailer_location_dunkel_blau_selected
        };
        String[] trailer_type_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_rot_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)*",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_gruen_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)*",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_blau_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)*",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_schwartz_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)*"
        };
        String[] trailer_type_selections_grouped[] = {
                trailer_type_options,
                trailer_type_rot_selected,
                trailer_type_gruen_selected,
                trailer_type_blau_selected,
                trailer_type_schwartz_selected
        };
        String[] driver_reusable_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)
        };
        String[] driver_reusable_options_rot_selection = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)
        };
        String[] driver_reusable_options_grun_selection = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"
        };
        String[] driver_reusable_selections_grouped[] = {
                driver_reusable_options,
                driver_reusable_options_rot_selection,
                driver_reusable_options_grun_selection
        };

        String vehicleName = DriverTaskBase.getAssetName(1);

        // The edited plate wins. If it is empty, the asset name is shown.
        l.add(ChecklistItem.createInstance("dc_vehicleName", 0,
                this.mContext.getString(R.string.sl_hartmann_registration_number_truck),
                ChecklistItem.ValueType.STRING,
                StringUtils.isEmpty(licensePlateEditText) ? vehicleName : licensePlateEditText, true, null));
        l.add(ChecklistItem.createInstance("dc_cab_cleaning", 1,
                this.mContext.getString(R.string.hm_cab_cleaned),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[cabCleaned]), true, null));
        // The cab cleaning picture is always added, whatever cabCleaned says. Pictures already
        // taken are carried over from the edited list.
        ChecklistItem tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_cab_cleaning_pic");
        ChecklistItem tmpPic = ChecklistItem.createInstance("dc_cab_cleaning_pic", 2, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
        // The refId groups the stored pictures of this item, and at most 3 can be attached.
        tmpPic.setRefId("dc_cab");
        tmpPic.setMaxEntries(3);
        l.add(tmpPic);
        l.add(ChecklistItem.createInstance("dc_sattelkupplung", 3,
                this.mContext.getString(R.string.dc_sattelkupplung),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", generalOptions_yes_no_selections_grouped[sattelkupplung]), true, null));
        l.add(ChecklistItem.createInstance("dc_lichttest", 4,
                this.mContext.getString(R.string.dc_lichttest),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", generalOptions_yes_no_selections_grouped[lichttest]), true, null));
        l.add(ChecklistItem.createInstance("dc_date_tuev", 5,
                this.mContext.getString(R.string.sl_hartmann_tuv),
                ChecklistItem.ValueType.DATE_PICKER_FUTURE,
                date_tuev, true, null));
        l.add(ChecklistItem.createInstance("dc_date_sp", 6,
                this.mContext.getString(R.string.sl_hartmann_sp),
                ChecklistItem.ValueType.DATE_PICKER_FUTURE,
                date_sp, true, null));
        l.add(ChecklistItem.createInstance("dc_reifenzustand", 7,
                this.mContext.getString(R.string.dc_tire_state_visual),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[tireState]), true, null));
        l.add(ChecklistItem.createInstance("dc_dichtigkeit", 8,
                this.mContext.getString(R.string.dc_dichtigkeit),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[dichtigkeit]), true, null));


        ///// DAMAGE /////

        l.add(ChecklistItem.createInstance("dc_schaden", 9,
                this.mContext.getString(R.string.dc_damage_truck),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[schaden]), true, null));
        // Photo and comment are inserted only while damage is reported or a check is "not ok".
        // Otherwise the files stored under "dc_truck", the refId of the photo item, are deleted,
        // so photos taken for an earlier selection are dropped when the list is rebuilt.
        if (takePicOfBrokenLight) {
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_photos");
            String textTmp = null;
            if (tmp != null) {
                textTmp = tmp.getValue();
            }
            // The flags cross over. The photo item gets the comment's emptiness and the comment
            // item gets the photo's, so either a photo or a comment meets the requirement. Filling
            // one clears the requirement on the other when the list is rebuilt.
            boolean isTouched1 = StringUtils.isEmpty(textTmp);
            boolean isTouched2 = StringUtils.isEmpty(stdComment);
            tmpPic = ChecklistItem.createInstance("dc_photos", 10, this.mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE, textTmp, isTouched2, null);
            tmpPic.setRefId("dc_truck");
            // The truck damage photo item allows 4 entries, one more than the other picture items
            // here.
            tmpPic.setMaxEntries(4);
            l.add(tmpPic);
            l.add(ChecklistItem.createInstance("dc_bem_schaden", 11,
                    this.mContext.getString(R.string.comment),
                    ChecklistItem.ValueType.STRING, stdComment, isTouched1, null));
        } else {
            // note: we don't care about what files were taken. If we don't have damage/broken parts
            // we delete the pictures in any case.
            if (fileSendMgr != null) {
                fileSendMgr.deleteFiles("dc_truck");
            }
        }

        // Items after the truck damage block take consecutive positions, and every added item
        // bumps i. Example with no truck damage, a trailer available, location "Sonstiges" and the
        // trailer loaded: dc_trailer 10, dc_tr_trailerName 11, dc_tr_standort 12,
        // dc_tr_other_standort 13, dc_tr_beladen 14, dc_tr_beladen_pic 15, dc_tr_art 16,
        // dc_tr_reifenzustand 17, dc_tr_schaden 18.
        int i = 10;

        if (takePicOfBrokenLight) {
            // Skips positions 10 and 11, which dc_photos and dc_bem_schaden took above. Keep this
            // in step with the items added in that branch.
            i += 2;
        }


        ////// TRAILER /////

        l.add(ChecklistItem.createInstance("dc_trailer", i,
                this.mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", driver_reusable_selections_grouped[trailerState]), true, null));
        ++i;


        if (trailerState == 1) {
            l.add(ChecklistItem.createInstance("dc_tr_trailerName", i,
                    this.mContext.getString(R.string.sl_hartmann_license_plate_trailer),
                    ChecklistItem.ValueType.STRING,
                    StringUtils.isEmpty(trailerLicensePlate) ? null : trailerLicensePlate, true, null));
            ++i;

            l.add(ChecklistItem.createInstance("dc_tr_standort", i,
                    this.mContext.getString(R.string.dc_location),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailer_location_selections_grouped[trailerLocation]), true, null));
            ++i;

            // 6 is the index of "Sonstiges" in trailer_location_options. The free-text location is
            // only offered for that choice, and the entered text is kept in the edited list.
            if (trailerLocation == 6) {
                l.add(ChecklistItem.createInstance("dc_tr_other_standort", i,
                        this.mContext.getString(R.string.dc_location),
                        ChecklistItem.ValueType.STRING,
                        otherLocationStr, true, null));
                ++i;
            }

            l.add(ChecklistItem.createInstance("dc_tr_beladen", i,
                    this.mContext.getString(R.string.dc_trailer_loaded),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerLoaded]), true, null));
            ++i;
            // Index 1 is "Yes" in the yes/no options. A loaded trailer gets a picture of the load,
            // and an empty one gets the cleaning question plus a cleaning picture. The placeholder
            // adds neither.
            if (trailerLoaded == 1) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_beladen_pic");
                tmpPic = ChecklistItem.createInstance("dc_tr_beladen_pic", i, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
                tmpPic.setRefId("dc_tr_loaded");
                tmpPic.setMaxEntries(3);
                l.add(tmpPic);
                ++i;
            } else if (trailerLoaded == 2) { // trailer empty
                l.add(ChecklistItem.createInstance("dc_tr_gereinigt", i,
                        this.mContext.getString(R.string.hm_trailer_cleaned),
                        ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerCleaned]), true, null));
                ++i;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_gereinigt_pic");
                tmpPic = ChecklistItem.createInstance("dc_tr_gereinigt_pic", i, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
                tmpPic.setRefId("dc_tr_cleaning");
                tmpPic.setMaxEntries(3);
                l.add(tmpPic);
                ++i;
            }
            // note: second picture is only defined and allocated in one of the two ifs above
            // there is no common picture for loaded/unloaded
            l.add(ChecklistItem.createInstance("dc_tr_art", i,
                    this.mContext.getString(R.string.dc_trailer_type),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailer_type_selections_grouped[trailerType]), true, null));
            ++i;

            // preparation check for the selected trailer type, shown only for an empty trailer
            if (trailerType >= 1 && trailerLoaded == 2) {
                // The label holds HTML markup and differs per trailer type, while the answer
                // options are the shared general ones indexed by trailerArt.
                l.add(ChecklistItem.createInstance("dc_tr_art_check", i,
                        trailerType == 1 ? "<b>Trailer ist vollständig vorbereitet</b><br>Kühlaggregat 1 Stunde laufen lassen<br>4x Spannstangen" :
                                trailerType == 2 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 7,5m<br>2x Klemmbalken<br>2x Rollen 8mm Antirutschmatten<br>40x Kantenschoner<br>2x Zollschnur<br>24x Einsteckbretter/Spriegel" :
                                        trailerType == 3 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 9,5m<br>3x Klemmbalken<br>2x Rollen 8mm Antirutschmatten<br>40x Kantenschoner<br>2x Zollschnur<br>20x Spanngurte 9,5m<br>8x Einsteckbretter/Spriegel" :
                                                trailerType == 4 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 7,5m<br>2x Rollen 8mm Antirutschmatten<br>20x Metall-Kantenschoner<br>6x blaue Ketten<br>6x blaue Ratschen<br>6x Stützen (Einsteckrungen)<br>24x Zollschnur<br>24x Einsteckbretter/Spriegel" :
                                                        // this case should never appear, but anyway
                                                        "<b>Trailer ist vollständig vorbereitet</b><br>",
                        ChecklistItem.ValueType.DROPDOWN_ADVANCED,
                        TextUtils.join(",", generalOptions_yes_no_selections_grouped[trailerArt]), true, null));
                ++i;
            }

            l.add(ChecklistItem.createInstance("dc_tr_reifenzustand", i,
                    this.mContext.getString(R.string.dc_tire_state_visual),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[trailerTireState]), true, null));
            ++i;
            l.add(ChecklistItem.createInstance("dc_tr_schaden", i,
                    this.mContext.getString(R.string.dc_damage_trailer),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerDamage]), true, null));
            ++i;
            // Mirrors the truck damage block. When photos are not needed, files stored under
            // "dc_trailer" are deleted.
            if (takePicOfTrailerDamage) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_photos");
                String textTmp = null;
                if (tmp != null) {
                    textTmp = tmp.getValue();
                }
                boolean isTouched1 = StringUtils.isEmpty(textTmp);
                boolean isTouched2 = StringUtils.isEmpty(trailerCommentStr);
                tmpPic = ChecklistItem.createInstance("dc_tr_photos", i, this.mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE, textTmp, isTouched2, null);
                tmpPic.setRefId("dc_photos_trailer");
                tmpPic.setMaxEntries(3);
                l.add(tmpPic);
                ++i;
                // the comment is required if no photo was taken
                l.add(ChecklistItem.createInstance("dc_tr_bem_schaden", i,
                        this.mContext.getString(R.string.comment),
                        ChecklistItem.ValueType.STRING, trailerCommentStr, isTouched1, null));
            } else {
                if (fileSendMgr != null) {
                    fileSendMgr.deleteFiles("dc_trailer");
                }
            }
        } else {
            // With no trailer available, the same deletion runs, so no trailer files remain from
            // an earlier "available" selection.
            if (fileSendMgr != null) {
                fileSendMgr.deleteFiles("dc_trailer");
            }
        }
        return l;
    }

}
