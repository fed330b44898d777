/*
 * Watches order-view updates and raises an app alarm when an acknowledgement history shows an
 * arrival (state 6 or 9) and a rejection (state 15) less than one minute apart. onLoad subscribes
 * to Orders/View/Update_IND events. trigger reacts only to those whose ViewName is JobAckHistory,
 * passes the History model to ackTimingIsCritical and sends the alarm macro with the returned
 * detail string. checkTimingsForStopId publishes an Update_REQ asking for that view for one stop
 * id.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.text.ParseException;
import java.util.Date;

public class CompCheckPistorAckTimings extends Component {
    private static final String TAG = "PistorAckTimings";

    CompCheckPistorAckTimings(String id) {
        super(id);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The subscription uses the same service, element and event names that trigger checks, and
        // delivers them to this component's id.
        Messaging.addSubscriber(1, new AppEventSubscriber("Orders", "View", "Update_IND", mCompId, 0L));
    }

    @Override
    public void trigger(ETFMessage message) {
        // The payload is cast before any check, so every message routed here must carry an
        // AppEvent.
        AppEvent ae = (AppEvent) message.getPayload();
        // handle received data
        if (ae.mService.equals("Orders") && ae.mElement.equals("View")
                && ae.mEvent.equals("Update_IND") && ae.mData instanceof FvDataList) {
            final FvDataList data = (FvDataList) ae.mData;
            // Events without a ViewName default to "n/a" and are ignored.
            if (data.getValueAsString("ViewName", "n/a").equals("JobAckHistory")) {
                // If the path is missing, dataBinding is null, ackTimingIsCritical returns null
                // and the timing is logged as ok.
                final FvDataList dataBinding = data.findItem("ViewBindings/History/Model", FvDataList.class);
                String errorMessage = ackTimingIsCritical(dataBinding);
                if (errorMessage != null) {
                    Trace.w(TAG, "ack timing is critical. Sending alarm message.");
                    GatsMacroSender.sendAppAlarmTriggerMacro31(errorMessage);
                } else {
                    Trace.d(TAG, "ack timing is ok");
                }
            }
        }
    }

    /**
     * The request names the JobAckHistory view and passes the stop id as "Id" inside a
     * ViewParameters list.
     */
    void checkTimingsForStopId(String stopId) {
        sendPublicAppEventMessage("Orders", "View", "Update_REQ",
                new FvDataList.Builder("ViewParameters")
                        .insertString("Name", "JobAckHistory")
                        .insertString("Id", stopId)
                        .toFvList()
        );
    }

    @Override
    public void onTimer(int id) {
    }

    /**
     * True exactly when ackTimingIsCritical would return a detail string.
     */
    public boolean ackTimingIsCriticalTest(FvDataList allAckSteps) {
        return ackTimingIsCritical(allAckSteps) != null;
    }

    /*
     returns null, if ack timing is ok,
     else detail string for passing in alarm
     */
    public String ackTimingIsCritical(FvDataList allAckSteps) {
        // A missing history counts as ok, not as critical.
        if (allAckSteps == null) {
            return null;
        }
        Trace.d(TAG, "Received ack history: " + allAckSteps);
        Date ackArrived = null;
        Date ackRejected = null;
        final String alarmcDescrPrefix = "";
        String errorMessage = alarmcDescrPrefix;
        // When several entries share a kind, the last one with a readable date wins, but every
        // readable entry is still added to the message. For example, state 6 at 1000 ms and state
        // 15 at 31000 ms build "_s:6(1000)_e:15(31000)".
        for (IFvData value : allAckSteps) {
            if (value instanceof FvDataList) {
                final FvDataList item = (FvDataList) value;
                final String state = item.getValueAsString("ackState", "");
                Date at = null;
                switch (state) {
                    case "6":
                    case "9":
                        at = parseAckDate(item);
                        // Entries whose date is unreadable are skipped entirely and add nothing to
                        // the message.
                        if (at == null) {
                            break;
                        }
                        ackArrived = at;
                        errorMessage = errorMessage + "_s:" + state + "(" + at.getTime() + ")";
                        break;
                    case "15":
                        at = parseAckDate(item);
                        if (at == null) {
                            break;
                        }
                        ackRejected = at;
                        errorMessage = errorMessage + "_e:" + state + "(" + at.getTime() + ")";
                        break;
                }
            }
        }
        if ((ackArrived != null) && (ackRejected != null)) {
            Trace.d(TAG, "start:" + ackArrived.getTime() + " end:" + ackRejected.getTime() + " diff: " + Math.abs(ackRejected.getTime() - ackArrived.getTime()));
            // The absolute value makes the order of arrival and rejection irrelevant.
            long diff = Math.abs(ackRejected.getTime() - ackArrived.getTime());
            // The limit is strictly below 60000 ms, so a gap of exactly one minute is not
            // critical. In the example above, the gap of 30000 ms returns the message plus
            // "_d:30000".
            if (diff < 1 * 60 * 1000L) {
                return errorMessage + "_d:" + diff;
            }
        }
        return null;
    }

    private Date parseAckDate(FvDataList item) {
        // A missing "AckDateTime" is passed on as an empty string; any ParseException is logged
        // and null is returned.
        final String ackDateTime = item.getValueAsString("AckDateTime", "");
        Date ret = null;
        try {
            ret = DateTimeUtils.parseMachineReadableDateTime(ackDateTime);
        } catch (ParseException e) {
            Trace.e(TAG, "could not parse ack date: " + ackDateTime, e);
        }
        return ret;
    }
}
