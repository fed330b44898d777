package com.torlerel.android.util;

import com.torlerel.android.comp.comm.ICommunication;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Sends GATS macros to the backend: builds the message in the form the GATS comm service encodes
 * (GatsPduHelper.createApplicationPdu: MessageType, Macro, Context/OrderId, and Content, Binary or
 * Tokens) and queues it at the "Comm" component for the comm service "CommSrvFleetDev".
 * MessageType 2 and 7 are new messages from the vehicle, 4 answers a received message (its
 * DocContext names the application id and GATS context). Each send returns true when Comm queued
 * the message.
 *
 * Tokens of the macros built here: 160 driver id (from DataMgr when not given), 165 vehicle
 * distance (int_TotalVehDist when not given), then 170, 171, ... the macro's own values in the
 * order of the method's parameters (see each method).
 */
public class GatsMacroSender {
    private static final String TAG = "GatsMacroSender";

    public static final String COMM_SERVICE_NAME = "CommSrvFleetDev";
    public static final String COMM_SERVICE_URI = "fleetdev://";

    /** Macro 31 sub types (token 170). */
    public static final int M31_TYPE_WASHING_TRUCK = 22;
    public static final int M31_TYPE_WASHING_TRAILER = 23;
    public static final int M31_TYPE_DAMAGE_REPORT = 24;
    public static final int M31_TYPE_COUPLE_DECOUPLE_TRAILER = 30;
    public static final int M31_TYPE_GATS_AUTH = 39;
    public static final int M31_TYPE_APP_ALARM_VALIDITY = 40;
    public static final int M31_TYPE_ADVANCED_APP_ALARM_VALIDITY = 41;
    public static final int M31_TYPE_APP_ALARM_TRIGGER = 42;
    public static final int M31_TYPE_DRIVING_LICENCE_CHECK = 43;
    public static final int M31_TYPE_DEV_TEST_APP = 99;

    private static final int DEFAULT_PRIO = 1;

    /**
     * Sends content (an item named Content or Binary holding bytes, or a list named Tokens) as a
     * new message without order id.
     */
    public static boolean sendGatsMessageToBackend(long macro, long type, String ctx, int prio, IFvData content) {
        return sendGatsMessageToBackend(macro, type, ctx, prio, 0L, content);
    }

    public static boolean sendGatsMessageToBackend(long macro, long type, String ctx, int prio, long orderId, IFvData content) {
        FvDataList context = new FvDataList("Context").insertItem(new FvDataLong("OrderId", orderId));
        return send(macro, type, ctx, prio, 0L, context, content);
    }

    /**
     * Sends tokens with the GATS context of a received message (DocContext: OrderId, ApplId,
     * GATSCtx), e.g. the acknowledge (type 4) of a received message.
     */
    public static boolean sendGatsMessageToBackend(long macro, long type, String ctx, FvDataList docContext, FvDataList tokens) {
        FvDataList context = new FvDataList("Context");
        if (docContext != null) {
            context.insertAll(docContext);
        }
        if (context.getItem("OrderId") == null) {
            context.insertItem(new FvDataLong("OrderId", 0L));
        }
        return send(macro, type, ctx, DEFAULT_PRIO, 0L, context, tokens);
    }

    /** Text macro: the text as content. */
    public static boolean sendTextMacroMsg(int macro, String text, int prio) {
        return sendGatsMessageToBackend(macro, 2L, "M" + macro, prio,
                new FvDataArray("Content", (text != null ? text : "").getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Tour request (macro 246): 170 filter type, 171 driver id filter (only "my tours"). The answer
     * (macro 247) names the tours offered. expiry: epoch ms after which the request is dropped.
     */
    public static boolean sendTourRequestMacro246(String driverIdFilter, String driver1Id, String distance, long expiry, String filterType) {
        FvDataList tokens = newTokens(driver1Id, distance);
        addToken(tokens, "170", filterType);
        addToken(tokens, "171", driverIdFilter);
        return sendTokens(246, "M246", expiry, tokens);
    }

    /** Request of one tour by its number (macro 247): 170 tour number. */
    public static boolean sendTourRequestMacro247(String tourNumber, long expiry) {
        FvDataList tokens = newTokens(null, null);
        addToken(tokens, "170", tourNumber);
        return sendTokens(247, "M247", expiry, tokens);
    }

    /**
     * Macro 31: 170 type, 171 state, 172 asset, 173 data, 174 trailer, 175 user, 176 reference,
     * 177 ctx (echoed by the answer). Null values are left out.
     */
    public static boolean sendMacro31(String driverId, String distance, int type, String state, String ctx,
                                      String asset, String data, String trailer, String user, String reference) {
        FvDataList tokens = newTokens(driverId, distance);
        addToken(tokens, "170", Integer.toString(type));
        addToken(tokens, "171", state);
        addToken(tokens, "172", asset);
        addToken(tokens, "173", data);
        addToken(tokens, "174", trailer);
        addToken(tokens, "175", user);
        addToken(tokens, "176", reference);
        addToken(tokens, "177", ctx);
        return sendTokens(31, ctx != null ? "M31:" + ctx : "M31:" + type, 0L, tokens);
    }

    /** The state (value of the signal signalName) of the app alarm refId. */
    public static boolean sendAppAlarmValidityMacro31(String refId, String signalName) {
        String state = null;
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null && signalName != null) {
            Signal signal = dataMgr.getSignal(signalName);
            if (signal != null && signal.getStatus() == SignalStatus.VALID && signal.getValue() != null) {
                state = signal.getValue().getValue();
            }
        }
        return sendMacro31(null, null, M31_TYPE_APP_ALARM_VALIDITY, state, null, null, refId, null, null, null);
    }

    /** JSON request changing the validity of alarms. */
    public static boolean sendAdvancedAppAlarmValidityMacro31(String json) {
        return sendMacro31(null, null, M31_TYPE_ADVANCED_APP_ALARM_VALIDITY, null, null, null, json, null, null, null);
    }

    public static boolean sendAppAlarmTriggerMacro31(String message) {
        return sendMacro31(null, null, M31_TYPE_APP_ALARM_TRIGGER, null, null, null, message, null, null, null);
    }

    /** State "1" couple, "0" decouple. */
    public static boolean sendCoupleDecoupleTrailerMacro31(String driverId, String distance, boolean couple, String trailer) {
        return sendMacro31(driverId, distance, M31_TYPE_COUPLE_DECOUPLE_TRAILER, couple ? "1" : "0", null, null, null, trailer, null, null);
    }

    public static boolean sendDevTestAppMacro31() {
        return sendMacro31(null, null, M31_TYPE_DEV_TEST_APP, null, null, null, "DevTestApp", null, null, null);
    }

    /** JSON request of a driving licence check. */
    public static boolean sendDrivingLicenceCheckMacro31(String json) {
        return sendMacro31(null, null, M31_TYPE_DRIVING_LICENCE_CHECK, null, null, null, json, null, null, null);
    }

    public static boolean sendLeclercMacro31(String driverId, String distance, int type, String asset, String data,
                                             String trailer, String user) {
        return sendLeclercMacro31(driverId, distance, type, asset, data, trailer, user, null);
    }

    public static boolean sendLeclercMacro31(String driverId, String distance, int type, String asset, String data,
                                             String trailer, String user, String reference) {
        return sendMacro31(driverId, distance, type, null, null, asset, data, trailer, user, reference);
    }

    /**
     * Driver login (112, start true) or logout (113): 165 odometer, 170 kind, 171 activity
     * ("1" working time starts, "0" ends; left out when null).
     */
    public static boolean sendDriverLoginLogoutMacro112or113(String driverId, String odometer, Boolean start, String kind, Boolean activity) {
        int macro = (start != null && start) ? 112 : 113;
        FvDataList tokens = newTokens(driverId, odometer);
        addToken(tokens, "170", kind);
        addToken(tokens, "171", activity == null ? null : (activity ? "1" : "0"));
        return sendTokens(macro, "M" + macro, 0L, tokens);
    }

    /** Refueling (macro 22): 165 odometer, 170 amount, 171 cost, 172 type, 173 card, 174 refueling type. */
    public static boolean sendRefuelingDataAsMacro22(String driverId, String odometer, String amount, String cost,
                                                     int type, String card, String refuelingType) {
        FvDataList tokens = newTokens(driverId, odometer);
        addToken(tokens, "170", amount);
        addToken(tokens, "171", cost);
        addToken(tokens, "172", Integer.toString(type));
        addToken(tokens, "173", card);
        addToken(tokens, "174", refuelingType);
        return sendTokens(22, "M22", 0L, tokens);
    }

    /**
     * REST request over GATS (macro 125): a JSON object {Ctx, ReqId, Path, Method, Body, Compress,
     * ValidTo}; the answer (macro 125) carries the same Ctx. The message is dropped from the queue
     * at ttl (epoch ms).
     */
    public static boolean sendRestRequestAsMacro125(String ctx, String reqId, boolean compress, long validTo,
                                                    RestRequest request, long ttl) {
        try {
            JSONObject json = new JSONObject();
            json.put("Ctx", ctx);
            json.put("ReqId", reqId);
            json.put("Path", request.mPath);
            json.put("Method", request.mMethod);
            if (request.mBody != null) {
                json.put("Body", request.mBody);
            }
            json.put("Compress", compress);
            json.put("ValidTo", validTo);
            FvDataList context = new FvDataList("Context").insertItem(new FvDataLong("OrderId", 0L));
            return send(125, 2L, "M125:" + ctx, DEFAULT_PRIO, ttl, context,
                    new FvDataArray("Content", json.toString().getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            Trace.e(TAG, "sendRestRequestAsMacro125", e);
            return false;
        }
    }

    /**
     * Navigation request to the server (macro 49): 170 time stamp, 171 city, 172 zip, 173 street,
     * 174 house number, 175 country, 176 region.
     */
    public static boolean sendServerNaviRequestMacro49(long expiry, String timestamp, String city, String zip,
                                                       String street, String houseNumber, String country, String region) {
        FvDataList tokens = newTokens(null, null);
        addToken(tokens, "170", timestamp);
        addToken(tokens, "171", city);
        addToken(tokens, "172", zip);
        addToken(tokens, "173", street);
        addToken(tokens, "174", houseNumber);
        addToken(tokens, "175", country);
        addToken(tokens, "176", region);
        return sendTokens(49, "M49", expiry, tokens);
    }

    private static boolean sendTokens(long macro, String ctx, long ttl, FvDataList tokens) {
        FvDataList context = new FvDataList("Context").insertItem(new FvDataLong("OrderId", 0L));
        return send(macro, 2L, ctx, DEFAULT_PRIO, ttl, context, tokens);
    }

    /** Tokens 160 (driver) and 165 (distance), taken from DataMgr when not given. */
    private static FvDataList newTokens(String driverId, String distance) {
        FvDataList tokens = new FvDataList("Tokens");
        if (driverId == null || driverId.isEmpty()) {
            driverId = DriverIdHelper.getDriver1IdFromDataMgr();
            if (driverId == null || driverId.isEmpty()) {
                driverId = "unknown";
            }
        }
        if (distance == null || distance.isEmpty()) {
            distance = "0";
            IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            if (dataMgr != null) {
                Signal signal = dataMgr.getSignal("int_TotalVehDist");
                if (signal != null && signal.getStatus() == SignalStatus.VALID && signal.getValue() instanceof FvDataFloat) {
                    distance = String.valueOf((long) Math.ceil(((FvDataFloat) signal.getValue()).mValue));
                }
            }
        }
        tokens.insertItem(new FvDataString("160", driverId));
        tokens.insertItem(new FvDataString("165", distance));
        return tokens;
    }

    private static void addToken(FvDataList tokens, String token, String value) {
        if (value != null) {
            tokens.insertItem(new FvDataString(token, value));
        }
    }

    private static boolean send(long macro, long type, String ctx, int prio, long ttl, FvDataList context, IFvData content) {
        ICommunication comm = (ICommunication) Runtime.getComponent("Comm");
        if (comm == null) {
            Trace.e(TAG, "send macro " + macro + ": no Comm component");
            return false;
        }
        FvDataList serviceData = new FvDataList("ServiceData")
                .insertItem(new FvDataString("Name", COMM_SERVICE_NAME))
                .insertItem(new FvDataString("Uri", COMM_SERVICE_URI))
                .insertItem(new FvDataLong("Prio", prio))
                .insertItem(new FvDataLong("TTL", ttl));
        if (ctx != null) {
            serviceData.insertItem(new FvDataString("Ctx", ctx));
        }
        FvDataList msgData = new FvDataList("MessageData")
                .insertItem(new FvDataLong("MessageType", type))
                .insertItem(new FvDataLong("Macro", macro))
                .insertItem(context);
        if (content != null) {
            msgData.insertItem(content);
        }
        return comm.sendMessage(new FvDataList("MainList").insertItem(serviceData).insertItem(msgData));
    }
}
