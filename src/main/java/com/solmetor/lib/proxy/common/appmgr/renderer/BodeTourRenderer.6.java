package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the Bode tour start checklist on top of CargoFleetTourRenderer, pre-filling each item
 * from the answers held in a pretrip list.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {

    /**
     * Decides whether the cooling confirmation item is shown. Null counts as no match.
     */
    private Integer tourType = null;

    /**
     * Returns a new list in display order. Positions 0..13 are fixed; everything after is numbered
     * by a running counter. pretrip may be null, in which case only the caller's trailerName
     * pre-fills anything. showTankItems adds six seal dropdowns before the comment.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String trailerName, ArrayList<ChecklistItem> pretrip,
                                                                             boolean showTankItems, String huDate, String spDate) {
        ArrayList<ChecklistItem> cl = new ArrayList<>();

        IFileSendMgr fiseMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

        String trailer = trailerName;
        String containerNr = null;
        String receiptDate = null;
        String hu = null;
        String sp = null;
        String aufbauDate = null;
        String innenreinigung = null;
        String raumluft = null;
        String tireBrand = null;
        String treadDepth = null;
        String errorCodes = null;
        int fuelIdx = 0;
        int ladungsSicherung = 0;
        int schadenIdx = 0;
        String damageFrontWall = null;
        String protection = null;
        String socket = null;
        String coupling = null;
        String fuelTank = null;
        String sidePanel = null;
        String tires = null;
        String mudGuard = null;
        String spare = null;
        String storage = null;
        String tensioner = null;
        String sideTarp = null;
        String rope = null;
        String wheelChocks = null;
        String rearPanel = null;
        String doors = null;
        String doorlock = null;
        String doorStop = null;
        String rearLights = null;
        String positionLights = null;
        String sideLights = null;
        String underrunPROTECTION = null;
        String lampBracket = null;
        int sealIdx = 0;
        String sealNr = null;
        String coolingTemp = null;
        int domeSealIdx = 0;
        int rearSealIdx = 0;
        int connectionCouplingIdx = 0;
        int housingAccessoriesIdx = 0;
        int airSupplyIdx = 0;
        int feedingHoseIdx = 0;
        String comment = null;
        int locationIdx = 0;

        // With a null pretrip every field keeps its initial value. All dropdown indexes stay 0, so
        // none of the conditional blocks further down add items. hu and sp stay null rather than
        // taking huDate and spDate.
        if (pretrip != null) {
            // The pretrip name replaces trailerName only when the item exists and is non-empty. A
            // missing item also leaves the trailerName passed in.
            ChecklistItem trailerNameItem = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_trailerName");
            if (trailerNameItem != null) {
                trailer = trailerNameItem.getValue();
                if (StringUtils.isEmpty(trailer)) {
                    trailer = trailerName;
                }
            }

            containerNr = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_containernummer").getValue();
            if (StringUtils.isEmpty(containerNr)) {
                containerNr = null;
            }

            receiptDate = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_date_uebernahme").getValue();
            if (StringUtils.isEmpty(receiptDate)) {
                receiptDate = null;
            }

            // Every dropdown index read from pretrip goes through the same clamp: anything below 1
            // becomes 0, the row whose first option carries the "*". Only the lower bound is
            // clamped, so an index must still fit the row count of the table it is used with
            // later.
            locationIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_standort"));
            if (locationIdx < 1) {
                locationIdx = 0;
            }

            ChecklistItem item;
            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_hu");
            // hu and sp fall back to the caller's huDate and spDate when pretrip holds no value.
            // The other text fields fall back to null instead.
            hu = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(hu)) {
                hu = huDate;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_sp");
            sp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sp)) {
                sp = spDate;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_aufbau");
            if (item != null) {
                aufbauDate = item.getValue();
                if (StringUtils.isEmpty(aufbauDate)) {
                    aufbauDate = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_innenreinigung");
            if (item != null) {
                innenreinigung = item.getValue();
                if (StringUtils.isEmpty(innenreinigung)) {
                    innenreinigung = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_raumluft");
            if (item != null) {
                raumluft = item.getValue();
                if (StringUtils.isEmpty(raumluft)) {
                    raumluft = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_reifenhersteller");
            tireBrand = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tireBrand)) {
                tireBrand = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_profiltiefe");
            treadDepth = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(treadDepth)) {
                treadDepth = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_fehlercodes");
            errorCodes = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(errorCodes)) {
                errorCodes = null;
            }

            fuelIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_dieselstand"));
            if (fuelIdx < 1) {
                fuelIdx = 0;
            }

            ladungsSicherung = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_ladungssicherungsmaterial"));
            if (ladungsSicherung < 1) {
                ladungsSicherung = 0;
            }

            schadenIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage"));
            if (schadenIdx < 1) {
                schadenIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_stirnwand");
            damageFrontWall = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(damageFrontWall)) {
                damageFrontWall = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_schutz");
            protection = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(protection)) {
                protection = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_steckdosen");
            socket = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(socket)) {
                socket = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_kupplung");
            coupling = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(coupling)) {
                coupling = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_Kraftstofftank");
            fuelTank = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(fuelTank)) {
                fuelTank = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_plane");
            sidePanel = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sidePanel)) {
                sidePanel = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_reifen");
            tires = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tires)) {
                tires = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_kotfluegel");
            mudGuard = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(mudGuard)) {
                mudGuard = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_stuetzwinden");
            spare = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(spare)) {
                spare = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_unterfahrschutz");
            StringUtils.isEmpty(item != null ? item.getValue() : null);

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_staukiste");
            storage = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(storage)) {
                storage = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_planenspanner");
            tensioner = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tensioner)) {
                tensioner = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_planenspanner_seite");
            sideTarp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sideTarp)) {
                sideTarp = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_zollseil");
            rope = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rope)) {
                rope = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_unterlegkeile");
            wheelChocks = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(wheelChocks)) {
                wheelChocks = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_rueckwand");
            rearPanel = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rearPanel)) {
                rearPanel = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tueren");
            doors = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doors)) {
                doors = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tuerverschluesse");
            doorlock = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doorlock)) {
                doorlock = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tuerfeststeller");
            doorStop = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doorStop)) {
                doorStop = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_heckleuchten");
            rearLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rearLights)) {
                rearLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_positionsleuchten");
            positionLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(positionLights)) {
                positionLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_seitenmarkierungsleuchten");
            sideLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sideLights)) {
                sideLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_unterfahrschutz");
            underrunPROTECTION = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(underrunPROTECTION)) {
                underrunPROTECTION = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_leuchtentraeger");
            lampBracket = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(lampBracket)) {
                lampBracket = null;
            }

            sealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_plombe"));
            if (sealIdx < 1) {
                sealIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe");
            sealNr = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sealNr)) {
                sealNr = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_confirm_cooling");
            coolingTemp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(coolingTemp)) {
                coolingTemp = null;
            }

            domeSealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_domdeckeldichtung"));
            if (domeSealIdx < 1) {
                domeSealIdx = 0;
            }

            rearSealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_dichtungen"));
            if (rearSealIdx < 1) {
                rearSealIdx = 0;
            }

            connectionCouplingIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_anschlusskupplungen"));
            if (connectionCouplingIdx < 1) {
                connectionCouplingIdx = 0;
            }

            housingAccessoriesIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_zuebehoer_dichtungen"));
            if (housingAccessoriesIdx < 1) {
                housingAccessoriesIdx = 0;
            }

            airSupplyIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_schlauch_dichtungen"));
            if (airSupplyIdx < 1) {
                airSupplyIdx = 0;
            }

            feedingHoseIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_foederschlauch"));
            if (feedingHoseIdx < 1) {
                feedingHoseIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_comment");
            comment = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(comment)) {
                comment = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_date");
            StringUtils.isEmpty(item != null ? item.getValue() : null);
        }

        // Each dropdown table holds one row per possible selection. Row i repeats the full option
        // list with "*" appended to option i, so the row index is also the selected index. For
        // index 1 the joined value reads "<option 0>,<option 1>*,<option 2>". This table serves
        // the load-securing item and the six tank seal items, so their indexes must lie in 0..2.
        String[][] dropdownVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"},
        };

        cl.add(ChecklistItem.createInstance("dc_tr_trailerName", 0, mContext.getString(R.string.sl_bode_trailer_registration_number), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(trailer) ? null : trailer, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_containernummer", 1, mContext.getString(R.string.sl_bode_container_number), ChecklistItem.ValueType.STRING_ADVANCED, StringUtils.isEmpty(containerNr) ? null : containerNr, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_date_uebernahme", 2, mContext.getString(R.string.sl_bode_date_transfer), ChecklistItem.ValueType.DATE_TIME_PICKER, StringUtils.isEmpty(receiptDate) ? null : receiptDate, true, null));

        String[][] standortVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai*", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai*", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL*", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg*", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte*", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen*", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg*", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6*"},
        };
        // The options are joined with commas, so no label may contain a comma or the list would
        // split into different entries. locationIdx must lie in 0..8, the nine rows of
        // standortVals; only its lower bound is clamped above.
        cl.add(ChecklistItem.createInstance("dc_tr_standort", 3, mContext.getString(R.string.sl_bode_location), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", standortVals[locationIdx]), true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_hu", 4, mContext.getString(R.string.bode_hu_date), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(hu) ? null : hu, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_sp", 5, mContext.getString(R.string.bode_sp_date), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(sp) ? null : sp, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_aufbau", 6, mContext.getString(R.string.sl_bode_examination_validity), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(aufbauDate) ? null : aufbauDate, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_innenreinigung", 7, mContext.getString(R.string.sl_bode_next_clean), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(innenreinigung) ? null : innenreinigung, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_raumluft", 8, mContext.getString(R.string.sl_bode_cleaning_ventilation), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(raumluft) ? null : raumluft, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_reifenhersteller", 9, mContext.getString(R.string.sl_bode_tyre_manufacturer), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(tireBrand) ? null : tireBrand, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_profiltiefe", 10, mContext.getString(R.string.sl_bode_tread_depth), ChecklistItem.ValueType.INTEGER, StringUtils.isEmpty(treadDepth) ? null : treadDepth, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_fehlercodes", 11, mContext.getString(R.string.sl_bode_errorcodes), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(errorCodes) ? null : errorCodes, false, null));

        // Six rows, so fuelIdx must lie in 0..5. Row 1 marks full and row 5 marks empty.
        String[][] dieselVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.fuel_full), "75%", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full) + "*", "75%", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%*", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%*", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%", "25%*", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%", "25%", mContext.getString(R.string.fuel_empty) + "*"},
        };

        // Row 0 selects the placeholder, row 1 Yes and row 2 No. schadenIdx and sealIdx are
        // compared against these rows below.
        String[][] yesNoVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.Yes), mContext.getString(R.string.No)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.Yes) + "*", mContext.getString(R.string.No)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.Yes), mContext.getString(R.string.No) + "*"},
        };

        cl.add(ChecklistItem.createInstance("dc_tr_dieselstand", 12, mContext.getString(R.string.sl_bode_diesel_level), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dieselVals[fuelIdx]), true, null));

        // The label is HTML: a bold heading followed by twelve lines, each ended by a line break,
        // the last one included.
        String ladungStr = "<b>" + mContext.getString(R.string.sl_bode_load_securing_equipment) + "</b><br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_1) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_2) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_3) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_4) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_5) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_6) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_7) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_8) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_9) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_10) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_11) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_12) + "<br>";

        cl.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmaterial", 13, ladungStr, ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[ladungsSicherung]), true, null));

        // positions of the following items depend on which optional items are shown
        int pos = 14;
        // From position 14 on, items take running positions, so later positions shift with the
        // optional blocks. With none of them shown, dc_tr_damage is 14 and dc_tr_plombe is 15.
        // With the missing-material picture and all 24 damage items shown, dc_tr_damage is 15 and
        // dc_tr_plombe is 40. Index 2 is the third row of dropdownVals. This block only runs when
        // pretrip was given, because the index is 0 otherwise.
        if (ladungsSicherung == 2) {
            ChecklistItem missingItem = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_missing_ladungssicherungsmaterial_pic");
            // The picture is pre-filled from the pretrip picture with the same id. It is tied to
            // refId "dc_missing" and limited to 3 entries.
            ChecklistItem item = ChecklistItem.createInstance("dc_tr_missing_ladungssicherungsmaterial_pic", pos++, null, ChecklistItem.ValueType.PICTURE, missingItem != null ? missingItem.getValue() : null, true, null);
            item.setRefId("dc_missing");
            item.setMaxEntries(3);
            cl.add(item);
        }

        cl.add(ChecklistItem.createInstance("dc_tr_damage", pos++, mContext.getString(R.string.sl_bode_damages), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yesNoVals[schadenIdx]), true, null));

        // Index 1 is the Yes row of yesNoVals. Only then are the 24 damage flags listed, each
        // pre-filled with the value read from pretrip, or null when that was blank.
        if (schadenIdx == 1) {
            cl.add(ChecklistItem.createInstance("dc_tr_damage_stirnwand", pos++, mContext.getString(R.string.sl_bode_damage_front_wall), ChecklistItem.ValueType.BOOLEAN, damageFrontWall, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_schutz", pos++, mContext.getString(R.string.sl_bode_damage_cover), ChecklistItem.ValueType.BOOLEAN, protection, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_steckdosen", pos++, mContext.getString(R.string.sl_bode_damage_sockets), ChecklistItem.ValueType.BOOLEAN, socket, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_kupplung", pos++, mContext.getString(R.string.sl_bode_damage_coupling_heads), ChecklistItem.ValueType.BOOLEAN, coupling, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_Kraftstofftank", pos++, mContext.getString(R.string.sl_bode_damage_fuel_tank), ChecklistItem.ValueType.BOOLEAN, fuelTank, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_plane", pos++, mContext.getString(R.string.sl_bode_damage_side_panel), ChecklistItem.ValueType.BOOLEAN, sidePanel, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_reifen", pos++, mContext.getString(R.string.sl_bode_damage_tyres), ChecklistItem.ValueType.BOOLEAN, tires, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_kotfluegel", pos++, mContext.getString(R.string.sl_bode_damage_mudguard), ChecklistItem.ValueType.BOOLEAN, mudGuard, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_stuetzwinden", pos++, mContext.getString(R.string.sl_bode_damage_support_jacks), ChecklistItem.ValueType.BOOLEAN, spare, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_unterfahrschutz", pos++, mContext.getString(R.string.sl_bode_damage_side_underrun_protection), ChecklistItem.ValueType.BOOLEAN, underrunPROTECTION, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_staukiste", pos++, mContext.getString(R.string.sl_bode_damage_storage_box), ChecklistItem.ValueType.BOOLEAN, storage, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_planenspanner", pos++, mContext.getString(R.string.sl_bode_damage_tensioner), ChecklistItem.ValueType.BOOLEAN, tensioner, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_planenspanner_seite", pos++, mContext.getString(R.string.sl_bode_damage_side_tarpauline_tension), ChecklistItem.ValueType.BOOLEAN, sideTarp, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_zollseil", pos++, mContext.getString(R.string.sl_bode_damage_rope), ChecklistItem.ValueType.BOOLEAN, rope, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_unterlegkeile", pos++, mContext.getString(R.string.sl_bode_damage_wheel_chocks), ChecklistItem.ValueType.BOOLEAN, wheelChocks, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_rueckwand", pos++, mContext.getString(R.string.sl_bode_damage_back_panel), ChecklistItem.ValueType.BOOLEAN, rearPanel, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tueren", pos++, mContext.getString(R.string.sl_bode_damage_doors), ChecklistItem.ValueType.BOOLEAN, doors, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tuerverschluesse", pos++, mContext.getString(R.string.sl_bode_damage_door_lock), ChecklistItem.ValueType.BOOLEAN, doorlock, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tuerfeststeller", pos++, mContext.getString(R.string.sl_bode_damage_door_stop), ChecklistItem.ValueType.BOOLEAN, doorStop, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_heckleuchten", pos++, mContext.getString(R.string.sl_bode_damage_rear_lights), ChecklistItem.ValueType.BOOLEAN, rearLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_positionsleuchten", pos++, mContext.getString(R.string.sl_bode_damage_position_lights), ChecklistItem.ValueType.BOOLEAN, positionLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_seitenmarkierungsleuchten", pos++, mContext.getString(R.string.sl_bode_damage_side_marker), ChecklistItem.ValueType.BOOLEAN, sideLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_unterfahrschutz", pos++, mContext.getString(R.string.sl_bode_damage_underrun_protection), ChecklistItem.ValueType.BOOLEAN, underrunPROTECTION, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_leuchtentraeger", pos++, mContext.getString(R.string.sl_bode_damage_lamp_bracket), ChecklistItem.ValueType.BOOLEAN, lampBracket, false, null));
        }

        cl.add(ChecklistItem.createInstance("dc_tr_plombe", pos++, mContext.getString(R.string.sl_bode_seal), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", yesNoVals[sealIdx]), true, null));

        // Index 1 is Yes. Only then are the seal number and a seal picture added, each taking a
        // position. This is reachable only with a non-null pretrip, since sealIdx is 0 otherwise.
        if (sealIdx == 1) {
            ChecklistItem item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe");
            cl.add(ChecklistItem.createInstance("dc_tr_nr_plombe", pos++, mContext.getString(R.string.sl_bode_seal_number), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(sealNr) ? null : sealNr, true, null));
            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe_pic");
            // The seal picture is pre-filled from pretrip, tied to refId "dc_plombe" and limited
            // to 3 entries.
            item = ChecklistItem.createInstance("dc_tr_nr_plombe_pic", pos++, mContext.getString(R.string.sl_bode_seal_picture), ChecklistItem.ValueType.PICTURE, item != null ? item.getValue() : null, true, null);
            item.setRefId("dc_plombe");
            item.setMaxEntries(3);
            cl.add(item);
        }

        // The null check must come first: comparing the Integer field with an int unboxes it,
        // which throws on null. A null tourType, or any value outside 1012..1015, leaves out the
        // cooling confirmation item.
        if (tourType != null && (tourType == 1012 || tourType == 1013 || tourType == 1014 || tourType == 1015)) {
            cl.add(ChecklistItem.createInstance("dc_tr_confirm_cooling", pos++, mContext.getString(R.string.sl_bode_confirmation_cooling_temp), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(coolingTemp) ? null : coolingTemp, true, null));
        }

        // The six tank seal dropdowns all use dropdownVals. Each takes one position, so the
        // comment, date and signature move down by six when they are shown.
        if (showTankItems) {
            cl.add(ChecklistItem.createInstance("dc_tr_domdeckeldichtung", pos++, mContext.getString(R.string.sl_bode_dome_cover), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[domeSealIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_dichtungen", pos++, mContext.getString(R.string.sl_bode_seal_rear), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[rearSealIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_anschlusskupplungen", pos++, mContext.getString(R.string.sl_bode_seals_connection_coupling), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[connectionCouplingIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_zuebehoer_dichtungen", pos++, mContext.getString(R.string.sl_bode_seals_housing_accessories), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[housingAccessoriesIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_schlauch_dichtungen", pos++, mContext.getString(R.string.sl_bode_seals_air_supply), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[airSupplyIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_foederschlauch", pos++, mContext.getString(R.string.sl_bode_feeding_hose), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[feedingHoseIdx]), true, null));
        }

        cl.add(ChecklistItem.createInstance("dc_tr_comment", pos++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(comment) ? null : comment, false, null));

        // The date item always gets the current date in dd.MM.yyyy form, in the default time zone
        // and locale, and never the value read from pretrip.
        Date curDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String dateStr = sdf.format(curDate);
        cl.add(ChecklistItem.createInstance("dc_tr_date", pos++, mContext.getString(R.string.date), ChecklistItem.ValueType.DATE_PICKER, dateStr, true, null));
        // The signature uses pos without incrementing it, so it is always the final item. It
        // starts empty on every build.
        ChecklistItem sigItem = ChecklistItem.createInstance("dc_tr_signature", pos, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true, null);
        sigItem.setRefId("dc_signature");
        cl.add(sigItem);

        return cl;
    }
}
