package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.poimgr.IPoiMgr;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase {

	private String mLastTruckName = null;
	private String mLastTrailerName = null;
	private final IRemoteRequestClient mRemoteReqAll;

	@Override
	public void trigger(final ETFMessage msg) {
		super.trigger(msg);

		final AppEvent appEvent = (AppEvent) msg.getPayload();
		if (appEvent.mService.equals("Runtime")) {
			if (appEvent.mElement.equals("Indication")) {
				if (appEvent.mEvent.equals("ComponentsLoaded")) {
					// Register for "Changed_IND" events at Datamgr
					IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
					if (dataMgr != null) {
						dataMgr.enableChangedNotification("int_ServerConnection");
						dataMgr.enableChangedNotification("int_activation_status");
					}

					// cleanup message and comm db
					sendPublicAppEventMessage("Messages", "Cleanup", "REQ", null);
					sendPublicAppEventMessage("Comm", "Cleanup", "REQ", null);

					if (mMessagesHandler != null) {
						mMessagesHandler.cleanupMsgPictures();
					}

					runScanCtrlMissingCheck();
				}
			}
		} else if (appEvent.mService.equals("DataMgr")) {
			if (appEvent.mElement.equals("Signal") && appEvent.mEvent.equals("Changed_IND")) {
				if (appEvent.mData instanceof FvDataList) {
					String signalName = ((FvDataList) appEvent.mData).getValueAsString("Name", "");
					if (signalName.equals("int_ServerConnection")) {
						sendConnectionStatus();
					} else if (signalName.equals("int_activation_status")) {
						IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
						if (dataMgr != null) {
							Signal sig = dataMgr.getSignal("int_activation_status");
							if (sig.getStatus() == SignalStatus.VALID) {
								if (sig.getValue() instanceof FvDataLong) {
									FvDataLong fvlong = (FvDataLong) sig.getValue();
									if (fvlong.mValue == 0L) {
										Trace.w("CompAppMgrBase", "activation revoked. closing app!");
										Intent intent = new Intent(mContext, ActivationRevokedActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mContext.startActivity(intent);
									}
								}
							}
						}
					} else if (signalName.equals("int_driver_name_cache")) {
						sendDriverUpdateNotification();
					}
				}
			}

		} else if (appEvent.mService.equals("DrvData")) {
			if (appEvent.mElement.equals("Data") && appEvent.mEvent.equals("Update_IND")) {
				sendDriverUpdateNotification();
			}
		} else if (appEvent.mService.equals("CouplingCtrl")) {
			if (appEvent.mElement.equals("State") && appEvent.mEvent.equals("Changed_IND")) {
				sendDriverUpdateNotification();
				requestAllLatestData();
			}
		} else if (appEvent.mService.equals("Comm")) {
			if (appEvent.mElement.equals("GatsMsg") && appEvent.mEvent.equals("Received_IND")) {
				if (appEvent.mData instanceof FvDataList) {
					FvDataList msgfv = (FvDataList) appEvent.mData;
					try {
						FvDataLong type = msgfv.getItemOrThrow("MessageType", FvDataLong.class);

						if (type.mValue == 1) {
							FvDataLong macro = msgfv.getItemOrThrow("Macro", FvDataLong.class);
							FvDataArray binary = msgfv.getItemOrThrow("Binary", FvDataArray.class);
							Trace.d("CompAppMgrBase", "GATS Macro " + macro.mValue + " Data received: "
									+ StringUtils.bytesToHex(binary.mValue));

							MacroAndTokenData resultData = new MacroAndTokenData(appEvent.mData);
							if (!resultData.hasError()) {
								if (resultData.mMacroNumber == 125 || resultData.mMacroNumber == 124) {
									IRestConnMgr comp = (IRestConnMgr) com.torlerel.rt.core.Runtime
											.getComponent("CompRestConnMgr");
									if (comp != null) {
										comp.saveServerAnswerToDataMgr(resultData.mFvTokens);
									}
								} else if (resultData.mMacroNumber == 49) {
									onRemoteNaviRequest(resultData);
								}
							}
						}
					} catch (Exception e) {
						Trace.e("CompAppMgrBase", "GatsMsg format error", e);
					}
				}
			}
		} else if (appEvent.mService.equals("Messages")) { // Messages Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			}
		} else if (appEvent.mService.equals("AlarmMgr")) { // AlarmMgr Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("DeleteAll")) {
				sendDriverUpdateNotification();
			}
		} else if (appEvent.mService.equals("SysNotifications")) { // SysNotification Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendNewSysNotificationNotification();
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("DeleteAll")) {
				sendDriverUpdateNotification();
			}

		} else if (appEvent.mService.equals("IGurtMgr")) {
			if (appEvent.mElement.equals("View") && appEvent.mEvent.equals("Update_IND")) {
				if (!FlavorConfig.isDemoModeEnabled()) {
					handleIGurtUpdateInd(appEvent.mData);
				}
			}
		} else if (appEvent.mService.equals("Debug")) {
			if (appEvent.mElement.equals("Export")) {
				if (appEvent.mEvent.equals("Databases")) {
					copy(mContext.getDatabasePath("comm.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/comm.db"));
					copy(mContext.getDatabasePath("orders.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"));
					copy(mContext.getDatabasePath("messages.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"));
					copy(mContext.getDatabasePath("config.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"));
					copy(mContext.getDatabasePath("signals.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/signals.db"));
				}
			} else if (appEvent.mElement.equals("Import")) {
				if (appEvent.mEvent.equals("Messages")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"),
							mContext.getDatabasePath("messages.db"));
				} else if (appEvent.mEvent.equals("Orders")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"),
							mContext.getDatabasePath("orders.db"));
				} else if (appEvent.mEvent.equals("Config")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"),
							mContext.getDatabasePath("config.db"));
				}
			} else if (appEvent.mElement.equals("Test")) {
				if (appEvent.mEvent.equals("ActivationRevokedDlg")) {
					Intent intent = new Intent(mContext, ActivationRevokedActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		} else if (appEvent.mService.equals("UpdaterComm")) {
			if (appEvent.mElement.equals("Permissions") && appEvent.mEvent.equals("IND")) {
				sendDriverUpdateNotification();
				Log.d("CompAppMgrBase", "UpdaterComm sendDriverUpdateNotification");
			}
		} else if (appEvent.mService.equals("CompPoiMgr")) {
			if (appEvent.mElement.equals("Update") && appEvent.mEvent.equals("IND")) {
				sendNewPoiDataNotification();
				Log.d("CompAppMgrBase", "CompPoiMgr sendDriverUpdateNotification");
			}
		}
	}

	private void sendNewPoiDataNotification() {
		mThrottledRunner.runThrottled(new Runnable() {
			@Override
			public void run() {
				sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_POI_DATA_RECEIVED, "99"));
			}
		}, "POIDATA");
	}

	private void sendNewSysNotificationNotification() {
		mThrottledRunner.runThrottled(new Runnable() {
			@Override
			public void run() {
				sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_SYSNOTIFICATION_RECEIVED,
						"99"));
			}
		}, "SYSNOTE");
	}

	public boolean copy(File source, File dest) {
		try {
			InputStream is = new FileInputStream(source);
			OutputStream os = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			} finally {
				is.close();
				os.close();
			}
			return true;
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "copy file src:" + source + ", dst:" + dest, e);
			return false;
		}

	}

	@Override
	protected void handleLogin(Messenger sender, DriverAction action, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: Login Driver");
		setDriverId(action.getValue1());
		Message reply = MessageHelper.createMessage(
				new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "99"));
		reply.arg2 = clientVersion;
		try {
			sender.send(reply);
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "Error sending message", e);
		}
	}

	@Override
	protected void handleLogout(Messenger sender, DriverAction action, int clientVersion) {
		IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
		if (dataMgr != null) {
			dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "Logout");
		} else {
			Trace.e("CompAppMgrBase", "DataMgr not found!");
		}

		IDrvData compDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
		if (compDrvData != null) {
			compDrvData.clearDriverData();
		}

		// remove personalization id
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_id").commit();
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_name").commit();

		sendNaviNotification(6);

	}

	@Override
	protected void handleActionAssetNameChanged(Messenger sender, DriverAction action, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: Asset Name Changed");
		IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");

		try {

			FvDataList anc_xml = new FvDataList("Data");
			anc_xml.insertItem(new FvDataString("Ctx", "AppCfg"));

			FvDataList dyncfg = new FvDataList("DYNCFG");
			FvDataList cparams = new FvDataList("CPARAMS");
			cparams.insertItem(new FvDataString("p_AssetName", action.getValue1()));
			dyncfg.insertItem(cparams);
			anc_xml.insertItem(dyncfg);

			mTransactionMgr.startTransaction(new Transaction.Builder().setName("TA_ANC")
					.addAction( //
							new SimpleRequestResponseAction.Builder("AssetNameCh", 10000, mCompId) //
									.setRequest("SrvConfWriteParams", "ConfigDB", "Write_REQ", anc_xml) //
									.addResponse("SrvConfWriteParams", "", "", 1).create())
					.setListener(new Transaction.Listener() {
						@Override
						public void onTransactionSuccess(String trxFeature, FvDataList result) {
							try {
								FvDataList reply = (FvDataList) result.findItemOrThrow(
										"Actions/AssetNameCh/Results", FvDataList.class);
								reply = (FvDataList) reply.getItemAt(0);
								List tokens = StringUtils.splitAtChar(reply.getFeature(), '-', 3);
								String xml = "xml::fv::srv::"
										+ FvDataXmlStreamer.streamLight(new FvDataList.Builder("Message")
												.insertString("Srv", (String) tokens.get(0)).insertString("Elem", (String) tokens.get(1))
												.insertString("Evnt", (String) tokens.get(2)).insertList((FvDataList) reply.getItemAt(0))
												.toFvList());
								Trace.i("CompAppMgrBase", "sending response: " + xml);
								GatsMacroSender.sendGatsMessageToBackend(127L, 2L, "ANameSL", 0,
										new FvDataArray("Content", xml.getBytes(StandardCharsets.ISO_8859_1)));
							} catch (Exception e) {
								Trace.e("CompAppMgrBase", "Failed to parse result of transaction '"
										+ trxFeature + "': " + result.toString(), e);
							}
						}

						@Override
						public void onTransactionFailed(String trxFeature, FvDataList result,
								ActionFailedException e) {
							Trace.e("CompAppMgrBase",
									"Transaction '" + trxFeature + "' failed: " + result.toString() + "", e);
						}

						@Override
						public void onTransactionTimeout(String trxFeature, FvDataList result) {
							Trace.e("CompAppMgrBase", "Transaction '" + trxFeature + "' timed out: " + result.toString() + "");
						}
					}).create(), null);

		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "onXmlFvSrv: failed to handle", e);
		}
	}

	@Override
	protected void handleRequestPoiData(Messenger sender, RequestData data, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> RequestData: PoiData");
		try {
			IPoiMgr poimgr = (IPoiMgr) com.torlerel.rt.core.Runtime.getComponent("CompPoiMgr");
			sendReplySuccess(sender, poimgr != null ? poimgr.getPoiData() : null, clientVersion);
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "Error Request PoiData", e);
			sendReplyFailure(sender);
		}
	}

	@Override
	protected void handleActionPoiMgr(Messenger sender, DriverAction data, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: handleActionPoiMgr");
		IPoiMgr poimgr = (IPoiMgr) com.torlerel.rt.core.Runtime.getComponent("CompPoiMgr");
		if (poimgr != null) {
			poimgr.updatePoiList();
		}
	}

	/**
	 * Requests the latest data of truck and trailer once after (de-)coupling is done.
	 */
	@Override
	protected void requestAllLatestData() {
		if (RemoteRequestBase.isConnectedToServer()) {
			ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			if (couplingCtrl != null) {
				CouplingState couplingState = couplingCtrl.getCurrentCouplingState();
				if (couplingState != null) {
					String truckName = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(couplingState);
					String trailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);

					boolean reRequest = false;
					if ((mLastTruckName == null && truckName != null) || (mLastTruckName != null && !mLastTruckName
							.equals(truckName))) {
						CouplingRequest.CouplingRequestState requestState = CouplingCtrlHelper
								.getRequestedTruckStateFromCouplingState(couplingState);
						// re-request only if no (de-)coupling request is pending for the truck
						if (requestState != CouplingRequest.CouplingRequestState.REQUESTED
								&& requestState != CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
							Trace.d("CompAppMgrBase", "requestAllLatestData -> truck changed to " + truckName + " state:"
									+ (requestState != null ? requestState.toString() : "null"));
							reRequest = true;
							mLastTruckName = truckName;
						}
					}
					if ((mLastTrailerName == null && trailerName != null) || (mLastTrailerName != null && !mLastTrailerName
							.equals(trailerName))) {
						CouplingRequest.CouplingRequestState requestState = CouplingCtrlHelper
								.getRequestedTrailerStateFromCouplingState(couplingState);
						// re-request only if no (de-)coupling request is pending for the trailer
						if (requestState != CouplingRequest.CouplingRequestState.REQUESTED
								&& requestState != CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
							Trace.d("CompAppMgrBase", "requestAllLatestData -> trailer changed to " + trailerName + " state:"
									+ (requestState != null ? requestState.toString() : "null"));
							reRequest = true;
							mLastTrailerName = trailerName;
						}
					}

					if (reRequest) {
						IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
						if (dataMgr != null) {
							// mark temperature and trailer data as invalid
							dataMgr.setSignalStatusInvalid("int_temperatures", "invalidateTemperatureData");
							dataMgr.setSignalStatusInvalid("int_trailerdata_ebs", "invalidateTrailerDataEBS");
							dataMgr.setSignalStatusInvalid("int_trailerdata_tpms", "invalidateTrailerDataTPMS");
						}

						mRemoteReqAll.runRequest();
					}
				}
			}
		}
	}
}
