/*
 * Builds a JSON text describing attachments of a tour, stop, shipment or task, and sends it to the
 * backend as GATS message 130. buildAttachmentsFromRefIds turns reference ids into Attachment
 * entries. buildAttachmentMetadataMsg assembles the JSON by string concatenation, passing each
 * value through JSONObject.quote. buildAndSendMetadata hands that text to
 * sendPicMetaDataMsgToBackend, which packs it with the driver id and vehicle distance into a token
 * list.
 */
package com.torlerel.android.comp.filesend;

import android.util.Log;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AttachmentMetaMsgHelper {
    private static final String TAG = "AttachmentMetaMsgHelper";

    /**
     * Counter appended to the message id, giving picmeta_0, picmeta_1 and so on. It is static and
     * shared by every send in this process.
     */
    private static int Ctx = 0;

    /**
     * build Attachments for given parameters
     */
    public static List<Attachment> buildAttachmentsFromRefIds(List<Attachment> currentAttachments, List<String> valueReflist, String elementName, Attachment.attachmentType type, Attachment.attachmentFileType fileType) {
        // currentAttachments is appended to in place and returned, not copied. The result is null
        // only when currentAttachments is null and valueReflist is empty.
        List<Attachment> attachList = (currentAttachments != null ? currentAttachments : null);
        if (valueReflist.size() > 0) {
            if (attachList == null) {
                attachList = new ArrayList<>();
            }
            // One Attachment per ref, in list order, all sharing elementName, type and fileType.
            for (String ref : valueReflist) {
                Attachment att = new Attachment(ref, elementName, null, type, fileType);
                attachList.add(att);
            }
        }
        return attachList;
    }

    /**
     * send Message to Backend
     */
    public static void buildAndSendMetadata(String tourId, String stopId, String shipId, String ach, String taskId, String lastChange, List<Attachment> attachmentList) {
        sendPicMetaDataMsgToBackend(buildAttachmentMetadataMsg(tourId, stopId, shipId, ach, taskId, lastChange, attachmentList));
    }


    /**
     * build message as String
     */
    public static String buildAttachmentMetadataMsg(String tourId, String stopId, String shipId, String ach, String taskId, String lastChange, List<Attachment> attachmentList) {
        // Each id field is added only when non-empty. For example, tourId T1 and stopId S2 with
        // the rest empty give
        // {"type":"orders_attm","ver":"1.0","tourid":"T1","stopid":"S2","lang":"en_US"} under an
        // en_US default locale. The ach argument is written under the key ack.
        String msg = "";

        if (!StringUtils.isEmpty(tourId))
            msg = "{\"type\":\"orders_attm\",\"ver\":\"1.0\",\"tourid\":" + JSONObject.quote(tourId);
        else
            msg = "{\"type\":\"orders_attm\",\"ver\":\"1.0\"";

        if (!StringUtils.isEmpty(stopId))
            msg += ",\"stopid\":" + JSONObject.quote(stopId);

        if (!StringUtils.isEmpty(shipId))
            msg += ",\"shipid\":" + JSONObject.quote(shipId);

        if (!StringUtils.isEmpty(ach))
            msg += ",\"ack\":" + JSONObject.quote(ach);

        if (!StringUtils.isEmpty(taskId))
            msg += ",\"taskid\":" + JSONObject.quote(taskId);

        if (!StringUtils.isEmpty(lastChange))
            msg += ",\"time\":" + JSONObject.quote(lastChange);

        msg += ",\"lang\":\"" + Locale.getDefault().toString() + "\"";

        // attachmentList must not be null. When it is empty, the attachments key is left out
        // entirely.
        if (attachmentList.size() > 0) {
            msg += ",\"attachments\":[";
            boolean first = true;
            for (Attachment meta : attachmentList) {
                if (!first) {
                    msg += ",";
                } else {
                    first = false;
                }
                msg += "{";
                // Collects the entry's fields separated by commas. type, filetype and name are
                // optional, but refid is always written, so an entry with only ref R1 becomes
                // {"refid":"R1"}.
                String attachmentItem = null;


                if (meta.getType() != null)
                    attachmentItem = "\"type\":" + JSONObject.quote(meta.getType().toString());

                if (meta.getFileType() != null)
                    attachmentItem = (attachmentItem != null ? attachmentItem + "," : "") + "\"filetype\":" + JSONObject.quote(meta.getFileType().toString());

                if (meta.getName() != null && meta.getName().length() > 0)
                    attachmentItem = (attachmentItem != null ? attachmentItem + "," : "") + "\"name\":" + JSONObject.quote(meta.getName());

                attachmentItem = (attachmentItem != null ? attachmentItem + "," : "") + "\"refid\":" + JSONObject.quote(meta.getRefId());


                msg += (attachmentItem != null ? attachmentItem : "");

                msg += "}";
            }
            msg += "]";
        }

        msg += "}";

        return msg;
    }


    /**
     * Sending method
     */
    private static void sendPicMetaDataMsgToBackend(final String msg) {
        try {
            FvDataList m130_list = new FvDataList("Tokens");
            String driverId1 = DriverIdHelper.getDriver1IdFromDataMgr();
            if (StringUtils.isEmpty(driverId1)) {
                driverId1 = "unknown";
            }

            // Distance stays 0 unless the int_TotalVehDist signal is VALID and holds a float. That
            // float is rounded up, so 1234.2 becomes 1235.
            String distanceStr = "0";
            final IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dataMgr != null) {
                Signal sDistance = dataMgr.getSignal("int_TotalVehDist");
                if (sDistance.getStatus() == SignalStatus.VALID) {
                    final IFvData val = sDistance.getValue();
                    if (val instanceof FvDataFloat) {
                        final long distance = (long) Math.ceil(((FvDataFloat) val).mValue);
                        distanceStr = String.valueOf(distance);
                    }
                }
            }
            // Tokens 160, 165 and 170 carry the driver id, the distance and the JSON text.
            m130_list.insertItem(new FvDataString("160", driverId1));
            m130_list.insertItem(new FvDataString("165", distanceStr));
            m130_list.insertItem(new FvDataString("170", msg));

            Log.d(TAG, "sendPicMetaDataMsgToBackend: send m130 success:" + GatsMacroSender.sendGatsMessageToBackend(130L, 7L, "picmeta_" + (Ctx++), 1, m130_list));
        } catch (Exception ex) {
            Log.e(TAG, "sendPicMetaDataMsgToBackend: send m130 Exception:", ex);
        }
    }

}
