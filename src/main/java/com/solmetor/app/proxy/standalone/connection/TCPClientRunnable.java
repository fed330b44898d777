/*
 * Sends one outgoing transport message over a fresh TCP socket and then keeps that socket open to
 * receive messages from the other end. `run` calls `writeMessage`, which connects to
 * `ipadr:portNumber`, writes the frame built from `hostName`, the PDU data and the transparent
 * data, and reads a 4-byte ack; the result completes `sendResultPromise`. After a successful send,
 * `run` loops reading framed messages, turns each into a `ShortTransportPdu`, decodes it with
 * `GatsPduHelper`, publishes it as an app event and writes the order id back as an ack. `close()`
 * can be called from another thread: it closes the socket, which makes the blocked read fail and
 * ends the loop. `close()` and the publish-and-ack step share the object's monitor.
 */
package com.solmetor.app.proxy.standalone.connection;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.SettableFuture;
import com.solmetor.lib.proxy.common.connection.GatsPduHelper;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class TCPClientRunnable implements Runnable {
	/*
	 * Incoming message format:
	 * 1 byte message id, 4 bytes ORDER_ID (little endian), 4 bytes data length (little endian),
	 * followed by the transport data. Each received message is acknowledged by
	 * writing its 4 byte ORDER_ID back to the stream.
	 */
	
	private static final String TAG = "TCPClient";

	/**
	 * Visible to other threads; it starts as SENDING, becomes IDLE after a successful send,
	 * CLOSING when `close()` is called, and CLOSED once `run` finishes.
	 */
	public final AtomicReference<ClientState> clientState;

	String hostName;
	String ipadr;
	int portNumber;

	SettableFuture<SendResult> sendResultPromise;

	/**
	 * Created by `writeMessage` and released in the finally block of `run`; these stay null if the
	 * connection was never made.
	 */
	Socket myClient;
	DataOutputStream os;
	DataInputStream is;

	List<Short> transparentData;
	TransportPdu tPdu;
	
	
	TCPClientRunnable (final String hostName,
			final String ipadr,
			final int portNumber,
			final TransportPdu tPdu,
			final List<Short> transparentData, 
			SettableFuture<SendResult> sendResultPromise ) 
	{	
		this.clientState = new AtomicReference<ClientState>(ClientState.SENDING);

		this.hostName = hostName;
		this.ipadr = ipadr;
		this.portNumber = portNumber;
		this.tPdu = tPdu;
		this.transparentData = transparentData;
		this.sendResultPromise = sendResultPromise;
	} 


	/**
	 * Builds an unsigned 32-bit little-endian value from the first 4 bytes, so the array needs at
	 * least 4 entries. Masking with 0xFF stops sign extension, so byte 0xFF adds 255, not -1.
	 * Example: {0x10, 0x27, 0, 0} gives 0x2710 = 10000.
	 */
	public long getLongFromMsgDataIn(long defaultValue, byte[] msgDataIn){
		if (msgDataIn != null) {
			// get long (4 bytes, little endian) from data array
			long longValue =
					((long)(msgDataIn[0] & 0x00FF)) +
					(((long)(msgDataIn[1] & 0x00FF)) << 8) +
					(((long)(msgDataIn[2] & 0x00FF)) << 16) +
					(((long)(msgDataIn[3] & 0x00FF)) << 24);
			return longValue;
		} else {
			return defaultValue;
		}
	}


	/**
	 * Does the reverse of `getLongFromMsgDataIn` using the low 32 bits only; higher bits are
	 * dropped. Example: 10000 is written as 0x10, 0x27, 0x00, 0x00.
	 */
	public void setLongFromToMsgDataOut(byte[] msgDataOut, long longValue){
		if (msgDataOut != null) {
			// set long (4 bytes, little endian) to data array
			msgDataOut[0] = (byte)(longValue & 0x00FF);
			msgDataOut[1] = (byte)((longValue >>> 8) & 0x00FF);
			msgDataOut[2] = (byte)((longValue >>> 16) & 0x00FF);
			msgDataOut[3] = (byte)((longValue >>> 24) & 0x00FF);
		}
	}


	/**
	 * Blocks until exactly min(len, data.length) bytes fill the start of `data`, looping because
	 * one read may return fewer bytes. Both end of stream and an IOException are reported as
	 * SocketClosedException. It returns -1 only when no input stream exists.
	 */
	public int readData(byte[] data, int len) 
			throws SocketClosedException {
		int length = Math.min(len, data.length);
		int numBytesRead = 0;
		int readChunk;
		
		try {
			if(is != null) {
				while (numBytesRead != length) {
					readChunk = is.read(data,numBytesRead,length-numBytesRead);
					if (readChunk == -1) { 
						throw new SocketClosedException();
					}			
					else {
						numBytesRead += readChunk;
					}
				}
				
				return length;
			}
		} catch (UnknownHostException e) {
		// error
			Trace.e(TAG,"MSG IN: unknown host",e);
			throw new SocketClosedException();
		} catch (IOException e) {
		// error
			Trace.e(TAG,"MSG IN: connection closed",e);
			throw new SocketClosedException();
	    }
		return -1;
	}
	
	
	@Override
	public void run() {

		Trace.d(TAG,	"TCPIP conn thread: " + Thread.currentThread().getName() + ": "  
						+ hostName + "@" + ipadr + ":" + portNumber);

		// Stays SEND_FAILED unless `writeMessage` returns normally with a positive ack.
		SendResult sendResult = SendResult.SEND_FAILED;
		
		try {

			try {
				sendResult = writeMessage();
				sendResultPromise.set(sendResult);
			} catch (Exception e) {
				Trace.e(TAG, "Unexpected Exception while sending message", e);
				sendResult = SendResult.SEND_FAILED;
			}
			sendResultPromise.set(sendResult);


			// A failed send skips the receive loop and goes straight to the cleanup in finally.
			if(sendResult == SendResult.SEND_SUCCESS) {

				clientState.set(ClientState.IDLE);

				// wait for response(s)
				try {
					do {
						byte header[] = new byte[1];

						readData(header,1);

						byte messageId = header[0];
						byte[] lengthData = new byte[4];

						// Each frame is the id byte followed by two 4-byte little-endian fields
						// and the payload. Any other id ends the loop through GatsFormatException,
						// and the socket is then closed.
						if (messageId == -1 || messageId == -3) {
							// read 4 bytes long ORDER_ID
							readData(lengthData,4);
							long orderId = getLongFromMsgDataIn(0, lengthData);
							Trace.i(TAG, "MSG IN: OrderId " + orderId);

							// read integer holding the amount of data bytes to read
							readData(lengthData,4);
							long dataLength = getLongFromMsgDataIn(0, lengthData);
							Trace.i(TAG, "MSG IN: bytes " + dataLength);

							// The length is read as unsigned (0 to 4294967295), so anything above
							// Integer.MAX_VALUE is rejected before the int cast.
							if (dataLength < 0 || dataLength > Integer.MAX_VALUE) {
								throw new GatsFormatException();
							}

							int dLen = (int) dataLength;

							// read data (message itself)
							byte[] data2 = readPayload(dLen);

							Short[] toArray = new Short[dLen];
							for (int i=0; i<dLen; i++)               
							{
								// Widening keeps the byte's sign, so a received 0xFF is stored as
								// -1, not 255.
								toArray[i] = (short)data2[i];
							}

							ArrayList<Short> data = new ArrayList<Short>(            
									Arrays.asList(toArray));

							// convert
							TransportPdu tPdu = new ShortTransportPdu(); // tPdu for receiving
							tPdu.setData(data);

							Trace.d(TAG, "TPDU: application id: " + tPdu.getApplicationId()  
									+ ", contextNumber: " + tPdu.getContextNumber());		

							// inform the views that we received something
							FvDataList appPdu = GatsPduHelper.decodeApplicationPdu("", 
									tPdu.getApplicationId(), 
									tPdu.getContextNumber(),
									new ArrayList<Short>(tPdu.getUserData()),
									tPdu.getLengthUserData());

							// close() waits for the ack, so an answer sent on a new link can't
							// cut it off and have the gateway deliver the order again
							synchronized (this) {
								sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND", appPdu);

								// send ack for order
								byte[] ackMessageData = new byte[4];

								// The ack is the received order id echoed as 4 little-endian
								// bytes. It is written only after the event has been published.
								setLongFromToMsgDataOut(ackMessageData, orderId);
								os.write(ackMessageData);
							}
						} else {
							// unknown message id
							throw new GatsFormatException();
						}
					}  while (true);
				} catch (IOException e) {
					// error
					Trace.e(TAG,"MSG IN: connection closed",e);
				} catch (GatsFormatException e) {
					// error
					Trace.e(TAG,"MSG IN: GatsFormat error", e);
				} catch (SocketClosedException e) {
					// error
					Trace.e(TAG,"MSG IN: socket closed external", e);
				}

			}
		} finally {
			// Runs on every path out of `run`. Each resource is closed in its own try, so a
			// failure closing one does not skip the others.
			Trace.d(TAG, "TCPIP conn thread end");
			clientState.set(ClientState.CLOSED);
			try {
				if(os != null) {
					os.close();
				}
			} catch (Exception ignored) { }
			try {
				if(is != null) {
					is.close();
				} 
			} catch (Exception ignored){ }
			try {
				if(myClient != null) {
					myClient.close();
				}
			} catch (Exception ignored)  { }
		}

	}

	/**
	 * Reads `len` bytes in pieces of at most 8192 bytes, so a large announced length does not
	 * allocate the whole array before the data arrives. Example: 20000 is read as 8192, 8192 and
	 * 3616. A length of 0 skips the loop and returns an empty array.
	 */
	private byte[] readPayload(int len) throws SocketClosedException {
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			readData(chunk, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Wraps the decoded data in an AppEvent and hands it to Messaging as a subscribed message.
	 */
	private void sendPublicAppEventMessage(String service, String element, String event, FvDataList data) {
		Messaging.trigger(ETFMessage.subscribedMessage(0, 0L, new AppEvent(service, element, event, data)));
	}

	/**
	 * Because it is synchronized, it cannot run during the publish-and-ack block in `run`. Closing
	 * the socket makes the pending read in `run` throw, which ends the receive loop.
	 */
	public synchronized void close() {
		clientState.set(ClientState.CLOSING);
		try {
			if(myClient != null) {
				myClient.close();

			}
		} catch (Exception ignored) { }
	}

	/**
	 * Connects to `ipadr`; `hostName` is only checked for null and then embedded in the transport
	 * data. The result is SEND_SUCCESS only when the first ack byte is 0x01; the other three ack
	 * bytes are not checked.
	 */
	private SendResult writeMessage() {

		SendResult sendResult = SendResult.SEND_FAILED;

		if (hostName != null) {
			try {
				myClient = new Socket(ipadr, portNumber);
				os = new DataOutputStream(myClient.getOutputStream());
				is = new DataInputStream(myClient.getInputStream());
				try {
					// Turns off Nagle batching so the small frame and acks go out at once. A
					// failure here is only logged and the send continues.
					myClient.setTcpNoDelay(true);
				} catch (Exception e) {
					Trace.e(TAG, "caught exception while setting NO_WAIT socket feature", e);
				}

				byte[] data = GatsPduHelper.createGatsTransportData(hostName, tPdu.getData(), transparentData); 
				os.write(data);

				byte[] ack = new byte[4];
				Trace.d(TAG, "reading ack...: ");
				readData(ack,4);

				if(ack[0] == 0x01) {
					Trace.d(TAG, "pos. ack...: ");
					sendResult = SendResult.SEND_SUCCESS;
				}

			} catch (UnknownHostException e) {
				Trace.e(TAG, "Don't know about host: hostname", e);
			} catch (IOException e) {
				Trace.e(TAG, "Failed to connect", e);
			} catch (SocketClosedException e) {
				Trace.e(TAG, "socket closed external", e);
			}
		} else
		{
			Trace.e(TAG, "hostname not set");
		}
		return sendResult;
	}

}
