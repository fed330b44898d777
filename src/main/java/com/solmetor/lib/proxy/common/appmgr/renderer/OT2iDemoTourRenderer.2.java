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

/**
 * Adds an OT2i demo status callback, CSV column names for the goods damage and departure check
 * forms, a shipment job container builder and the tour view choice.
 */
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

    // region CSV constants (capturing)

    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    static{
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_signature", "UNTERSCHRIFT");
        // Answer values share this map with field paths: "true"/"false" and reason1..reason6
        // translate option values, not field names.
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");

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
        // This key contains non-ASCII characters, so a lookup only matches if the incoming path
        // uses the same characters and encoding.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_fzSauberkeit", "LADERAUM_FISCH");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_laderaum", "FZG_SAUBERKEIT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "AUFLIEGER");
        // Trailer keys reuse the same CSV column names as the truck keys (FZG_DOKUMENTE, KEIL,
        // SPANNSET and others). Values are therefore not unique, and a lookup from column name
        // back to key cannot tell truck from trailer.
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

    // endregion CSV constants (capturing)

    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback(){
        public int onStatusChange(StopContext context, TourStop.Action action, TransactionManager manager, IAppEventSender sender){
            FvDataList vProblemDoc;
            String vEventTime = null;
            String vRN_StatusType;
            String vJobId = String.valueOf(context.jobID);
            if(action == TourStop.Action.START) {
                String vAppState = TourStop.State.STARTED.name();
                // START sends the outstanding acks under ack name "1" with no document, tagged
                // with the STARTED state.
                sendAllMissingAcks(vJobId, "1", null, vAppState);
            } else if(action == TourStop.Action.PAUSE) {
                Messaging.trigger(
                        ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", vJobId).insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            } else if(action == TourStop.Action.RESUME) {
                // RESUME sets the same STARTED state as START does, so the job state alone does
                // not show that a pause happened.
                Messaging.trigger(
                        ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", vJobId).insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            } else if(action == TourStop.Action.COMPLETE) {
            } else if(action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> vOCL = context.getProblemChecklist();
                // A missing tour context or stop does not abort the report; "n/a" is sent in its
                // place.
                TourContext vTC = OT2iDemoTourRenderer.this.mState.tourContexts.get(context.tourID);
                String vTourIdText = vTC != null ? vTC.tourIdText : "n/a";
                String vStopItemNo = context.getStop() != null ? context.getStop().getItemNo() : "n/a";
                String vAckName = "16";
                // A null result from the formatter means nothing is sent for the problem report.
                FvDataList vCustomDocAckDoc = OT2iDemoTourRenderer.this.mAckDocProblemFormatter.createAckDocument(0, null, vOCL, null, vTourIdText, vStopItemNo, null, vAckName);
                if(vCustomDocAckDoc != null) {
                    FvDataString vEventTimeStr = vCustomDocAckDoc.findItem("extEventTime", FvDataString.class);
                    vProblemDoc = vCustomDocAckDoc.findItem("Doc", FvDataList.class);
                    vRN_StatusType = "ERRORS";
                    // Without an extEventTime item, vEventTime stays null and is passed on as
                    // null.
                    if(vEventTimeStr != null) {
                        vEventTime = vEventTimeStr.getValue();
                    }
                    // The ack name "16" here must stay equal to vAckName used to build the
                    // document above.
                    OT2iDemoTourRenderer.this.sendAllMissingAcks(vJobId, "16", vProblemDoc, vRN_StatusType, vEventTime);
                }
            }

            // The callback's return value is the tour ID parsed as an int, whatever the action. A
            // non-numeric tourID throws NumberFormatException here, after any messages above have
            // already been sent.
            return Integer.parseInt(context.tourID);
        }
    };

    private String getCsvKeySubstring(String path){
        // indexOf returns -1 when there is no slash, so i becomes 0 and the result is "".
        // Examples: "goods_damage/gr_picture" gives "gr_picture", "goods_damage/" gives "" because
        // i equals the length, and null gives "".
        int i = path != null ? path.indexOf('/') + 1 : 0;
        return path != null && i > 0 && i < path.length() ? path.substring(i) : "";
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList jobList, long orderId, String refItemNo, FvDataList doc, String uniqueId){
        String vClassId = "3";
        // Absent keys fall back to "", so the catalog and job item still get built with an empty
        // shipment number or scan code.
        String sendungNr = doc.getValueAsString("165", "");
        String scanCode = doc.getValueAsString("174", "");
        // UniqueID appears both in the catalog item and in the job item. The shipment number
        // serves as the job's ItemNo, and doc is copied whole into the job item's Doc list.
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("SendungNr1", sendungNr)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1))
                )
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("ClassID", vClassId)
                                .insertString("OrderID", String.valueOf(orderId))
                                .insertString("ItemNo", sendungNr)
                                .insertString("RefItemNo", refItemNo)
                                .insertString("Scancode", scanCode)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(jobList.getItem("OrderId"))
                                        .insertItem(jobList.getItem("ApplId"))
                                        .insertItem(jobList.getItem("GATSCtx"))
                                )
                                .insertList(new FvDataList("Doc").insertAll(doc))
                        )
                )
                .toFvList();
    }

    @Override
    public String getTourViewName(String tourId) {
        // A null tourId throws NullPointerException in a String switch. Only "-1" selects
        // JobModel; every other ID uses TourModel_Lc.
        switch(tourId) {
            case "-1":
                return "JobModel";
            default:
                return "TourModel_Lc";
        }
    }
}
