package com.torlerel.android.comp.remotesrv;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Component class for server requests via GATS message 127
 */
public class CompRemoteSrv extends Component {
	public static final String TAG = "RemoteSrv";
	private static final String XML_PREFIX_CONFIG = "xml::fv::srv::";
	private static final String XML_PREFIX_EVENT = "xml::fv::appsrv::";
	private final TransactionManager mTransactionManager = new TransactionManager();
	private boolean bAcceptM127Config;
	private boolean bAcceptM127Events;
	
	public CompRemoteSrv(String compId, boolean bAcceptM127Config, boolean bAcceptM127Events) {
		super(compId);
		this.bAcceptM127Config = bAcceptM127Config;
		this.bAcceptM127Events = bAcceptM127Events;
	}

	@Override
	public void onLoad() {
		super.onLoad();

		// subscribe for GatsMsg received indications
		Messaging.addSubscriber(1,
				        new AppEventSubscriber("Comm", "GatsMsg", mCompId, 0L));
	         
		Trace.i(TAG, "loaded.");
	}

	/**
	 * Transactions advance only on timer 1, and each call counts as 1000 ms. The 10000 ms response
	 * timeout below is measured in these steps.
	 */
	@Override
	public void onTimer(int timerId) {
		if (timerId == 1) {
			mTransactionManager.onTimer(1000);
		}
	}

	@Override
	public void trigger(ETFMessage message) {
		AppEvent event = (AppEvent) message.getPayload();
		
		// check in-flight transactions for expected response events
		mTransactionManager.onResult(event);
		
		// Handle GATS Messages
        if ((event.mService.equals("Comm")) &&
        		(event.mElement.equals("GatsMsg")) &&
        		(event.mEvent.equals("Received_IND")) &&
        		(event.mData instanceof FvDataList)) {
        	FvDataList msgData = (FvDataList) event.mData;
        	try {
				// getItemOrThrow throws on a missing or mistyped field. The catch below only logs
				// it, so the message is dropped.
				long msgCode = msgData.getItemOrThrow("MessageType", FvDataLong.class).mValue;
				if (msgCode == 1) {
					// Get macro and content and check if the content
					// starts with one of the prefixes
					long macro = msgData.getItemOrThrow("Macro", FvDataLong.class).mValue;
					byte[] binary =  msgData.getItemOrThrow("Binary", FvDataArray.class).mValue;
					if (macro == 127) {
						// ISO-8859-1 maps each byte to exactly one char, so the text is read one
						// char per byte. The reply is encoded back the same way when it is sent.
						String text = new String(binary, StandardCharsets.ISO_8859_1);
						// The config prefix is checked first. Each prefix is honoured only if its
						// constructor flag is set. The matched prefix is passed on so that the
						// reply carries the same one.
						if (bAcceptM127Config && text.startsWith(XML_PREFIX_CONFIG)) {
							// Handle syntax:
				        	// <Srv>service</Srv>
				        	// <Elem>element</Elem>
				        	// <Evnt>event</Evnt>
				        	// <Data>data</Data> (optional)
							onXmlFvSrv(text.substring(XML_PREFIX_CONFIG.length()), XML_PREFIX_CONFIG);
						} else if (bAcceptM127Events && text.startsWith(XML_PREFIX_EVENT)) {
							// Handle syntax:
				        	// <Srv>service</Srv>
				        	// <Elem>element</Elem>
				        	// <Evnt>event</Evnt>
				        	// <Data>data</Data> (optional)
							onXmlFvSrv(text.substring(XML_PREFIX_EVENT.length()), XML_PREFIX_EVENT);
						} else {
							Trace.w(TAG, "received macro 127 without known type: " +text);
						}
					}
				}
			} catch (Exception e) {
				Trace.e(TAG, "GatsMsg format error", e);
			}
        }
	}
	
	/**
	 * Event comes from server. Send response back to server.
	 * Sends message 127
	 * @param xml Content of message
	 * @param strXmlprefix prefix to indicate transfer format
	 */
	private void onXmlFvSrv(String xml, String strXmlprefix) {
		Trace.d(TAG, "onXmlFvSrv: " + xml);
		
		// Handle content, deserialize light version 
		try {
			Reader reader = new StringReader(xml);
			// The cast throws unless the top-level item is a list. Any parse or field error here
			// is only logged, and no reply is sent.
			FvDataList msgList = (FvDataList)FvDataXmlStreamer.unstreamLight(reader);
			
			// <Srv>service</Srv>
       		// <Elem>element</Elem>
       		// <Evnt>event</Evnt>
       		// <Data>data</Data> (optional)
			String srv = msgList.getItemOrThrow("Srv", FvDataString.class).mValue;
			String elem = msgList.getItemOrThrow("Elem", FvDataString.class).mValue;
			String evnt = msgList.getItemOrThrow("Evnt", FvDataString.class).mValue;
			final IFvData content = msgList.getItem("Data");
			
			// perform callback on success time out or failure
			Transaction.Listener tal = new Transaction.Listener() {		
				// Failures and timeouts are only logged, so the backend never gets a reply for
				// them.
				@Override
				public void onTransactionFailed(String name, FvDataList data, ActionFailedException afe) {
					Trace.e(TAG, "Transaction '" + name + "' failed: " + data.toString(), afe);
				}
				
				@Override
				public void onTransactionSuccess(String name, FvDataList data) {
					try {
						// Create reply message for sending back to consumer: 
						// <Message>
						//  <Srv>service</Srv>
						//  <Elem>element</Elem>
						//  <Evnt>response_event</Evnt>
						//  (first item of the response event data)
						// </Message>
						FvDataList aResults = data.findItemOrThrow("Actions/RemoteSrv/Results", FvDataList.class);					
						// Only the first result is used. Its feature names the reply event, and
						// its first item becomes the payload. For example,
						// "Activity-Callback-Response" gives Srv "Activity", Elem "Callback", Evnt
						// "Response". If there are fewer than three parts, path.get throws, and
						// the catch below logs it.
						FvDataList resultData = (FvDataList)aResults.getItemAt(0); // the response event data
						List<String> path = StringUtils.splitAtChar(resultData.getFeature(), '-', 3); // split path, e.g. Activity-Callback-Response
						FvDataList msgData = new FvDataList.Builder("Message")
												.insertString("Srv", path.get(0)) 
												.insertString("Elem", path.get(1))
												.insertString("Evnt", path.get(2))
												.insertList((FvDataList)resultData.getItemAt(0))
												.toFvList();
						// serialize data and send via GATS message
						String sMsgData = strXmlprefix + FvDataXmlStreamer.streamLight(msgData);
						Trace.i(TAG, "sending response: " + sMsgData);
						// The reply goes back as macro 127, prefixed like the request.
						GatsMacroSender.sendGatsMessageToBackend(127L, 2L, "RemoteSrv", 0, new FvDataArray("Content", sMsgData.getBytes(StandardCharsets.ISO_8859_1)));
					} catch (Exception e) {
						Trace.e(TAG, "Failed to parse result of transaction '" + name + "': " + data.toString(), e);
					}
				}
				
				@Override
				public void onTransactionTimeout(String name, FvDataList data) {
					Trace.e(TAG, "Transaction '" + name + "' timed out: " + data.toString());
				}
			};
			
			// Build simple request-response transaction with one event
			mTransactionManager.startTransaction(new Transaction.Builder().setName("TA_RemoteSrv")
					.addAction(new SimpleRequestResponseAction.Builder("RemoteSrv", 10000, mCompId)
							.setRequest(srv, elem, evnt, content)
							.addResponse(srv, "", "",1) // accept full response
							.create())
					.setListener(tal)
					.create(), null);
			
		} catch (Exception ex) {
			Trace.e(TAG, "onXmlFvSrv: failed to handle", ex);
		} 
	}
}
