/*
 * Builds a plain-text temperature log report and sends it to the printer at a given device address
 * through GenericZebraPrintHelper on a background thread. print first stores its arguments in the
 * class's static fields via setValues. getPrintText then assembles the page from helper methods
 * that all read those shared fields rather than taking the data as parameters. Any direct call to
 * getPrintText or its helpers therefore depends on a prior setValues call. Lines end with CRLF,
 * and the page ends with a form feed.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TemperatureLogBlePrinterHelper {


    /**
     * Shared report state written only by setValues and read by every report builder, so each
     * builder sees whatever the most recent setValues call stored.
     */
    static ArrayList<TempLogEntry> mFilteredEntries;
    /**
     * Index i stands for sensor T(i+1), and its length bounds every sensor loop; getSensorIDs and
     * getTempValues read it without a null check when configs or entries exist.
     */
    static boolean[] mSensorsSelected;
    static ArrayList<TempLogConfig> mConfigs;
    static FleetDev mConnectedDevice;
    static String mConnectedSerialNumber;
    /**
     * Requested range in epoch milliseconds, formatted directly by SimpleDateFormat, and used by
     * getLogDuration only when there are no entries.
     */
    static Long mReqStart;
    static Long mReqEnd;

    /**
     * Formatters use the default locale and time zone, so printed times follow the device
     * settings.
     */
    static SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("dd.MM.yy HH:mm");
    static SimpleDateFormat sdfDateShort = new SimpleDateFormat("dd.MM");
    static SimpleDateFormat sdfTimeShort = new SimpleDateFormat("HH:mm");

    /**
     * Separate positive and negative subpatterns force an explicit sign and one decimal, e.g. 3.5
     * prints as "+3.5" and -18 as "-18.0".
     */
    private static final DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");

    /**
     * Replaces all shared report fields in one step; null arguments are allowed and make the
     * builders fall back to "--" style placeholders.
     */
    public static void setValues(ArrayList<TempLogEntry> filteredEntries,
                                  boolean[] sensorsSelected,
                                  ArrayList<TempLogConfig> configs,
                                  FleetDev connectedDevice,
                                  String mConnectedSerialNumber,
                                 Long start, Long end)
    {
        mFilteredEntries = filteredEntries;
        mSensorsSelected = sensorsSelected;
        mConfigs = configs;
        mConnectedDevice = connectedDevice;
        // The parameter shadows the static field of the same name, so the field must be qualified
        // with the class name here.
        TemperatureLogBlePrinterHelper.mConnectedSerialNumber = mConnectedSerialNumber;
        mReqStart = start;
        mReqEnd = end;
    }

    /**
     * Returns at once; connecting and printing happen on a new thread, so the caller gets no
     * result or error from the print job.
     */
    public static void print(final String deviceAdress,
                             final Context context,
                             final ArrayList<TempLogEntry> filteredEntries,
                             final boolean[] sensorsSelected,
                             final ArrayList<TempLogConfig> configs,
                             final FleetDev connectedDevice,
                             final String mConnectedSerialNumber,
                             final Long start, final Long end) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The fields are set on the worker thread just before the text is built, so text
                // building and printing see this call's data.
                setValues(filteredEntries, sensorsSelected, configs, connectedDevice, mConnectedSerialNumber, start, end);
                GenericZebraPrintHelper.connectAndPrint(deviceAdress, getPrintText(context));
            }
        };
        new Thread(r).start();

    }

    /**
     * A null context yields an empty string; otherwise sections are appended in fixed order:
     * title, serial, first config id, plate, sensor ids, time span, values, hint, then a
     * place/date line and two signature blocks.
     */
    public static String getPrintText(Context context) {

        if (context == null) {
            return "";
        } else {
            String print_sp;
            String print_vertical_spaces = "\r\n\r\n";
            String print_vertical_spaces_long = "\r\n\r\n\r\n";

            final String NL = "\r\n";

            String s = "";
            print_sp = context.getResources().getString(R.string.temperature_log);
            s += print_sp + NL + NL;

            s += getSerialNumber(context) + NL;
            s += getInitialConfigID(context) + NL;
            // Index 0 ties the header plate to the first config, matching the initial config id
            // printed above it.
            s += getLicencePlateString(context, 0) + NL;
            // A null id selects the first config, and since each sensor line already ends in CRLF,
            // the extra NL leaves a blank line.
            s += getSensorIDs(context, null) + NL;


            s += getLogDuration() + NL + NL;
            s += getTempValues(context) + NL + NL;

            s += getHintText(context) + NL;

            s += print_vertical_spaces;
            // The blank location line is followed by the current date and time at the moment the
            // text is built.
            s += getLocationSignatureLine() + getDateAndTime() + NL;
            s += context.getResources().getString(R.string.gw_pro_calibration_place) + NL;
            s += print_vertical_spaces_long;

            s += getSignatureLine() + NL;
            s += getSignatureLabel(context, 1) + NL;
            s += print_vertical_spaces_long;

            s += getSignatureLine() + NL;
            s += getSignatureLabel(context, 2) + NL;

            s += print_vertical_spaces;

            // Form feed after the last blank lines so the printer finishes the page.
            s += "\f";

            return s;
        }
    }

    /**
     * Chooses the serial by precedence: the explicitly passed serial, then the device's own
     * serial, then "--".
     */
    public static String getSerialNumber(Context context) {
        String mConnectedDeviceSerialNumber;

        if (!StringUtils.isEmpty(mConnectedSerialNumber)) {
            mConnectedDeviceSerialNumber = mConnectedSerialNumber;
        }
        else if ((mConnectedDevice != null) && (!StringUtils.isEmpty(mConnectedDevice.getSerialno()))) {
            mConnectedDeviceSerialNumber = mConnectedDevice.getSerialno();
        }
        else {
            mConnectedDeviceSerialNumber = "--";
        }

        return context.getResources().getString(R.string.connect_sn) + ": " + mConnectedDeviceSerialNumber;
    }

    /**
     * Plate from the indexed config unless it is empty or "n.a."; an index of -1 or past the end
     * falls back to the device's plate, then its asset name, otherwise "--".
     */
    public static String getLicencePlate(int configIdx) {

        String licencePlate = "--";

        // licence plate from config object
        if ((mConfigs != null) && (configIdx >= 0) && (mConfigs.size() > configIdx) && (!StringUtils.isEmpty(mConfigs.get(configIdx).getLicPlate())) && (!mConfigs.get(configIdx).getLicPlate().equals("n.a.")))
            licencePlate = mConfigs.get(configIdx).getLicPlate();
        else if (mConnectedDevice != null) {
            if (!StringUtils.isEmpty(mConnectedDevice.getLicplate()))
                licencePlate = mConnectedDevice.getLicplate();
            else if (!StringUtils.isEmpty(mConnectedDevice.getAssetName()))
                licencePlate = mConnectedDevice.getAssetName();
        }

        return licencePlate;
    }

    public static String getLicencePlateString(Context context, Integer configIdx) {

        return context.getResources().getString(R.string.gw_pro_install_vehicle) + ": " + getLicencePlate(configIdx);
    }

    /**
     * Entry timestamps are seconds and are multiplied by 1000 for Date. The span uses the first
     * and last list entries, assuming the list is in time order. With no entries it uses the
     * requested range, giving " - " when both ends are null.
     */
    public static String getLogDuration() {
        String start = "";
        String end = "";

        if ((mFilteredEntries != null) && (mFilteredEntries.size() > 0)) {
            Date startDate = new Date(mFilteredEntries.get(0).getTimestamp()*1000);
            start = sdfDateAndTime.format(startDate);

            Date endDate = new Date(mFilteredEntries.get(mFilteredEntries.size()-1).getTimestamp()*1000);

            end = sdfDateAndTime.format(endDate);

            return start + " - " + end;

        } else {
            if (mReqStart != null)
                start = sdfDateAndTime.format(mReqStart);
            if (mReqEnd != null)
                end = sdfDateAndTime.format(mReqEnd);


        }

        return  start + " - " + end;
    }

    /**
     * Always reports the id of the first config (index 0), or "---" when no configs are set.
     */
    public static String getInitialConfigID(Context context) {

        int initialConfig = 0;


        String s;

        if ((mConfigs != null) && (mConfigs.size() >  0))
            s = String.valueOf(mConfigs.get(initialConfig).getId());
        else
            s = "---";

        return context.getResources().getString(R.string.connect_temp_log_init_config_id) + ": " + s;

    }

    /**
     * Lists one "label T<n>: id" line per selected sensor with a non-null id for the config
     * matching configId. A null configId means the first config, and an unknown id gives an empty
     * string.
     */
    public static String getSensorIDs(Context context, Integer configId) {
        String res = "";

        int configIdx = getConfigIdxFromId(configId);


        if ((mConfigs != null) && (mConfigs.size() > configIdx) && (configIdx >= 0)) {
            for (int i=0; i < mSensorsSelected.length; i++)
                if (mSensorsSelected[i]) {
                    String sensorId = mConfigs.get(configIdx).getSensorId(i);
                    if (sensorId != null)
                        res += context.getResources().getString(R.string.connect_label_sensor) + " T" + (i+1) + ": " + sensorId + "\r\n";
                }
        }

        return res;
    }

    /**
     * Returns the position of the first non-null config whose id equals configId, 0 for a null
     * configId, and -1 when configs are missing, empty or have no match.
     */
    public static int getConfigIdxFromId(Integer configId) {
        int res = -1;
        if ((mConfigs != null) && (mConfigs.size() > 0)) {
            if (configId == null)
                res = 0;
            else {
                int c = 0;
                for (TempLogConfig cfg : mConfigs) {
                    if ((cfg != null) && (cfg.getId() == configId)) {
                        res = c;
                        break;
                    }
                    c++;
                }
            }
        }
        return res;
    }

    /**
     * Pads to a column width, e.g. width 7 and "+4.5" (length 4) give three spaces; a string as
     * long as or longer than the width gets none.
     */
    public static String getFillerSpaces(int maxWidth, int strLength) {
        String spaces = "";

        int cLen = maxWidth - strLength;

        if (cLen > 0)
            for (int i=0; i < cLen; i++)
                spaces += " ";

        return spaces;
    }

    /**
     * Builds two layouts in one pass over the entries: res is a table with one row per entry and
     * one column per selected sensor, and res2 prints each sensor on its own line. A null list
     * returns the no-data text, and an empty list yields only the time label.
     */
    public static String getTempValues(Context context) {
        String res = "";
        String licencePlate;

        if (mFilteredEntries == null)
            return context.getResources().getString(R.string.connect_no_temp_data);

        // for prefill licencepplate
        licencePlate = getLicencePlate(0);

        String tab="     ";

        res += context.getResources().getString(R.string.temp_label_time) + "  ";

        // header line: time and one column per selected sensor

        int cSelected = 0;

        if ((mFilteredEntries != null) && (mFilteredEntries.size() > 0)) {
            for (int i = 0; i < mSensorsSelected.length; i++)
                if (mSensorsSelected[i]) {
                    cSelected++;
                    res += "  T" + (i + 1) + "   ";
                }

            res +=  "\r\n";
        }

        // alternative layout with one line per sensor, used when more than 3 sensors are selected
        String res2 = "";
        boolean firstTime = true;
        Date dDate = null;
        String dateStr = "";
        String dateStrPrev = "";

        Integer lastConfigId = null;
        if ((mFilteredEntries != null) && (mFilteredEntries.size() > 0)) {

            for (int c = 0; c < mFilteredEntries.size(); c++) {

                // check TempLog object
                TempLogEntry entry = mFilteredEntries.get(c);
                if (entry != null) {

                    dDate = new Date(entry.getTimestamp() * 1000);
                    dateStr = sdfDateShort.format(dDate);

                    // A day heading (dd.MM) is written whenever the day changes between
                    // consecutive entries, with a blank line before every heading except the
                    // first; it goes only into res.
                    if (!dateStr.equals(dateStrPrev)) {
                        dateStrPrev = dateStr;
                        res += (firstTime ? "" : "\r\n") + dateStr + "\r\n";

                        firstTime = false;
                    }

                    // A zero timestamp prints "--" padded to the width of "HH:mm  " so the columns
                    // stay aligned.
                    if (entry.getTimestamp() != 0) {
                        String timeStr = sdfTimeShort.format(new Date(entry.getTimestamp() * 1000));
                        res += timeStr + "  ";
                        res2 += sdfTimeShort.format(new Date(entry.getTimestamp() * 1000)) + "  ";
                    } else {
                        res += "--     ";
                        res2 += "--     ";
                    }

                    if ((entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) || (entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC_V2)) {

                        if ((entry.getValues() != null) && (entry.getStates() != null)) {

                            int configId = entry.getConfigId();

                            String tmplicensePlate = getLicencePlate(getConfigIdxFromId(configId));



                            // No banner for the first record, because lastConfigId starts null; on
                            // a later change the banner, any changed plate and the new sensor ids
                            // are written, then the time is repeated so the values row starts with
                            // a time again.
                            if ((lastConfigId != null) && (lastConfigId != configId)) {
                                String newConfigIdMissing = context.getResources().getString(R.string.connect_new_config_id_pdf);

                                res += newConfigIdMissing + " " + configId + "\r\n";
                                res += printLicPlateIfChanged(context, licencePlate, tmplicensePlate, configId);

                                res += getSensorIDs(context, configId);
                                res += "\r\n";

                                res += sdfTimeShort.format(new Date(entry.getTimestamp() * 1000)) + "  ";

                                res2 += newConfigIdMissing + " " + configId + "\r\n";
                                res2 += printLicPlateIfChanged(context, licencePlate, tmplicensePlate, configId);
                                res2 += getSensorIDs(context, configId);
                                res2 += "\r\n";
                                res2 += sdfTimeShort.format(new Date(entry.getTimestamp() * 1000)) + "  ";


                                // remember the licence plate of the new config
                                licencePlate = tmplicensePlate;


                            }
                            // Updated for every temperature record, so each config change is
                            // reported once at the first record that carries it.
                            lastConfigId = configId;


                            // print the value of every selected sensor, "--" if invalid
                            boolean sepearte_error_found = true;

                            // In res2 the first selected sensor follows the time on the same line,
                            // and later sensors are indented by seven spaces to line up under it.
                            for (int y = 0; y < mSensorsSelected.length; y++) {
                                if (mSensorsSelected[y]) {
                                    // Only state 1 counts as valid. Raw values are tenths of a
                                    // degree offset by 60, e.g. raw 785 gives 78.5 - 60 = +18.5,
                                    // and raw 400 gives -20.0.
                                    if ((entry.getValues().length > y) && (entry.getStates().length > y) && (entry.getStates()[y] == 1)) {
                                        String valStr = decfTemperatures.format( ((double) entry.getValues()[y] / 10) - 60.0);
                                        res += valStr + getFillerSpaces(7, valStr.length());
                                        res2 += (sepearte_error_found ? "T" + (y+1) + ":  " + valStr + "\r\n" : "       T" + (y+1) + ":  " + valStr + "\r\n" );


                                    } else {
                                        // "--" plus five spaces is seven characters, the same
                                        // column width getFillerSpaces gives valid values.
                                        res += "--" + tab;
                                        res2 += (sepearte_error_found ? "T" + (y+1) + ":  --\r\n" : "       T" + (y+1) + ":  --\r\n");
                                    }
                                    sepearte_error_found = false;
                                }
                            }

                        } else {
                            // no values available: mark every selected sensor as invalid
                            boolean sepearte_error_found = true;

                            for (int y = 0; y < mSensorsSelected.length; y++) {
                                if (mSensorsSelected[y]) {
                                    // Same seven-character cell as an invalid reading, so the
                                    // table keeps its columns when values or states are missing.
                                    res += "--" + getFillerSpaces(7, 2);
                                    res2 += (sepearte_error_found ? "T" + (y+1) + ":  --\r\n" : "       T" + (y+1) + ":  --\r\n");
                                    sepearte_error_found = false;
                                }
                            }
                        }
                    } else if (entry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {

                        // Event code 2 is ignition, with state 2 printed as off, 3 as on and any
                        // other state as an ignition error; code 1 prints a time error; other
                        // codes print a generic data error.
                        if (entry.getEventCode() == 2) {
                            // ignition
                            if (entry.getEventState() == 2) {
                                res += context.getResources().getString(R.string.cfc_templog_ignoff);
                                res2 += context.getResources().getString(R.string.cfc_templog_ignoff);
                            }
                            else if (entry.getEventState() == 3) {
                                res += context.getResources().getString(R.string.cfc_templog_ignon);
                                res2 += context.getResources().getString(R.string.cfc_templog_ignon);

                            } else {
                                res += context.getResources().getString(R.string.cfc_templog_ignerror);
                                res2 += context.getResources().getString(R.string.cfc_templog_ignerror);
                            }
                        } else if (entry.getEventCode() == 1) {
                            res += context.getResources().getString(R.string.cfc_templog_timeerror);
                            res2 += context.getResources().getString(R.string.cfc_templog_timeerror);
                        } else {
                            res += context.getResources().getString(R.string.connect_gen_data_error);
                            res2 += context.getResources().getString(R.string.connect_gen_data_error);

                        }
                    } else {
                        res += context.getResources().getString(R.string.connect_gen_data_error);
                        res2 += context.getResources().getString(R.string.connect_gen_data_error);
                    }

                    // Each entry ends its row in both layouts, including event rows.
                    res += "\r\n";
                    res2 += "\r\n";


                }
            }
        }

        // Up to three selected sensors fit as table columns; more switch to the
        // one-line-per-sensor layout.
        if (cSelected <= 3)
            return res;
        else
            return res2;


    }

    /**
     * Returns a plate line only when the new plate is non-empty and differs from the old one. The
     * line is rebuilt from the config id lookup, not from the licencePlate argument.
     */
    private static String printLicPlateIfChanged(Context context, String oldLicPlate, String licencePlate, Integer configId) {

            if ((!oldLicPlate.equals(licencePlate)) && (licencePlate != null) && (licencePlate.length() > 0)) {
                return getLicencePlateString(context, getConfigIdxFromId(configId)) + "\r\n";
            }

            return "";
    }

    /**
     * Single line with the temperature label followed by the unit hint text.
     */
    private static String getHintText(Context context) {
        String res = "";

        res += context.getResources().getString(R.string.temp_log_temp) + ": ";

        res += context.getResources().getString(R.string.templog_temp_unit_hint);

        return res;
    }

    /**
     * Uses the time of the call, so the date printed on the report is when the text was built, not
     * the log's time span.
     */
    public static String getDateAndTime() {
        String res = "";

        Date d = new Date();
        res = sdfDateAndTime.format(d);


        return res;
    }

    private static String getLocationSignatureLine() {
        return "_________________ ";
    }

    public static String getSignatureLine() {
        return "_______________________________";
    }

    /**
     * Label 1 selects the supplier signature, and any other value selects the recipient.
     */
    public static String getSignatureLabel(Context context, int signatureLabel) {
        if (signatureLabel == 1)
            return context.getResources().getString(R.string.connect_signature_supplier);
        else
            return context.getResources().getString(R.string.connect_signature_recipient);
    }




}
