/*
 * Turns runtime app events into order imports, cancellations, UI status notifications and
 * alarm-validity signals, and answers driver-app requests about tours and shipments. trigger
 * dispatches each AppEvent by service, element and event. Incoming Comm GatsMsg messages are
 * turned into Orders Job Import_REQ or Cancel_REQ events, using job containers built by
 * TourRenderer. Orders results come back as ImportSuccess_IND or Canceled_IND and reach clients
 * through UiController. The handle* methods reply over a Messenger, mostly with a Tour rebuilt
 * from QueryUtilities.queryTourView. mActualTourId is shared state that the Id of alarm-validity
 * view requests depends on. onLoad must run before events arrive so that the five signals and
 * their subscription exist.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.os.Messenger;
import android.text.TextUtils;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.torlerel.rt.core.util.TokenStringParser;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.UiController;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.io.StringReader;
import java.util.Date;

/**
 * Apart from mActualTourId it keeps no mutable state. Outgoing traffic goes through the injected
 * sender, renderer and UI controller, or through QueryUtilities with a caller-supplied
 * TransactionManager.
 */
public class TourHandler {

	private static final String TAG = "TourHandler";
	
	
	/**
	 * Sends every public app event this class emits. In onLoad, its component id also addresses
	 * the signal-change subscription, but only when it is a Component.
	 */
	private final IAppEventSender mAppEventSender;
	private final TourRenderer mTourRenderer;
	private final UiController mUiController;
	/**
	 * Gates only the Comm GatsMsg branch of trigger. Orders, TourReq and DataMgr events are
	 * handled whatever its value.
	 */
	private final boolean isToursEnabled;
	
	/**
	 * Tour currently tracked by the client; null means none. triggerAlarmValidityUpdate sends it
	 * as the view Id, and it is cleared when that job is cancelled or archived.
	 */
	private String mActualTourId = null;


	
	/**
	 * toursEnabled must not be null, because assigning it to the primitive field unboxes it and a
	 * null would throw NullPointerException.
	 */
	public TourHandler(TourRenderer tourRenderer, IAppEventSender appEventSender, UiController uiController, Boolean toursEnabled) {
		this.isToursEnabled = toursEnabled;
		mTourRenderer = tourRenderer;
		this.mAppEventSender = appEventSender;
		this.mUiController = uiController;
	}

	/**
	 * Calls the renderer's onLoad first. It then configures signals only when the renderer names
	 * an alarm-validity view, so without that view no DataMgr Signal events are subscribed here.
	 */
	public void onLoad() {
		mTourRenderer.onLoad();
		// subscribe to signal change ind if alarm validity is rendered in tour view
		if (null != mTourRenderer.getAlarmValidityViewName()) {
			Trace.i(TAG, "Tour renderer renders alarm validity. configure signals: int_alarm_validity_1..5");
			IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            // Fails at load time rather than later: without DataMgr the signals that
            // updateAlarmValiditySignal writes and the DataMgr branch of trigger reacts to would
            // not exist.
            if (null == dataMgr) {
            	throw new NullPointerException("TourHandler needs DataMgr loaded. Please adjust order of component registration.");
            }
            // The same five names are written by updateAlarmValiditySignal and matched in the
            // DataMgr branch of trigger, so adding a sixth means changing all three places.
            dataMgr.enablePersistency("int_alarm_validity_1");
            dataMgr.enablePersistency("int_alarm_validity_2");
            dataMgr.enablePersistency("int_alarm_validity_3");
            dataMgr.enablePersistency("int_alarm_validity_4");
            dataMgr.enablePersistency("int_alarm_validity_5");
            
            dataMgr.enableChangedNotification("int_alarm_validity_1");
            dataMgr.enableChangedNotification("int_alarm_validity_2");
            dataMgr.enableChangedNotification("int_alarm_validity_3");
            dataMgr.enableChangedNotification("int_alarm_validity_4");
            dataMgr.enableChangedNotification("int_alarm_validity_5");
            
            // The subscriber is addressed by the sender's component id. When the sender is not a
            // Component, no subscription is made here.
            if (mAppEventSender instanceof Component) {
            	Messaging.addSubscriber(1, 
            				new AppEventSubscriber("DataMgr", "Signal", "Changed_IND", ((Component) mAppEventSender).getCompId(), 0));
            }
		}
        
	}
	
	
	/**
	 * The payload must be an AppEvent, since it is cast without a check. Any service, element or
	 * event combination not matched below is ignored without a reply.
	 */
	public void trigger(ETFMessage msg) {
		AppEvent e = (AppEvent) msg.getPayload();

		if (e.mService.equals("Comm")) {
			// isToursEnabled is tested last, so a Comm GatsMsg event with tours disabled is simply
			// dropped.
			if (e.mElement.equals("GatsMsg") && e.mEvent.equals("Received_IND") && isToursEnabled) {
				// Gats message received.

				if (e.mData instanceof FvDataList) {
						FvDataList dl = (FvDataList) e.mData;
						try {
							// getItemOrThrow throws when a field is missing or has the wrong type.
							// The catch at the end logs it and drops the whole message, so nothing
							// is forwarded for it.
							long messageType = dl.getItemOrThrow("MessageType", FvDataLong.class).mValue;

							// gats macro messages
							if (messageType == 1){

								long macro = dl.getItemOrThrow("Macro", FvDataLong.class).mValue;
								byte[] buf = dl.getItemOrThrow("Binary", FvDataArray.class).mValue;

								// The Ctx string set here is the one the ImportSuccess_IND branch
								// compares, so changing it there or here alone breaks the
								// follow-up notifications.
								if (macro == 107) {
									long orderId = dl
											.getItemOrThrow("OrderId",
													FvDataLong.class).mValue;
									FvDataList tokens = TokenStringParser
											.parse(buf);
		
									FvDataList sl = mTourRenderer.getJobContainerTourHead(dl, orderId, tokens);
		
									mAppEventSender.sendPublicAppEventMessage(
											"Orders", "Job", "Import_REQ",
											new FvDataList.Builder("List")
													.insertString("Ctx",
															"AppMgr_new_tour")
													.insertList(sl).toFvList());
		
								} else if (macro == 108) {
									// Same as the tour-head case, but builds a stop container and
									// tags the import with Ctx AppMgr_new_job.
									long orderId = dl
											.getItemOrThrow("OrderId",
													FvDataLong.class).mValue;
									FvDataList tokens = TokenStringParser
											.parse(buf);

									FvDataList sl = mTourRenderer.getJobContainerTourStop(dl, orderId, tokens);
		
									mAppEventSender.sendPublicAppEventMessage(
											"Orders", "Job", "Import_REQ",
											new FvDataList.Builder("List")
													.insertString("Ctx",
															"AppMgr_new_job")
													.insertList(sl).toFvList());
		
								} else if (macro == 109) {
									// shipment update
									long orderId = dl
											.getItemOrThrow("OrderId",
													FvDataLong.class).mValue;
									// A 109 buffer may hold several groups of tokens, and each
									// group becomes its own Import_REQ with context AppMgr_update.
									FvDataList tokens = TokenStringParser.parse(buf);

									// Token "164" is read once and passed with every group. It is
									// "" when absent.
									String tourUuId = tokens.getValueAsString("164", "");

									// is there a token group now? (separated by tokens 240 and 183)
									Trace.d(TAG, "Macro 109: all tokens: " + tokens.toString());
									// tg stays null until the first separator, so tokens before it
									// are dropped. lineNbr numbers the groups: with orderId 5000
									// and tokens A,183,B,C,240,D,183, A is dropped, [B,C] is sent
									// as 5000-1 and [D] as 5000-2.
									FvDataList tg = null;
									int lineNbr = 0;
									for (IFvData tok : tokens) {

										// A group is sent only when a following separator closes
										// it. Separator tokens themselves never enter a group.
										if (tok.getFeature().equals("183") || tok.getFeature().equals("240")) {
											if (null != tg) {
												// send group as update
												FvDataList sl = mTourRenderer.getJobContainerShipment(dl, orderId, tourUuId, tg,
														String.valueOf(orderId) + "-" + String.valueOf(++lineNbr));
												mAppEventSender.sendPublicAppEventMessage(
														"Orders", "Job", "Import_REQ",
														new FvDataList.Builder("List")
																.insertString("Ctx",
																		"AppMgr_update")
																.insertList(sl).toFvList());
											}

											// Each separator starts a new empty group, including
											// the first one, which has no earlier group to send.
											tg = new FvDataList("Tokens");
										} else if (null != tg) {
											tg.insertItem(tok);
										}
									}

								} else if (macro == 247) {
									// Unlike the other macros, 247 reads no OrderId. It forwards
									// the raw strings of tokens "170", "171" and "172", each ""
									// when absent, to TourReq without parsing them.
									FvDataList tokens = TokenStringParser.parse(buf);
									Trace.d(TAG, "Macro 247: all tokens: " + tokens.toString());
									
									String numTours = tokens.getValueAsString("170", "");
									String tourIds = tokens.getValueAsString("171", "");
									String tourLabels = tokens.getValueAsString("172", "");
									
									mAppEventSender.sendPublicAppEventMessage("TourReq", "Received", "M247_IND", 
											new FvDataList.Builder("List").insertString("NumTours", numTours).insertString("TourIds", tourIds).insertString("TourLabels", tourLabels).toFvList());
								}
							} else if (messageType == 22){
								// order cancellation item, we need OrderIdOfOrderToCancel
								long orderId = dl.getItemOrThrow("OrderIdOfOrderToCancel", FvDataLong.class).mValue;
								Trace.d(TAG, "Received order cancellation message for order id " + orderId);
								

								// The DocContext reuses the received OrderId and GATSCtx items via
								// getItem, which does not throw like getItemOrThrow, and adds a
								// fixed ApplId of 100.
								mAppEventSender.sendPublicAppEventMessage(
										"Orders", "Job", "Cancel_REQ",
										new FvDataList.Builder("List")
												.insertLong("OrderIdOfOrderToCancel", orderId)
												.insertString("AckUri", "fleetdev://")
												.insertList(new FvDataList("DocContext")
													.insertItem(dl.getItem("OrderId"))
													.insertItem(new FvDataLong("ApplId", 100L))
													.insertItem(dl.getItem("GATSCtx"))).toFvList());

							}
						} catch (Exception ex) {
							// Catches every exception of the message, including parse failures in
							// TokenStringParser and in the renderer, so one bad message never
							// escapes trigger.
							Trace.e(TAG, "GatsMsg format error", ex);
						}
				}
			}
		} else if (e.mService.equals("Orders")) {
			if (e.mElement.equals("Job")){
				if (e.mEvent.equals("ImportSuccess_IND")){

					if (e.mData instanceof FvDataList) {
						FvDataList dl = (FvDataList) e.mData;

						// Ctx defaults to "", which matches neither import context, so imports
						// with other contexts, such as AppMgr_update, produce no notification
						// here.
						String impContext = dl.getValueAsString("Ctx", "");

						// A missing JobsInserted list counts as zero inserted jobs, and then
						// nothing is sent at all.
						FvDataList jiList = dl.findItem("JobsInserted", FvDataList.class);
						int len = jiList != null ? jiList.getNumItems() : 0;
						
						if(len > 0) {
							if("AppMgr_new_job".equals(impContext)) {
								// An empty RefItemNo marks a job that belongs to no tour. It still
								// gets the new-stop notification, plus JobWOTour_IND and a
								// TOUR_REQUEST_TOUR_RECEIVED notification.
								String itemNo = dl.getValueAsString("RefItemNo", "");
								
								StatusNotification newStopNotification = new StatusNotification();
								newStopNotification.setType(StatusNotification.Type.NEW_STOP_RECEIVED);
								newStopNotification.setValue(itemNo);
								
								// Uses the "newjob" key and the renderer's guard time, unlike the
								// tour notification below, which uses the plain overload.
								mUiController.sendToAllClients(newStopNotification, "newjob", mTourRenderer.getNewJobEventGuardTime());
								
								if(StringUtils.isEmpty(itemNo)) {
									mAppEventSender.sendPublicAppEventMessage(
											"TourReq", "Received", "JobWOTour_IND", null);
									
									mUiController.sendToAllClients(
											new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOUR_RECEIVED, itemNo));
								}
								
							}
							
							if("AppMgr_new_tour".equals(impContext)) {
								// The inserted job id is sent as the tour id. It falls back to
								// "-1" when the path is absent.
								String tourId = dl.findValueAsString("JobsInserted/JobId", "-1");
								
								StatusNotification newTourNotification = new StatusNotification();
								newTourNotification.setType(StatusNotification.Type.CHANGED_OR_NEW_TOUR_RECEIVED);
								newTourNotification.setValue(tourId);
								
								mUiController.sendToAllClients(newTourNotification);
								
								mAppEventSender.sendPublicAppEventMessage(
										"TourReq", "Received", "Tour_IND", null);
								
								mUiController.sendToAllClients(
										new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOUR_RECEIVED, tourId));
							}
							
							// The driver update goes out after the context-specific notifications,
							// once per import.
							if("AppMgr_new_job".equals(impContext) || "AppMgr_new_tour".equals(impContext)) {
								mUiController.sendDriverUpdateNotification();
							}
							
						}
					}	
				} else if(e.mEvent.equals("Canceled_IND")) {
					if (e.mData instanceof FvDataList) {
						FvDataList dl = (FvDataList) e.mData;
						// An empty list is ignored, so a cancellation without job data changes
						// neither the UI nor the tracked tour.
						if(dl.getNumItems() > 0) {
							String jobId = dl.findValueAsString("Job/JobID", "");
							String classId = dl.findValueAsString("Job/JobClassID", null);
							String itemNo = dl.findValueAsString("Job/JobItemNo", "");
							// A job counts as in progress only when JobAppState is exactly
							// "STARTED", and as a tour only when JobClassID is exactly "1". A
							// missing value gives false in both cases.
							boolean isInProgress = "STARTED".equals(dl.findValueAsString("Job/JobAppState", null));
							boolean isTour = "1".equals(classId);
							
							// send cancelled notification
							mUiController.sendTourJobCancelledNotification(jobId);
							mUiController.sendDriverUpdateNotification();
							
							// create system notification so client can react
							String notificationLevel = isInProgress ? "critical" : "standard";
							String notificationMessage;
							if(isTour) {
								notificationMessage = mUiController.getContext().getResources().getString(isInProgress ? R.string.sysnote_crit_tour : R.string.sysnote_msg_tour_cancelled) + " " + itemNo;
							} else {
								notificationMessage = mUiController.getContext().getResources().getString(isInProgress ? R.string.sysnote_crit_tourstop : R.string.sysnote_msg_stop_cancelled) + " " + itemNo;
							}
							// clear tour or stop identifier
							if(isInProgress) {
								if(isTour) {
									getTourRenderer().setTourIdText2DataMgr("");
								}
								getTourRenderer().setStopIdText2DataMgr("");
							}
							// TextUtils.equals also matches two nulls. The id is cleared before
							// triggerAlarmValidityUpdate so that the view request goes out without
							// the cancelled tour's Id.
							if(TextUtils.equals(jobId, getActualTourId())) {
								setActualTourId(null);
							}
							triggerAlarmValidityUpdate();
							
							// EventTime is the current time in epoch milliseconds, sent as a
							// decimal string.
							mAppEventSender.sendPublicAppEventMessage(
									"SysNotifications",
									"Received",
									"REQ",
									new FvDataList.Builder("List").insertList(new FvDataList.Builder("message")
											.insertString("Type", "1")
											.insertString("Level", notificationLevel)
											.insertString("Title", mUiController.getContext().getResources().getString(R.string.sysnote_type_orders))
											.insertString("Content", notificationMessage)
											.insertString("EventTime", Long.toString((new Date()).getTime())))
											.toFvList());
						}
					}
				}
			} else if (e.mElement.equals("View")) {

				if(e.mEvent.equals("Update_IND")) {
					if(e.mData instanceof FvDataList) {
						FvDataList msgDl = (FvDataList) e.mData;
						String viewName = msgDl.getValueAsString("ViewName", "");
						// When the renderer names no alarm view, equals(null) is false, so every
						// Update_IND is ignored here.
						if(viewName.equals(mTourRenderer.getAlarmValidityViewName())) {
							try {
								// A null result sets all five signals to invalid. An exception
								// leaves the signals as they were and is only logged.
								boolean[] av = mTourRenderer.renderAlarmValidity(msgDl);
								updateAlarmValiditySignal(av);
							} catch (Exception e2) {
								Trace.e(TAG, "failed to render alarm validity", e2);
							}
						}
					}
				}
			}

		} else if(e.mService.equals("TourReq")) {
			// Events from tour request handler
			if (e.mElement.equals("Notify")) {
				// Each TourReq notification maps to one client status type with an empty value.
				// Other Notify events are ignored.
				if (e.mEvent.equals("Available_IND")) {
					mUiController.sendToAllClients(
							new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TOURS_AVAILABLE, ""));
				} else if(e.mEvent.equals("NoTours_IND")) {
					mUiController.sendToAllClients(
							new StatusNotification(StatusNotification.Type.TOUR_REQUEST_NO_TOURS, ""));
				} else if(e.mEvent.equals("Timeout_IND")) {
					mUiController.sendToAllClients(
							new StatusNotification(StatusNotification.Type.TOUR_REQUEST_TIMEOUT, ""));
				}
			}
		} else if (e.mService.equals("DataMgr")) {
			// Events from DataMgr signals
			if (e.mElement.equals("Signal") && e.mEvent.equals("Changed_IND")) {
				 if (e.mData instanceof FvDataList) {
					String signalName = ((FvDataList) e.mData).getValueAsString("Name", "");
					// Signal n maps to refIds[n-1]. Each branch checks the length, so with two ref
					// ids a change of signal 3, 4 or 5 sends nothing. A null array suppresses all
					// sends.
					String[] refIds = mTourRenderer.getAlarmValidityCategoryRefIds();
					if (null != refIds) {
						if (signalName.equals("int_alarm_validity_1") && refIds.length > 0) {
							GatsMacroSender.sendAppAlarmValidityMacro31(refIds[0], "int_alarm_validity_1");
						} else if (signalName.equals("int_alarm_validity_2") && refIds.length > 1) {
							GatsMacroSender.sendAppAlarmValidityMacro31(refIds[1], "int_alarm_validity_2");
						} else if (signalName.equals("int_alarm_validity_3") && refIds.length > 2) {
							GatsMacroSender.sendAppAlarmValidityMacro31(refIds[2], "int_alarm_validity_3");
						} else if (signalName.equals("int_alarm_validity_4") && refIds.length > 3) {
							GatsMacroSender.sendAppAlarmValidityMacro31(refIds[3], "int_alarm_validity_4");
						} else if (signalName.equals("int_alarm_validity_5") && refIds.length > 4) {
							GatsMacroSender.sendAppAlarmValidityMacro31(refIds[4], "int_alarm_validity_5");
						} 				
					}
			     }
			}
		}
	}

	/**
	 * Only QueryFailedException becomes a failure reply. Other runtime exceptions from queryTour,
	 * such as a NumberFormatException for a non-numeric id, propagate to the caller.
	 */
	public void handleRequestData(Messenger reponseMessenger, RequestData requestData, int callingApp) {
		try {
			Tour tour = queryTour(requestData);
			
			mUiController.sendReplySuccess(reponseMessenger, tour, callingApp);
		} catch (QueryUtilities.QueryFailedException e) {
			Trace.e(TAG, "Error Query Tour View", e);
			mUiController.sendReplyFailure(reponseMessenger);
		 }
	}
	
	private Tour queryTour(RequestData requestData) throws QueryUtilities.QueryFailedException {
		// In demo mode the renderer gets no view data and no driver tours, and no query is made.
		if (mUiController.isDemoModeEnabled()) {
			// demo mode: the renderer builds the tour without data
			return mTourRenderer.createTour(null, null);
		} else {
			// The driver may be null. The renderer then gets null instead of the driver's tour
			// list.
			Driver d =  Application.getInstance().getDriver();
			// requestData's id must be numeric, since it is parsed with Integer.valueOf before the
			// query.
			FvDataList dl = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(requestData.getId()),
					mTourRenderer.getTourViewName(requestData.getId()));
			Tour t = mTourRenderer.createTour(dl, d != null ? d.getTours() : null);
			// A renderer result of null is turned into a placeholder carrying the requested id, so
			// the client always gets a Tour.
			if (null == t) {
				t = new Tour();
				t.setUniqueId(requestData.getId());
				t.setStatus(999); // 999 - not found (like 404 in HTML)
			}
			return t;
		}
	}

	/**
	 * The int returned by onStatusChange is used as the tour id of the reply. Any exception
	 * returns false, but if it comes after handleRequestData, the reply has already been sent.
	 */
	public boolean handleChangeStatus(Messenger reponseMessenger, DriverAction driverAction, int callingApp) {

		try {
			String status = driverAction.getValue1();
			String id = driverAction.getId();
			String details = driverAction.getValue2();
			
			int ret = mTourRenderer.onStatusChange(
					status, id, details, mUiController.getTransactionManager(),
					mAppEventSender);
			
			// reply with the tour returned by the status change
			RequestData requestData = new RequestData(RequestData.Type.TOUR, String.valueOf(ret));
			
			handleRequestData(reponseMessenger, requestData, callingApp);
			
			if(ret == -1 && "Stop".equals(status)) { // tour deleted. need to check for other tours
				mUiController.sendDriverUpdateNotification();
			}
			// Alarm validity is refreshed after each handled status change, using whatever
			// mActualTourId holds at that time.
			triggerAlarmValidityUpdate();
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * value3 holds XML for basicData and the time-stamp field holds XML for tokens; each stays
	 * null when empty. A null shipment from the renderer gives false and no reply, and an
	 * exception gives false without logging.
	 */
	public boolean handleChangeShipmentData(TransactionManager tdMgr, int ownCompId, Messenger responseMessenger, DriverAction driverAction, int callingApp) {
		try {
			
			String id = driverAction.getId();
			String val1 = driverAction.getValue1();
			String val2 = driverAction.getValue2();
			String val3 = driverAction.getValue3();
			
			FvDataList basicData = StringUtils.isEmpty(val3) ? null : (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(val3));

			String driverFreeText = driverAction.getTimeStamp();
			FvDataList tokens = StringUtils.isEmpty(driverFreeText) ? null : (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(driverFreeText));
			
			Shipment s = mTourRenderer.onChangeShipmentData(tdMgr, ownCompId, id, val1, val2, basicData, tokens);
			if(s != null) {
				mUiController.sendReplySuccess(responseMessenger, s, callingApp);
				return true;
			}
			
		} catch(Exception ex) {
			return false;
		}
		return false;
	}
	
	/**
	 * Adds a loading shipment and, optionally, a linked unloading one, then replies with the
	 * refreshed tour. On success, a reply is sent only when tourUniqueId is set. Any exception
	 * gives a failure reply.
	 */
	public boolean handleCreateAddShipment(TransactionManager tdMgr, int ownCompId, Messenger responseMessenger, DriverAction driverAction, int callingApp) {
		try {
			String stateId = driverAction.getValue1(); // state id for the added job item
			String driverFreeText = driverAction.getValue2();	
			
			// An empty value2 leaves basicData null. The next line then throws, and the outer
			// catch logs it and replies with a failure.
			FvDataList basicData = StringUtils.isEmpty(driverFreeText) ? null : (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(driverFreeText));
			
			String consUnloadShipUniqueId = basicData.getValueAsString("uniqueId", "");
			String consOrderId = basicData.getValueAsString("consOrderId", "");
			String itemRef = basicData.getValueAsString("constItemNo", "");
			String freeItemRef = basicData.getValueAsString("refItemNo", "");
			String unloadShipUniqueId = basicData.getValueAsString("uniqueIdUnload", "");
			String unloadOrderId = basicData.getValueAsString("consOrderIdUnload", "");
			String unloadShipRef = basicData.getValueAsString("constItemNoUnload", "");
			// Both token lists are cast without a check and may be null when their keys are
			// absent; they are passed to the renderer as they are.
			FvDataList tokens = (FvDataList) basicData.getItem("tokens");
			FvDataList unloadTokens = (FvDataList) basicData.getItem("connTokens");
			String ack2Send = basicData.getValueAsString("ack2Send", "");
			
			String shipmentDataXml = driverAction.getValue3();	
			
			String tourUniqueId = basicData.getValueAsString("tourUniqueId", "");
			
			FvDataList jobContainer = null;
			// Both order ids start at 1L, and that value is used whenever an id is missing or not
			// numeric.
			long consOrderId_l = 1L;
			long unloadOrderId_l = 1L;
			
			// Each id is parsed on its own. An id that is not numeric stays 1L.
			try {
				consOrderId_l = Long.parseLong(consOrderId);
			} catch (Exception e) {
				// ignore - use default 1L
			}
			
			// The unload id is parsed only when present, whereas an empty consOrderId reaches
			// parseLong, throws, and keeps 1L.
			try {
				if (!StringUtils.isEmpty(unloadOrderId)) {
					unloadOrderId_l = Long.parseLong(unloadOrderId);
				}
			} catch (Exception e) {
				// ignore - use default 1L
			}
			
			// Holds OrderId, ApplId and GATSCtx, the fields getJobContainerShipment receives from
			// the GatsMsg list in the macro 109 path.
			FvDataList eventData = new FvDataList.Builder("eventData")
					.insertLong("OrderId", consOrderId_l)
					.insertLong("ApplId", 1L)
					.insertLong("GATSCtx", 1L).toFvList();
			
			// The constItemNo reference takes precedence, and refItemNo is used only when it is
			// empty.
			String refItemNo = !StringUtils.isEmpty(itemRef) ? itemRef : freeItemRef;
			jobContainer = mTourRenderer.getJobContainerShipment(eventData, consOrderId_l, refItemNo, tokens, consUnloadShipUniqueId);
			
			if(null != jobContainer) {
				// update the stateid field
				try {
					// StateID is added only to JobItem entries whose UniqueID equals uniqueId. A
					// non-numeric stateId throws, is logged, and the container is still submitted
					// without it.
					FvDataList itemsList = (FvDataList) jobContainer.getItem("Items");
					if(null != itemsList) {
						for(int i = 0; i < itemsList.getNumItems(); i++) {
							FvDataList item = (FvDataList) itemsList.getItemAt(i);
							if(item.getFeature().equals("JobItem") && consUnloadShipUniqueId.equals(item.getValueAsString("UniqueID", ""))) {
								item.insertItem(new FvDataLong("StateID", Long.parseLong(stateId)));
							}
						}
					}
				} catch(Exception e){
					Trace.e(TAG, "exception trying to update addshipment stateid", e);
				}
				
					FvDataList addShipAccResp = QueryUtilities.queryAddShipment(tdMgr, ownCompId, jobContainer);
					
					FvDataList jobsInserted = QueryUtilities.extractAddShipment(addShipAccResp);
					if (null != jobsInserted) {

						String insertedJobId = jobsInserted.findValueAsString("JobsInserted/JobId", "");
						// The ack needs an inserted job id, an ack2Send value and shipment XML. If
						// any is empty, the shipment is still added but no ack is sent.
						if(!StringUtils.isEmpty(insertedJobId) && !StringUtils.isEmpty(ack2Send) && !StringUtils.isEmpty(shipmentDataXml)) {
							// send ack
							
							FvDataList shipmentData = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(shipmentDataXml));
							mTourRenderer.onSendShipmentAck(tdMgr, ownCompId, insertedJobId, ack2Send, shipmentData);
							
						}
					}
				}
			
				// This block runs whether or not the loading container was built. Its AddShipment
				// result is extracted but not used further.
				if(!StringUtils.isEmpty(unloadShipUniqueId)) {
					// create the job container for the unloading before querying AddShipment
					eventData = new FvDataList.Builder("eventData")
						.insertLong("OrderId", unloadOrderId_l)
						.insertLong("ApplId", 1L)
						.insertLong("GATSCtx", 1L)
						.toFvList();
					
					jobContainer = mTourRenderer.getJobContainerShipment(eventData, unloadOrderId_l, unloadShipRef, unloadTokens, unloadShipUniqueId);
					
					FvDataList addShipAccResp = QueryUtilities.queryAddShipment(tdMgr, ownCompId, jobContainer);
					QueryUtilities.extractAddShipment(addShipAccResp);
				}
			
			// update Tour
			if (!StringUtils.isEmpty(tourUniqueId)) {
				Driver driver = Application.getInstance().getDriver();
				// tourUniqueId must be numeric. Otherwise Integer.valueOf throws, and the catch
				// replies with a failure after the shipments have already been submitted.
				FvDataList tourFromDB = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(tourUniqueId),
						mTourRenderer.getTourViewName(tourUniqueId));
				Tour t = mTourRenderer.createTour(tourFromDB, driver != null ? driver.getTours() : null);
				if (null == t) {
					t = new Tour();
					t.setUniqueId(tourUniqueId);
					t.setStatus(999); // 999 - not found (like 404 in HTML)
				}
				
				mUiController.sendReplySuccess(responseMessenger, t, callingApp);
			}
		} catch(Exception ex) {
			Trace.e(TAG, "Exception trying to create added shipment", ex);
			mUiController.sendReplyFailure(responseMessenger);
		}
		
		return false;
	}

	/**
	 * Deletes by the shipment id, then replies with the refreshed tour when value2 holds an order
	 * id. Exceptions are only logged and send no reply.
	 */
	public boolean handleDeleteShipment(TransactionManager tdMgr, int ownCompId, Messenger responseMessenger, DriverAction driverAction, int callingApp) {
		try {
			String id = driverAction.getId(); // shipment unique id
			String orderId_s = driverAction.getValue2();
			QueryUtilities.queryDeleteShipment(tdMgr, ownCompId, id);
			if (!StringUtils.isEmpty(orderId_s)) {
				Driver driver = Application.getInstance().getDriver();
				FvDataList tourFromDB = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.parseInt(orderId_s), mTourRenderer.getTourViewName(orderId_s));
				Tour t = mTourRenderer.createTour(tourFromDB, driver != null ? driver.getTours() : null);
				if (null == t) {
					t = new Tour();
					t.setUniqueId(orderId_s);
					t.setStatus(999); // 999 - not found (like 404 in HTML)
				}
				mUiController.sendReplySuccess(responseMessenger, t, callingApp);
			}
		} catch(Exception ex) {
			Trace.e(TAG, "Exception trying to delete shipment", ex);
		}
		
		return false;
	}

	/**
	 * value1 holds the ack, value2 optional XML data and value3 the order id used to rebuild the
	 * tour reply. A null basicData is passed on to the renderer as is.
	 */
	public boolean handleSendShipmentAck(TransactionManager tdMgr, int ownCompId, Messenger responseMessenger, DriverAction driverAction, int callingApp) {
	    try {
	    	String id = driverAction.getId(); // tourstop unique id
	    	String ack2Send = driverAction.getValue1();
			String driverFreeText = driverAction.getValue2();
			String orderId_s = driverAction.getValue3();
						
			FvDataList basicData = StringUtils.isEmpty(driverFreeText) ? null : (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(driverFreeText));
			
			mTourRenderer.onSendShipmentAck(tdMgr, ownCompId, id, ack2Send, basicData);
			
			if (!StringUtils.isEmpty(orderId_s)) {
				Driver driver = Application.getInstance().getDriver();
				FvDataList tourFromDB = QueryUtilities.queryTourView(mUiController.getTransactionManager(), Integer.valueOf(orderId_s), mTourRenderer.getTourViewName(orderId_s));
				Tour t = mTourRenderer.createTour(tourFromDB, driver != null ? driver.getTours() : null);
				if (null == t) {
					t = new Tour();
					t.setUniqueId(orderId_s);
					t.setStatus(999); // 999 - not found (like 404 in HTML)
				}
				mUiController.sendReplySuccess(responseMessenger, t, callingApp);
			}
	    } catch(Exception ex) {
	    	Trace.e(TAG, "Exception trying to send shipment ack", ex);
	    	mUiController.sendReplyFailure(responseMessenger);
	    }
	     
		return false;
	}

	/**
	 * value1 "Tour" selects the tour case; anything else, including empty, is treated as a stop.
	 * The reply is a placeholder: a Tour with status 999, or a TourStop in state DELETED.
	 */
	public boolean handleArchiveFinishedTourOrJob(Messenger reponseMessenger,
			DriverAction driverAction, int callingApp,
			TransactionManager tdMgr, int ownCompId) {
		
		try {
			boolean isTour = false;
			String val1 = driverAction.getValue1();
			
			if(!StringUtils.isEmpty(val1)) {
				isTour = "Tour".equals(val1);
			}
			
			String id = driverAction.getId(); 
			FvDataList basicData = QueryUtilities.queryArchFinTour(tdMgr, ownCompId, id);
			// The extracted list must not be null; otherwise getValueAsString throws, and the
			// method returns false without a reply.
			basicData = QueryUtilities.extractArchFinTour(basicData);
			
			String jobIdOrItemNo = basicData.getValueAsString("JobID", null);
			
			if(isTour) {
				// tour to db
				Tour t = new Tour();
				// An empty JobID gives a null unique id rather than "".
				String uniqueId = (!StringUtils.isEmpty(jobIdOrItemNo)) ? jobIdOrItemNo : null;
				t.setUniqueId(uniqueId);
				t.setStatus(999); // 999 - not found (like 404 in HTML)
				mUiController.sendReplySuccess(reponseMessenger, t, callingApp);
				
				// reset tour id string
				if(TextUtils.equals(getActualTourId(), jobIdOrItemNo)) {
					setActualTourId(null);
				}
				
			} else {
				// tour stop
				TourStop ts = new TourStop();
				String uniqueId = (!StringUtils.isEmpty(jobIdOrItemNo)) ? jobIdOrItemNo : null; 
				ts.setUniqueId(uniqueId);
				ts.setState(TourStop.State.DELETED);
				mUiController.sendReplySuccess(reponseMessenger, ts, callingApp);
			}
			
			return true;
		} catch(Exception ex) {
			
		}
		
		return false;
	}
	
	/**
	 * Returns true whenever the renderer gives a result, even if no reply is sent. A reply goes
	 * out only for UPDATE_UI_REQUIRED with a non-null task.
	 */
	public boolean handleChecklistItem(Messenger responseMessenger, DriverAction driverAction, int callingApp) {
		
		TaskResult rc = mTourRenderer.handleChecklistItemWithResult(driverAction);
		
		if(rc != null) {
			if(rc.getResult() == TaskResult.ResultState.UPDATE_UI_REQUIRED) {
				if(rc.getTask() != null) {
					mUiController.sendReplySuccess(responseMessenger, rc.getTask(), callingApp);
				}
			}
			
			return true;
		}
	
		return false;
	}
	
	
	public TourRenderer getTourRenderer() {
		return mTourRenderer;
	}
	
	
	/**
	 * The value set here becomes the Id of the next alarm-validity view request.
	 */
	public void setActualTourId(String tourId) {
		mActualTourId = tourId;
	}
	
	
	public String getActualTourId() {
		return mActualTourId;
	}
	
	
	/**
	 * Sends nothing when the renderer has no alarm-validity view. An Update_IND for this view name
	 * is the event that trigger renders into the signals.
	 */
	private void triggerAlarmValidityUpdate() {
		// send view update req
		if (null != mTourRenderer.getAlarmValidityViewName()) {
			FvDataList.Builder b = new FvDataList.Builder("ViewParameters").insertString("Name", mTourRenderer.getAlarmValidityViewName());
			// Without a tracked tour the request goes out without an Id parameter.
			if(getActualTourId() != null) {
				b.insertString("Id", getActualTourId());
			}
			mAppEventSender.sendPublicAppEventMessage("Orders", "View", "Update_REQ", b.toFvList());
		}
	}
	
	
	/**
	 * A null array marks all five signals invalid. Otherwise only the first five entries that
	 * exist are written. Example: {true,false} sets signal 1 valid and signal 2 invalid, and
	 * leaves 3 to 5 unchanged.
	 */
	private void updateAlarmValiditySignal(boolean[] av) {
		// fill signals
		if (null != mTourRenderer.getAlarmValidityViewName()) {
			IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
			if (dataMgr != null) {
				if (null == av) {
					dataMgr.setSignal("int_alarm_validity_1", new FvDataString("int_alarm_validity_1", "invalid"), mTourRenderer.getAlarmValidityViewName());
					dataMgr.setSignal("int_alarm_validity_2", new FvDataString("int_alarm_validity_2", "invalid"), mTourRenderer.getAlarmValidityViewName());
					dataMgr.setSignal("int_alarm_validity_3", new FvDataString("int_alarm_validity_3", "invalid"), mTourRenderer.getAlarmValidityViewName());
					dataMgr.setSignal("int_alarm_validity_4", new FvDataString("int_alarm_validity_4", "invalid"), mTourRenderer.getAlarmValidityViewName());
					dataMgr.setSignal("int_alarm_validity_5", new FvDataString("int_alarm_validity_5", "invalid"), mTourRenderer.getAlarmValidityViewName());
					return;
				} 
				if (av.length > 0) {
					dataMgr.setSignal("int_alarm_validity_1", new FvDataString("int_alarm_validity_1", av[0] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
				if (av.length > 1) {
					dataMgr.setSignal("int_alarm_validity_2", new FvDataString("int_alarm_validity_2", av[1] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
				if (av.length > 2) {
					dataMgr.setSignal("int_alarm_validity_3", new FvDataString("int_alarm_validity_3", av[2] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
				if (av.length > 3) {
					dataMgr.setSignal("int_alarm_validity_4", new FvDataString("int_alarm_validity_4", av[3] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
				if (av.length > 4) {
					dataMgr.setSignal("int_alarm_validity_5", new FvDataString("int_alarm_validity_5", av[4] ? "valid" : "invalid"), mTourRenderer.getAlarmValidityViewName());
				}
			} else {
				Trace.e(TAG, "updateAlarmValiditySignal: no data mgr found");
			}
		}
	}
	
}
