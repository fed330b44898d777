/*
 * Pairs the vehicle settings chosen in a configuration UI with the values read back from the
 * on-board unit. applyConfigUiChange writes UI edits into the chosen fields, and
 * checkForDifferences compares them with the read values. getCopy duplicates both sets, and init
 * resets the chosen values and fills the option list.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleModel implements Serializable
{
    public enum VehicleD8Values { NA, AN, AUS, AN_STONERIDGE, MANUELLE_FAHRERANMELDUNG };

    // Vehicle instance: Settings that have to match to the OBU configuration
    public Boolean tcoDownload;
    public Boolean fmsData;
    public VehicleD8Values d8Values;
    public ArrayList<VehicleD8Values> tcoD8List;

    // Values read from the OBU
    public VehicleD8Values d8ValuesBox;
    public Boolean dlValuesBox;
    public Boolean fmsDataBox;


    public VehicleModel getCopy()
    {
        VehicleModel dc = new VehicleModel();

        // The list is cloned, so edits to the copy's list leave this one alone; its enum entries
        // are shared, since enum constants are singletons.
        dc.tcoD8List = (tcoD8List == null) ? null : (ArrayList<VehicleD8Values>) tcoD8List.clone();
        dc.d8Values = d8Values;
        // Unboxing and reboxing keeps null as null and otherwise gives an equal Boolean.
        dc.tcoDownload = (tcoDownload == null) ? null : tcoDownload.booleanValue();
        dc.fmsData = (fmsData == null) ? null : fmsData.booleanValue();
        dc.d8ValuesBox = d8ValuesBox;
        dc.dlValuesBox = (dlValuesBox == null) ? null : dlValuesBox.booleanValue();
        dc.fmsDataBox = (fmsDataBox == null) ? null : fmsDataBox.booleanValue();

        return dc;
    }

    public boolean applyConfigUiChange( String name, String value )
    {
        // Unknown names return false and change nothing. For the first name, valueOf throws
        // IllegalArgumentException unless the value is exactly a constant name. For the other two
        // names, any value other than exactly "true" sets false.
        if( DeviceConfig.ConfigurableParams.VEH_USE_TCO8.toString().equals(name) )
            d8Values = VehicleD8Values.valueOf( value );
        else if( DeviceConfig.ConfigurableParams.VEH_USE_TCORDL.toString().equals(name) )
            tcoDownload = "true".equals(value);
        else if( DeviceConfig.ConfigurableParams.VERH_USE_FMS.toString().equals(name) )
            fmsData = "true".equals(value);
        else return false;

        return true;
    }

    // --------------------------------------------------------------------------------------------

    // Compares the values set in the UI with the values read from the OBU.
    public DeviceConfig.State checkForDifferences()
    {
        // Checks run in order and the first mismatch wins. NA on the UI side means nothing was
        // chosen, so it never forces a reboot, and a null fmsData or tcoDownload is skipped the
        // same way. Example: fmsData true with fmsDataBox null gives CHANGED_REQ_REBOOT.
        if( d8Values != d8ValuesBox && d8Values != VehicleD8Values.NA )
            return DeviceConfig.State.CHANGED_REQ_REBOOT;
        if( fmsData != null && !fmsData.equals(fmsDataBox) )
            return DeviceConfig.State.CHANGED_REQ_REBOOT;
        if( tcoDownload != null &&  !tcoDownload.equals(dlValuesBox) )
            return DeviceConfig.State.CHANGED_REQ_REBOOT;

        return DeviceConfig.State.READ;
    }

    // Initialization for default values

    public void init()
    {
        // Leaves the values read from the unit untouched.
        d8Values = VehicleD8Values.NA;
        tcoDownload =  null;
        fmsData =  null;

        // Option order here differs from the enum's declaration order, with AUS before AN.
        tcoD8List = new ArrayList<VehicleD8Values>();
        tcoD8List.add( VehicleD8Values.NA );
        tcoD8List.add( VehicleD8Values.AUS );
        tcoD8List.add( VehicleD8Values.AN );
        tcoD8List.add( VehicleD8Values.AN_STONERIDGE );
        tcoD8List.add( VehicleD8Values.MANUELLE_FAHRERANMELDUNG );
    }
}
