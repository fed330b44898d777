package com.solmetor.lib.proxy.common.appmgr.renderer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib_string_res.R;
import java.util.HashMap;
import java.util.Map;

/**
 * Bode variant of the CargoFleet tour renderer. It maps form field keys to upper-case CSV column
 * names and builds the partial job container for a shipment.
 */
class BodeTourRenderer extends CargoFleetTourRenderer
{
    /**
     * Departure check field key to CSV column name. Each key is put only once, so no later put
     * overwrites an earlier one.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
    /**
     * Goods damage field key to CSV column name or value. "true"/"false" and the reasonN/reasonhmN
     * keys translate values, not columns.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;
    /**
     * CSV reason value back to its string resource id. Its keys must equal the reason values in
     * GOODS_DMG_CSV_CONSTANTS, or that reason cannot be mapped back.
     */
    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;

    static
    {
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer",     "AUFLIEGER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_trailerName", "AUFLIEGER_NAME");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_containernummer", "CONTAINERNUMMER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date_uebernahme", "UEBERNAHME_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date_uebergabe", "UEBERGABE_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_standort", "STANDORT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_hu", "HU_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_sp", "SP_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_aufbau", "AUFBAU_PRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_innenreinigung", "INNENREINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_raumluft", "RAUMLUFTANLAGENREINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reifenhersteller", "REIFENHERSTELLER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_profiltiefe", "PROFILTIEFE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fehlercodes", "FEHLERCODES_KUEHLMASCHINE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_dieselstand", "DIESELSTAND_KUEHLMASCHINE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmaterial", "LADUNGSSICHERUNGSMATERIAL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_damage", "SCHAEDEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_plombe", "PLOMBE_VORHANDEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_nr_plombe", "PLOMBENNUMMER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_confirm_cooling", "BESTAETIGUNG KUEHLTEMPERATUR");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_domdeckeldichtung", "DOMDECKELDICHTUNGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_dichtungen", "DICHTUNGEN HECKAUSLAUF");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_anschlusskupplungen", "DICHTUNGEN ANSCHLUSSKUPPLUNGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_zuebehoer_dichtungen", "DICHTUNGEN GEHAEUSE ZUBEHOER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_schlauch_dichtungen", "BESTAETIGUNG KUEHLTEMPERATUR");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_foederschlauch", "BESTAETIGUNG KUEHLTEMPERATUR");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_comment", "COMMENT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date", "DATUM");

        GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
        GOODS_DMG_CSV_CONSTANTS.put("gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_position", "VERBLEIB_WARE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_reason", "URSACHE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_time", "ZEITFENSTER");
        GOODS_DMG_CSV_CONSTANTS.put("further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("gr_signature", "UNTERSCHRIFT");
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");
        //german strings
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");
        //hm version
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm1", "VERPACKUNG_BESCHAEDIGT");
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm2", "WARE_BESCHAEDIGT");

        // The eight entries match reason1..reason6 and reasonhm1..reasonhm2 one to one, so adding
        // a reason means adding it in both maps.
        GOODS_DMG_CSV_REASONS_REVERSE = new HashMap<>();
        GOODS_DMG_CSV_REASONS_REVERSE.put("ENTLADEN",                   R.string.drvtask_lc_dr_cause_of_loss_4);
        GOODS_DMG_CSV_REASONS_REVERSE.put("BELADEN",                    R.string.drvtask_lc_dr_cause_of_loss_6);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WAEHREND_FAHRT",             R.string.drvtask_lc_dr_cause_of_loss_10);
        GOODS_DMG_CSV_REASONS_REVERSE.put("TEMPERATUR",                 R.string.drvtask_lc_dr_cause_of_loss_11);
        GOODS_DMG_CSV_REASONS_REVERSE.put("FEUCHT_NASS",                R.string.drvtask_lc_dr_cause_of_loss_12);
        GOODS_DMG_CSV_REASONS_REVERSE.put("ANDERE",                     R.string.drvtask_lc_dr_cause_of_loss_9);
        GOODS_DMG_CSV_REASONS_REVERSE.put("VERPACKUNG_BESCHAEDIGT",     R.string.tourstop_damaged_good_packaging_damaged);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WARE_BESCHAEDIGT",           R.string.problem_product_goods_damaged);
    }

    /**
     * Returns the part after the last '/', e.g. "a/b/dc_tr_hu" gives "dc_tr_hu". A null input is
     * returned as null.
     */
    private String getCsvKeySubstring(String str)
    {
        if(str != null) {
            // Without a '/', lastIndexOf gives -1, so this is 0 and the whole string is returned
            // unchanged.
            int colonIndex = str.lastIndexOf('/') + 1;
            // A trailing '/' makes the index equal the length; the input is then returned as is
            // rather than an empty string.
            if (colonIndex > 0 && colonIndex < str.length())
                return str.substring(colonIndex);
        }
        return str;
    }

    @Override
    public String getTourViewName(String tourNo)
    {
        // Only "-1" selects the job view; every other tour number gets the Hm tour view. A null
        // tourNo throws NullPointerException in a String switch.
        switch (tourNo)
        {
        case "-1":          return "JobModel";
        default:            return "TourModel_Hm";
        }
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList ctx, long orderNo, String refItemNo, FvDataList docData, String jobUuid)
    {
        // Missing entries default to "", so the container is still built with empty shipment and
        // scan fields.
        String sendung_nr = docData.getValueAsString("165", "");
        String scanCode = docData.getValueAsString("174", "");

        // The same jobUuid is the UniqueID of both the catalog item and the job item. The shipment
        // number is also used as the job's ItemNo. The job item carries three context items from
        // ctx and a full copy of docData.
        return new FvDataList.Builder("JobContainer")
                .insertList(
                        new FvDataList.Builder("Catalog")
                                .insertList(
                                        new FvDataList.Builder("CatalogItem")
                                                .insertString("UniqueID", jobUuid)
                                                .insertString("SendungNr1", sendung_nr)
                                                .insertString("Type", "Job_Partial")
                                                .insertLong("Version", 1L)
                                )
                )

                .insertList(
                        new FvDataList.Builder("Items")
                                .insertList(
                                        new FvDataList.Builder("JobItem")
                                                .insertString("UniqueID", jobUuid)
                                                .insertString("ClassID", "3")
                                                .insertString("OrderID", String.valueOf(orderNo))
                                                .insertString("ItemNo", sendung_nr)
                                                .insertString("RefItemNo", refItemNo)
                                                .insertString("Scancode", scanCode)
                                                .insertString("RefClassID", "2")
                                                .insertString("AckUri", "fleetdev://")
                                                .insertList(
                                                        new FvDataList("DocContext")
                                                                .insertItem(ctx.getItem("OrderId"))
                                                                .insertItem(ctx.getItem("ApplId"))
                                                                .insertItem(ctx.getItem("GATSCtx"))
                                                )
                                                .insertList(
                                                        new FvDataList("Doc").insertAll(docData)
                                                )
                                )
                ).toFvList();
    }
}
