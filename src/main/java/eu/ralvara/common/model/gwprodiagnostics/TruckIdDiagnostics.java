package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TruckIdConfig;

import java.util.ArrayList;
import java.util.Date;

public class TruckIdDiagnostics extends TruckIdConfig{

	public static String[] signalNames = {"ble_Scan", "bt_TruckID"};
	
	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;
	private ArrayList<OBUSignal> signals2Display = null;
	/**
	 * Null means no valid ble_Scan value was read in the last refresh; an empty list means one was
	 * read but had no ID-type entries.
	 */
	private ArrayList<String> truckid_tags_found = null;
	private Date signalTimestamp = null;
	

	public TruckIdDiagnostics(){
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
		this.comment = cutString(comment, getMaxLenCommentText());
	}

    public ArrayList<String> getTruckIdTagsFound(){
        return truckid_tags_found;
    }

	@Override
	public TruckIdDiagnostics getCopy(){
		TruckIdDiagnostics newcopy = new TruckIdDiagnostics();
		// Built through init with this object's OBU, so the copy also gets its own tags list.
		newcopy.init(this, mObu);
		return newcopy;
	}

	public void setConfigFromObuConfig(TruckIdConfig srcConfig, OBU obu){
		if (srcConfig != null &&
				(this.hasCategoryActiveValueChanged(srcConfig) ||
						(this.state == null || this.state == GWProDiagnosticsCategories.CategoryState.TODO)
				)){
			if (this.hasCategoryActiveValueChanged(srcConfig)){
				// reset state if category has just been activated / desactivated
				this.state = null;
			}
			// The change test runs before super.init, so it compares with the values held before
			// the copy. After a reset, getInitState gets null as the old state.
			super.init(srcConfig, obu);
			this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);
		}
	}

	public void init(TruckIdDiagnostics srcConfig, OBU obu){
		super.init(srcConfig, obu);

		if (srcConfig != null) {
			this.state = srcConfig.getState();
			this.comment = srcConfig.getComment();
			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(srcConfig.getCategorySignals());
			this.signalTimestamp = srcConfig.getSignalTimestamp();
            // The tags are copied into a new list, so later changes to one object's list don't
            // show in the other. Null and empty stay distinct.
            if (srcConfig.getTruckIdTagsFound() != null){

                if (srcConfig.getTruckIdTagsFound().size() > 0){
                    this.truckid_tags_found = new ArrayList<>(srcConfig.getTruckIdTagsFound().size());
                    for (String tag : srcConfig.getTruckIdTagsFound()){
                        this.truckid_tags_found.add(tag);
                    }
                }else{
                    this.truckid_tags_found = new ArrayList<>();
                }

            }else{
                this.truckid_tags_found = null;
            }
		}else {
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
            this.truckid_tags_found = null;

		}
	}

    @Override
	public void clearValues(String category){
		// A null or empty category clears all fields, while a name other than GROUP_TRUCKID
		// returns at once.
		if (    (category != null && category.length()!=0) &&
				!GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TRUCKID.toString().equals(category)
		   ){
			return;
		}

		super.clearValues(category);
		state = null;
		comment = null;
		signals2Display = null;
        truckid_tags_found = null;
		signalTimestamp = null;
	}

	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields f, String value){
		if (f != null)
		{
			switch (f){
			case STATUS:
				try{
					// An unknown or null name makes valueOf throw; the catch leads to false and
					// the old state stays.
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
            this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signals));
            // Reset on every accepted refresh, so tags from an older scan never survive a refresh
            // that has no valid ble_Scan.
            this.truckid_tags_found = null;
            if (this.signals2Display != null){
                for (OBUSignal sig : this.signals2Display){
                    if ("ble_Scan".equals(sig.getName()) && sig.getState() == OBUSignal.signalState.VALID && sig.getValue() != null){
                        // retrieve the truck id tags found
                        this.truckid_tags_found = new ArrayList<>();
                        ArrayList<String[]> bleSensors = BleSignalsHelper.getBleSensorsFieldsFromBleScan(sig);
                        if (bleSensors != null && bleSensors.size() > 0){

                            for (String[] btsens : bleSensors){
                                try{
                                    // Each helper entry is a field array with the type at index 3
                                    // and the tag at index 0. For example, an entry whose index 3
                                    // is "ID" adds its index 0 value, while other types are
                                    // skipped. Arrays shorter than four fields throw and are
                                    // skipped by the catch.
                                    if (isAccteptedBtSensorType(btsens[3])){
                                        this.truckid_tags_found.add(btsens[0]);
                                    }
                                }catch (Exception e){
                                    // ignore sensor if type field not available in field array
                                }

                            }
                        }

                    }

                }
            }
        }
    }

    /**
     * The match is exact and case sensitive, so "id" and null are rejected.
     */
    public boolean isAccteptedBtSensorType(String sensorName){
        return sensorName != null && "ID".equals(sensorName);
    }
}
