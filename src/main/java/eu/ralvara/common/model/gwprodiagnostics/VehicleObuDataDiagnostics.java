package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;

import java.util.ArrayList;
import java.util.Date;

public class VehicleObuDataDiagnostics extends InstallConfig{
	
	public static String[] signalNames = {"wwan_IMEI", "int_SWVersion", "int_SWVersionTR", "sys_ApplicationMode",
			"gps_NumSats", "gps_Fix", "odo_TotalVehDist", "wwan_IMSI", "wwan_Signal", "hw_BattVoltage", 
			"hw_ExtVoltage", "hw_Ext2Voltage", "int_SecVersion"};

	/**
	 * Used instead of signalNames when the OBU type is TRUCK_4G.
	 */
	public static String[] signalNamesTruck4g = {"imei", "ignitionOn", "ignitionOnSince", "satellites", "gpsTimestamp", "externalVoltage",
			"latestDataUpdateTime", "firmwareVersion", "internalVoltage" };

	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;
	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null; 
	/**
	 * Holds one name only: a new image replaces it, and RESET_POSITION_IMAGE clears it.
	 */
	private String positionImageFilename = null;
	
	public VehicleObuDataDiagnostics(){
		super();
	}
	
	public void setSignalTimestamp(Date timestamp){
		signalTimestamp = timestamp;
	}

	public Date getSignalTimestamp(){
		return signalTimestamp;
	}

	public ArrayList<OBUSignal> getCategorySignals(){
		return signals2Display;
	}

	public void setCategorySignals(ArrayList<OBUSignal> signals){
		this.signals2Display = signals;
	}
	
	public void setState(GWProDiagnosticsCategories.CategoryState state) {
		this.state = state;
	}
	
	public GWProDiagnosticsCategories.CategoryState getState() {
		return state;
	}
	
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = cutString(comment, getMaxLenCommentText());
	}

	@Override
	public VehicleObuDataDiagnostics getCopy() {
		VehicleObuDataDiagnostics newcopy = new VehicleObuDataDiagnostics();
		newcopy.init(this, mObu);
		return newcopy;
	}
	
	public void setConfigFromObuConfig(InstallConfig srcConfig, OBU obu){
		if (srcConfig != null){
			if (
					(this.state == null || this.state == GWProDiagnosticsCategories.CategoryState.TODO)){
				
				super.init(srcConfig, obu);
				this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);		
			}
		}
	}
	
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields f, String value) {
		if (f != null)
		{
			switch (f){
			case STATUS:
				try{
					// An unknown or null name makes valueOf throw; the catch leads to false and
					// keeps the old state.
					setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
					return true;
				}catch(Exception e){
					// ignore value to set because it is not known in Enum
				}
				break;
			case COMMENT:
				setComment(value);
				return true;
			case ADDITIONAL_POSITION_IMAGE:
				// Both image fields always return true, and the reset ignores the given value.
				setPositionImageFileName(value);
				return true;
			case RESET_POSITION_IMAGE:
				resetPositionImageFileName(value);
				return true;

			default:
				break;
			}
		}
		return false;		
	}
	
	public void init(VehicleObuDataDiagnostics srcConfig, OBU obu) {
		super.init(srcConfig, obu);
		// A null source resets every diagnostics field; otherwise the position image name is taken
		// over along with state, comment, timestamp and signals.
		if (srcConfig != null) {
			this.state = srcConfig.getState();
			this.comment = srcConfig.getComment();
			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(srcConfig.getCategorySignals());
			this.signalTimestamp = srcConfig.getSignalTimestamp();
			this.positionImageFilename = srcConfig.getPositionImageFilename();
		}else {
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
			this.positionImageFilename = null;
		}		
	}
	

    public void updateSignalsFromObu(GWProSignals signals){
        if (signals != null &&
        		signals.getDataFailure() == Boolean.FALSE &&
        		state == GWProDiagnosticsCategories.CategoryState.TODO){
            // The timestamp is replaced only together with the signals, so it matches the snapshot
            // shown.
            signalTimestamp = signals.getTimestamp();
            String[] signalsList = signalNames;

            // Example: TRUCK_4G reads the nine names in signalNamesTruck4g, while any other type
            // reads the thirteen in signalNames.
            if (getObuType() == OBU.OBUType.TRUCK_4G) {
				signalsList = signalNamesTruck4g;
			}

            this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalsList, signals));
        }
    }

    @Override
    public void clearValues(String category) {
        // A null or empty category clears everything, while a category other than
        // GROUP_VEHICLE_OBU returns untouched.
        if (
           (category != null && category.length()!=0) &&
        		!GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_VEHICLE_OBU.toString().equals(category)
           ){
            return;
        }
		// the install config part is cleared under its own category name
		if (category != null && category.length() != 0){
				category = GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString();
		}

        // Receives GROUP_INSTALL for a matching category, or the original null or empty value for
        // a full clear.
        super.clearValues(category);

		this.state = null;
		this.comment = null;
		this.signals2Display = null;
		this.signalTimestamp = null;
		this.positionImageFilename = null;
    }

	public String getPositionImageFilename() {
		return this.positionImageFilename;
	}

	private void setPositionImageFileName(String filename) {
		this.positionImageFilename = filename;
	}

	private void resetPositionImageFileName(String value) {
		this.positionImageFilename = null;
	}

}
