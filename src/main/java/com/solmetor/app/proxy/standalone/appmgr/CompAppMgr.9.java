package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase {

	private DemoMessages demoMessages;

	private int mDemoState = 0;

	private Temperatures getDemoDataTemperature() {
		
	    Temperatures temperatures = new Temperatures();
	    temperatures.setDataFailure(false);
	    temperatures.setSignalState(0);
	    temperatures.setUpdateInterval(1);
		
		// The component may be absent. Then no ranges are set on the result, and every sensor gets
		// a null range in the loop below.
		ITemperatureRanges tempRanges = (ITemperatureRanges) com.torlerel.rt.core.Runtime.getComponent("TempRanges");
		
		if(tempRanges != null) {
			List<TemperatureRange> trs = tempRanges.getRanges();
			temperatures.setTemperatureRanges(trs.toArray(new TemperatureRange[trs.size()]));
		}

		TemperatureAsset[] assets = null;
		
		// The scenario is chosen by mDemoState % 4, which handleRequestDemoToggle advances, so the
		// four branches repeat in order. If the counter ever wraps to a negative value, the
		// remainder is 0 or negative, so only the first branch or the last one is chosen.
		if(mDemoState % 4 == 0) {
		    assets = new TemperatureAsset[1];
		    
		    assets[0] = new TemperatureAsset();
		    assets[0].setDoorStatusOpen(new Boolean [] { true, false, true });
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Trailer");
		    assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
			assets[0].setIsTemperatureLocalData(true);
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
			temperatureSensors[0] = new TemperatureSensor(1);
            temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    // Only four of the six sensor slots are filled. The range loop relies on the null
		    // check to skip the empty ones.
		    temperatureSensors[4] = null;
		    temperatureSensors[5] = null;
		    assets[0].setTemperatureSensors(temperatureSensors);
			assets[0].setFuelLevel(62.0);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double[]  { 20.0, 10.0 } );
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
			assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
			assets[0].setCoolUnitActive(true);
			assets[0].setPowerElectric(false);
			assets[0].setRunContinuous(true);
			assets[0].setOperatingModes(new Integer [] { 0, 1, 2 } );
			assets[0].setDurations(42, 9001, 11);
			
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			
			assets[0].setErrorMsgs(c15, c11, c3);
		}
		else if(mDemoState % 4 == 1){
			assets = new TemperatureAsset[1];
			assets[0] = new TemperatureAsset();
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Trailer");
		    assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
			temperatureSensors[0] = new TemperatureSensor(1);
			temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    temperatureSensors[4] = new TemperatureSensor(5);
		    temperatureSensors[4].setTemperature(4.6);
		    temperatureSensors[5] = new TemperatureSensor(6);
		    temperatureSensors[5].setTemperature(2.9);
		    assets[0].setTemperatureSensors(temperatureSensors);
		    assets[0].setFuelLevel(8.0);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
			// These arrays are shorter than in the first scenario and contain nulls, so clients
			// see partial cool-unit data.
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, null } );
			assets[0].setReturnAirTemperatures(new Double [] { null, 23.0, null } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, null } );
			assets[0].setCoolUnitActive(false);
			assets[0].setPowerElectric(true);
			assets[0].setRunContinuous(false);
			assets[0].setOperatingModes(new Integer [] { null, 1, null } );
			assets[0].setDurations(42, 9001, 11);
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			assets[0].setErrorMsgs(c15, c11, c3);
		} else if(mDemoState % 4 == 2){
			assets = new TemperatureAsset[2];

			assets[0] = new TemperatureAsset();
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Truck");
		    assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
		    temperatureSensors[0] = new TemperatureSensor(1);
			temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    temperatureSensors[4] = new TemperatureSensor(5);
		    temperatureSensors[4].setTemperature(4.6);
		    temperatureSensors[5] = new TemperatureSensor(6);
		    temperatureSensors[5].setTemperature(2.9);
		    assets[0].setTemperatureSensors(temperatureSensors);
		    // A null fuel level gives the client a truck with no fuel reading.
		    assets[0].setFuelLevel(null);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
			assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
			assets[0].setCoolUnitActive(false);
			assets[0].setPowerElectric(false);
			assets[0].setRunContinuous(false);
			assets[0].setOperatingModes(new Integer [] { 0, 1, 2} );
			assets[0].setDurations(42, 9001, 11);
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			assets[0].setErrorMsgs(c15, c11, c3);
			
			assets[1] = new TemperatureAsset();
		    assets[1].setTemperatureIndex(2);
		    assets[1].setAssetType("Trailer");
		    assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
		    // Both assets use reader index 0, so each looks up ranges for sensor numbers 1 to 6
		    // under its own asset name.
		    assets[1].setAssetReaderIdx(0);
		    assets[1].setTimestamp(new Date());
		    assets[1].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors1 [] = new TemperatureSensor[6];
			temperatureSensors1[0] = new TemperatureSensor(1);
			temperatureSensors1[0].setTemperature(-12.4);
		    temperatureSensors1[1] = new TemperatureSensor(2);
		    temperatureSensors1[1].setTemperature(-2.5);
		    temperatureSensors1[2] = new TemperatureSensor(3);
		    temperatureSensors1[2].setTemperature(-2.1);
		    temperatureSensors1[3] = new TemperatureSensor(4);
		    temperatureSensors1[3].setTemperature(8.7);
		    temperatureSensors1[4] = null;
		    temperatureSensors1[5] = null;
		    assets[1].setTemperatureSensors(temperatureSensors1);
		    // This second asset gets an absolute fuel value and cool-unit state only. Setpoints,
		    // air temperatures, modes and error messages are left unset.
		    assets[1].setFuelAbsolute(42.0);
			assets[1].setCoolUnitActive(true);
		}
		else {
			assets = new TemperatureAsset[2];

		assets[0] = new TemperatureAsset();
	    assets[0].setTemperatureIndex(1);
	    assets[0].setAssetType("Truck");
	    assets[0].setAssetName("UL-ET 1008");
        assets[0].setAssetId("123456");
	    assets[0].setAssetReaderIdx(0);
	    assets[0].setTimestamp(new Date());
	    assets[0].setTimestampCoolUnit(new Date());
	    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
	    temperatureSensors[0] = new TemperatureSensor(1);
		temperatureSensors[0].setTemperature(-12.4);
	    temperatureSensors[1] = new TemperatureSensor(2);
	    temperatureSensors[1].setTemperature(-2.5);
	    temperatureSensors[2] = new TemperatureSensor(3);
	    temperatureSensors[2].setTemperature(-2.1);
	    temperatureSensors[3] = new TemperatureSensor(4);
	    temperatureSensors[3].setTemperature(8.7);
	    temperatureSensors[4] = null;
	    temperatureSensors[5] = null;
	    assets[0].setTemperatureSensors(temperatureSensors);
	    assets[0].setFuelLevel(100.0);
	    assets[0].setAmbientTemperature(12.2);
		assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
		assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
		assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
		assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
		assets[0].setCoolUnitActive(false);
		assets[0].setPowerElectric(false);
		assets[0].setRunContinuous(false);
		assets[0].setOperatingModes(new Integer [] { 0, 1, 2} );
		assets[0].setDurations(42, 9001, 11);
		ArrayList<String> c15 = new ArrayList<String>();
		c15.add("c16");
		ArrayList<String> c11 = new ArrayList<String>();
		c11.add("c11");
		c11.add("c12");
		ArrayList<String> c3 = new ArrayList<String>();
		c3.add("c3");
		assets[0].setErrorMsgs(c15, c11, c3);
		
		assets[1] = new TemperatureAsset();
	    assets[1].setTemperatureIndex(2);
	    assets[1].setAssetType("Trailer");
	    assets[1].setAssetName("GM-BA 2016");
        assets[1].setAssetId("12345");
	    // Reader index 1 makes this trailer's sensors look up range numbers 7 to 12 rather than 1
	    // to 6.
	    assets[1].setAssetReaderIdx(1);
	    assets[1].setTimestamp(new Date());
	    assets[1].setTimestampCoolUnit(new Date());
	    TemperatureSensor temperatureSensors1 [] = new TemperatureSensor[6];
		temperatureSensors1[0] = new TemperatureSensor(1);
		temperatureSensors1[0].setTemperature(-12.4);
	    temperatureSensors1[1] = new TemperatureSensor(2);
	    temperatureSensors1[1].setTemperature(-2.5);
	    temperatureSensors1[2] = new TemperatureSensor(3);
	    temperatureSensors1[2].setTemperature(-2.1);
	    temperatureSensors1[3] = new TemperatureSensor(4);
	    temperatureSensors1[3].setTemperature(8.7);
	    temperatureSensors1[4] = new TemperatureSensor(5);
	    temperatureSensors1[4].setTemperature(4.6);
	    temperatureSensors1[5] = new TemperatureSensor(6);
	    temperatureSensors1[5].setTemperature(2.9);
	    assets[1].setTemperatureSensors(temperatureSensors1);
	    assets[1].setFuelAbsolute(142.0);
		}
		
	    // attach the configured range to each sensor; sensor numbers run on across readers, 6 per reader
	    if(assets != null && assets.length > 0) {
	    	for(TemperatureAsset asset : assets) {
	    		TemperatureSensor[] sensors = asset.getTemperatureSensors();
	    		// Each asset's sensor array must hold at least 6 entries, or this indexing throws.
	    		// Null slots are skipped and keep no range. For example, reader index 1 and k = 3
	    		// look up sensor number 1 * 6 + 3 = 9.
	    		for(int k = 1; k <= 6; k++) {
	    			TemperatureSensor s = sensors[ k - 1 ];
	    			if(s != null) {
	    				TemperatureRange tr = (tempRanges != null) 
	    						? tempRanges.getTemperatureRange(asset.getAssetName(), asset.getAssetReaderIdx() * 6 + k)
	    						: null;
	    				s.setTemperatureRange(tr);
	    			}
	    		}
	    	}
	    }
	    
	    temperatures.setAssets(assets);
	    
        return temperatures;
	}

	@Override
	protected void handleRequestTemperatures(Messenger replyTo, RequestData requestData, int msgId) {
		
		Trace.d("CompAppMgrBase", "APP: -> RequestData: Temperatures");
		
		// In demo mode the reply is built from generated data and the base class is never asked.
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoDataTemperature(), msgId);
		} else {
			super.handleRequestTemperatures(replyTo, requestData, msgId);
		}
	}
	
	/**
	 * Returns null, after logging, when the item is missing, has another type or does not parse as
	 * a date.
	 */
	private Date getTemperatureTimestamp(FvDataList list) {
		try {
			String t = list.findItemOrThrow("int_RTMP_DataT1/179", FvDataString.class).mValue;
			return DateTimeUtils.parseMachineReadableDateTime(t);
		} catch (FvDataException | ParseException e) {
			Trace.e("CompAppMgrBase", "Could not extract temperature timestamp from: " + list, e);
		}
		
		return null;
	}

	@Override
	protected void handleRequestDemoToggle(Messenger replyTo, DriverAction action, int msgId) {
		// Outside demo mode the toggle is ignored, and no reply is sent to replyTo.
		if(FlavorConfig.isDemoModeEnabled()) {
		    Trace.d("CompAppMgrBase", "APP: -> handleRequestDemoToggle");
			// The value "request_alarm_notification" only adds an alarm. Any other value,
			// including null, moves to the next temperature scenario and clears the demo alarms,
			// notes and messages.
			String type2 = action.getValue1();
			if("request_alarm_notification".equals(type2)) {
				getDemoAlarms().addAlarm();
				
				// The notification goes out through the throttled runner under the key "ALARM",
				// not straight away.
				mThrottledRunner.runThrottled(new Runnable() {
					@Override
	                public void run() {
		        		sendToAllClients(
		        				new StatusNotification(StatusNotification.Type.NEW_ALARM_RECEIVED, "99"));
	                }				
				}, "ALARM");				
			} else {
	    	    // The next temperature request returns the next of the four scenarios.
	    	    mDemoState++;

	    	    getDemoAlarms().resetAlarms(false);
				getDemoSysNotes().resetSysNotes();
				
				// This local variable shadows the field of the same name, and the getter may
				// return null, hence the check.
				DemoMessages demoMessages = getDemoMessages();
				if(demoMessages != null)
					demoMessages.resetMessages();
				

	    	    // Clients are notified after the resets, so data they fetch again already reflects
	    	    // the cleared state.
	    	    sendDriverUpdateNotification();
			}
		}
	}

	@Override
    protected void handleRequestAlarms(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Alarms");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoAlarms().getAlarms(), msgId);
		} else {
			super.handleRequestAlarms(replyTo, requestData, msgId);
		}
	}

	@Override
    protected void handleRequestSysNotifications(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: SysNotifications");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoSysNotes().getSysNotes(), msgId);
		} else {
			super.handleRequestSysNotifications(replyTo, requestData, msgId);
		}
	}
	
	private boolean mDemoModeIgurtsAlarmsEnabled = false;

	@Override
	protected void handleToggleIGurtAlarms(Messenger replyTo, DriverAction action, int msgId) {
		Trace.d("CompAppMgrBase", "APP: -> handleToggleIGurtAlarms");
		if(FlavorConfig.isDemoModeEnabled()) {
			// Any value other than "request_alarms_on", including null, switches the demo alarms
			// off. This flag only changes in demo mode.
			mDemoModeIgurtsAlarmsEnabled = "request_alarms_on".equals(action.getValue1());
		} else {
			super.handleToggleIGurtAlarms(replyTo, action, msgId);
		}
	}
	
	@Override
	protected void handleRequestIGurts(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: iGurts");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoDataIGurt(), msgId);
		} else {	
			super.handleRequestIGurts(replyTo, requestData, msgId);
		}
	}
	
}
