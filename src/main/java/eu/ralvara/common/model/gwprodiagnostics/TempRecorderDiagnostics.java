package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;
import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.util.ArrayList;
import java.util.Date;

public class TempRecorderDiagnostics extends TempRecorderConfig{


	/**
	 * Read as-is for GW_PRO. Index i holds the name that getDiagTemperatureSignalName returns for
	 * TEMP(i+1), for example index 0 for TEMP1.
	 */
	public static String[] signalNames = {"int_TRTemp1", "int_TRTemp2", "int_TRTemp3",
			"int_TRTemp4", "int_TRTemp5", "int_TRTemp6", "int_TRTemp7", "int_TRTemp8"};
	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;
	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null;
	/**
	 * Kept apart from signalTimestamp: it changes only through setTimestamp and init, and
	 * clearValues leaves it as it is.
	 */
	Long timestamp;

	public TempRecorderDiagnostics(){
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

	public void setTimestamp(Long timeStamp){
		this.timestamp = timeStamp;
	}
	
	public Long getTimestamp(){
		return this.timestamp;
	}
	
	public void setState(GWProDiagnosticsCategories.CategoryState state){
		this.state = state;
	}
	
	public GWProDiagnosticsCategories.CategoryState getState(){
		return state;
	}
	
	public String getComment(){
		return comment;
	}
	
	public void setComment(String comment){
		// The stored text is cut to getMaxLenCommentText, so a longer comment from the UI is kept
		// only up to that length.
		this.comment = cutString(comment, getMaxLenCommentText());
	}
	

	@Override
	public TempRecorderDiagnostics getCopy(){
		TempRecorderDiagnostics newcopy = new TempRecorderDiagnostics();
		// The copy is built through init with this object's OBU, so state, comment, timestamps and
		// a signal list from copySignalsList are all carried over.
		newcopy.init(this, mObu);
		return newcopy;
	}

	@Override
	public void clearValues(String category){
		// A null or empty category clears everything, while any category name other than
		// GROUP_TEMP_REC leaves this object untouched.
		if (   (category != null && category.length()!=0) &&
				!GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TEMP_REC.toString().equals(category)){
			return;
		}

		super.clearValues(category);
		state = null;
		comment = null;
		signals2Display = null;
		signalTimestamp = null;
	}

	public void setConfigFromObuConfig(TempRecorderConfig srcConfig, OBU obu){
		if (srcConfig != null &&
				(this.hasCategoryActiveValueChanged(srcConfig) ||
						(this.state == null || this.state == GWProDiagnosticsCategories.CategoryState.TODO)
				)){
			if (this.hasCategoryActiveValueChanged(srcConfig)){
				// reset state if category has just been activated / deactivated
				this.state = null;
			}
			// The change test runs before super.init, so it compares with the values held before
			// the copy. getInitState then derives the state from the old state (null after a
			// reset) and isActivated.
			super.init(srcConfig, obu);
			this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);
		}
	}

	/**
	 * A null source resets every diagnostics field; otherwise the state, comment and both
	 * timestamps are taken over, and the signal list goes through copySignalsList.
	 */
	public void init(TempRecorderDiagnostics srcConfig, OBU obu){
		super.init(srcConfig, obu);
		if (srcConfig != null) {
			this.state = srcConfig.getState();
			this.comment = srcConfig.getComment();
			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(srcConfig.getCategorySignals());
			this.signalTimestamp = srcConfig.getSignalTimestamp();
			this.timestamp = srcConfig.getTimestamp();
		}else {
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
			this.timestamp = null;

		}
	}

	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields f, String value){
		if (f != null)
		{
			switch (f){
			case STATUS:
				try{
					// valueOf throws for an unknown or null name; the catch turns that into a
					// false return and leaves the state unchanged.
					setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
					return true;
				}catch(Exception e){
					// ignore value to set because it is not known in Enum
				}
				break;
			case COMMENT:
				setComment(value);
				return true;
			default:
				break;
			}
		}
		return false;
	}

	public void updateSignalsFromObu(GWProSignals signals){
		if (signals != null &&
				signals.getDataFailure() == Boolean.FALSE &&
				state == GWProDiagnosticsCategories.CategoryState.TODO){
			signalTimestamp = signals.getTimestamp();
			OBU.OBUType obuType = null;
			if (mObu != null){
				obuType = mObu.getType();
			}

			if (obuType == OBU.OBUType.GW_PRO){
				this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signals));
				// update ow read state (success/failed) according ow error counter signals
				this.updateOwState(signals);

			}else if (obuType == OBU.OBUType.GW_BASIC){
				// add all signals which are configured for basic
				setCateGorySignals_gwbasic(signals);
			}

			// Reached for every OBU type that passes the guard. For types other than GW_PRO and
			// GW_BASIC, the signal list keeps its previous content while the timestamp is still
			// replaced.
			this.updateSensorValues4ConfiguredSensors(getBtSensors(), getOWSensors());
		}
	}

	private void setCateGorySignals_gwbasic(GWProSignals signals){

		ArrayList<OBUSignal> categorySignals = new ArrayList<>();

		// Only Boolean.TRUE counts as activated. Null or false yields an empty list, which still
		// replaces the old one.
		if (isActivated == Boolean.TRUE){

			ArrayList<TempSensor> tempSensors = getSensorList();
			if (tempSensors != null && tempSensors.size() > 0){
				for (TempSensor sens : tempSensors){
					if (sens != null){
						// find signal

						OBUSignal obuSig = null;

						if (
								(sens.getSignalName() != null && sens.getSignalName().length() > 0)
						){

							obuSig = signals.getSignal(sens.getSignalName(), null);
						}
						// Sensors with no signal name, or with no matching signal, are left out,
						// so the list can be shorter than the sensor list.
						if (obuSig != null){
							categorySignals.add(obuSig);
						}
					}
				}
			}
		}
		setCategorySignals(categorySignals);
	}

	public String getDiagTemperatureSignalName(TempSensor.TempNr tempNr){

		OBU.OBUType obuType = null;
		if (mObu != null){
			obuType = mObu.getType();
		}

		if (obuType == OBU.OBUType.GW_PRO){
			// display signal value according to configured TempNr
			switch (tempNr){
			case TEMP1:
				return "int_TRTemp1";
			case TEMP2:
				return "int_TRTemp2";
			case TEMP3:
				return "int_TRTemp3";
			case TEMP4:
				return "int_TRTemp4";
			case TEMP5:
				return "int_TRTemp5";
			case TEMP6:
				return "int_TRTemp6";
			case TEMP7:
				return "int_TRTemp7";
			case TEMP8:
				return "int_TRTemp8";
			}
		}else if (obuType == OBU.OBUType.GW_BASIC){
			// For GW_BASIC the name comes from the configured sensor with that number, and is null
			// if no such sensor is configured.
			TempSensor searchedSens = getSensorByNr(tempNr);
			if (searchedSens != null){

				return searchedSens.getSignalName();
			}
		}
		// Also reached when there is no OBU or it is of another type, and for a TempNr not listed
		// in the switch.
		return null;
	}


	public int getTempValueOffset(){
		OBU.OBUType type = null;
		if (mObu != null){
			type = mObu.getType();
		}

		// No OBU or an unlisted type gives 0.
		if (type == OBU.OBUType.GW_PRO){
			return 60;
		}else if (type == OBU.OBUType.GW_BASIC){
			return 40;
		}else{
			return 0;
		}
	}

	@Override
	protected void updateOwState(GWProSignals signals){

		if (
				(this.getObuType() == OBU.OBUType.GW_PRO) &&
				signals != null &&
				signals.getDataFailure() == Boolean.FALSE &&
				state == GWProDiagnosticsCategories.CategoryState.TODO){

			super.updateOwState(signals);
		}
	}
}
