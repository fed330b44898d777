package eu.ralvara.app.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TccCoolUnitAlarmData;

// ===================================================================================================

/**
 * Helper class for generating the Alarm Code List.
 */
public class AlarmHelperCoolUnit {


    // ==========================================================================================
    // PUBLIC METHODS
    // ==========================================================================================


    /**
     * Generates the list of Alarm Codes.
     * @param c - {@link Context} object.
     * @param coolUnitAlarmCodesContainer - {@link ViewGroup} which will hold the list of Alarm codes. It is expected that this container is empty!!!
     * @param coolUnitAlarmCodeData - TCC Cool Unit alarm data.
     */
    public static void generateAlarmCodeList(Context c, ViewGroup coolUnitAlarmCodesContainer, TccCoolUnitAlarmData coolUnitAlarmCodeData) {

        // Views are only appended, never removed, so the container must be emptied before each
        // call or entries repeat. Any null argument leaves the container unchanged.
        if (c != null && coolUnitAlarmCodesContainer != null && coolUnitAlarmCodeData != null) {

            String [] arrAlarmCodes   = coolUnitAlarmCodeData.getAlarmCodesList();
            String [] arrWarningCodes = coolUnitAlarmCodeData.getWarningCodesList();
            String [] arrInfoCodes    = coolUnitAlarmCodeData.getInfoCodesList();

            // Null and empty arrays count the same, and the container is hidden only when all
            // three are empty.
            if((arrAlarmCodes   == null || arrAlarmCodes.length   == 0) &&
               (arrWarningCodes == null || arrWarningCodes.length == 0) &&
               (arrInfoCodes    == null || arrInfoCodes.length    == 0))
            {
                // no alarm, warning or info to display
                coolUnitAlarmCodesContainer.setVisibility(View.GONE);
            }
            else {
                // at least one alarm, warning or info can be displayed
                coolUnitAlarmCodesContainer.setVisibility(View.VISIBLE);

                // prepare string before alarms c=Carrier, m=Mitsubishi, t=Thermoking
                String coolUnitSpecifier = "";
                // The letter is put before each lower-cased code and later selects the icon and
                // the string resources, so "141" from a CARRIER unit becomes "c141". An unknown
                // type adds no prefix, so a code that already begins with "trs" or "fb" is matched
                // by its own letters.
                switch (coolUnitAlarmCodeData.getCoolUnitType()) {
                    case "CARRIER":
                        coolUnitSpecifier = "c";
                        break;
                    case "MITSUBISHI":
                        coolUnitSpecifier = "m";
                        break;
                    case "TK":
                        coolUnitSpecifier = "t";
                        break;
                    default:
                        // no cool unit
                        coolUnitSpecifier = "";
                        break;
                }

                // Entries appear as alarms, then warnings, then infos, each in array order.
                if (arrAlarmCodes != null) {
                    for (int i=0; i<arrAlarmCodes.length; i++) {
                        View a = buildErrorMsgView(c, coolUnitAlarmCodesContainer, c.getString(R.string.temperatures_details_label_alarm), eu.ralvara.app.R.color.coolunit_alarm, coolUnitSpecifier+arrAlarmCodes[i].toLowerCase());
                        coolUnitAlarmCodesContainer.addView(a);
                    }
                }

                if (arrWarningCodes != null) {
                    for (int i=0; i<arrWarningCodes.length; i++) {
                        View a = buildErrorMsgView(c, coolUnitAlarmCodesContainer, c.getString(R.string.temperatures_details_label_warning), eu.ralvara.app.R.color.coolunit_warning, coolUnitSpecifier+arrWarningCodes[i].toLowerCase());
                        coolUnitAlarmCodesContainer.addView(a);
                    }
                }

                if (arrInfoCodes != null) {
                    for (int i=0; i<arrInfoCodes.length; i++) {
                        View a = buildErrorMsgView(c, coolUnitAlarmCodesContainer, c.getString(R.string.temperatures_details_label_info), eu.ralvara.app.R.color.coolunit_info, coolUnitSpecifier+arrInfoCodes[i].toLowerCase());
                        coolUnitAlarmCodesContainer.addView(a);
                    }
                }
            }
        }

    }





    // ==========================================================================================
    // INTERNAL METHODS
    // ==========================================================================================


    /**
     * Generates a view suitable for holding information of a TCC Alarm.
     * @param c Context
     * @param coolUnitAlarmCodesContainer Container to which the view wihtin the scroller view shall be attached to.
     * @param strCodeTypeLabel Label describing this code in general.
     * @param colorNID color of the Alam.
     * @param strCode alarm, warning or info code.
     * @return View or null if not successful
     */
    private static View buildErrorMsgView(Context c, ViewGroup coolUnitAlarmCodesContainer, String strCodeTypeLabel, int colorNID, String strCode) {
        View result = null;

        if (coolUnitAlarmCodesContainer != null && strCodeTypeLabel != null && strCode != null) {
           // The view is not attached here; the caller adds it. A null label or code returns null.
           result = LayoutInflater.from(c).inflate(eu.ralvara.app.R.layout.item_temperature_details_errormsg, coolUnitAlarmCodesContainer, false);

            // determine icon
            ImageView imgView = result.findViewById(eu.ralvara.app.R.id.type_icon);

            // prepare strings
            String  idIconName = null;
            // "trs" must be tested before "t", because such codes also start with "t".
            // codeEntryShiftPos is the prefix length cut for display: 3 for "trs", 2 for "fb", 1
            // for "c", "t" or "m", 0 when no prefix is recognised.
            int     codeEntryShiftPos = 1;

            //"icn_status_frioblock_{alarm, warning,info}"
            //"icn_status_thermoking_{alarm, warning,info}"
            //"icn_status_reefer_mitsubishi_{alarm, warnung,info}"
            //"icn_status_carrier_{alarm, waring, info}"
            //"icn_status_trs_{alarm, waring, info}"

            // check for cool units
            if(strCode.startsWith("c")) {
                // carrier
                idIconName = "icn_status_carrier";
            }else if(strCode.startsWith("trs")){
                // TRS
                idIconName = "icn_status_trs";
                codeEntryShiftPos = 3;
            }else if(strCode.startsWith("t")){
                // thermoking
                idIconName = "icn_status_thermoking";
            }else if(strCode.startsWith("m")){
                // mitsubishi
                idIconName = "icn_status_reefer_mitsubishi";
            }else if(strCode.startsWith("fb")){
                // frioblock
                idIconName = "icn_status_frioblock";
                codeEntryShiftPos = 2;
            }else{
                // no recognised prefix -> show the whole code
                codeEntryShiftPos = 0;
            }

            // check for type
            if(strCodeTypeLabel.equals(c.getString(R.string.temperatures_details_label_alarm))) {
                // The type is found by comparing the label with the three resource strings, so
                // callers must pass exactly those. Any other label resets the name to null.
                idIconName += "_alarm";
            }else if(strCodeTypeLabel.equals(c.getString(R.string.temperatures_details_label_warning))){
                idIconName += "_warning";
            }else if(strCodeTypeLabel.equals(c.getString(R.string.temperatures_details_label_info))){
                idIconName += "_info";
            }else{
                // unknown type -> use general icon
                idIconName = null;
            }

            // determine ID
            int iconId = 0;
            if (idIconName != null) {
                // getIdentifier returns 0 when no drawable has that name; then the general icon
                // tinted with colorNID is used.
                iconId = c.getResources().getIdentifier(idIconName, "drawable", c.getPackageName());
            }

            // check icon
            if(iconId != 0){
                // icon found -> take icon drawable
                imgView.setImageDrawable(c.getResources().getDrawable(iconId));

            } else {
                // no icon found - set general icon and color according to given colorId
                imgView.setImageDrawable(c.getResources().getDrawable(eu.ralvara.app.R.drawable.ic_status_info_white));
                imgView.setColorFilter(c.getResources().getColor(colorNID));
            }

            // set label
            TextView typeLabel = result.findViewById(eu.ralvara.app.R.id.type_label);
            typeLabel.setText(strCodeTypeLabel);
            typeLabel.setTextColor(c.getResources().getColor(colorNID));

            ////
            // check if carrier
            if(strCode.startsWith("c")){
                // get number
                String carrierNumber = strCode.substring(1);
                // Carrier codes 141 to 222 all use the resources of "c141", and codes 232 to 249
                // those of "c232". The shown number changes too, so "c150" is displayed as "141 -
                // ...". The text after "c" must be digits for Integer.valueOf.
                int carrierNumberInt = Integer.valueOf(carrierNumber);

                // check if should be merged or not
                if(carrierNumberInt >= 141 && carrierNumberInt <= 222) {
                    // fix ranges: c141 – c222,c232 – c249
                    strCode = "c141";
                }else if(carrierNumberInt >= 232 && carrierNumberInt <= 249) {
                    // fix ranges: c141 – c222,c232 – c249
                    strCode = "c232";
                }
            }

            // determine strings
            String strMsgID = "temperatures_alarm_"+strCode;
            String strMsgInfoID = "temperatures_alarm_info_"+strCode;

            // determine error message
            TextView tvErrorMsg = result.findViewById(eu.ralvara.app.R.id.errormsg);
            // The resource name is "temperatures_alarm_" plus the code, e.g.
            // "temperatures_alarm_c141". If it is missing, the unknown-alarm text follows the
            // number.
            int msgID = c.getResources().getIdentifier(strMsgID, "string", c.getPackageName());
            if(msgID != 0){
                String template = c.getString(msgID);
                // The prefix is cut for display, so "trs05" shows as "05 - " followed by the
                // message.
                tvErrorMsg.setText(strCode.substring(codeEntryShiftPos)+" - "+template);

            } else {
                tvErrorMsg.setText(strCode.substring(codeEntryShiftPos)+" - "+c.getString(R.string.temperatures_alarm_unkown));
            }

            // determine error detail
            TextView tvErrorDetail = result.findViewById(eu.ralvara.app.R.id.errormsg_detail);
            // A missing detail resource shows "-".
            int msgInfoID = c.getResources().getIdentifier(strMsgInfoID, "string", c.getPackageName());
            if (msgInfoID != 0) {
                String detailString = c.getString(msgInfoID);
                tvErrorDetail.setText(detailString);

            } else {
                tvErrorDetail.setText("-");
            }

        }
        return result;
    }

}
