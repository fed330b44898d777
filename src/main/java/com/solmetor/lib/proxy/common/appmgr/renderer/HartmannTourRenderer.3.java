package com.solmetor.lib.proxy.common.appmgr.renderer;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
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
import java.util.Set;

/**
 * Builds a Tour from a view model: the "JobModel" view becomes a job list without tasks, while
 * "TourModel_Hm" becomes one tour with stops, start, step and end tasks.
 */
class HartmannTourRenderer extends CargoFleetTourRenderer {

	@Override
	public String getTourViewName(String tourId) {
		String viewName;
		// Only the id "-1" selects the job list view; every other id, including an empty one, maps
		// to the single tour view.
		switch (tourId) {
			case "-1":
				viewName = "JobModel";
				break;
			default:
				viewName = "TourModel_Hm";
				break;
		}
		return viewName;
	}

	@Override
	public Tour createTour(FvDataList tourModel, ArrayList<ListItem>lineItems) {
		try {
			Tour tour = new Tour();
			String tourModelName = tourModel.getValueAsString("ViewName", "");
			boolean emptyModel = tourModel.getValueAsString("EmptyModel", "false").equals("true");
			FvDataList jobList = tourModel.findItem("ViewBindings/JobList/Model", FvDataList.class);
			boolean jobListFlag = false;

			// A missing history becomes an empty list, so the later per-stop lookups return
			// nothing instead of throwing.
			FvDataList tourStopHistory;
			try {
				tourStopHistory = tourModel.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
			} catch (Exception e) {
				tourStopHistory = new FvDataList("Empty");
			}

			FvDataList tourHistory;
			try {
				tourHistory = tourModel.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
			} catch (Exception e) {
				tourHistory = new FvDataList("Empty");
			}

			if (!tourModelName.equals(getTourViewName("-1"))) {
				jobListFlag = false;
			} else {
				jobListFlag = true;
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
			}

			// 1002 is also the fallback used when the model carries an empty tourJobtypID.
			Integer tourJobtypId = 1002;
			String tourAppState = TourRenderer.TourAppState.OPEN.name();
			Date tourStartDate = null;
			int ackState = 0;

			if (tourModelName.equals("TourModel_Hm")) {
				if (emptyModel) {
					Trace.w("HartmannTourRenderer", "requested unavailable tour");
					return null;
				} else {
					try {
						// Only the first job list entry is used as the tour. A null job list
						// throws here, and the catch below leaves jobList null, so no stops are
						// built.
						FvDataList openTour = (FvDataList) jobList.getItemAt(0);
						// the stops are taken from the sub items of the open tour only
						jobList = null;
						// With no open tour, jobList stays null from the line above and the tour
						// has no stops.
						if (openTour != null) {
							int tourState;

							String fv = openTour.getValueAsString("tourJobtypID", "1002");
							// An empty value falls back to 1002. A non-numeric value throws into
							// the outer catch, which drops all stops.
							tourJobtypId = Integer.parseInt(fv.isEmpty() ? "1002" : fv);
							tour.setUniqueId(openTour.getFeature());
							tour.setName(createTourName(openTour, "DocTour", "tourItemNo"));
							tour.setTourItemNo(openTour.getValueAsString("tourItemNo", ""));
							tourAppState = openTour.getValueAsString("tourAppState", tourAppState);
							jobList = openTour.getItem("SubItems", FvDataList.class);
							try {
								// A missing or non-numeric tourStateID gives ack state 0.
								tourState = Integer.parseInt(openTour.getValueAsString("tourStateID", "0"));
							} catch (Exception e1) {
								Trace.e("HartmannTourRenderer", "Could not get tour state", e1);
								tourState = 0;
							}
							ackState = tourState;

							try {
								// If the date cannot be parsed, both planned start and planned end
								// stay null.
								tourStartDate = DateTimeUtils.parseMachineReadableDateTime(openTour.getValueAsString("tourStartDateTime", ""));
							} catch (Exception e1){
								Trace.e("HartmannTourRenderer", "Could not get tour start date", e1);
								tourStartDate = null;
							}

							// Collect the tour document info text and link
							try {
								String txt27_1 = openTour.findValueAsString("DocTour/27_1", "");
								String txt27_2 = openTour.findValueAsString("DocTour/27_2", "");
								String txt27_3 = openTour.findValueAsString("DocTour/27_3", "");
								String txt27_4 = openTour.findValueAsString("DocTour/27_4", "");
								String txt27_5 = openTour.findValueAsString("DocTour/27_5", "");

								String infoText = "";
								String infoLink = null;
								// 27_1 is the link. 27_2 to 27_5 are joined with newlines, and
								// empty parts are skipped, so "A", "", "B", "" gives "A\nB". If
								// all are empty the text stays "".
								if ((txt27_2.length() + txt27_3.length() + txt27_4.length() + txt27_5.length()) > 0) {
									String lineBreak = "";

									if (txt27_2.length() > 0) {
										infoText += txt27_2;
										lineBreak = "\n";
									}
									if (txt27_3.length() > 0) {
										infoText += lineBreak + txt27_3;
										lineBreak = "\n";
									}
									if (txt27_4.length() > 0) {
										infoText += lineBreak + txt27_4;
										lineBreak = "\n";
									}
									if (txt27_5.length() > 0) {
										infoText += lineBreak + txt27_5;
									}
								}
								if ((txt27_1 != null) && (txt27_1.length() > 0)) {
									infoLink = txt27_1;
								}
								tour.setInfoLink(infoLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_tourdocs));
								tour.setInfoTextFull(infoText);
							} catch (Exception ex) {
								Trace.e("HartmannTourRenderer","Unexpected Exception", ex);
							}
						}
					} catch (Exception ex) {
						Trace.e("HartmannTourRenderer","Unexpected Exception", ex);
						jobList = null;
					}
				}
			} else if (!jobListFlag) {
				// Any view name other than the two handled ones gets no stops.
				jobList = null;
			}

			// Add the stops
			ArrayList<TourStop> stops = new ArrayList<>();
			ArrayList<Task> tasks = new ArrayList<>();
			String jobID = null;
			String tabJobID = null;
			int idx = 1;

			if (jobList != null) {
				String jobtypID;

				// Non-list entries are skipped. idx only counts stops that were created, so stop
				// numbers run 1, 2, 3 without gaps, even when a stop is dropped for an unknown or
				// non-numeric jobtyp.
				for (IFvData entry : jobList) {
					if (!(entry instanceof FvDataList)) {
						continue;
					}

					FvDataList stop = (FvDataList)entry;
					jobtypID = stop.getValueAsString("tpJobtypID", "");

					// The history is matched by the stop's feature and is null when that stop has
					// no entry.
					FvDataList currentStopHistory = tourStopHistory.getItem(stop.getFeature(), FvDataList.class);
					try {
						int jobtypIdInt = Integer.parseInt(jobtypID);
						TourStop tourStop = createTourStopForJobtyp(tourJobtypId, jobtypIdInt, idx, stop, currentStopHistory, tour.getUniqueId(), tour.getTourItemNo());
						if (tourStop != null) {
							tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypIdInt);
							tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypIdInt);
							idx++;
							stops.add(tourStop);
						} else {
							Trace.w("HartmannTourRenderer", "Unknown jobtyp: " + jobtypID + " in stop:" + stop);
						}
					} catch (Exception ex) {
						Trace.e("HartmannTourRenderer", "Unable to create stop for: " + stop, ex);
					}
				}
			}

			// The job list view always shows status 100 and ack state 1, and it gets no tasks.
			if (jobListFlag) {
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);

			} else {
				jobID = tour.getUniqueId();
				tabJobID = jobID;

				String jobName = tour.getName();

				int ackId = 16;
				int extEventId = 15;

				// The tour id must parse as a long. Otherwise the whole method logs and returns
				// null.
				TourContext tourContext = new TourContext(Long.parseLong(tabJobID), 1, extEventId, ackId, jobName, 2, tourJobtypId);
				String jobIDStr = String.valueOf(tourContext.jobID);
				mState.tourContexts.put(jobIDStr, tourContext);

				// An unknown tourAppState string throws here, and the method returns null.
				TourRenderer.TourAppState appState = TourRenderer.TourAppState.valueOf(tourAppState);
				tour.setStatus(getUiStatus(appState));
				tour.setAckState(ackState);
				tour.setAckStateText(getAckStateTextFromAppState(appState));
				tour.setStartPlanned(tourStartDate);
				tour.setEndPlanned(tourStartDate);

				// Tasks
				switch(appState) {
					case OPEN:
						FvDataList taskHist = tourHistory;
						TaskContext tourStartTaskContext = new TaskContext(mState, "TourStart", Long.parseLong(jobID), new TaskStatusChangeCallback() {
							@Override
							public int onStatusChange(TaskContext taskContext, int taskStatus) {
								// Only status 3 sends acks or couples. Every status returns the
								// job id cast to int.
								switch (taskStatus) {
									case 3:
										String msgParam1 = null;
										checkAndSendM130ForMaintenanceEvent(taskContext.getChecklist());
										if(mAckDocumentFormatterTourStart_Truck != null) {
											FvDataList ackDoc1 = mAckDocumentFormatterTourStart_Truck.createAckDocument(taskStatus, taskContext.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
											if (ackDoc1 != null) {
												FvDataString extEventTime = ackDoc1.findItem("extEventTime", FvDataString.class);
												// The ack document's Doc and DmgDoc are sent as
												// separate acks. The DmgDoc items are first copied
												// into a new list named "Doc".
												FvDataList eventIdDoc = ackDoc1.findItem("Doc", FvDataList.class);
												if (eventIdDoc != null) {
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventIdDoc, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
												FvDataList dmgDoc = ackDoc1.findItem("DmgDoc", FvDataList.class);
												if (dmgDoc != null && dmgDoc.getNumItems() > 0) {
													FvDataList fv = new FvDataList("Doc");
													for (int i = 0; i < dmgDoc.getNumItems(); i++) {
														fv.insertItem(dmgDoc.getItemAt(i));
													}
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), fv, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
											}
										}
										if(mAckDocumentFormatterTourStart_Trailer != null) {
											FvDataList ackDoc2 = mAckDocumentFormatterTourStart_Trailer.createAckDocument(taskStatus, taskContext.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
											if (ackDoc2 != null) {
												FvDataString extEventTime = ackDoc2.findItem("extEventTime", FvDataString.class);
												FvDataList eventIdDoc = ackDoc2.findItem("Doc", FvDataList.class);
												if (eventIdDoc != null) {
													String str;
													// Only the trailer document supplies field 174, and
													// an empty value counts as absent, so coupling
													// happens only when it is set.
													msgParam1 = (str = eventIdDoc.getValueAsString("174", "")).equals("") ? null : str;
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventIdDoc, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
												FvDataList dmgDoc = ackDoc2.findItem("DmgDoc", FvDataList.class);
												if (dmgDoc != null && dmgDoc.getNumItems() > 0) {
													FvDataList fv = new FvDataList("Doc");
													for (int i = 0; i < dmgDoc.getNumItems(); i++) {
														fv.insertItem(dmgDoc.getItemAt(i));
													}
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), fv, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
											}
										}
										if (!StringUtils.isEmpty(msgParam1)) {
											ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
											if (couplingCtrl != null) {
												couplingCtrl.couple(null, null, CouplingRequest.CouplingAction.NONE, msgParam1, null, (StringUtils.isEmpty(msgParam1)) ? CouplingRequest.CouplingAction.DECOUPLE : CouplingRequest.CouplingAction.COUPLE);
											}

										}
										break;
								}
								return (int)taskContext.jobID;
							}
						}, 0, 1, 0, 0, null);

						tourStartTaskContext.isTourTask = true;
						Set<Integer> set = getAcksThatAreAlreadySentFromTourAckHist(taskHist);
						TaskContext firstTaskContext = mState.taskContexts.get(tourStartTaskContext.getTaskId());
						// The previous context for this task id is read before the put below
						// replaces it. Its checklist and state carry over the rebuild. Without
						// one, the state is 1.
						int startTaskState = firstTaskContext != null ? firstTaskContext.getTaskState(set) : 1;
						tourStartTaskContext.setCheckList(createTourStartChecklist(null, null, (firstTaskContext != null) ? firstTaskContext.getChecklist() : null, set, startTaskState), false);
						tourStartTaskContext.setProblemCheckList(null);
						mState.taskContexts.put(tourStartTaskContext.getTaskId(), tourStartTaskContext);
						Task startTask = tourStartTaskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE,1,
								mContext.getString(R.string.departurecheck), "", "");
						startTask.setUniqueId(tourStartTaskContext.getTaskId());
						startTask.setCompulsory(true);
						startTask.setSuppressProblems(true);
						startTask.setAccentTask(true);
						tour.setTourStartTask(startTask);
						tour.setTourRejectButtonStringRes(0);
						tour.setTourDeleteButtonStringRes(0);
						break;
					case REJECTED:
						break;
					default:
						if (appState == TourRenderer.TourAppState.OPEN)
							break;

						// Add step tasks
						ArrayList<Task> tourStepTasks = createAddTourTasks(appState, tour, tourHistory);
						for(Task task : tourStepTasks) {
							tasks.add(task);
						}

						// 15 and 16 are the same values as extEventId and ackId above.
						TaskContext tourEndTaskContext = new TaskContext(mState, "TourEnd", Long.parseLong(jobID), new TaskStatusChangeCallback() {
							@Override
							public int onStatusChange(TaskContext taskContext, int taskStatus) {
								// create ack
								FvDataList ackDoc = taskContext.createAckDocument(taskStatus);
								FvDataList eventDoc = ackDoc;

								String extEventTime = null;
								FvDataString eventTime;
								if (ackDoc != null) {
									// The Doc sub-list is sent when present; otherwise the whole
									// ack document is sent.
									if (ackDoc.findItem("Doc", FvDataList.class) != null) {
										eventDoc = ackDoc.findItem("Doc", FvDataList.class);
									}
								}
								if (ackDoc != null) {
									eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
								} else {
									eventTime = null;
								}
								// send all remaining acks
								switch (taskStatus) {
									case 3:
										sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventDoc, TourRenderer.TourAppState.COMPLETED.name(), (eventTime != null) ? eventTime.getValue() : extEventTime);
										break;
									case 99:
										sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), eventDoc, TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(), (eventTime != null) ? eventTime.getValue() : extEventTime);
										break;
								}
								return (int)taskContext.jobID;
							}
						}, 0, 15, 0, 16, mAckDocumentFormatter);

						tourEndTaskContext.isTourTask = true;
						mState.taskContexts.put(tourEndTaskContext.getTaskId(), tourEndTaskContext);

						Set<Integer> acksWithDate = getAcksThatAreAlreadySentFromTourAckHist(tourHistory);

						// Create the tour end tasks
						ArrayList<Task> finalTasks = createTourEndTasksForTourType(tourJobtypId, tasks, tourEndTaskContext, appState, idx, acksWithDate, tour.getUniqueId(), tour.getTourItemNo(), stops);

						// The returned list replaces tasks. Step tasks remain only if the builder
						// carried them over.
						tasks = finalTasks;
						break;
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);
			if(tasks != null && tasks.size() > 0){
				checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
			}

			tour.setShipments(new ArrayList<>());

			// 1,000,000 ms is about 16.7 minutes ago, so the earliest start is already past.
			// disableTourStart then decides whether start stays enabled.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
			disableTourStart(tour, lineItems);
			return tour;
		} catch(Exception e){
			Trace.e("HartmannTourRenderer", "Unexpected Exception",e);
		}
		return null;
	}

	private ArrayList<ChecklistItem> createTourInterruptionChecklist() {
		ArrayList<ChecklistItem> result = new ArrayList<>();
		int itemnum = 0;
		ArrayList<ChecklistItemWrapper> wrappers = createInterruptionChecklist();
		// Items are numbered from 1 in list order.
		for (ChecklistItemWrapper wrapper : wrappers) {
			itemnum++;
			result.add(wrapper.createCLI(itemnum));
		}
		return result;
	}
}
