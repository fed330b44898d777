/*
 * Turns Messages that reach this handler into EventBus posts and, for some status notifications,
 * into a system notification and a notification sound. handleMessage first re-posts every raw
 * Message, then branches on msg.what. Responses are unwrapped with MessageHelper.extractData and
 * routed by the runtime type of their value to a typed event. Status notifications are switched on
 * their type, and acknowledgements carry arg1. The static handle* methods run before the matching
 * event is posted, and show a notification that opens MainActivity only when
 * Common.isFleetboardHub() is true, while the sound is tried in every case.
 */
package eu.ralvara.app.comm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.test.SystemTestsData;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.event.AlarmsEvent;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.AssetResponseEvent;
import eu.ralvara.app.event.AssetSelectedEvent;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.event.BrakesEvent;
import eu.ralvara.app.event.BtDevConnDataEvent;
import eu.ralvara.app.event.BtDevConnDiagEvent;
import eu.ralvara.app.event.ChamberEvent;
import eu.ralvara.app.event.ChatPartnerEvent;
import eu.ralvara.app.event.CommunicationStatusEvent;
import eu.ralvara.app.event.CoolingFuelEvent;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.DeviceConfigEvent;
import eu.ralvara.app.event.DeviceConfigReportEvent;
import eu.ralvara.app.event.DeviceConfigReportUpdatedEvent;
import eu.ralvara.app.event.DeviceConfigUpdatedEvent;
import eu.ralvara.app.event.DiagnosticsEvent;
import eu.ralvara.app.event.DoorLockEvent;
import eu.ralvara.app.event.DriverEvent;
import eu.ralvara.app.event.DrivingLicenceCheckEvent;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.event.EBSEvent;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.event.ElevatingRoofEvent;
import eu.ralvara.app.event.IGurtUpdateEvent;
import eu.ralvara.app.event.IGurtsEvent;
import eu.ralvara.app.event.LiftDataEvent;
import eu.ralvara.app.event.LoginEvent;
import eu.ralvara.app.event.LoginStateEvent;
import eu.ralvara.app.event.LogoutEvent;
import eu.ralvara.app.event.MaintenanceBleErrorEvent;
import eu.ralvara.app.event.MaintenanceConfigDataEvent;
import eu.ralvara.app.event.MaintenanceDataUpdatedEvent;
import eu.ralvara.app.event.MaintenanceDiagnosticsDataEvent;
import eu.ralvara.app.event.MaintenanceParamsDataEvent;
import eu.ralvara.app.event.MaintenanceSignalsDataEvent;
import eu.ralvara.app.event.MaintenanceTRCDataEvent;
import eu.ralvara.app.event.MapResponseEvent;
import eu.ralvara.app.event.MessagesEvent;
import eu.ralvara.app.event.NewAlarmEvent;
import eu.ralvara.app.event.NewMessageEvent;
import eu.ralvara.app.event.NewPoiDataEvent;
import eu.ralvara.app.event.NewStopAvailableEvent;
import eu.ralvara.app.event.NewSysNotificationEvent;
import eu.ralvara.app.event.NewTourAvailableEvent;
import eu.ralvara.app.event.ObuUpdateDownloadStateEvent;
import eu.ralvara.app.event.ObuUpdateStateEvent;
import eu.ralvara.app.event.PoiDataEvent;
import eu.ralvara.app.event.RequestACKEvent;
import eu.ralvara.app.event.SecondFactorEvent;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.StopPictureUploadedEvent;
import eu.ralvara.app.event.SysNotificationsEvent;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TaskPictureUploadedEvent;
import eu.ralvara.app.event.TccUserEvent;
import eu.ralvara.app.event.TempLogEvent;
import eu.ralvara.app.event.TempLogUpdateEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.event.TourStopEvent;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.event.VehicleDataEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.AssetResponse;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.Chamber;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.CoolingFuel;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.DoorLock;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.ElevatingRoof;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.GWProDiagnostics;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.GWProTempRecCalibration;
import eu.ralvara.common.model.GWProTempRecCalibrationNotSupported;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.MapDataFormat;
import eu.ralvara.common.model.ObuUpdateDownloadState;
import eu.ralvara.common.model.ObuUpdateState;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.PoiData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.SecondFactor;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.StopPictureResponse;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskPictureResponse;
import eu.ralvara.common.model.TccUser;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;
import eu.ralvara.common.model.VehicleData;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.templog.TempLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on whichever Looper it is constructed with; all delivery goes through
 * EventBus.getDefault(), so subscribers receive events on the thread their EventBus subscription
 * mode dictates.
 */
public class IncomingHandler extends Handler {
	
	/**
	 * Called for the four tour-related status types before NewTourAvailableEvent is posted, so the
	 * notification and sound happen before subscribers see the event.
	 */
	public static void handleTourChanged(StatusNotification msg) {
		Context appContext = Application.getInstance();
		
		// The visible notification is built only on this hub variant; on other builds only the
		// sound below is attempted.
		if(Common.isFleetboardHub()) {
			Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
			
			if (Build.VERSION.SDK_INT >= 26) {
				// Create the NotificationChannel, but only on API 26+
				ApiCompat.createNotificationChannel("testid", "testname", NotificationManager.IMPORTANCE_NONE);
			}
			
			// FLAG_IMMUTABLE exists only from API 23 (M), so older devices fall back to
			// FLAG_CANCEL_CURRENT in the else branch.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Posting under the fixed id NEW_TOUR replaces any earlier tour notification
				// rather than stacking, and tapping it reopens MainActivity with target newjobs,
				// with CLEAR_TOP removing activities above an existing instance; auto-cancel
				// dismisses it on tap.
				NotificationManagerCompat.from(appContext)
			            .notify(Application.Notifications.NEW_TOUR,
			                new NotificationCompat.Builder(appContext, "default")
			                        .setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_tour_text))
			                        .setContentIntent(PendingIntent.getActivity(
			                        		appContext, Application.Requests.NOTIFICATION_NEW_TOUR, 
			        						new Intent(appContext, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
			        						PendingIntent.FLAG_IMMUTABLE))
			                        .setSmallIcon(R.drawable.ic_tour_actionbar)
			                        .setLargeIcon(bm)
			                        .setDefaults(Notification.DEFAULT_ALL)
			                        .setAutoCancel(true).build());
			} else {
				// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request
				// code and equal Intent before making a new one, so the latest extras are used.
				NotificationManagerCompat.from(appContext)
			            .notify(Application.Notifications.NEW_TOUR,
			                new NotificationCompat.Builder(appContext, "default")
			                        .setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_tour_text))
			                        .setContentIntent(PendingIntent.getActivity(
			                        		appContext, Application.Requests.NOTIFICATION_NEW_TOUR, 
			        						new Intent(appContext, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
			        						PendingIntent.FLAG_CANCEL_CURRENT))
			                        .setSmallIcon(R.drawable.ic_tour_actionbar)
			                        .setLargeIcon(bm)
			                        .setDefaults(Notification.DEFAULT_ALL)
			                        .setAutoCancel(true).build());
			}
		}
		
		// Plays the default notification sound outside the hub check; any exception, including a
		// null Ringtone from getRingtone, is only logged so the caller still posts its event.
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
		    r.play();
		} catch (Exception e) {
		    Log.e("Idem App", "Error playing new tour notification sound", e);
		}
	}
	
	/**
	 * Does nothing at all unless the status value is empty; for a non-empty value neither
	 * notification nor sound is produced, though the caller still posts NewStopAvailableEvent.
	 */
	public static void handleNewStopAdded(StatusNotification msg) {
		if(StringUtils.isEmpty(msg.getValue())) {
			Context appContext = Application.getInstance();
			
			if(Common.isFleetboardHub()) {
				Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
				
				// Shares notification id NEW_TOUR and request code NOTIFICATION_NEW_TOUR with
				// handleTourChanged, so a new-job notification replaces a pending new-tour one and
				// vice versa; the PendingIntent flag is picked inline by the same API 23 test.
				NotificationManagerCompat.from(appContext)
			            .notify(Application.Notifications.NEW_TOUR,
			                new NotificationCompat.Builder(appContext, "0")
			                        .setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_job_text))
			                        .setContentIntent(PendingIntent.getActivity(
			                        		appContext, Application.Requests.NOTIFICATION_NEW_TOUR, 
			        						new Intent(appContext, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
			        						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT))
			                        .setSmallIcon(R.drawable.ic_tour_actionbar)
			                        .setLargeIcon(bm)
			                        .setDefaults(Notification.DEFAULT_ALL)
			                        .setAutoCancel(true).build());
			}
			
			try {
			    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
			    r.play();
			} catch (Exception e) {
			    Log.e("Idem App", "Error playing new tour notification sound", e);
			}
		}
	}
	
	/**
	 * Shows the new-message notification under id NEW_MESSAGES, opening MainActivity with target
	 * newmsgs, and then plays the sound; called before NewMessageEvent is posted.
	 */
	public static void handleNewMessage(StatusNotification msg) {
		Context appContext = Application.getInstance();
		
		if(Common.isFleetboardHub()) {
			Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManagerCompat.from(appContext)
			            .notify(
			            		Application.Notifications.NEW_MESSAGES,
			                new NotificationCompat.Builder(appContext, "0")
			                        .setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_msg))
			                        .setContentIntent(PendingIntent.getActivity(
			                        		appContext, Application.Requests.NOTIFICATION_NEW_MESSAGES, 
			        						new Intent(appContext, MainActivity.class).putExtra("target", "newmsgs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
			        						PendingIntent.FLAG_IMMUTABLE))
			                        .setSmallIcon(R.drawable.ic_actionbar_messages)
			                        .setLargeIcon(bm)
			                        .setDefaults(Notification.DEFAULT_ALL)
			                        .setAutoCancel(true).build());
			} else {
				NotificationManagerCompat.from(appContext)
			            .notify(
			            		Application.Notifications.NEW_MESSAGES,
			                new NotificationCompat.Builder(appContext, "0")
			                        .setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_msg))
			                        .setContentIntent(PendingIntent.getActivity(
			                        		appContext, Application.Requests.NOTIFICATION_NEW_MESSAGES, 
			        						new Intent(appContext, MainActivity.class).putExtra("target", "newmsgs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
			        						PendingIntent.FLAG_CANCEL_CURRENT))
			                        .setSmallIcon(R.drawable.ic_actionbar_messages)
			                        .setLargeIcon(bm)
			                        .setDefaults(Notification.DEFAULT_ALL)
			                        .setAutoCancel(true).build());
			}
		}
		
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
		    r.play();
		} catch (Exception e) {
		    Log.e("Idem App", "Error playing new msg notification sound", e);
		}
	}
	
	/**
	 * Unlike the other handlers, the PendingIntent uses request code 0 instead of a constant from
	 * Application.Requests, and the builder sets a priority; the notification id is NEW_ALARM and
	 * the target extra is newalarms.
	 */
	public static void handleNewAlarm(StatusNotification msg) {
		Context appContext = Application.getInstance();
		
		if(Common.isFleetboardHub()) {
			Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManagerCompat.from(appContext).notify(
						Application.Notifications.NEW_ALARM, 
						new NotificationCompat.Builder(appContext, "0").setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_alarm)).setContentIntent(
								PendingIntent.getActivity(
										appContext, 0, new Intent(appContext, MainActivity.class).putExtra("target", "newalarms").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
										PendingIntent.FLAG_IMMUTABLE))
								.setSmallIcon(R.drawable.ic_actionbar_alarms).setLargeIcon(bm).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setPriority(5).build());
			} else {
				NotificationManagerCompat.from(appContext).notify(
						Application.Notifications.NEW_ALARM, 
						new NotificationCompat.Builder(appContext, "0").setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_alarm)).setContentIntent(
								PendingIntent.getActivity(
										appContext, 0, new Intent(appContext, MainActivity.class).putExtra("target", "newalarms").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 
										PendingIntent.FLAG_CANCEL_CURRENT))
								.setSmallIcon(R.drawable.ic_actionbar_alarms).setLargeIcon(bm).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setPriority(5).build());
			}
		}
		
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
		    r.play();
		} catch (Exception e) {
		    Log.e("Idem App", "Error playing new alarm notification sound", e);
		}
	}
	
	/**
	 * Builds the system-notification alert under id NEW_SYSNOTE with target newsysnotes, then
	 * plays the sound.
	 */
	public static void handleNewSysNotification(StatusNotification msg) {
		Context appContext = Application.getInstance();
		
		if(Common.isFleetboardHub()) {
			Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
			
			// The if and else each govern a single notify statement without braces, so any
			// statement added here must add braces to stay inside the branch.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				NotificationManagerCompat.from(appContext).notify(Application.Notifications.NEW_SYSNOTE, new NotificationCompat.Builder(appContext, "0").setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_sysnote))
						.setContentIntent(PendingIntent.getActivity(appContext, Application.Requests.NOTIFICATION_NEW_SYSNOTE, new Intent(appContext, MainActivity.class).putExtra("target", "newsysnotes").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE))
						.setSmallIcon(R.drawable.ic_actionbar_notifications).setLargeIcon(bm).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build());
			else
				NotificationManagerCompat.from(appContext).notify(Application.Notifications.NEW_SYSNOTE, new NotificationCompat.Builder(appContext, "0").setContentTitle(appContext.getResources().getString(com.solmetor.lib_string_res.R.string.notification_new_sysnote))
						.setContentIntent(PendingIntent.getActivity(appContext, Application.Requests.NOTIFICATION_NEW_SYSNOTE, new Intent(appContext, MainActivity.class).putExtra("target", "newsysnotes").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
						.setSmallIcon(R.drawable.ic_actionbar_notifications).setLargeIcon(bm).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build());
		}
		
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
		    r.play();
		} catch (Exception e) {
		    Log.e("Idem App", "Error playing new sysnotification notification sound", e);
		}
	}
	
	/**
	 * Every message is first posted raw, so subscribers to Message see all traffic, including
	 * kinds that fall to the default case, before any typed event derived from it.
	 */
	@Override
	public void handleMessage(final Message msg) {
		// send message via event bus
		EventBus.getDefault().post(msg);
		
		switch (msg.what) {
			case MessageHelper.MSG_RESPONSE:
				// The payload of MSG_RESPONSE must be a Response; anything else throws
				// ClassCastException here.
				Response resp = (Response) MessageHelper.extractData(msg);
				
				// The chain is tested top to bottom and the first matching type wins; a null value
				// matches no branch, so only the raw Message post above is delivered.
				if(resp.getValue() instanceof Driver) {
					Driver driver = (Driver) resp.getValue();
					
					// The last tour id is stored only when a driver is logged in, the response is
					// about that same driver by unique id, and the driver has an actual tour;
					// apply() writes asynchronously.
					String loggedInDriverUid = Common.getLoggedInDriverId(Application.getInstance());
					if ((loggedInDriverUid != null) && (loggedInDriverUid.equals(driver.getUniqueId())) && (driver.getActualTour() != null))
						PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit().putString("last.tour.id", driver.getActualTour().getUniqueId()).apply();
					// The DriverEvent is posted whether or not the preference was updated.
					EventBus.getDefault().post(new DriverEvent(driver));
					
				} else if(resp.getValue() instanceof Vehicle) {
					Vehicle vehicle = (Vehicle) resp.getValue();
					EventBus.getDefault().post(new VehicleEvent(vehicle));
					
				} else if(resp.getValue() instanceof Tour) {
					Tour tour = (Tour) resp.getValue();
					EventBus.getDefault().post(new TourEvent(tour));
					
				} else if(resp.getValue() instanceof Trailer) {
					Trailer trailer = (Trailer) resp.getValue();
					EventBus.getDefault().post(new TrailerEvent(trailer));
					
				} else if(resp.getValue() instanceof List) {
					// Although the test is for List, the value is cast to ArrayList, so a list
					// payload must be an ArrayList or this line throws ClassCastException.
					ArrayList messages = (ArrayList) resp.getValue();
					EventBus.getDefault().post(new MessagesEvent(messages));
					
				} else if(resp.getValue() instanceof TourStop) {
					TourStop stop = (TourStop) resp.getValue();
					EventBus.getDefault().post(new TourStopEvent(stop));
					
				} else if (resp.getValue() instanceof Shipment) {
					Shipment shipment = (Shipment) resp.getValue();
					EventBus.getDefault().post(new ShipmentEvent(shipment));
					
				} else if(resp.getValue() instanceof TaskPictureResponse) {
					TaskPictureResponse taskPictureResponse = (TaskPictureResponse) resp.getValue();
					EventBus.getDefault().post(new TaskPictureUploadedEvent(taskPictureResponse));
					
				} else if(resp.getValue() instanceof StopPictureResponse) {
					StopPictureResponse stopPictureResponse = (StopPictureResponse) resp.getValue();
					EventBus.getDefault().post(new StopPictureUploadedEvent(stopPictureResponse));
					
				} else if(resp.getValue() instanceof TempLog) {
					TempLog tempLog = (TempLog) resp.getValue();
					EventBus.getDefault().post(new TempLogEvent(tempLog));
					
				} else if (resp.getValue() instanceof InitResponse) {
					InitResponse o = (InitResponse) resp.getValue();
					// InitResponse is posted as is, not wrapped in an event class, so subscribers
					// must subscribe to InitResponse itself.
					EventBus.getDefault().post(o);
					
				// monitoring data
				} else if(resp.getValue() instanceof Brakes) {
					Brakes brakes = (Brakes) resp.getValue();
					EventBus.getDefault().post(new BrakesEvent(brakes));
				} else if(resp.getValue() instanceof Chamber) {
					Chamber chamber = (Chamber) resp.getValue();
					EventBus.getDefault().post(new ChamberEvent(chamber));
				} else if(resp.getValue() instanceof CoolingFuel) {
					CoolingFuel fuel = (CoolingFuel) resp.getValue();
					EventBus.getDefault().post(new CoolingFuelEvent(fuel));
				} else if(resp.getValue() instanceof DoorLock) {
					DoorLock doorLock = (DoorLock) resp.getValue();
					EventBus.getDefault().post(new DoorLockEvent(doorLock));
				} else if(resp.getValue() instanceof Ebs) {
					Ebs ebs = (Ebs) resp.getValue();
					EventBus.getDefault().post(new EBSEvent(ebs));
				} else if(resp.getValue() instanceof Ecoresponse) {
					Ecoresponse ecoresponse = (Ecoresponse) resp.getValue();
					EventBus.getDefault().post(new EcoresponseEvent(ecoresponse));
				} else if(resp.getValue() instanceof ElevatingRoof) {
					ElevatingRoof roof = (ElevatingRoof) resp.getValue();
					EventBus.getDefault().post(new ElevatingRoofEvent(roof));
				} else if(resp.getValue() instanceof TPMS) {
					TPMS tpms = (TPMS) resp.getValue();
					EventBus.getDefault().post(new TPMSEvent(tpms));
				} else if(resp.getValue() instanceof VehicleData) {
					VehicleData vehicleData = (VehicleData) resp.getValue();
					EventBus.getDefault().post(new VehicleDataEvent(vehicleData));
				} else if(resp.getValue() instanceof Diagnose) {
					Diagnose diagnose = (Diagnose) resp.getValue();
					EventBus.getDefault().post(new DiagnosticsEvent(diagnose));
				} else if(resp.getValue() instanceof Partner) {
					Partner partner = (Partner) resp.getValue();
					EventBus.getDefault().post(new ChatPartnerEvent(partner));
				} else if(resp.getValue() instanceof CommunicationState) {
					CommunicationState communicationState = (CommunicationState) resp.getValue();
					// The same CommunicationStatusEvent type is also posted by
					// handleCommunicationState, so subscribers cannot tell which message kind
					// produced it.
					EventBus.getDefault().post(new CommunicationStatusEvent(communicationState));
				} else if(resp.getValue() instanceof Temperatures) {
					Temperatures temperatures = (Temperatures) resp.getValue();
					EventBus.getDefault().post(new TemperaturesEvent(temperatures));
				} else if(resp.getValue() instanceof Alarms) {
					Alarms alarms = (Alarms) resp.getValue();
					EventBus.getDefault().post(new AlarmsEvent(alarms));
				} else if(resp.getValue() instanceof SysNotifications) {
					SysNotifications sysNotifications = (SysNotifications) resp.getValue();
					EventBus.getDefault().post(new SysNotificationsEvent(sysNotifications));
				} else if(resp.getValue() instanceof IGurts) {
					// IGurts is tested before IGurt; the list payload maps to IGurtsEvent and a
					// single item to IGurtUpdateEvent.
					IGurts iGurts = (IGurts) resp.getValue();
					EventBus.getDefault().post(new IGurtsEvent(iGurts));
				} else if(resp.getValue() instanceof IGurt) {
					IGurt iGurt = (IGurt) resp.getValue();
					EventBus.getDefault().post(new IGurtUpdateEvent(iGurt));
				}
				else if (resp.getValue() instanceof LiftData) {
					LiftData liftData = (LiftData) resp.getValue();
					EventBus.getDefault().post(new LiftDataEvent(liftData));
				} else if (resp.getValue() instanceof DeviceConfig) {
					DeviceConfig config = (DeviceConfig) resp.getValue();
					EventBus.getDefault().post(new DeviceConfigEvent(config));
				} else if (resp.getValue() instanceof DeviceConfigReport) {
					DeviceConfigReport report = (DeviceConfigReport) resp.getValue();
					EventBus.getDefault().post(new DeviceConfigReportEvent(report));
				} else if (resp.getValue() instanceof Task) {
					Task task = (Task) resp.getValue();
					EventBus.getDefault().post(new TaskEvent(task));
				} else if (resp.getValue() instanceof AssetResponse) {
					AssetResponse assetResp = (AssetResponse) resp.getValue();
					EventBus.getDefault().post(new AssetResponseEvent(assetResp));
				} else if (resp.getValue() instanceof LoginState) {
					LoginState state = (LoginState) resp.getValue();
					EventBus.getDefault().post(new LoginStateEvent(state));
				} else if (resp.getValue() instanceof MapDataFormat) {
					MapDataFormat map = (MapDataFormat) resp.getValue();
					EventBus.getDefault().post(new MapResponseEvent(map));
				} else if (resp.getValue() instanceof DrivingTime) {
					DrivingTime drivingtime = (DrivingTime) resp.getValue();
					// Both driving-time types share DrivingTimesEvent; exactly one constructor
					// argument is non-null, here the first, and for DrivingTimeSL the second.
					EventBus.getDefault().post(new DrivingTimesEvent(drivingtime, null));
				} else if (resp.getValue() instanceof DrivingTimeSL) { // sl only
					DrivingTimeSL drivingtimesl = (DrivingTimeSL) resp.getValue();
					EventBus.getDefault().post(new DrivingTimesEvent(null, drivingtimesl));
				} else if (resp.getValue() instanceof DrivingLicenceCheck) {
					DrivingLicenceCheck drivingLicenceCheck = (DrivingLicenceCheck) resp.getValue();
					EventBus.getDefault().post(new DrivingLicenceCheckEvent(drivingLicenceCheck));
				} else if (resp.getValue() instanceof GWProSignals) {
					GWProSignals gwProSignals = (GWProSignals) resp.getValue();
					EventBus.getDefault().post(new MaintenanceSignalsDataEvent(gwProSignals));
				} else if (resp.getValue() instanceof GWProParams) {
					GWProParams gwProParams = (GWProParams) resp.getValue();
					EventBus.getDefault().post(new MaintenanceParamsDataEvent(gwProParams));
				} else if (resp.getValue() instanceof GWProConfig) {
					GWProConfig gwProConfig = (GWProConfig) resp.getValue();
					EventBus.getDefault().post(new MaintenanceConfigDataEvent(gwProConfig));
				} else if (resp.getValue() instanceof GWProDiagnostics) {
					GWProDiagnostics gwProDiagnostics = (GWProDiagnostics) resp.getValue();
					EventBus.getDefault().post(new MaintenanceDiagnosticsDataEvent(gwProDiagnostics));
				} else if (resp.getValue() instanceof GWProTempRecCalibration) {
					GWProTempRecCalibration trc = (GWProTempRecCalibration) resp.getValue();
					EventBus.getDefault().post(new MaintenanceTRCDataEvent(trc, false));
				} else if (resp.getValue() instanceof GWProTempRecCalibrationNotSupported) {
					// The not-supported marker carries no data, so the event gets a null
					// calibration and the flag true, while a real calibration above gets false.
					EventBus.getDefault().post(new MaintenanceTRCDataEvent(null, true));
				} else if (resp.getValue() instanceof DevMgrData) {
					DevMgrData dd = (DevMgrData) resp.getValue();
					EventBus.getDefault().post(new DevMgrDataEvent(dd));
				} else if (resp.getValue() instanceof BtDevConnDiag) {
					BtDevConnDiag dd = (BtDevConnDiag) resp.getValue();
					EventBus.getDefault().post(new BtDevConnDiagEvent(dd));
				} else if (resp.getValue() instanceof BtDevConnData) {
					BtDevConnData dd = (BtDevConnData) resp.getValue();
					EventBus.getDefault().post(new BtDevConnDataEvent(dd));
				} else if (resp.getValue() instanceof ObuUpdateState) {
					ObuUpdateState dd = (ObuUpdateState) resp.getValue();
					EventBus.getDefault().post(new ObuUpdateStateEvent(dd));
				} else if (resp.getValue() instanceof ObuUpdateDownloadState) {
					ObuUpdateDownloadState dd = (ObuUpdateDownloadState) resp.getValue();
					EventBus.getDefault().post(new ObuUpdateDownloadStateEvent(dd));
				} else if (resp.getValue() instanceof SystemTestsData) {
					SystemTestsData dd = (SystemTestsData) resp.getValue();
					EventBus.getDefault().post(new SystemTestsEvent(dd));
				} else if (resp.getValue() instanceof BleData) {
					BleData dd = (BleData) resp.getValue();
					EventBus.getDefault().post(new BleDataEvent(dd));
				}
                else if (resp.getValue() instanceof PoiData) {
                    PoiData dd = (PoiData) resp.getValue();
                    EventBus.getDefault().post(new PoiDataEvent(dd));
                }
                else if (resp.getValue() instanceof TccUser) {
                    TccUser dd = (TccUser) resp.getValue();
                    EventBus.getDefault().post(new TccUserEvent(dd));
                }
				// A value of any type not listed reaches this break having produced no typed
				// event.
				break;

			case MessageHelper.MSG_ALERT:
				handleAlert(msg);
				break;

			case MessageHelper.MSG_COMMUNICATION_STATE:
				// The payload of MSG_COMMUNICATION_STATE must be a CommunicationState or the cast
				// throws.
				handleCommunicationState((CommunicationState) MessageHelper.extractData(msg));
				break;

			case MessageHelper.MSG_STATUS_NOTIFICATION:
				handleStatusNotification(msg);
				break;

			case MessageHelper.MSG_ACK:
				// Only arg1 is forwarded, so the sender must put the acknowledged request's
				// identifier there.
				EventBus.getDefault().post(new RequestACKEvent(msg.arg1));
				break;

			default:
				// Unknown what codes go to Handler's default handleMessage, which does nothing;
				// they were still posted raw above.
				super.handleMessage(msg);
		}
	}

	/**
	 * Wraps the state in the same event type the response path uses for CommunicationState values.
	 */
	private void handleCommunicationState(CommunicationState cs) {
		CommunicationStatusEvent csEvent = new CommunicationStatusEvent(cs);

		EventBus.getDefault().post(csEvent);
	}

	private void handleStatusNotification(Message msg) {
		// The payload must be a StatusNotification; a null type would make the enum switch throw
		// NullPointerException.
		StatusNotification status = (StatusNotification) MessageHelper.extractData(msg);
		switch (status.getType()) {
			case LOGIN_RESULT:
				// Login counts as successful exactly when value is non-null; value and value2 are
				// passed along unchanged.
				EventBus.getDefault().post(new LoginEvent(status.getValue() != null, status.getValue(), status.getValue2()));
				break;
			case LOGIN_RESULT_2FA:
				// valueOf requires value to be the exact name of a second_factor_state constant;
				// any other string throws IllegalArgumentException and null throws
				// NullPointerException.
				EventBus.getDefault().post(new SecondFactorEvent(new SecondFactor(SecondFactor.second_factor_state.valueOf(status.getValue()), status.getValue2(), null, null)));
				break;
			case LOGOUT_RESULT:
				EventBus.getDefault().post(new LogoutEvent(true));
				break;
			case ASSET_SELECTION:
				EventBus.getDefault().post(new AssetSelectedEvent(status.getValue()));
				break;
			case NEW_MESSAGE_RECEIVED:
				// The notification and sound run before the event is posted, so both happen even
				// if no subscriber is registered.
				handleNewMessage(status);
				EventBus.getDefault().post(new NewMessageEvent(status.getValue()));
				break;
			case ALERT_REVOKED:
				EventBus.getDefault().post(new AlertRevokedEvent(status.getValue()));
				break;
			case NEW_COMMUNICATION_STATE:
				// This type, TASK_UPDATED and the default case post the StatusNotification object
				// itself, so subscribers must check its type.
				EventBus.getDefault().post(status);
				break;
			// All four tour types fall through to the same handling: notification, sound, then
			// NewTourAvailableEvent with the status value.
			case CHANGED_OR_NEW_TOUR_RECEIVED:
			case NEW_TOUR:
			case ACTUAL_TOUR_CHANGED:
			case TOUR_OTHER_THEN_ACTUAL_TOUR_CHANGED:
				handleTourChanged(status);
				EventBus.getDefault().post(new NewTourAvailableEvent(status.getValue()));
				break;
			case TOUR_OR_JOB_CANCELLED:
				EventBus.getDefault().post(new TourOrJobCancelledEvent(status.getValue()));
				break;
			case NEW_ALARM_RECEIVED:
				handleNewAlarm(status);
				EventBus.getDefault().post(new NewAlarmEvent());
				break;
			case NEW_SYSNOTIFICATION_RECEIVED:
				handleNewSysNotification(status);
				EventBus.getDefault().post(new NewSysNotificationEvent());
				break;
			case NEW_POI_DATA_RECEIVED:
				EventBus.getDefault().post(new NewPoiDataEvent());
				break;
			case NEW_STOP_RECEIVED:
				// handleNewStopAdded acts only on an empty value, but the event below is posted
				// for every value.
				handleNewStopAdded(status);
				EventBus.getDefault().post(new NewStopAvailableEvent(status.getValue()));
				break;
			case TASK_UPDATED:
				EventBus.getDefault().post(status);
				break;
			case TEMPERATURE_LOG_UPDATE:
				EventBus.getDefault().post(new TempLogUpdateEvent());
				break;
			case DEVICE_CONFIG_UPDATED:
				EventBus.getDefault().post(new DeviceConfigUpdatedEvent());
				break;
			case DEVICE_CONFIG_REPORT_UPDATED:
				EventBus.getDefault().post(new DeviceConfigReportUpdatedEvent());
				break;
			case MAINTENANCE_DATA_UPDATED:
				EventBus.getDefault().post(new MaintenanceDataUpdatedEvent());
				break;
			case MAINTENANCE_BLE_ERROR:
				EventBus.getDefault().post(new MaintenanceBleErrorEvent(status.getValue()));
				break;
			// Any type not named above is posted as the raw StatusNotification.
			default:
				// send STATUS_NOTIFICATION via event bus too
				EventBus.getDefault().post(status);
		}
	}

	private void handleAlert(Message msg) {
	}
}
