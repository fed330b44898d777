package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class OT2iDemoTourRenderer extends CargoFleetTourRenderer
{
	@Override
	public ArrayList<ListItem> createTourList(FvDataList tourList)
	{
		// create the tour list
		ArrayList<ListItem> list = new ArrayList<ListItem>();

		FvDataList jobList = null;
		if (tourList != null)
		{
			jobList = tourList.findItem("ViewBindings/JobList/Model",
					FvDataList.class);
		}

		// create list from flat format
		if (jobList != null)
		{
			Iterator<IFvData> iterator = jobList.iterator();
			while (iterator.hasNext())
			{
				IFvData item = iterator.next();
				if (item instanceof FvDataList)
				{
					final FvDataList flat = (FvDataList) item;
					FvDataString descData = (FvDataString) flat.getItem("ItemNo",
							FvDataString.class);
					// Rows without ItemNo are left out of the list.
					if (descData != null)
					{
						ListItem tour = new ListItem();
						tour.setUniqueId(item.getFeature());
						tour.setDescription(descData.mValue);
						tour.setAppState(flat.getValueAsString("AppState", ""));
						tour.setState(flat.getValueAsString("StateID", ""));
						tour.setTokens(createTokenMap(flat));
						tour.setLayoutRes("item_listitem_leclerc");
						list.add(tour);
					}
				}
			}
		}

		return list;
	}

	private String getActualTourVehicle(FvDataList ackHistory, String jobDocVehicleNo, Context context) {
		if (ackHistory != null) {
			Iterator<IFvData> it = ackHistory.iterator();
			while(it.hasNext()) {
				IFvData li = it.next();
				if (li instanceof FvDataList) {
					FvDataList item = (FvDataList) li;
					String ackState = item.getValueAsString("ackState", "n/a");
					if (ackState.equals("1")) {
						FvDataList docList = item.getItem("DocAck", FvDataList.class);
						if (docList != null) {
							String ackType = docList.getValueAsString("170", "");
							String vehicleNo = docList.getValueAsString("171", "");
							// Only a type 18 ack decides; other acknowledged entries are passed
							// over. If none matches, the job document vehicle is shown unchanged.
							if ("18".equals(ackType))
								if (!vehicleNo.equals(jobDocVehicleNo)) {
									String s = context.getResources().getString(R.string.lc_changed_asset);
									return vehicleNo + " " + s;
								} else
									return jobDocVehicleNo;
						}
					}
				}
			}
			return jobDocVehicleNo;
		} else
			return jobDocVehicleNo;
	}

	private String getActualTourTrailer(FvDataList ackHistory, String jobDocTrailerNo, Context context) {
		boolean noTrailerSet = false;
		if (ackHistory != null) {
			Iterator<IFvData> it = ackHistory.iterator();
			while(it.hasNext()) {
				IFvData li = it.next();
				if (li instanceof FvDataList) {
					FvDataList item = (FvDataList) li;
					String ackState = item.getValueAsString("ackState", "n/a");
					if (ackState.equals("1")) {
						FvDataList docList = item.getItem("DocAck", FvDataList.class);
						if (docList != null) {
							String ackType = docList.getValueAsString("170", "");
							String trailerNo = docList.getValueAsString("174", "");
							// The first acknowledged type 19 ack decides the result. A trailer
							// differing from the job document gets the changed-asset suffix.
							if ("19".equals(ackType))
								if (!trailerNo.equals(jobDocTrailerNo)) {
									String s = context.getResources().getString(R.string.lc_changed_asset);
									return trailerNo + " " + s;
								} else
									return jobDocTrailerNo;
						}
						// Reached for every acknowledged entry that is not a type 19 trailer ack,
						// including entries without DocAck. So a history holding only such entries
						// yields the no-trailer text whenever the job document named a trailer.
						noTrailerSet = true;
					}
				}
			}
		}
		if (noTrailerSet == true && !StringUtils.isEmpty(jobDocTrailerNo)) {
			String s = context.getResources().getString(R.string.lc_no_trailer);
			String s2 = context.getResources().getString(R.string.lc_changed_asset);
			return s + " " + s2;
		} else
			return jobDocTrailerNo;
	}

	@Override
	public Tour createTour(FvDataList tourSpec, ArrayList<ListItem> allTours)
	{
		try
		{
			Date planStart = null;

			Tour tour = new Tour();

			String viewName = tourSpec.getValueAsString("ViewName", "");
			boolean isEmptyModel = tourSpec.getValueAsString("EmptyModel", "false").equals("true");

			// tour list model
			FvDataList jobList = tourSpec.findItem("ViewBindings/JobList/Model", FvDataList.class);

			// history model
			FvDataList jobHistoryList;
			try {
				// A missing history becomes an empty list, so per-job lookups below run against it
				// instead of null.
				jobHistoryList = tourSpec.findItemOrThrow("ViewBindings/History/AckHistory",
						FvDataList.class);
			} catch (Exception e) {
				jobHistoryList = new FvDataList("Empty");
			}
			FvDataList tourHistoryList;
			try {
				tourHistoryList = tourSpec.findItemOrThrow("ViewBindings/TourHist/TourAckHist",
						FvDataList.class);
			} catch (Exception e) {
				tourHistoryList = new FvDataList("Empty");
			}

			String appState = TourRenderer.TourAppState.OPEN.name();
			// Jobs not bound to a tour are shown as an artificial tour with id "-1".
			final boolean isJobsAsToursView = viewName.equals(getTourViewName("-1"));

			boolean isDummyTour = false;
			int ackState = 0;
			String info1 = null;
			String info2 = null;
			if (isJobsAsToursView)
			{
				// the loosely taken jobs...
				// => artificial tour
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
				isDummyTour = true;
			}
			else if (viewName.equals("TourModel_Lc"))
			{
				// Tour
				if (isEmptyModel)
				{
					Trace.w("OT2iDemoTourRenderer", "requested unavailable tour");
					return null;
				}
				FvDataList tourModelList = jobList;
				// the stops are taken from the sub items of the tour model only
				jobList = null;
				try
				{
					FvDataList tourModel = (FvDataList) tourModelList.getItemAt(0);
					if (tourModel != null)
					{
						tour.setUniqueId(tourModel.getFeature());
						tour.setName(createTourName(tourModel, "DocTour", "tourItemNo"));
						tour.setTourItemNo(tourModel.getValueAsString("tourItemNo", ""));
						appState = tourModel.getValueAsString("tourAppState", appState);
						jobList = tourModel.getItem("SubItems", FvDataList.class);
						try
						{
							// A non-numeric or missing state leaves ackState at 0.
							ackState = Integer.parseInt(tourModel.getValueAsString("tourStateID", "0"));
						}
						catch (Exception e)
						{
							Trace.e("OT2iDemoTourRenderer", "Could not get tour state", e);
						}

						try
						{
							// On failure planStart stays null and becomes both planned start and
							// end.
							planStart = DateTimeUtils.parseMachineReadableDateTime(tourModel.getValueAsString("tourStartDateTime", ""));
						}
						catch (Exception e)
						{
							Trace.e("OT2iDemoTourRenderer", "Could not get tour start date", e);
						}

						String vehicleNo = tourModel.findValueAsString("DocTour/27_1", "");
						String trailerNo = tourModel.findValueAsString("DocTour/27_2", "");
						String info3 = tourModel.findValueAsString("DocTour/27_3", "");
						String info4 = tourModel.findValueAsString("DocTour/27_4", "");
						String info5 = tourModel.findValueAsString("DocTour/27_5", "");

						String infoText = "";
						// The text is built only when one of 27_3..27_5 is present; vehicle and
						// trailer alone leave it empty. Parts are joined by newlines, e.g. vehicle
						// "A", info3 "X" gives "A\nX".
						if (info3.length() + info4.length() + info5.length() > 0)
						{
							String sep = "";
							if(vehicleNo.length()>0)
							{
								infoText += vehicleNo;
								sep = "\n";
							}
							if(trailerNo.length()>0)
							{
								infoText += sep + trailerNo;
								sep = "\n";
							}
							if(info3.length()>0)
							{
								infoText += sep + info3;
								sep = "\n";
							}
							if(info4.length()>0)
							{
								infoText += sep + info4;
								sep = "\n";
							}
							if(info5.length()>0)
							{
								infoText += sep + info5;
							}
						}

						tour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
						tour.setInfoText1(getActualTourVehicle(tourHistoryList, vehicleNo, mContext));
						// The raw document values, not the changed-asset display text, feed the
						// departure checklist.
						info1 = vehicleNo;
						tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
						tour.setInfoText2(getActualTourTrailer(tourHistoryList, trailerNo, mContext));
						info2 = trailerNo;
						tour.setInfoTextFull(infoText);
					}
				}
				catch (Exception e)
				{
					Trace.e("OT2iDemoTourRenderer", "Unexpected Exception", e);
				}
			}
			else
			{
				// Unknown view names produce a tour without stops.
				jobList = null;
			}

			ArrayList<TourStop> stops = new ArrayList<TourStop>();
			ArrayList<Task> tasks = new ArrayList<Task>();
			Task tourEndTask = null;

			int sortOrder = 1;
			if (jobList != null)
			{
				// create all stops for tour
				Iterator<IFvData> it = jobList.iterator();
				while (it.hasNext())
				{
					IFvData li = it.next();
					if (li instanceof FvDataList)
					{
						FvDataList flatJobItem = (FvDataList) li;

						// get jobtyp from stop definition
						final String jobtypIdStr = flatJobItem.getValueAsString("tpJobtypID", "");
						// History entries are matched to jobs by feature name.
						final FvDataList flatJobHistoryItem = jobHistoryList.getItem(
								flatJobItem.getFeature(), FvDataList.class);
						try
						{
							final int jobtypId = Integer.parseInt(jobtypIdStr);
							final TourStop tourStop = createTourStopForJobtyp(jobtypId, sortOrder,
									flatJobItem, flatJobHistoryItem, tour.getUniqueId(),
									tour.getTourItemNo());
							if (tourStop != null)
							{
								tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypId);
								tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypId);
								// Advanced only for created stops, so unknown or failing job types
								// leave no gap.
								++sortOrder;
								stops.add(tourStop);
							}
							else
							{
								Trace.w("OT2iDemoTourRenderer", "Unknown jobtyp: " + jobtypIdStr + " in stop:" + li);
							}
						}
						catch (Exception e)
						{
							// A non-numeric tpJobtypID or a failure in stop creation skips only
							// this stop.
							Trace.e("OT2iDemoTourRenderer", "Unable to create stop for: " + li.toString(), e);
						}

					}
				}
			}

			// The dummy tour gets no TourContext, start task or end task.
			if (isDummyTour)
			{
				// dummy tour: step directly to started state...
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);
			}
			else
			{
				// The tour id must parse as a long. Otherwise, as with an unknown tourAppState in
				// valueOf below, the outer catch logs and createTour returns null.
				TourContext tourContext = new TourContext(Long.parseLong(tour.getUniqueId()), 1, 15, 16,
						tour.getName(), 2);
				// Keyed by the job id as string; a later render of the same tour replaces the
				// entry.
				mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);
				TourRenderer.TourAppState tourState = TourRenderer.TourAppState.valueOf(appState);
				tour.setStatus(getUiStatus(tourState));
				tour.setAckState(ackState);
				tour.setAckStateText(getAckStateTextFromAppState(tourState));
				tour.setStartPlanned(planStart);
				tour.setEndPlanned(planStart);

				if (tourState == TourRenderer.TourAppState.OPEN)
				{
					// create DESPATCH TASK:
					TaskContext tc = new TaskContext(mState, "TourStart",
							Long.parseLong(tour.getUniqueId()),
							new TaskStatusChangeCallback()
							{

								@Override
								public int onStatusChange(TaskContext tourTaskContext, int state)
								{
									if (state == 3)
									{
										// the tour start task is finishing: send the acks for truck and trailer
										String vehicleNo = null;
										String trailerId = null;
										// Truck and trailer acks are sent in this order, each only
										// if its formatter exists.
										if (mAckDocumentFormatterTourStart_Truck != null)
										{
											FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Truck
													.createAckDocument(state,
															tourTaskContext.getChecklist(), null,
															null, tour.getTourItemNo(), null, null, "1");
											if (truckAckDoc != null)
											{
												FvDataString extEventTime = (FvDataString) truckAckDoc
														.findItem("extEventTime", FvDataString.class);

												FvDataList thisDoc = truckAckDoc.findItem("Doc",
														FvDataList.class);
												if (thisDoc != null)
												{
													vehicleNo = thisDoc.getValueAsString("171", "");
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDoc,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
												FvDataList thisDamageDoc = truckAckDoc.findItem("DmgDoc",
														FvDataList.class);
												if (thisDamageDoc != null
														&& thisDamageDoc.getNumItems() > 0)
												{
													// Damage items are copied into a list named "Doc"
													// and sent as a separate ack, after the plain
													// document.
													FvDataList thisDocWithDamage = new FvDataList("Doc");
													for (int i = 0; i < thisDamageDoc.getNumItems(); i++)
														thisDocWithDamage.insertItem(thisDamageDoc
																.getItemAt(i));
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDocWithDamage,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
											}
										}
										if (mAckDocumentFormatterTourStart_Trailer != null)
										{
											FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Trailer
													.createAckDocument(state,
															tourTaskContext.getChecklist(), null,
															null, tour.getTourItemNo(), null, null, "1");
											if (truckAckDoc != null)
											{
												FvDataString extEventTime = (FvDataString) truckAckDoc
														.findItem("extEventTime", FvDataString.class);

												FvDataList thisDoc = truckAckDoc.findItem("Doc",
														FvDataList.class);
												if (thisDoc != null)
												{
													trailerId = thisDoc.getValueAsString("174", "");
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDoc,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
												FvDataList thisDamageDoc = truckAckDoc.findItem("DmgDoc",
														FvDataList.class);
												if (thisDamageDoc != null
														&& thisDamageDoc.getNumItems() > 0)
												{
													FvDataList thisDocWithDamage = new FvDataList("Doc");
													for (int i = 0; i < thisDamageDoc.getNumItems(); i++)
														thisDocWithDamage.insertItem(thisDamageDoc
																.getItemAt(i));
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDocWithDamage,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
											}
										}

										// Coupling runs only if at least one id was acknowledged.
										// An empty side is decoupled, so vehicle "V1" with trailer
										// "" couples V1 and decouples the trailer.
										if (!StringUtils.isEmpty(vehicleNo) || !StringUtils.isEmpty(trailerId))
										{
											ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime
													.getComponent("CouplingCtrl");
											if (couplingCtrl != null)
												couplingCtrl.couple(vehicleNo, null,
													!StringUtils.isEmpty(vehicleNo) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE,
													trailerId, null,
													!StringUtils.isEmpty(trailerId) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE);
										}

									}
									// The job id narrowed to int is returned for every state.
									return (int) tourTaskContext.jobID;
								}
							}, 0, 1, 0, 0, null);
					tc.isTourTask = true;

					// Read before the put below replaces this entry, so the checklist of an
					// earlier context with the same task id is handed to createTourStartChecklist.
					TaskContext ac = mState.taskContexts.get(tc.getTaskId());
					ArrayList<ChecklistItem> checklist = ac != null ? ac.getChecklist() : null;
					checklist = createTourStartChecklist(info1, info2, checklist);
					tc.setCheckList(checklist);
					tc.setProblemCheckList(null);

					mState.taskContexts.put(tc.getTaskId(), tc);

					Task task = tc.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
					task.setUniqueId(tc.getTaskId());
					task.setCompulsory(true);
					task.setSuppressProblems(true);
					task.setAccentTask(true);
					tour.setTourStartTask(task);
					// Zero means no reject or delete button text.
					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				}
				else if (tourState != TourRenderer.TourAppState.OPEN
						&& tourState != TourRenderer.TourAppState.REJECTED)
				{
					// create FINISH TASK:
					TaskContext tc = new TaskContext(mState, "TourEnd",
							Long.parseLong(tour.getUniqueId()),
							new TaskStatusChangeCallback()
							{

								@Override
								public int onStatusChange(TaskContext tourTaskContext, int state)
								{
									FvDataList ackDoc = tourTaskContext.createAckDocument(state);
									// Uses the "Doc" sub-list when the ack document has one, else
									// the whole ack document.
									FvDataList doc = ackDoc != null ? (ackDoc.findItem("Doc",
											FvDataList.class) != null ? ackDoc.findItem("Doc",
											FvDataList.class) : ackDoc) : null;
									FvDataString extEventTime = ackDoc != null ? (FvDataString) ackDoc
											.findItem("extEventTime", FvDataString.class) : null;
									// Only completion (3) and completion with errors (99) send
									// acks. Other states send nothing but still return the job id.
									switch (state)
									{
										case 3:
											// send all missing acks
											sendAllMissingAcks(String
													.valueOf(tourTaskContext.jobID), String
													.valueOf(tourTaskContext.ackCompleted), doc,
													TourRenderer.TourAppState.COMPLETED.name(),
													extEventTime != null ? extEventTime.getValue()
															: null);
											break;
										case 99:
											// send all missing acks
											sendAllMissingAcks(String
													.valueOf(tourTaskContext.jobID), String
													.valueOf(tourTaskContext.ackErrors), doc,
													TourRenderer.TourAppState.COMPLETED_WITH_ERRORS
															.name(),
													extEventTime != null ? extEventTime.getValue()
															: null);
											break;
									}
									return (int) tourTaskContext.jobID;
								}
							}, 0, 15, 0, 16,
							mAckDocumentFormatter);
					tc.isTourTask = true;
					mState.taskContexts.put(tc.getTaskId(), tc);

					tourEndTask = new Task();
					tourEndTask.setUniqueId(tc.getTaskId());
					tourEndTask.setCompulsory(false);
					tourEndTask.setMode(Task.Mode.CONFIRM_COMPLETE);
					tourEndTask.setName(mContext.getString(R.string.tours_endtour));
					tourEndTask.setNote("");
					// Stops take 1..n and sortOrder ends at n+1, so the end task gets n+2; with 3
					// stops it is 5.
					tourEndTask.setSortOrder(++sortOrder);
					tourEndTask.setType(9);
					tasks.add(tourEndTask);

					// The end task state mirrors the tour state so a finished tour shows its end
					// task as done.
					if (tourState == TourRenderer.TourAppState.COMPLETED)
					{
						tourEndTask.setState(3);
						tourEndTask.setSuppressProblems(true);
					}
					else if (tourState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS)
					{
						tourEndTask.setState(99);
						tourEndTask.setSuppressProblems(true);
					}
					else
					{
						tourEndTask.setState(1);
					}
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);

			// Called after setTasks so it works on the tour's final task list.
			if (tourEndTask != null)
				disableTourTask(tourEndTask, tour, false, false);

			// no shipments for the moment...
			tour.setShipments(new ArrayList<>());

			// Set 1,000,000 ms, about 16.7 minutes, in the past.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

			disableTourStart(tour, allTours);

			return tour;
		}
		catch (Exception e)
		{
			Trace.e("OT2iDemoTourRenderer", "Unexpected Exception", e);
		}
		return null;
	}
}
