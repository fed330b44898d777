package com.solmetor.lib.proxy.common.appmgr.renderer;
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

/**
 * Bode variant of the CargoFleet tour renderer. It builds a Tour either as the all-jobs list or,
 * for the "TourModel_Hm" view, as a single tour whose first job is the tour header.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {

	@Override
	public Tour createTour(FvDataList item, ArrayList<ListItem> tourItems) {
		try {
			Tour tour = new Tour();
			final String viewName = item.getValueAsString("ViewName", "");
			// Only the exact string "true" counts; a missing or other value means the model is not
			// empty.
			final boolean isEmptyModel = item.getValueAsString("EmptyModel", "false").equals("true");
			FvDataList ackHistDocList;
			FvDataList tourAckHistDocList;
			FvDataList subItemsList = null;
			FvDataList jobList;
			int tourState = 0;
			Date tourStart = null;
			boolean allJobsTour = false;
			// 1002 is used when the header has no tourJobtypID or an empty one. The value reaches
			// every stop and the TourContext.
			int jobtyp = 1002;
			String checklistSelection = null;
			String checklistStringPreTripDispatchTruck = null;
			String checklistStringPreTripDispatchTrailer = null;

			jobList = item.findItem("ViewBindings/JobList/Model", FvDataList.class);

			// A missing history falls back to an empty list, so later lookups by job feature run
			// against an empty list instead of null.
			try {
				ackHistDocList = item.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
			} catch (Exception e) {
				ackHistDocList = new FvDataList("Empty");
			}

			try {
				tourAckHistDocList = item.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
			} catch (Exception e) {
				tourAckHistDocList = new FvDataList("Empty");
			}

			String tourAppState = TourRenderer.TourAppState.OPEN.name();

			String infoText = "";
			if (viewName.equals(getTourViewName("-1"))) {
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
				allJobsTour = true;
			} else if (viewName.equals("TourModel_Hm")) {
				if (isEmptyModel) {
					Trace.w("BodeTourRenderer", "requested unavailable tour");
					return null;
				}

				try {
					FvDataList job;
					// Only the first entry of the job list is read as the tour header. If jobList
					// is null or the entry is not an FvDataList, the catch below skips the whole
					// header, subItemsList stays null and no stops are built.
					job = (FvDataList) jobList.getItemAt(0);
					if (job != null) {
						String sJobtyp = job.getValueAsString("tourJobtypID", "1002");
						// An empty value also falls back to 1002, because the default only covers
						// a missing key.
						if (sJobtyp.isEmpty()) {
							sJobtyp = "1002";
						}
						// A non-numeric type throws here, before the id, name and SubItems are
						// read.
						jobtyp = Integer.parseInt(sJobtyp);
						tour.setUniqueId(job.getFeature());
						tour.setName(createTourName(job, "DocTour", "tourItemNo"));
						tour.setTourItemNo(job.getValueAsString("tourItemNo", ""));

						tourAppState = job.getValueAsString("tourAppState", tourAppState);
						subItemsList = job.getItem("SubItems", FvDataList.class);

						try {
							// An unparsable state becomes 0 instead of aborting the tour.
							tourState = Integer.parseInt(job.getValueAsString("tourStateID", "0"));
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Could not get tour state", e);
							tourState = 0;
						}

						try {
							String sTourDate = job.getValueAsString("tourStartDateTime", "");
							// If parsing fails, tourStart stays null and both planned start and
							// end are set to null.
							tourStart = DateTimeUtils.parseMachineReadableDateTime(sTourDate);
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Could not get tour start date", e);
						}

						try {
							checklistSelection = job.findValueAsString("DocTour/169", "");
							checklistStringPreTripDispatchTruck = job.findValueAsString("DocTour/27_7", "");
							checklistStringPreTripDispatchTrailer = job.findValueAsString("DocTour/27_8", "");
							
							String headerPreTripTruck = job.findValueAsString("DocTour/27_1", "");
							String headerPreTripTrailer = job.findValueAsString("DocTour/27_2", "");
							String iluCode = job.findValueAsString("DocTour/27_3", "");
							String locationCode = job.findValueAsString("DocTour/27_4", "");
							String sealNumberHeader = job.findValueAsString("DocTour/27_5", "");
							String sealNumberTrailer = job.findValueAsString("DocTour/27_5", "");
							
							// A non-zero sum means at least one field is present. Otherwise
							// infoText stays "" and is still stored. Example: truck "T1" and
							// trailer "R2" give "<plate label>: T1 R2".
							if (headerPreTripTruck.length() + headerPreTripTrailer.length() + iluCode.length() + locationCode.length() + sealNumberHeader.length() + sealNumberTrailer.length() > 0) {
								// line break only between sections that are actually present
								String separator = "";
								if (headerPreTripTruck.length() > 0 || headerPreTripTrailer.length() > 0) {
									infoText = mContext.getString(R.string.gw_pro_diag_licence_plate) + ": ";
									infoText += (headerPreTripTruck.length()>0 ? headerPreTripTruck+" " : "");
									infoText += (headerPreTripTrailer.length() > 0 ? headerPreTripTrailer : "");
									separator = "\n";
								}
								if (iluCode.length() > 0 || locationCode.length() > 0) {
									infoText += separator + mContext.getString(R.string.slapp_ilu_code) + ": " + (iluCode.length() > 0 ? iluCode +" " : "") + (locationCode.length() > 0 ? locationCode : "");
									separator = "\n";
								}
								if (sealNumberHeader.length() > 0 || sealNumberTrailer.length() > 0) {
									infoText += separator + mContext.getString(R.string.sl_bode_seal_number) + ": " + (sealNumberHeader.length() > 0 ? sealNumberHeader+" " : "") + (sealNumberTrailer.length() > 0 ? sealNumberTrailer : "");
								}
							}
							tour.setInfoTextFull(infoText);
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Unexpected Exception", e);
						}
					}
				} catch (Exception e) {
					Trace.e("BodeTourRenderer", "Unexpected Exception", e);
				}
				// From here on, jobList holds the tour's SubItems (the stops), not the header
				// list.
				jobList = subItemsList;
			} else {
				// Any other view name produces a tour without stops.
				jobList = null;
			}

			ArrayList<Task> tasks = new ArrayList<Task>();
			ArrayList<TourStop> stops = new ArrayList<TourStop>();
			// The counter advances only for stops that were created, so skipped entries leave no
			// gaps in the numbering.
			int stopNumber = 1;
			if (jobList != null) {
				for (IFvData ifvData : jobList) {
					if (ifvData instanceof FvDataList) {
						FvDataList jobHdr = (FvDataList) ifvData;
						String sJobtp = jobHdr.getValueAsString("tpJobtypID", "");
						FvDataList ackHistDocItem = ackHistDocList.getItem(jobHdr.getFeature(), FvDataList.class);
						try {
							// A missing or non-numeric tpJobtypID throws. That entry is logged and
							// skipped, and the loop goes on with the rest.
							final int jobtp = Integer.parseInt(sJobtp);
							TourStop stop = createTourStopForJobtyp(jobtyp, jobtp, stopNumber, jobHdr, ackHistDocItem, tour.getUniqueId(), tour.getTourItemNo());
							if (stop == null) {
								Trace.w("BodeTourRenderer", "Unknown jobtyp: " + sJobtp + " in stop:" + jobHdr);
							} else {
								stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtp);
								stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtp);
								stopNumber += 1;
								stops.add(stop);
							}
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Unable to create stop for: " + jobHdr, e);
						}
					}
				}
			}

			// The all-jobs tour gets a fixed status 100 and ack state 1, and no tour context,
			// start task or end task.
			if (allJobsTour) {
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);
			} else {
				// The tour id must be numeric. Otherwise Long.parseLong throws and the outer catch
				// makes createTour return null.
				TourContext tourContext = new TourContext(Long.parseLong(tour.getUniqueId()), 1, 15, 16, tour.getName(), 2, jobtyp);
				mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

				// An app state name that is not in the enum throws, and the outer catch returns
				// null.
				TourRenderer.TourAppState state = TourRenderer.TourAppState.valueOf(tourAppState);
				tour.setStatus(getUiStatus(state));
				tour.setAckState(tourState);
				tour.setAckStateText(getAckStateTextFromAppState(state));
				tour.setStartPlanned(tourStart);
				tour.setEndPlanned(tourStart);

				// The departure check is offered only while the tour is OPEN and DocTour/169 is
				// "1".
				if ((state == TourRenderer.TourAppState.OPEN) && ("1".equals(checklistSelection))) {
					TaskContext taskContext = new TaskContext(mState, "TourStart", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
						@Override
						public int onStatusChange(TaskContext context, int newStatus) {
							// Only status 3 sends acks or couples a trailer. Every status returns
							// the job id.
							if (newStatus == 3) {
								if (mAckDocumentFormatterTourStart_Truck != null) {
									FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Truck.createAckDocument(newStatus,
											context.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
									if (truckAckDoc != null) {
										FvDataString evtTime = truckAckDoc.findItem("extEventTime", FvDataString.class);
										FvDataList docList = truckAckDoc.findItem("Doc", FvDataList.class);
										if (docList != null) {
											sendAllMissingAcks(String.valueOf(context.jobID),
													String.valueOf(context.ackCompleted),
													docList,
													TourRenderer.TourAppState.STARTED.name(),
													evtTime!=null ? evtTime.getValue() : null);
										}
										FvDataList dmgDocList = truckAckDoc.findItem("DmgDoc", FvDataList.class);
										// Damage items are put into a new list named "Doc", so
										// sendAllMissingAcks gets the same shape as the main
										// document.
										if (dmgDocList != null && dmgDocList.getNumItems() > 0) {
											FvDataList dmgDoc = new FvDataList("Doc");
											for (int i = 0; i < dmgDocList.getNumItems(); i++) {
												dmgDoc.insertItem(dmgDocList.getItemAt(i));
											}
											sendAllMissingAcks(String.valueOf(context.jobID),
													String.valueOf(context.ackCompleted),
													dmgDoc,
													TourRenderer.TourAppState.STARTED.name(),
													evtTime!=null ? evtTime.getValue() : null);
										}
									}
								}

								String trailerId = null;
								FvDataList trailerAckDoc = null;
								if (mAckDocumentFormatterTourStart_Trailer != null) {
									trailerAckDoc = mAckDocumentFormatterTourStart_Trailer.createAckDocument(newStatus,
											context.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
								}
								if (trailerAckDoc != null) {
									FvDataString evtTime = trailerAckDoc.findItem("extEventTime", FvDataString.class);
									FvDataList docList = trailerAckDoc.findItem("Doc", FvDataList.class);
									if (docList != null) {
										// The trailer id comes only from field "174" of the
										// trailer document, and only that id drives the coupling
										// below.
										trailerId = docList.getValueAsString("174", "");
										sendAllMissingAcks(String.valueOf(context.jobID),
												String.valueOf(context.ackCompleted),
												docList,
												TourRenderer.TourAppState.STARTED.name(),
												evtTime!=null ? evtTime.getValue() : null);
									}
									FvDataList dmgDocList = trailerAckDoc.findItem("DmgDoc", FvDataList.class);
									if (dmgDocList != null && dmgDocList.getNumItems() > 0) {
										FvDataList dmgDoc = new FvDataList("Doc");
										for (int i = 0; i < dmgDocList.getNumItems(); i++) {
											dmgDoc.insertItem(dmgDocList.getItemAt(i));
										}
										sendAllMissingAcks(String.valueOf(context.jobID),
												String.valueOf(context.ackCompleted),
												dmgDoc,
												TourRenderer.TourAppState.STARTED.name(),
												evtTime!=null ? evtTime.getValue() : null);
									}
								}

								// couple the trailer reported in the departure check
								if (!StringUtils.isEmpty(trailerId)) {
									ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
									// Without a CouplingCtrl component, no coupling is requested.
									if (couplingCtrl != null) {
										couplingCtrl.couple(null, null, CouplingRequest.CouplingAction.NONE,
												trailerId, null,
												!StringUtils.isEmpty(trailerId)
												? CouplingRequest.CouplingAction.COUPLE
												: CouplingRequest.CouplingAction.DECOUPLE);
									}
								}
							}
							return (int) context.jobID;
						}
					}, 0, 1, 0, 0, null);
					taskContext.isTourTask = true;
					// An earlier context with the same task id supplies its checklist, so previous
					// answers can carry into the rebuilt checklist.
					TaskContext lastContext = mState.taskContexts.get(taskContext.getTaskId());
					ArrayList<ChecklistItem> checklistItems = null;
					if (lastContext != null) {
						checklistItems = lastContext.getChecklist();
					}
					taskContext.setCheckList(createTourStartChecklist(null, checklistItems, true, checklistStringPreTripDispatchTruck, checklistStringPreTripDispatchTrailer));
					taskContext.setProblemCheckList(null);
					// This replaces the earlier context stored under the same task id.
					mState.taskContexts.put(taskContext.getTaskId(), taskContext);

					Task task = taskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
					task.setUniqueId(taskContext.getTaskId());
					task.setCompulsory(true);
					task.setSuppressProblems(true);
					task.setAccentTask(true);
					tour.setTourStartTask(task);

					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				} else if (state == TourRenderer.TourAppState.OPEN) {
					tour.setTourStartTask(null);

					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				} else if ((state != TourRenderer.TourAppState.OPEN) && (state != TourRenderer.TourAppState.REJECTED)) {
					ArrayList<Task> newTasks = createAddTourTasks(state, tour, tourAckHistDocList);
					for (Task t : newTasks) {
						tasks.add(t);
					}

					TaskContext taskContext = new TaskContext(mState, "TourEnd", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
						@Override
						public int onStatusChange(TaskContext context, int newStatus) {
							FvDataList fvDataList = context.createAckDocument(newStatus);
							FvDataList docList = null;
							if (fvDataList!=null) {
								// Without a "Doc" child, the whole ack document is sent as the doc
								// list.
								docList = (fvDataList.findItem("Doc", FvDataList.class)!=null ? fvDataList.findItem("Doc", FvDataList.class) : fvDataList);
							}
							FvDataString evtTime = null;
							if (fvDataList!=null) {
								evtTime = fvDataList.findItem("extEventTime", FvDataString.class);
							}
							// Status 3 reports COMPLETED with ackCompleted, and 99 reports
							// COMPLETED_WITH_ERRORS with ackErrors. Any other status sends
							// nothing.
							switch (newStatus) {
								case 3: {
									sendAllMissingAcks(String.valueOf(context.jobID),
											String.valueOf(context.ackCompleted),
											docList,
											TourRenderer.TourAppState.COMPLETED.name(),
											evtTime!=null ? evtTime.getValue() : null);
								}
								break;

								case 99: {
									sendAllMissingAcks(String.valueOf(context.jobID),
											String.valueOf(context.ackErrors),
											docList,
											TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(),
											evtTime!=null ? evtTime.getValue() : null);
								}
								break;
							}

							return (int) context.jobID;
						}
					}, 0, 15, 0, 16, mAckDocumentFormatter);
					taskContext.isTourTask = true;
					mState.taskContexts.put(taskContext.getTaskId(), taskContext);
					
					getAcksThatAreAlreadySentFromTourAckHist(tourAckHistDocList);
					// The end task is numbered after the stop counter. With two stops created,
					// stopNumber is 3 here and the end task gets 4.
					stopNumber++;
					tasks.add(createTourEndTasksForTourType(taskContext, state, stopNumber));
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);
			
				if (tasks.size() > 0) {
					checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
				}

			tour.setShipments(new ArrayList<>());
			// 1,000,000 ms is about 16.7 minutes, so the earliest start always lies in the past.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

			// This runs last, after stops and tasks are set on the tour.
			disableTourStart(tour, tourItems);

			return tour;
		} catch (Exception e) {
			Trace.e("BodeTourRenderer", "Unexpected Exception", e);
		}

		return null;
	}
}
