package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Action that sends one request message and waits for one of the configured response messages.
 * On start the request message is triggered; if no responses are configured, the action succeeds at once.
 * Each incoming AppEvent is matched against the responses by service and, if set, by element and event.
 * A response marked with RESPONSE_RESULT_FAIL makes onResult() throw an ActionFailedException.
 * Any other matching response is added to the results list; RESPONSE_RESULT_SUCCESS ends the action,
 * RESPONSE_RESULT_INTERMEDIATE keeps it waiting for further responses.
 *
 * By default a response only matches if its context field (default: "Ctx") holds the same value as the
 * context field of the request. The check can be turned off with disableContextCheck(), and the fields
 * can be changed with setRequestContextPath() and setResponseContextPath().
 */
public class SimpleRequestResponseAction extends Action {

    public static final int RESPONSE_RESULT_SUCCESS = 1;
    public static final int RESPONSE_RESULT_INTERMEDIATE = 2;
    public static final int RESPONSE_RESULT_FAIL = 3;

    private ETFMessage mRequest;
    final List<ResponseDescr> mResponses;
    private final String mRequestContextPath;
    private final String mResponseContextPath;
    private final String mContext;


    /**
     * The request context is read only when the check is on and the request payload is an AppEvent
     * carrying an FvDataList. In every other case mContext stays null and responses are matched
     * without any context check.
     */
    private SimpleRequestResponseAction(String name, int timeoutSeconds, ETFMessage request, List<ResponseDescr> responses, boolean checkPayload, String requestContextPath, String responseContextPath) {
        super(name, timeoutSeconds, null);
        this.mRequest = request;
        this.mResponses = responses;
        // The Builder passes null unless a path was set, so both sides fall back to the "Ctx"
        // field.
        this.mRequestContextPath = (requestContextPath!=null)?requestContextPath:"Ctx";
        this.mResponseContextPath = (responseContextPath!=null)?responseContextPath:"Ctx";

        String context = null;
        if (checkPayload) {
            // Get context from request payload
            if (request.getPayload() instanceof AppEvent
                    && (((AppEvent)request.getPayload()).mData instanceof FvDataList))
            {
                FvDataList payloadList = (FvDataList)((AppEvent)request.getPayload()).mData;
                context = payloadList.findValueAsString(this.mRequestContextPath, null);
            }
        }
        this.mContext = context;
    }

    @Override
    public boolean start(Transaction transaction, FvDataList resultsList) throws ActionFailedException {
        Messaging.trigger(this.mRequest);
        // Returning true tells the Transaction that this action is already done. With no responses
        // configured, it moves on without waiting.
        return this.mResponses.isEmpty(); // no response-result expected?
    }

    @Override
    public boolean onResult(AppEvent event, Transaction transaction, FvDataList resultsList) throws ActionFailedException {
        for (ResponseDescr response : mResponses) {
            // Descriptors are tried in the order they were added, and the first one that matches
            // and passes the context check decides the outcome. The service must match exactly. An
            // empty element or event in a descriptor matches any value.
            if (event.mService.equals(response.event.mService) &&
                    (response.event.mElement.isEmpty() || event.mElement.equals(response.event.mElement)) &&
                    (response.event.mEvent.isEmpty() || event.mEvent.equals(response.event.mEvent)))
            {
                FvDataList eventDataList = (event.mData instanceof FvDataList) ? (FvDataList)event.mData : null;

                // A response with no FvDataList data is skipped while a request context exists. A
                // missing context field reads as "n/a", so it matches only a request context that
                // is literally "n/a".
                if (mContext != null
                        && (eventDataList == null
                        || !eventDataList.findValueAsString(this.mResponseContextPath, "n/a").equals(mContext)))
                {
                    // The context of the response is different from the request context
                    continue;
                }

                // We have found a matching response
                if (response.responseResult == RESPONSE_RESULT_FAIL) {
                    // Break action
                    throw new ActionFailedException(mName + " failed: " + event);
                } else {
                    // Continue until we get success
                    FvDataList responseList = (FvDataList) resultsList.insertAndReturnItem(
                            new FvDataList(event.mService + "-" + event.mElement + "-" + event.mEvent));
                    // Each accepted response gets its own sublist named service-element-event,
                    // e.g. "S-E-V". Intermediate responses therefore pile up in order, and names
                    // may repeat.
                    if (eventDataList != null) {
                        responseList.insertItem(eventDataList);
                    }
                    // Any result value other than SUCCESS, including INTERMEDIATE, keeps the
                    // action waiting.
                    return (response.responseResult == RESPONSE_RESULT_SUCCESS);
                }
            }
        }

        // An event matching no descriptor is ignored, so the action waits until its timeout.
        return false;
    }

    /**
     * A response pattern: only service, element and event of the AppEvent are compared. Its data
     * is always null.
     */
    private static class ResponseDescr {
        final AppEvent event;
        final int responseResult;

        ResponseDescr(AppEvent event, int responseResult) {
            this.event = event;
            this.responseResult = responseResult;
        }
    }

    public static class Builder {
        private final String mActionName;
        private final int mTimeout;
        private ETFMessage mRequest;

        private boolean mCheckContext = true;
        private String mRequestContextPath = null;
        private String mResponseContextPath = null;
        /**
         * This list is handed to the action as is, so responses added after create() also change
         * actions already built.
         */
        final List<ResponseDescr> mResponses = new ArrayList<>(10);

        private final int mSrcCompId;

        public Builder(String name, int timeoutSeconds, int srcCompId) {
            this.mActionName = name;
            this.mTimeout = timeoutSeconds;
            this.mSrcCompId = srcCompId;
        }

        public Builder setRequest(final String service, final String element, final String event, final IFvData data) {
            // Any later setRequest call replaces the earlier request.
            this.mRequest = ETFMessage.subscribedMessage(mSrcCompId, new AppEvent(service, element, event, data));
            return this;
        }

        public Builder setRequest(final String service, final String element, final String event, final IFvData data, int targetId) {
            this.mRequest = new ETFMessage(Component.MSG_ID_APP_EVENT, 0, mSrcCompId, targetId, 0L, 0L, new AppEvent(service, element, event, data));
            return this;
        }

        public Builder addResponse(String service, String element, String event, int responseResult) {
            this.mResponses.add(new ResponseDescr(new AppEvent(service, element, event, null), responseResult));
            return this;
        }

        /**
         * Disable context check between request and response message.
         */
        public Builder disableContextCheck() {
            this.mCheckContext = false;
            return this;
        }

        /**
         * Set the context field inside the request message content to check against.
         * @param path Path (default: "Ctx")
         */
        public Builder setRequestContextPath(String path) {
            this.mRequestContextPath = path;
            return this;
        }

        /**
         * Set the context field inside the response message content to check against.
         * @param path Path (default: "Ctx")
         */
        public Builder setResponseContextPath(String path) {
            this.mResponseContextPath = path;
            return this;
        }

        /**
         * Only the name and the request are required. Timeout and responses are not checked, and
         * an empty response list makes the action succeed on start.
         */
        public Action create() {
            if (mActionName == null) {
                throw new NullPointerException("Action name is required");
            }
            if (mRequest == null) {
                throw new NullPointerException("Request not specified");
            }
            return new SimpleRequestResponseAction(mActionName, mTimeout, mRequest, mResponses, mCheckContext, mRequestContextPath, mResponseContextPath);
        }
    }

}
