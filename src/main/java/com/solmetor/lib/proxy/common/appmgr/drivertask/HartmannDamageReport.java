/*
 * Builds a damage-report driver task from a fixed checklist, shows it as a Task, and turns the
 * filled-in answers into one CSV-style line that is sent as a macro. createTask turns mCheckList
 * into checklist items and hides the police station field unless the contact-police answer is yes;
 * handleChecklistItem updates that flag and rebuilds the task. When the task is submitted,
 * handleStatusChange sends the signature and photo files, writes every checklist entry as
 * title:value pairs, sends the macro, then starts a fresh photo reference and resets the
 * checklist. The police flag, the photo reference and mCheckList are shared across these calls.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HartmannDamageReport extends DriverTaskBase
{
    private final static String TAG = "HartmannDamageReport";
    /**
     * Fixed reference for the signature files, unlike the photo reference: the signature item is
     * built with it and handleStatusChange sends files under it.
     */
    private static final String SIGNATURE_REF_ID = "hm_damage_report_sig";
    /**
     * Maps string resource ids of item titles and dropdown labels to fixed CSV keys, so the line
     * does not depend on the display language. Ids with no entry fall back to the shown title or
     * value. Both address titles map to ADRESSE, so that key appears twice in the line.
     */
    private static final Map<Integer, String> CSV_CONSTANTS;
    /**
     * Kept so a new picture reference can be set on it after each submission.
     */
    private ChecklistItemWrapper mPhotoCli;
    /**
     * Built lazily by getPhotoRefId; null means a new reference is made on the next call.
     */
    private String mPhotoRefId = null;
    /**
     * Passed as-is as the second argument of the submission macro; empty unless set from outside.
     */
    public String int_TotalVehDist = "";
    //for toggling dr_police_posten cli
    private boolean policeStationShow = false;

    /**
     * Filled once when the class loads; every report reads the map and none writes to it.
     */
    static
    {
        CSV_CONSTANTS = new HashMap<>();
        //cli titles
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_name, "ZEUGE_NAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_address, "ADRESSE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_phone, "TELEFON");
        CSV_CONSTANTS.put(R.string.selected_asset, "FAHRZEUG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_vehicle_brand_model, "MARKE_TYP");
        CSV_CONSTANTS.put(R.string.drvtask_lc_vehicle_license_plate, "KONTROLLSCHILD");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_family_name, "LENKER_NAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_first_name, "VORNAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_address, "ADRESSE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_drivers_license_category, "AUSWEIS_KATEGORIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_drivers_license_issued_on, "AUSGESTELLT");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss, "SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_remarks, "ERG_SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_description_of_damage, "BESCHR_SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_european, "EU_UNFALLPROTOKOLL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_police, "UNFALL_GEMELDET");
        CSV_CONSTANTS.put(R.string.drvtask_lc_police2, "POLIZEIPOSTEN");
        CSV_CONSTANTS.put(R.string.depcheck_damage_pic, "FOTO_SCHADEN");
        CSV_CONSTANTS.put(R.string.signature, "UNTERSCHRIFT");
        //dropdown options standard
        CSV_CONSTANTS.put(R.string.yes, "JA");
        CSV_CONSTANTS.put(R.string.no, "NEIN");
        //dropdown options cause of loss
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_1, "WENDEMANOEVER");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_2, "AUSFAHRT_AREAL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_3, "RUECKWAERTSFAHREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_4, "BEIM_ENTLADEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_5, "ABBIEGEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_6, "BEIM_BELADEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_7, "EINFAHRT_GRUND_AREAL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_8, "WIESE_LAND_GEFAHREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_9, "ANDERE");
    }

    public HartmannDamageReport(Context context)
    {
        mContext = context;
        // initCheckList must run after mContext is set, because every item receives the context.
        mMainThreadHandler = new Handler(mContext.getMainLooper());

        initCheckList();
    }

    /**
     * Makes the shared photo reference on first use. With suffix true it returns the reference
     * plus "_pho", which the picture item and sendFiles use. With suffix false it returns the bare
     * reference, which goes into the macro. For a base X, photos are grouped under X_pho and the
     * macro gets X.
     */
    private String getPhotoRefId(boolean suffix)
    {
        if(mPhotoRefId == null)
        {
            mPhotoRefId = LeclercDepartureCheck.getReferenceForMultiPartMacros();
        }
        return (suffix) ? mPhotoRefId + "_pho" : mPhotoRefId;
    }

    @Override
    public Task createTask()
    {
        ArrayList<ChecklistItem> items = new ArrayList<>();
        // order goes up before the skip, so a hidden police station item still uses its number.
        // With it hidden, orders 1 to 16 are used, 17 is skipped and the picture stays at 18.
        int order = 0;
        for(ChecklistItemWrapper cli : mCheckList)
        {
            ++order;
            //display or hide dr_police_posten checklist item according to user input
            if(!policeStationShow && cli.id.equals("dr_police_posten"))
                continue;

            items.add(cli.createCLI(order));
        }

        // The id comes from getUniqueId, which handleStatusChange compares against to spot a
        // submission of this task.
        Task t = Task.createDummy(getUniqueId(), 7, Task.Mode.CONFIRM_COMPLETE, 1, null, mContext.getString(R.string.drvtask_lc_dr_damage_report),
                mContext.getString(R.string.leclerc_damage_report_header), "",
                items,//orderbook items
                new ArrayList<>(), //goods to transport
                new ArrayList<>(), //packaging items
                false, 1, new ArrayList<>());
        t.setSuppressProblems(true);
        t.setIconRes(eu.ralvara.app.R.drawable.ic_drivertask_damage_report);
        return t;
    }

    @Override
    public String getUniqueId()
    {
        return "damage_report";
    }

    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction action)
    {
        // The base class handles the action first, and the police toggle runs only if it did.
        DriverTask.HandleCiResult result = super.handleChecklistItem(action);

        if(result.mHandledAction)
        {
            //dr_contact_police live change handling
            if(action.getId().equals("dr_contact_police"))
            {
                // The answer is compared with the localized yes string, so no and the empty first
                // option both hide the field. Returning a rebuilt task makes the field appear or
                // disappear right away. A hidden field keeps its value and is still written at
                // submission, since that loop ignores the flag.
                policeStationShow = action.getValue1().equals(mContext.getString(R.string.yes));
                result.mChangedTask = createTask();
            }
        }

        return result;
    }

    @Override
    public boolean handleStatusChange(DriverAction action)
    {
        // Only a "Task" status for this task's id is handled; any other status returns false
        // untouched.
        if(action.getValue1().equals("Task") && action.getId().equals(getUniqueId()))
        {
            Trace.i(TAG, "Damage report submitted");
            informUser(R.string.damage_report_send);

            // If the component lookup gives null, the signature and picture entries are left out
            // of the line. photoCount then stays 0, so no reference is sent.
            IFileSendMgr fm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            int photoCount = 0;
            // Each pair appends its own ";", and the trailing one is cut off after the loop.
            String CSVLine = "#V2" + " ";

            for(ChecklistItemWrapper cli : mCheckList)
            {
                String cliId = cli.id;
                switch(cliId)
                {
                    case "dr_signature":
                        if(fm != null)
                        {
                            List<String> fileNames = fm.sendFiles(SIGNATURE_REF_ID);
                            // Only the first returned file name is written; with no files the
                            // value is empty.
                            String sigFile = fileNames.isEmpty() ? "" : fileNames.get(0);
                            String title = CSV_CONSTANTS.get(cli.resIdTitle) != null ? CSV_CONSTANTS.get(cli.resIdTitle) : cli.getTitle();
                            title = LeclercDepartureCheck.cleanAndShortenTitle(title);
                            CSVLine += title + ":" + sigFile + ";";
                        }
                        break;

                    case "dr_picture":
                        if(fm != null)
                        {
                            List<String> fileNames = fm.sendFiles(getPhotoRefId(true));

                            // The entry records how many photo files were sent, not their names.
                            photoCount = fileNames.size();
                            String title = CSV_CONSTANTS.get(cli.resIdTitle) != null ? CSV_CONSTANTS.get(cli.resIdTitle) : cli.getTitle();
                            title = LeclercDepartureCheck.cleanAndShortenTitle(title);
                            CSVLine += title + ":" + photoCount + ";";
                        }
                        break;

                    default:
                        String title = CSV_CONSTANTS.get(cli.resIdTitle) != null ? CSV_CONSTANTS.get(cli.resIdTitle) : cli.getTitle();
                        // A dropdown answer is written through its value resource id when the map
                        // has it, for example JA. Otherwise the raw value is written, and null
                        // becomes an empty string.
                        String value = (cli.getValueResId() != null && CSV_CONSTANTS.get(cli.getValueResId()) != null) ? CSV_CONSTANTS.get(cli.getValueResId()) : cli.getValue();
                        value = (value != null) ? value : "";
                        // Only these generic entries go through escapeCsvString, applied to the
                        // whole title:value pair; the signature and picture entries only clean
                        // their title.
                        CSVLine += LeclercDepartureCheck.escapeCsvString(title + ":" + value) + ";";

                        break;
                }
            }

            // Read before the reset below, so the macro gets the reference the photos were just
            // sent under, or null if no photos went out.
            String reference = (photoCount > 0) ? getPhotoRefId(false) : null;
            mPhotoRefId = null; //reset refid for next damage
            // Clearing first makes getPhotoRefId create a new reference, so the next report's
            // photos do not join this one's.
            mPhotoCli.setNewPictureRefId(getPhotoRefId(true));

            //remove last ; from CSVLine
            CSVLine = CSVLine.substring(0, CSVLine.length() - 1);

            // Sent after all files are handed to the file manager, with the joined CSV line and
            // the photo reference.
            GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, 24, "", CSVLine, "", "", reference);

            //Trigger reset of current CheckList
            policeStationShow = false;
            // The flag is cleared before the checklist reset so the next createTask hides the
            // police station field again.
            resetCheckList();
            return true;
        }
        return false;
    }

    /**
     * The order of the adds sets both the display order and the order of fields in the CSV line.
     * Every dropdown list starts with the empty option, which has no map entry and so falls back
     * to its raw value.
     */
    private void initCheckList()
    {
        mCheckList = new ArrayList<>();
        //add checklist items
        mCheckList.add(new ChecklistItemWrapper("dr_witness_name", R.string.drvtask_lc_dr_witness_name, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_witness_address", R.string.drvtask_lc_dr_witness_address, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_witness_phone", R.string.drvtask_lc_dr_witness_phone, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_vehicle_number", R.string.selected_asset, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_vehicle_brand_model", R.string.drvtask_lc_dr_vehicle_brand_model, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_vehicle_license_plate", R.string.drvtask_lc_vehicle_license_plate, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_driver_family_name", R.string.drvtask_lc_dr_driver_family_name, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_driver_first_name", R.string.drvtask_lc_dr_driver_first_name, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_driver_address", R.string.drvtask_lc_dr_driver_address, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));

        //Drop down field
        final int[] DROP_DOWN_CONFIG_1 = {R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_dr_drivers_license_category_1, R.string.drvtask_lc_dr_drivers_license_category_2, R.string.drvtask_lc_dr_drivers_license_category_3, R.string.drvtask_lc_dr_drivers_license_category_4, R.string.drvtask_lc_dr_drivers_license_category_5, R.string.drvtask_lc_dr_drivers_license_category_6};
        mCheckList.add(new ChecklistItemWrapper("dr_drivers_license_category", R.string.drvtask_lc_dr_drivers_license_category, 0, ChecklistItem.ValueType.DROPDOWN, null, true, DROP_DOWN_CONFIG_1, mContext));

        mCheckList.add(new ChecklistItemWrapper("dr_drivers_license_issued_on", R.string.drvtask_lc_dr_drivers_license_issued_on, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));

        final int[] DROP_DOWN_CONFIG_2 = {R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_dr_cause_of_loss_1, R.string.drvtask_lc_dr_cause_of_loss_2, R.string.drvtask_lc_dr_cause_of_loss_3, R.string.drvtask_lc_dr_cause_of_loss_4, R.string.drvtask_lc_dr_cause_of_loss_5, R.string.drvtask_lc_dr_cause_of_loss_6, R.string.drvtask_lc_dr_cause_of_loss_7, R.string.drvtask_lc_dr_cause_of_loss_8, R.string.drvtask_lc_dr_cause_of_loss_9};
        mCheckList.add(new ChecklistItemWrapper("dr_cause_of_loss", R.string.drvtask_lc_dr_cause_of_loss, 0, ChecklistItem.ValueType.DROPDOWN, null, true, DROP_DOWN_CONFIG_2, mContext));

        mCheckList.add(new ChecklistItemWrapper("dr_cause_of_loss_remarks", R.string.drvtask_lc_dr_cause_of_loss_remarks, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dr_description_of_damage", R.string.drvtask_lc_dr_description_of_damage, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));

        //Dropdown fields standard
        final int[] DROP_DOWN_STANDARD_01 = {R.string.drvtask_lc_dropdwn_0, R.string.yes, R.string.no};
        mCheckList.add(new ChecklistItemWrapper("dr_european_protocol", R.string.drvtask_lc_european, 0, ChecklistItem.ValueType.DROPDOWN, null, true, DROP_DOWN_STANDARD_01, mContext));
        final int[] DROP_DOWN_STANDARD_02 = {R.string.drvtask_lc_dropdwn_0, R.string.yes, R.string.no};
        mCheckList.add(new ChecklistItemWrapper("dr_contact_police", R.string.drvtask_lc_police, 0, ChecklistItem.ValueType.DROPDOWN, null, true, DROP_DOWN_STANDARD_02, mContext));

        mCheckList.add(new ChecklistItemWrapper("dr_police_posten", R.string.drvtask_lc_police2, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));

        // The picture item takes the suffixed reference; creating it here starts the lazy
        // reference for the first report.
        mPhotoCli = new ChecklistItemWrapper("dr_picture", R.string.depcheck_damage_pic, 0, ChecklistItem.ValueType.PICTURE, null, false, mContext, getPhotoRefId(true));
        mCheckList.add(mPhotoCli);

        mCheckList.add(new ChecklistItemWrapper("dr_signature", R.string.signature, 0, ChecklistItem.ValueType.SIGNATURE, null, true, mContext, SIGNATURE_REF_ID));
    }
}
