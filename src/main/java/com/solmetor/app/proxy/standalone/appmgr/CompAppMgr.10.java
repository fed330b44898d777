package com.solmetor.app.proxy.standalone.appmgr;
import android.content.Intent;
import android.os.Messenger;
import android.widget.RemoteViews;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.ConstantValues;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;
import java.util.ArrayList;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {

    /**
     * Selects demo snapshots: % 4 for the device list, % 2 for the server connection.
     */
    private int mDemoState = 0;

    /** index of last allowed element */
    private int mNaviWidgetsMaxIndexAllowed = -1;
    /**
     * Widget type per sidebar index; types 2 to 7 are temperature assets 0 to 5.
     */
    private int[] mNaviWidgetTypes = null;
    /**
     * -1 until the first widget request; any change in the asset count triggers a layout rebuild.
     */
    private int mNumTemperatureAssets = -1;

    private boolean  mDemoModeIgurtsAlarmsEnabled = false;

    /**
     * Demo list of the same eleven devices in the same order. mDemoState % 4 picks one of four
     * snapshots, in which some numeric fields and the final flag differ.
     */
    private IGurts getDemoDataIGurt() {
        IGurts igurts = new IGurts();
        Date lastTimeConnectedDate;
        Date lastTimeConnectedDate1, lastTimeConnectedDate2, lastTimeConnectedDate3;
        Date lastTimeConnectedDate4, lastTimeConnectedDate5, lastTimeConnectedDate6;
        Date lastTimeConnectedDate7, lastTimeConnectedDate8, lastTimeConnectedDate9;
        Date lastTimeConnectedDate10;
        int offset1 = 1;
        igurts.setUpdateInterval(offset1);
        // 5 * 60 * 1000 = 300000 ms.
        igurts.setTimeoutInterval(5 * 60 * 1000L);

        igurts.setAlarmsEnabled(mDemoModeIgurtsAlarmsEnabled);

        // Connection times are today at 06:00 up to 06:10, one minute apart, in local time.
        lastTimeConnectedDate = new Date();
        lastTimeConnectedDate.setHours(6);
        lastTimeConnectedDate.setMinutes(0);

        lastTimeConnectedDate1 = new Date();
        lastTimeConnectedDate1.setHours(6);
        lastTimeConnectedDate1.setMinutes(1);

        lastTimeConnectedDate2 = new Date();
        lastTimeConnectedDate2.setHours(6);
        lastTimeConnectedDate2.setMinutes(2);

        lastTimeConnectedDate3 = new Date();
        lastTimeConnectedDate3.setHours(6);
        lastTimeConnectedDate3.setMinutes(3);

        lastTimeConnectedDate4 = new Date();
        lastTimeConnectedDate4.setHours(6);
        lastTimeConnectedDate4.setMinutes(4);

        lastTimeConnectedDate5 = new Date();
        lastTimeConnectedDate5.setHours(6);
        lastTimeConnectedDate5.setMinutes(5);

        lastTimeConnectedDate6 = new Date();
        lastTimeConnectedDate6.setHours(6);
        lastTimeConnectedDate6.setMinutes(6);

        lastTimeConnectedDate7 = new Date();
        lastTimeConnectedDate7.setHours(6);
        lastTimeConnectedDate7.setMinutes(7);

        lastTimeConnectedDate8 = new Date();
        lastTimeConnectedDate8.setHours(6);
        lastTimeConnectedDate8.setMinutes(8);

        lastTimeConnectedDate9 = new Date();
        lastTimeConnectedDate9.setHours(6);
        lastTimeConnectedDate9.setMinutes(9);

        lastTimeConnectedDate10 = new Date();
        lastTimeConnectedDate10.setHours(6);
        lastTimeConnectedDate10.setMinutes(10);
        long nowMillis = new Date().getTime();
        long myTime = 30 * 60 * 1000;
        // 30 * 60 * 1000 = 1800000 ms, so the first and last devices carry a record half an hour
        // old.
        final Date oldRecord = new Date(nowMillis - myTime);

        int state = mDemoState % 4;
        if (state == 0) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 0, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 500, 500, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 220, 245, 87, 80, new Date(), lastTimeConnectedDate3, false);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 80, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 287, 322, 46, 52, new Date(), lastTimeConnectedDate8, false);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 220, 280, 40, 90, oldRecord, lastTimeConnectedDate10, false);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        } else if (mDemoState % 4 == 1) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 100, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        } else if (mDemoState % 4 == 2) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 90, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 42, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);

        } else {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 92, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        }
        return igurts;
    }

    private CommunicationState getDemoCommunicationState() {
        CommunicationState state = new CommunicationState();
        state.setUniqueId("1");
        state.setAllOk(true);
        // Alternates with mDemoState: even states report a server connection, odd ones do not.
        state.setConnectedToServer(mDemoState % 2 == 0);
        return state;
    }


    @Override
    public boolean isDemoModeEnabled() {
        return FlavorConfig.isDemoModeEnabled();
    }


    private DemoAlarms demoAlarms = null;

    /**
     * Created on first use and reused, so demo alarm state persists between requests.
     */
    private DemoAlarms getDemoAlarms() {
        if(demoAlarms == null) {
            demoAlarms = new DemoAlarms();
        }
        return demoAlarms;
    }

    private DemoSysNotes demoSysNotes = null;

    private DemoSysNotes getDemoSysNotes() {
        if(demoSysNotes == null) {
            demoSysNotes = new DemoSysNotes();
        }
        return demoSysNotes;
    }

    @Override
    protected void handleArchiveFinishedTourOrJob(final Messenger messenger,
                                                final DriverAction driverAction,
                                                final int reqId) {
        if(FlavorConfig.isDemoModeEnabled() &&
                "Tour".equals(driverAction.getValue1())) {
            sendReplySuccess(messenger, DemoTourRenderer.deleteTour(), reqId);
        } else {
            super.handleArchiveFinishedTourOrJob(messenger, driverAction, reqId);
        }
    }

    private DemoMessages demoMessages = null;

    /**
     * Returns null when messaging is disabled. Otherwise one instance is created on first use and
     * reused.
     */
    private DemoMessages getDemoMessages() {
        if(FlavorConfig.isMessagingEnabled()) {
            if(demoMessages == null) {
                demoMessages = new DemoMessages();
            }
            return demoMessages;
        } else {
            return null;
        }
    }

    private Partner getDemoPartner() {
        Partner partner = new Partner();
        partner.setName(mContext.getString(R.string.dispatch));
        partner.setUniqueId("1");

        DemoMessages data = getDemoMessages();

        if(data != null) {
            final ArrayList messages = data.getMessages();
            // Shallow copy, so later additions to the demo list do not change the list held by
            // this partner.
            partner.setMessages((ArrayList) messages.clone());
        }

        return partner;
    }

    /**
     * extract driver 1 work status and clamp 15
     * @param sysNoticeDatas feature values to scan
     * @return the app work status, 0 if the work state status is invalid
     */
    private int getWorkStatus(final FvDataList sysNoticeDatas) {
        final byte typDriverWorkStateInt = 0;
        final byte typHwClampInt = 1;
        final byte typInvalidInt = -1;
        // -999 marks a value never seen. It is kept apart from 255, which marks a feature whose
        // following record was not a long "st" status.
        int typDriverWorkStateFd = -999;
        int typDriverWorkStateStatus = -999;
        int typHwClampStatus = -999;
        boolean typHwClampOn = false;
        byte currentState = typInvalidInt;
        // Records come in pairs: a feature value, then its "st" status record. currentState
        // remembers which feature the previous record was, so the status can be attached to it.
        for (final IFvData data : sysNoticeDatas) {
            if(data.getFeature().equals("int_Driv1WorkState") && data instanceof FvDataLong) {
                typDriverWorkStateFd = (int) ((FvDataLong) data).mValue;
                currentState = typDriverWorkStateInt;
                continue;
            }
            if(data.getFeature().equals("hw_clamp15") && data instanceof FvDataLong) {
                typHwClampOn = ((FvDataLong) data).mValue != 0L;
                currentState = typHwClampInt;
                continue;
            }
            // the record following a work state or clamp value carries its status
            if(currentState == typDriverWorkStateInt) {
                // Any record other than a long "st" right after the work state gives it status
                // 255, so a missing status counts as invalid.
                if(data.getFeature().equals("st") && data instanceof FvDataLong) {
                    typDriverWorkStateStatus = (int) ((FvDataLong) data).mValue;
                } else {
                    typDriverWorkStateStatus = 255;
                }
            } else if(currentState == typHwClampInt) {
                if(data.getFeature().equals("st") && data instanceof FvDataLong) {
                    typHwClampStatus = (int) ((FvDataLong) data).mValue;
                } else {
                    typHwClampStatus = 255;
                }
            } else if(typDriverWorkStateStatus != -999 && typHwClampStatus != -999) {
                // Stops early once both statuses are known. This check only runs on a record that
                // is neither a feature nor directly after one.
                break;
            }
            // Reset after every non-feature record, so only the record directly after a feature is
            // read as its status.
            currentState = typInvalidInt;
        }
        // A status of 0 is valid, and -999 (never seen) is also not treated as invalid.
        final boolean isDriverWorkStateInvalid = (typDriverWorkStateStatus != 0) && (typDriverWorkStateStatus != -999);
        final boolean isHwClampInvalid         = (typHwClampStatus != 0) && (typHwClampStatus != -999);
        // True only when the work state status is exactly 30; the clamp is not consulted here.
        final boolean hasHwClampFd             = (typDriverWorkStateStatus == 30);
        // An invalid work state is tolerated only when its status is 30 and the clamp is off with
        // a valid status. Status 30 with clamp 0 and clamp st 0 gives the mapped work state.
        // Status 30 with the clamp on, or any other non-zero status such as 255, gives 0.
        if(isDriverWorkStateInvalid && (!hasHwClampFd || typHwClampOn || isHwClampInvalid)) {
            return 0;
        }
        return ConstantValues.workStatusTruckBoxValueToAppValue(typDriverWorkStateFd);
    }

    /**
     * Returns the time of the first int_Driv1WorkStateTime record in milliseconds. Returns null
     * when there is none, or when its following status record is non-zero.
     */
    private Long getWorkStatusTime(final FvDataList sysNoticeDatas) {
        Long typFd = null;
        int typFdStatus = -999;
        for (final IFvData data : sysNoticeDatas) {
            if (typFd == null) {
                final String feature = data.getFeature();
                if (feature.equals("int_Driv1WorkStateTime")) {
                    if (data instanceof FvDataLong) {
                        // Seconds to milliseconds, e.g. 90 becomes 90000. A non-long value leaves
                        // typFd null and the scan goes on.
                        typFd = ((FvDataLong) data).mValue * 1000L;
                    }
                }
            } else {
                final String feature = data.getFeature();
                if (feature.equals("st") && data instanceof FvDataLong) {
                    typFdStatus = (int) ((FvDataLong) data).mValue;
                }
                // Only the record directly after the time is inspected. If it is not a long "st"
                // record, the status stays -999 and the time is still returned.
                break;
            }
        }
        if (typFd != null && (typFdStatus == 0 || typFdStatus == -999)) {
            return typFd;
        }
        return null;
    }

    /**
     * Builds the demo navigation sidebar temperature widgets and sends each one as a broadcast
     * reply. The return value is always null.
     */
    private Intent getDemoWidgets(final Intent intent) {
        final String context = intent.getStringExtra("context");
        final int nightMode = intent.getIntExtra("daynightmode", 0);
        final boolean clear = context != null && context.equals("init");

        final int mNaviSidebarRefreshInt = FlavorConfig.getNaviSidebarRefreshInt();

        final int mNaviSidebarSwitchInt = FlavorConfig.getNaviSidebarSwitchInt();

        final Temperatures data = getDemoDataTemperature();

        // Capped at six because widget types 2 to 7 map to asset indexes 0 to 5.
        int demoNumTpmAssets = FlavorConfig.getNaviSidebarTemperature() ? data.getAssets().length : 0;
        final int maxAssets = 6;
        if(demoNumTpmAssets > maxAssets) {
            demoNumTpmAssets = maxAssets;
        }

        // A change in asset count forces the widget layout to be rebuilt below.
        if(mNumTemperatureAssets == -1 || mNumTemperatureAssets != demoNumTpmAssets) {
            mNumTemperatureAssets = demoNumTpmAssets;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        if(mNaviWidgetsMaxIndexAllowed == -1 || clear) {
            if(FlavorConfig.getNaviSidebarTemperature()) {
                // Starting from -1, adding the count gives the last index. For example, 3 assets
                // give 2 and an array of length 3 holding types 2, 3 and 4.
                mNaviWidgetsMaxIndexAllowed += mNumTemperatureAssets;
            }

            if(mNaviWidgetsMaxIndexAllowed >= 0) {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed+1];

                int indexInWidgetArray = 0;

                if(FlavorConfig.getNaviSidebarTemperature()) {
                    for(int i = 0; i < demoNumTpmAssets; i++) {
                        mNaviWidgetTypes[indexInWidgetArray++] = 2+i;
                    }
                }
            }
        }

        int index = intent.getIntExtra("index", 0);

        // ensure the requested index is in valid range
        if(index > mNaviWidgetsMaxIndexAllowed) {
            index = 0;
        }

        // initialIndex holds the index where a search for a widget with data began, so the search
        // stops after one full cycle. -1 means no search is running.
        int initialIndex = -1;

        boolean widgetsLoopRunning = true;
        while(widgetsLoopRunning) {
            RemoteViews remoteViews = null;
            switch (mNaviWidgetTypes[index]) {
                // Type 1 ends the loop without sending anything.
                case 1:
                    widgetsLoopRunning = false;
                    break;
                case 2:
                    // fall through
                case 3:
                    // fall through
                case 4:
                    // fall through
                case 5:
                    // fall through
                case 6:
                    // fall through
                case 7:
                {
                    TemperatureAsset demoModeTemperatureAsset = null;
                    try {
                        if (!data.getDataFailure() && data.getAssets() != null) {
                            // Type 2 reads asset 0 and type 7 reads asset 5. An out-of-range asset
                            // is caught and logged, leaving the widget empty.
                            final int assetIndex = mNaviWidgetTypes[index] - 2;
                            demoModeTemperatureAsset = data.getAssets()[assetIndex];
                        }
                    } catch (Exception e) {
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }

                    // In clear mode a widget is sent even without data, so every index is sent.
                    if(demoModeTemperatureAsset != null || clear) {
                        remoteViews = getTemperatureRemoteViews(demoModeTemperatureAsset,
                                mNaviWidgetTypes[index] - 1, mNaviWidgetsMaxIndexAllowed+1,
                                                                index, nightMode);
                    }
                }
                break;
                default:
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes " +
                            "requested: "+mNaviWidgetTypes[index]+" index: "+index);
                    remoteViews = null;
                    widgetsLoopRunning = false;
            }

            if(remoteViews != null) {
                final Intent replyIntent = new Intent("com.zendazo.action.proxy.REPLY");
                replyIntent.putExtra("type",          1);
                replyIntent.putExtra("index",         index);
                // num_widgets is the widget count, one more than the last index.
                replyIntent.putExtra("num_widgets",   mNaviWidgetsMaxIndexAllowed + 1);
                replyIntent.putExtra("display_time",  mNaviSidebarSwitchInt);
                replyIntent.putExtra("widget",        remoteViews);
                replyIntent.putExtra("refresh",       mNaviSidebarRefreshInt);
                if(context!=null)
                    replyIntent.putExtra("context", context);

                // Only receivers holding this permission get the reply.
                mContext.sendBroadcast(replyIntent, "com.zendazo.permission.NAVI_INTERFACE");
                if(initialIndex!=-1) {
                    initialIndex = -1;
                }
            } else {
                if(!clear) {
                    if (index != initialIndex) {
                        // Move to the next widget, wrapping from the last index back to 0.
                        final int widgetIndex = (index < mNaviWidgetsMaxIndexAllowed) ? index + 1 : 0;
                        if (initialIndex == -1) {
                            initialIndex = index; // loop if we need to check all widgets
                            index = widgetIndex;
                        } else {
                            index = widgetIndex;
                        }
                    } else {
                        // Back at the starting index with no widget that had data, so stop.
                        initialIndex = -1;
                        widgetsLoopRunning = false;
                    }
                }
            }

            // In clear mode each index is walked once, from the requested one up to the last.
            // Otherwise the loop ends unless a search for data is under way.
            if(clear && index<mNaviWidgetsMaxIndexAllowed) {
                index++;
            } else {
                if(initialIndex == -1) {
                    widgetsLoopRunning = false;
                }
            }
        }

        return null;
    }

    @Override
    protected void handleChatMessage(final Messenger messenger, final DriverAction driverAction,
                                     final int reqId) {
        if(FlavorConfig.isDemoModeEnabled()) {
            DemoMessages demoMessages = getDemoMessages();
            if(demoMessages != null) {
                demoMessages.handleMessageReq("newmsg", driverAction);
            }
            // The reply is sent even when messaging is disabled; the partner then carries no
            // messages.
            sendReplySuccess(messenger, getDemoPartner(), reqId);
        } else {
            super.handleChatMessage(messenger, driverAction, reqId);
        }
    }

    @Override
    protected void handleAlarmReq(final Messenger messenger, final DriverAction driverAction,
                                  final int reqId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: AlarmRequest");
        if(FlavorConfig.isDemoModeEnabled()) {
            // The request is applied first, so the reply already reflects it.
            getDemoAlarms().handleAlarmReq(driverAction);
            sendReplySuccess(messenger, getDemoAlarms().getAlarms(), reqId);
        } else{
            super.handleAlarmReq(messenger, driverAction, reqId);
        }
    }

    @Override
    protected void handleSysNotificationReq(final Messenger messenger, final DriverAction driverAction,
                                            final int reqId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: SysNoteRequest");
        if(FlavorConfig.isDemoModeEnabled()) {
            getDemoSysNotes().handleSysNoteReq(driverAction);
            sendReplySuccess(messenger, getDemoSysNotes().getSysNotes(), reqId);
        } else{
            super.handleSysNotificationReq(messenger, driverAction, reqId);
        }
    }

    private DemoDrivingLicenceData demoDrivingLicenceData = null;

    private DemoDrivingLicenceData getDemoDrivingLicenceData() {
        if(demoDrivingLicenceData == null) {
            demoDrivingLicenceData = new DemoDrivingLicenceData();
        }
        return demoDrivingLicenceData;
    }
}
