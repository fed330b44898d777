package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Maps goods-damage keys to CSV column names and values. Field paths, the strings
     * "true"/"false" and the reason codes all share one map, so a new key must not clash with any
     * of them.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
    static {
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_signature", "UNTERSCHRIFT");

        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");

        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");
    }


    /**
     * Trailer keys (dc_tr_) map to the same column names as the vehicle keys. A column name alone
     * therefore does not tell vehicle from trailer, and the map cannot be inverted.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
    static {
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_tachopruefbericht", "TCO_PRUEFBERICHT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_grueneVersicherungskarte", "GRUENE_KARTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_leerfahrtenbewilligung", "LEERFAHRTBEW");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_adrAusruestung", "ADR_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_warnweste", "WARNWESTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_unterlegekeil", "KEIL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_pannendreieck", "DREIECK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_verbandskasten", "VERBAND");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_tachographErsatzrollen", "TCO_ROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_winterausruestung", "WINTERAUSRUESTUNG");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_querstangen", "QUERSTANGEN");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_adblueTank", "ADBLUETANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_bremsanlage", "BREMSEN");
        // This key holds non-ASCII characters, so lookups only match when the caller uses exactly
        // the same characters and the source encoding keeps them.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_fzSauberkeit", "LADERAUM_FISCH");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_laderaum", "FZG_SAUBERKEIT");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "AUFLIEGER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_transportlizenz", "TRANSPORTLIZENZ");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_unterlegekeil", "KEIL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_querstangen", "QUERSTANGEN");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_bremsanlage", "BREMSEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reinigung", "REINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_rn_fzSauberkeit", "FZG_SAUBERKEIT");
    }

    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager txManager, IAppEventSender event) {
            String jobId = String.valueOf(stopContext.jobID);

            if(action == TourStop.Action.START) {
                // Starting the stop acks with code "1" and no document, and marks the job STARTED.
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if(action == TourStop.Action.PAUSE) {
                // Pausing only changes the job's app state; no ack is sent.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name())
                                        .toFvList())));
            } else if(action == TourStop.Action.RESUME) {
                // Resuming sets the state back to STARTED rather than to a separate resumed state.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name())
                                        .toFvList())));
            } else if(action == TourStop.Action.COMPLETE) {

            } else if(action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> problems = stopContext.getProblemChecklist();
                TourContext tourContext = mState.tourContexts.get(stopContext.tourID);
                // Use "n/a" so the ack document can still be built when the tour context or the
                // stop is unknown.
                String tourId = (tourContext != null) ? tourContext.tourIdText : "n/a";
                String itemno = (stopContext.getStop() != null) ? stopContext.getStop().getItemNo() : "n/a";
                FvDataList doc = mAckDocProblemFormatter.createAckDocument(0, null, problems, null, tourId, itemno, null, "16");
                // When the formatter gives no document, no ack is sent for the reported problem.
                if(doc != null) {
                    FvDataString time = doc.findItem("extEventTime", FvDataString.class);
                    // The ack goes out with code "16" and the "Doc" sub-list only, not the whole
                    // document. When the document has no "extEventTime", null is passed as the
                    // event time.
                    sendAllMissingAcks(jobId, "16", doc.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), (time != null) ? time.getValue() : null);
                }
            }

            // This runs for every action, COMPLETE included. It throws NumberFormatException when
            // tourID is null or not a plain integer.
            return Integer.parseInt(stopContext.tourID);
        }
    };


    private String getCsvKeySubstring(String csvContextKey) {
        int idx;
        String substring = "";
        // Returns the text after the first '/', e.g. "goods_damage/gr_picture" gives "gr_picture".
        // It returns "" for null, for no slash, or when the slash is the last character. The
        // assignment to idx happens inside the first test, so the && order must stay as it is.
        if(csvContextKey != null && (idx = csvContextKey.indexOf('/')) + 1 > 0 && idx + 1 < csvContextKey.length()) {
            substring = csvContextKey.substring(idx + 1);
        }
        return substring;
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList odata, long jobID, String parentItemNo, FvDataList itemData, final String uniqueId) {

        // A missing entry yields "", never null, so the builder below always gets a string.
        String scancode = itemData.getValueAsString("174", "");
        String itemNo = itemData.getValueAsString("165", "");

        // gemäß Definition übernehmen: OrderId, ApplId, GATSCtx
        FvDataList docContext = new FvDataList("DocContext").insertItem(odata.getItem("OrderId"))
                .insertItem(odata.getItem("ApplId"))
                .insertItem(odata.getItem("GATSCtx"));

        // The catalog item and the job item carry the same uniqueId. The job item points at its
        // parent through RefItemNo and RefClassID "2".
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("SendungNr1", itemNo)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1L)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(jobID))
                                .insertString("ItemNo", itemNo)
                                .insertString("RefItemNo", parentItemNo)
                                .insertString("Scancode", scancode)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(docContext)
                                .insertList(new FvDataList("Doc").insertAll(itemData))
                        )).toFvList();
    }


    @Override
    public String getTourViewName(String settingValue) {
        // A null settingValue throws NullPointerException here, because a switch on a String needs
        // a value.
        switch(settingValue)
        {
            case "-1":
                // Wenn der JobListenmodus ausgewählt ist, dann braucht es das Model nicht.
                return "JobModel";
            // Any value other than "-1" selects "TourModel_Lc", not only "0".
            case "0":
            default:
                return "TourModel_Lc";
        }
    }
}
