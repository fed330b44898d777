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

/**
 * Tour renderer that adds the problem checklist and the dropdown-driven tour start checklist on
 * top of CargoFleetTourRenderer.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds the three-item problem checklist: reason dropdown, notes and up to three photos. If
     * DocTp or its "164" entry is missing, the error is only logged and refId stays empty. The
     * photo refId then becomes "prob_" instead of, say, "prob_A1" for a value "A1".
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList itt) {
        String refId = "";
        try {
            refId = ((FvDataList) itt.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("LeclercTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }

        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The "*" suffix marks the preselected entry, the same convention the option arrays below
        // use. Here the first reason starts selected.
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*,"
                + mContext.getString(R.string.lc_shipment_refused) + ","
                + mContext.getString(R.string.lc_shipment_defective) + ","
                + mContext.getString(R.string.lc_misc);
        checklist.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasons, false));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photoItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        photoItem.setRefId("prob_" + refId);
        photoItem.setMaxEntries(3);
        checklist.add(photoItem);
        return checklist;
    }

    /**
     * Does nothing unless both arguments are non-null. The task context is updated only if one is
     * registered under the task's unique id, but the task gets the list either way. Synchronized
     * so that concurrent callers do not interleave the two updates.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> cl, Task task) {
        if (cl != null && task != null) {
            String uniqueId = task.getUniqueId();
            TaskContext tc = mState.taskContexts.get(uniqueId);
            if (tc != null) {
                tc.setCheckList(cl, false);
            }
            task.setChecklist(cl);
        }
    }

    /**
     * True only for a non-null task whose unique id ends with "/TourStart", and only for ids whose
     * value decides which items createTourStartChecklist adds. These are the section dropdowns,
     * the trailer dropdown and the body-damage checkbox. Suffixes match both prefixes, e.g.
     * "_fahrzeugDokumente" covers dc_fahrzeugDokumente and dc_tr_fahrzeugDokumente, and
     * "_fs_beschaedigungKarosserie" covers dc_fs_ and dc_tr_fs_. ciId must not be null. A new item
     * that adds or removes other items needs its suffix here too.
     */
    private static boolean requiresDepCheckUpdate(Task chkTask, String ciId) {
        return chkTask != null &&
                chkTask.getUniqueId().endsWith("/TourStart") &&
                (ciId.endsWith("_fahrzeugDokumente") ||
                        ciId.endsWith("_fahrzeugausruestung") ||
                        ciId.endsWith("_ladungssicherungsmittel") ||
                        ciId.endsWith("_fahrzeugSichtpruefung") ||
                        ciId.endsWith("_reinigung") ||
                        ciId.endsWith("dc_trailer") ||
                        ciId.endsWith("_fs_beschaedigungKarosserie"));
    }

    /**
     * Rebuilds the tour start checklist from the given numbers and the previous item list. Answers
     * are carried over by item id, so an id used here must match the id it is read back under, or
     * the answer is lost on the next rebuild. Detail items of a section appear only while its
     * dropdown is at index 2. Trailer sections appear only while the trailer dropdown is at index
     * 1.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String vehicleNr, String trailerNr, ArrayList<ChecklistItem> clItems) {
        int savedFzDokIdx = 0;
        int savedFahrzeugausIdx = 0;
        int savedLadungssicherungIdx = 0;
        int savedFahrzeugSptIdx = 0;
        // without a stored selection, trailer availability follows the given trailer nr
        int savedTrailerIdx = StringUtils.isEmpty(trailerNr) ? 2 : 1;
        int savedTrailerDocIdx = 0;
        int savedTrailerAusrIdx = 0;
        int savedTrailerLadSichIdx = 0;
        int savedTrailerSptIdx = 0;
        int savedTrailerReinigungIdx = 0;

        String savedMileage = null;
        String savedVehicleNr = vehicleNr;
        String savedTrailerNr = trailerNr;
        // Each holds the previous answer for one detail item. It stays null when no earlier item
        // exists, so the new item starts empty.
        String savedFzAusweis = null, savedFzPruefBericht = null, savedVersKarte = null, savedLeerfahrtenBew = null;
        String savedEuropaeischesProt = null, savedAdrAusruestung = null, savedWarnweste = null, savedFeuerloescherGueltig = null;
        String savedUnterlegkeil = null, savedPannendreieck = null, savedVerbandskasten = null, savedTachographRollen = null;
        String savedWinterAusruestung = null, savedSpannset = null, savedHochstangen = null, savedQuerstangen = null;
        String savedNiveauKontrolle = null, savedDieseltank = null, savedAdblueTank = null, savedReifen = null;
        String savedBeleuchtung = null, savedBremsanlage = null, savedTuerverschluesse = null, savedBeschaedigungKarosserie = null;
        String savedDamageDescription = null, savedFzSauberkeit = null, savedLaderaum = null;
        String savedTrFzAusweis = null, savedTrTransportLicence = null, savedTrEuropProt = null;
        String savedTrFeuerloescherGueltig = null, savedTrUnterlegkeil = null, savedTrSpannset = null, savedTrHochstangen = null;
        String savedTrQuerstangen = null, savedTrNiveauKontrolle = null, savedTrDieseltank = null, savedTrReifen = null, savedTrBeleuchtung = null;
        String savedTrBremsanlage = null, savedTrTuerverschluesse = null, savedTrBeschaedigungKarosserie = null, savedTrBeschreibungBeschaedigung = null;
        String savedTrFzSauberkeit = null;

        // A null clItems means a first build. Every saved value then keeps the default set above,
        // and dropdowns start at the placeholder.
        if (clItems != null) {
            ChecklistItem vItem = ChecklistItemHelper.getItemFromList(clItems, "dc_vehicleName");
            if (vItem != null && !StringUtils.isEmpty(vItem.getValue())) {
                savedVehicleNr = vItem.getValue(); // get former chosen vehicle nr
            }
            int selectedTrailerIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_trailer"));
            // Only a stored choice of 1 or higher overrides the default. The placeholder 0, and
            // any lower value, keeps the choice derived from trailerNr. After this,
            // savedTrailerIdx is never 0.
            if (selectedTrailerIdx >= 1) savedTrailerIdx = selectedTrailerIdx;
            // A stored trailer number is reused only while the trailer is available. Otherwise the
            // trailerNr argument stays.
            if (savedTrailerIdx == 1) {
                ChecklistItem trItem = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_trailerName");
                if (trItem != null && !StringUtils.isEmpty(trItem.getValue())) {
                    savedTrailerNr = trItem.getValue(); // get former chosen trailer nr
                }
            }
            savedFzDokIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugDokumente"));
            // Anything below 1 becomes 0, the placeholder option. The index later picks one of
            // three option arrays, so it has to lie between 0 and 2.
            if (savedFzDokIdx < 1) savedFzDokIdx = 0;
            savedFahrzeugausIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugausruestung"));
            if (savedFahrzeugausIdx < 1) savedFahrzeugausIdx = 0;
            savedLadungssicherungIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_ladungssicherungsmittel"));
            if (savedLadungssicherungIdx < 1) savedLadungssicherungIdx = 0;
            savedFahrzeugSptIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugSichtpruefung"));
            if (savedFahrzeugSptIdx < 1) savedFahrzeugSptIdx = 0;
            savedTrailerDocIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugDokumente"));
            if (savedTrailerDocIdx < 1) savedTrailerDocIdx = 0;
            savedTrailerAusrIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugausruestung"));
            if (savedTrailerAusrIdx < 1) savedTrailerAusrIdx = 0;
            savedTrailerLadSichIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_ladungssicherungsmittel"));
            if (savedTrailerLadSichIdx < 1) savedTrailerLadSichIdx = 0;
            savedTrailerSptIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugSichtpruefung"));
            if (savedTrailerSptIdx < 1) savedTrailerSptIdx = 0;
            savedTrailerReinigungIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_reinigung"));
            if (savedTrailerReinigungIdx < 1) savedTrailerReinigungIdx = 0;
        }


        ArrayList<ChecklistItem> clist = new ArrayList<>();

        // Vehicle Nr.
        ChecklistItem item = ChecklistItem.createInstance("dc_vehicleName", 0, mContext.getString(R.string.vehicleNumber),
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(savedVehicleNr) ? null : savedVehicleNr, true, null);
        item.setRefId("truck:");
        clist.add(item);

        // Mileage
        ChecklistItem milItem = ChecklistItemHelper.getItemFromList(clItems, "dc_mileageInKm");
        if (milItem != null) {
            savedMileage = milItem.getValue();
        }
        clist.add(ChecklistItem.createInstance("dc_mileageInKm", 1, mContext.getString(R.string.mileageInKm),
                ChecklistItem.ValueType.INTEGER, savedMileage, false, null));

        // Positions follow the order of addition, so every expanded block shifts all later items.
        // With every section at 0 and no trailer: dc_fahrzeugDokumente 2, dc_fahrzeugausruestung
        // 3, dc_ladungssicherungsmittel 4, dc_fahrzeugSichtpruefung 5, dc_photos 6, dc_trailer 7.
        int idx = 2;

        // Dokumente im Fahrzeug
        String[] dwnOptions1 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_1),
                mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dwnOptions2 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dwnOptions3 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_1),
                mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"};
        // Array i stars option i, and the index selects the array passed as the item value. For
        // index 1 the joined value is option0,option1*,option2. The option list travels as one
        // comma-separated string.
        String[][] dwnOptions = new String[][]{dwnOptions1, dwnOptions2, dwnOptions3 };
        clist.add(ChecklistItem.createInstance("dc_fahrzeugDokumente", idx++, mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fd_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFzDokIdx]), true, null));
        // Index 2 expands the section into single yes/no checks. Each one reuses its earlier value
        // by id.
        if (savedFzDokIdx == 2) {

            // Fahrzeugausweis
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_fahrzeugausweis");
            if (clItem2 != null) {
                savedFzAusweis = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis", idx++, mContext.getString(R.string.drvtask_lc_dc_fd1),
                    ChecklistItem.ValueType.BOOLEAN, savedFzAusweis, false, null));

            // Tachoprüfbericht
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_tachopruefbericht");
            if (clItem2 != null) {
                savedFzPruefBericht = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht", idx++, mContext.getString(R.string.drvtask_lc_dc_fd2),
                    ChecklistItem.ValueType.BOOLEAN, savedFzPruefBericht, false, null));

            // Versicherungskarte
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_grueneVersicherungskarte");
            if (clItem2 != null) {
                savedVersKarte = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte", idx++, mContext.getString(R.string.drvtask_lc_dc_fd3),
                    ChecklistItem.ValueType.BOOLEAN, savedVersKarte, false, null));

            // Leerfahrtenbewilligung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_leerfahrtenbewilligung");
            if (clItem2 != null) {
                savedLeerfahrtenBew = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung", idx++, mContext.getString(R.string.drvtask_lc_dc_fd4),
                    ChecklistItem.ValueType.BOOLEAN, savedLeerfahrtenBew, false, null));

            // Europäisches Unfallprotokoll
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_europaeischesUnfallprotokoll");
            if (clItem2 != null) {
                savedEuropaeischesProt = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll", idx++, mContext.getString(R.string.drvtask_lc_dc_fd5),
                    ChecklistItem.ValueType.BOOLEAN, savedEuropaeischesProt, false, null));
        }

        // Fahrzeugausruestung
        clist.add(ChecklistItem.createInstance("dc_fahrzeugausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fa_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFahrzeugausIdx]), true, null));
        // Same expansion rule: only index 2 adds the equipment checks.
        if (savedFahrzeugausIdx == 2) {

            // ADR-Ausrüstung
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_adrAusruestung");
            if (clItem2 != null) {
                savedAdrAusruestung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa1),
                    ChecklistItem.ValueType.BOOLEAN, savedAdrAusruestung, false, null));

            // Warnweste
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_warnweste");
            if (clItem2 != null) {
                savedWarnweste = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_warnweste", idx++, mContext.getString(R.string.drvtask_lc_dc_fa2),
                    ChecklistItem.ValueType.BOOLEAN, savedWarnweste, false, null));

            // gültiger Feuerlöscher
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_gueltigeFeuerloescher");
            if (clItem2 != null) {
                savedFeuerloescherGueltig = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher", idx++, mContext.getString(R.string.drvtask_lc_dc_fa3),
                    ChecklistItem.ValueType.BOOLEAN, savedFeuerloescherGueltig, false, null));

            // Unterlegkeil
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_unterlegekeil");
            if (clItem2 != null) {
                savedUnterlegkeil = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil", idx++, mContext.getString(R.string.drvtask_lc_dc_fa4),
                    ChecklistItem.ValueType.BOOLEAN, savedUnterlegkeil, false, null));

            // Pannendreieck
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_pannendreieck");
            if (clItem2 != null) {
                savedPannendreieck = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_pannendreieck", idx++, mContext.getString(R.string.drvtask_lc_dc_fa5),
                    ChecklistItem.ValueType.BOOLEAN, savedPannendreieck, false, null));

            // Verbandskasten
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_verbandskasten");
            if (clItem2 != null) {
                savedVerbandskasten = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_verbandskasten", idx++, mContext.getString(R.string.drvtask_lc_dc_fa6),
                    ChecklistItem.ValueType.BOOLEAN, savedVerbandskasten, false, null));

            // Tachographen-Ersatzrollen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_tachographErsatzrollen");
            if (clItem2 != null) {
                savedTachographRollen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen", idx++, mContext.getString(R.string.drvtask_lc_dc_fa7),
                    ChecklistItem.ValueType.BOOLEAN, savedTachographRollen, false, null));

            // Winterausrüstung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_winterausruestung");
            if (clItem2 != null) {
                savedWinterAusruestung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_winterausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa8),
                ChecklistItem.ValueType.BOOLEAN, savedWinterAusruestung, false, null));
        }

        // Hilfsmittel zur Ladungssicherung
        clist.add(ChecklistItem.createInstance("dc_ladungssicherungsmittel", idx++, mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_lm_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedLadungssicherungIdx]), true, null));
        // Same expansion rule for the load securing checks.
        if (savedLadungssicherungIdx == 2) {

            // Spannset
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_spannset");
            if (clItem2 != null) {
                savedSpannset = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_spannset", idx++, mContext.getString(R.string.drvtask_lc_dc_lm1),
                    ChecklistItem.ValueType.BOOLEAN, savedSpannset, false, null));

            // Hochstangen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_hochstangen");
            if (clItem2 != null) {
                savedHochstangen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_hochstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_lm2),
                    ChecklistItem.ValueType.BOOLEAN, savedHochstangen, false, null));

            // Querstangen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_querstangen");
            if (clItem2 != null) {
                savedQuerstangen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_querstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_lm3),
                    ChecklistItem.ValueType.BOOLEAN, savedQuerstangen, false, null));
        }

        // Fahrzeug-Sichtprüfung
        clist.add(ChecklistItem.createInstance("dc_fahrzeugSichtpruefung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fs_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFahrzeugSptIdx]), true, null));
        // Same expansion rule for the visual inspection checks. The damage description sits inside
        // this block and depends on the body-damage checkbox.
        if (savedFahrzeugSptIdx == 2) {

            // Nivaukontrolle
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_niveaukontrolle");
            if (clItem2 != null) {
                savedNiveauKontrolle = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle", idx++, mContext.getString(R.string.drvtask_lc_dc_fs1),
                    ChecklistItem.ValueType.BOOLEAN, savedNiveauKontrolle, false, null));

            // Dieseltank
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_dieseltank");
            if (clItem2 != null) {
                savedDieseltank = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_dieseltank", idx++, mContext.getString(R.string.drvtask_lc_dc_fs2),
                    ChecklistItem.ValueType.BOOLEAN, savedDieseltank, false, null));

            // AdBlue-Tank
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_adblueTank");
            if (clItem2 != null) {
                savedAdblueTank = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_adblueTank", idx++, mContext.getString(R.string.drvtask_lc_dc_fs3),
                    ChecklistItem.ValueType.BOOLEAN, savedAdblueTank, false, null));

            // Reifen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_reifen");
            if (clItem2 != null) {
                savedReifen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_reifen", idx++, mContext.getString(R.string.drvtask_lc_dc_fs4),
                    ChecklistItem.ValueType.BOOLEAN, savedReifen, false, null));

            // Beleuchtung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beleuchtung");
            if (clItem2 != null) {
                savedBeleuchtung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_beleuchtung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs5),
                    ChecklistItem.ValueType.BOOLEAN, savedBeleuchtung, false, null));

            // Bremsanlage
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_bremsanlage");
            if (clItem2 != null) {
                savedBremsanlage = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_bremsanlage", idx++, mContext.getString(R.string.drvtask_lc_dc_fs6),
                    ChecklistItem.ValueType.BOOLEAN, savedBremsanlage, false, null));

            // Türverschlüsse
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_türverschlüsse");
            if (clItem2 != null) {
                savedTuerverschluesse = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_türverschlüsse", idx++, mContext.getString(R.string.drvtask_lc_dc_fs7),
                    ChecklistItem.ValueType.BOOLEAN, savedTuerverschluesse, false, null));

            // Beschädigung der Karosserie
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beschaedigungKarosserie");
            if (clItem2 != null) {
                savedBeschaedigungKarosserie = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie", idx++, mContext.getString(R.string.drvtask_lc_dc_fs8),
                    ChecklistItem.ValueType.BOOLEAN, savedBeschaedigungKarosserie, false, null));

            // Beschreibung der Beschädigung
            if ("true".equals(savedBeschaedigungKarosserie)) {
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beschreibungBeschaedigung");
                if (clItem2 != null) {
                    savedDamageDescription = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage),
                        ChecklistItem.ValueType.STRING, savedDamageDescription, true, null));
            }

            // Fahrzeugsauberkeit
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_fzSauberkeit");
            if (clItem2 != null) {
                savedFzSauberkeit = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit", idx++, mContext.getString(R.string.drvtask_lc_dc_fs9),
                    ChecklistItem.ValueType.BOOLEAN, savedFzSauberkeit, false, null));

            // Laderaum
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_laderaum");
            if (clItem2 != null) {
                savedLaderaum = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_laderaum", idx++, mContext.getString(R.string.drvtask_lc_dc_fs10),
                    ChecklistItem.ValueType.BOOLEAN, savedLaderaum, false, null));
        }

        // Fotos Fahrzeug
        item = ChecklistItemHelper.getItemFromList(clItems, "dc_photos");
        // Vehicle photos are always added, whatever the section choices. Their earlier value is
        // reused by id.
        ChecklistItem photoItem = ChecklistItem.createInstance("dc_photos", idx++, mContext.getString(R.string.lc_dc_photos_truck),
                ChecklistItem.ValueType.PICTURE, (item != null ? item.getValue() : null), false, null);
        photoItem.setRefId("dc_truck");
        // At most three photos per item, as for trailer and problem photos.
        photoItem.setMaxEntries(3);
        clist.add(photoItem);


        // Trailer
        dwnOptions1 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        dwnOptions2 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        dwnOptions3 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"};
        String[][] trailerOptions = new String[][]{dwnOptions1, dwnOptions2, dwnOptions3};
        clist.add(ChecklistItem.createInstance("dc_trailer", idx++, mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailerOptions[savedTrailerIdx]), true, null));
        // Trailer number and trailer sections exist only for index 1. Index 2 goes to the else
        // branch.
        if (savedTrailerIdx == 1) {

            // Trailer Nr.
            item = ChecklistItem.createInstance("dc_tr_trailerName", idx++, mContext.getString(R.string.trailerNumber),
                    ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(savedTrailerNr) ? null : savedTrailerNr, true, null);
            item.setRefId("trailer:");
            clist.add(item);

            // Dokumente
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugDokumente", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerDocIdx]), true, null));
            // The trailer sections follow the same index-2 expansion rule as the vehicle sections,
            // each with its own saved index.
            if (savedTrailerDocIdx == 2) {

                // Fahrzeugausweis
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_fahrzeugausweis");
                if (clItem2 != null) {
                    savedTrFzAusweis = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFzAusweis, false, null));

                // Transportlizenz
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_transportlizenz");
                if (clItem2 != null) {
                    savedTrTransportLicence = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrTransportLicence, false, null));

                // Europäisches Unfallprotokoll
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_europaeischesUnfallprotokoll");
                if (clItem2 != null) {
                    savedTrEuropProt = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrEuropProt, false, null));
            }

            // Ausrüstung
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerAusrIdx]), true, null));
            if (savedTrailerAusrIdx == 2) {

                // gültiger Feuerlöscher
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fa_gueltigeFeuerloescher");
                if (clItem2 != null) {
                    savedTrFeuerloescherGueltig = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFeuerloescherGueltig, false, null));

                // Unterlegkeil
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fa_unterlegekeil");
                if (clItem2 != null) {
                    savedTrUnterlegkeil = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrUnterlegkeil, false, null));
            }

            // Ladungssicherung
            clist.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerLadSichIdx]), true, null));
            if (savedTrailerLadSichIdx == 2) {

                // Spannset
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_spannset");
                if (clItem2 != null) {
                    savedTrSpannset = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_spannset", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrSpannset, false, null));

                // Hochstangen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_hochstangen");
                if (clItem2 != null) {
                    savedTrHochstangen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrHochstangen, false, null));

                // Querstangen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_querstangen");
                if (clItem2 != null) {
                    savedTrQuerstangen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrQuerstangen, false, null));
            }

            // Fahrzeug-Sichtprüfung
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerSptIdx]), true, null));
            if (savedTrailerSptIdx == 2) {

                // Nivaukontrolle
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_niveaukontrolle");
                if (clItem2 != null) {
                    savedTrNiveauKontrolle = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrNiveauKontrolle, false, null));

                // Dieseltank
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_dieseltank");
                if (clItem2 != null) {
                    savedTrDieseltank = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrDieseltank, false, null));

                // Reifen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_reifen");
                if (clItem2 != null) {
                    savedTrReifen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_reifen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrReifen, false, null));

                // Beleuchtung
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beleuchtung");
                if (clItem2 != null) {
                    savedTrBeleuchtung = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs4),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBeleuchtung, false, null));

                // Bremsanlage
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_bremsanlage");
                if (clItem2 != null) {
                    savedTrBremsanlage = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs5),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBremsanlage, false, null));

                // Türverschlüsse
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_türverschlüsse");
                if (clItem2 != null) {
                    savedTrTuerverschluesse = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_türverschlüsse", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs6),
                        ChecklistItem.ValueType.BOOLEAN, savedTrTuerverschluesse, false, null));

                // Beschädigung der Karosserie
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beschaedigungKarosserie");
                if (clItem2 != null) {
                    savedTrBeschaedigungKarosserie = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs7),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBeschaedigungKarosserie, false, null));

                // Beschreibung der Beschädigung
                if ("true".equals(savedTrBeschaedigungKarosserie)) {
                    clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beschreibungBeschaedigung");
                    if (clItem2 != null) {
                        savedTrBeschreibungBeschaedigung = clItem2.getValue();
                    }
                    clist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage),
                            ChecklistItem.ValueType.STRING, savedTrBeschreibungBeschaedigung, true, null));
                }
            }

            // Reinigungsnachweis
            clist.add(ChecklistItem.createInstance("dc_tr_reinigung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerReinigungIdx]), true, null));
            // The cleaning section expands into a single check.
            if (savedTrailerReinigungIdx == 2) {

                // Fahrzeugsauberkeit
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_rn_fzSauberkeit");
                if (clItem2 != null) {
                    savedTrFzSauberkeit = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_rn1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFzSauberkeit, false, null));
            }

            // Fotos Trailer
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_photos");
            photoItem = ChecklistItem.createInstance("dc_tr_photos", idx++, mContext.getString(R.string.lc_dc_photos_trailer),
                    ChecklistItem.ValueType.PICTURE, (clItem2 != null ? clItem2.getValue() : null), false, null);
            // This refId equals the key the else branch passes to deleteFiles. Changing one
            // without the other stops leftover trailer pictures from being deleted.
            photoItem.setRefId("dc_trailer");
            photoItem.setMaxEntries(3);
            clist.add(photoItem);

        } else {

            // kein Trailer, eventuell zurückgelassene Trailerbilder löschen
            IFileSendMgr fvm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            if (fvm != null) {
                fvm.deleteFiles("dc_trailer");
            }

        }

        return clist;
    }

}
