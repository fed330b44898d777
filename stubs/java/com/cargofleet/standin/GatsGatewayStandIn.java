package com.cargofleet.standin;

import com.solmetor.lib.proxy.common.connection.GatsPduHelper;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.TokenStringParser;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0;
import com.zendazo.gats4j.FleetUnit0_1;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;
import com.zendazo.gats4j.example.Mt1Pdu;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the fleet backend's GATS gateway (a plain stand-in that commands vehicles; not a
 * real backend). It listens on loopback (127.0.0.1, any free port) for the app's GATS link
 * (TCPClientRunnable, whose host and port come from the config items p_ServerName and
 * p_ServerPort), accepts every client id with a positive acknowledgement, records what the app
 * sent, and sends the app what a test or run hands it, encoded with the project's own gats4j
 * units (Mt1Pdu in a short transport PDU), on the newest open link. A message counts as delivered
 * when the app echoes its order id; one the app did not acknowledge before its link closed goes
 * out again on the next link (so it can arrive twice when the app closed the link between
 * handling and acknowledging it). A GatsAuth request (macro 31, token 170 = 39) is answered with a
 * macro 31 carrying {"GatsAuth":{Ctx, AssetId, Token, TTL}} (Ctx from token 177, TTL in epoch
 * seconds from the requested validity, token 173), the token for the TCC REST backend.
 * <p>
 * Wire format (from TCPClientRunnable and GatsPduHelper.createGatsTransportData): the app opens a
 * link with service (4 bytes LE), client id length (4 LE), client id, sequence indicator (1 byte,
 * 0xFF or 0xFD with transparent data), datagram count (4 LE), then per datagram its length (4 LE)
 * and data; the gateway answers 01 00 00 00. Then the gateway sends frames of id (0xFF, or 0xFD
 * with transparent data), order id (4 LE), length (4 LE) and a transport PDU, each acknowledged by
 * the app with the 4-byte order id.
 */
public class GatsGatewayStandIn implements AutoCloseable {

    private static final String PREFIX_CONFIG = "xml::fv::srv::";
    private static final String PREFIX_EVENT = "xml::fv::appsrv::";

    /** One message the app sent. */
    public static final class Uplink {
        public final String clientId;
        /** The transport PDU (header, separator, user data and transparent data) as sent. */
        public final byte[] transportData;
        public final int applicationId;
        public final int contextNumber;
        public final long messageType;
        public final long orderId;
        /** The macro of a type 2, 4 or 7 message, else -1. */
        public final long macro;
        /** The content of a type 2, 4 or 7 message (transparent data for long ones), else empty. */
        public final byte[] content;

        Uplink(String clientId, byte[] transportData, int applicationId, int contextNumber, long messageType,
               long orderId, long macro, byte[] content) {
            this.clientId = clientId;
            this.transportData = transportData;
            this.applicationId = applicationId;
            this.contextNumber = contextNumber;
            this.messageType = messageType;
            this.orderId = orderId;
            this.macro = macro;
            this.content = content;
        }

        public String text() {
            return new String(content, StandardCharsets.ISO_8859_1);
        }

        @Override
        public String toString() {
            return "type " + messageType + " macro " + macro + " order " + orderId + ": " + text();
        }
    }

    private static final class Downlink {
        final long orderId;
        final byte[] frame;

        Downlink(long orderId, byte[] frame) {
            this.orderId = orderId;
            this.frame = frame;
        }
    }

    private final ServerSocket server;
    private final List<Uplink> received = new ArrayList<>();
    private final List<Long> acknowledged = new ArrayList<>();
    private final Deque<Downlink> pending = new ArrayDeque<>();
    private final List<Link> links = new ArrayList<>();
    private Link current;
    private long nextOrderId = 1;
    private short nextContext = 1;
    private volatile boolean closed;
    private String gatsAuthAssetId = "standin-asset";
    private String gatsAuthToken = "standin-token";
    private final Map<String, String> drivingLicences = new LinkedHashMap<>();
    private int drivingLicenceChecksAnswered;

    public GatsGatewayStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "GatsGatewayStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Value for the config item p_ServerName. */
    public String host() {
        return "127.0.0.1";
    }

    /** Value for the config item p_ServerPort. */
    public int port() {
        return server.getLocalPort();
    }

    public synchronized List<Uplink> received() {
        return new ArrayList<>(received);
    }

    /** Waits up to timeoutMs for a message from the app that matches; null if none came. */
    public synchronized Uplink awaitReceived(Predicate<Uplink> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Uplink u : received) {
                if (match.test(u)) {
                    return u;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Waits up to timeoutMs until the app acknowledged the message with this order id. */
    public synchronized boolean awaitAcknowledged(long orderId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!acknowledged.contains(orderId)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Sends a macro message (GATS message type 1) to the app; returns its order id. */
    public synchronized long sendMacro(int macro, byte[] content) {
        long orderId = nextOrderId++;
        OutboundMessage m = new OutboundMessage();
        m.setOrderId((int) orderId);
        m.setMacro(macro);
        m.setMessageContent(content);
        long now = System.currentTimeMillis();
        m.setTimestampStart(now);
        m.setTimestampFirstReplyExpires(now + 600000);
        m.setTimestampLastReplyExpires(now + 600000);
        Mt1Pdu pdu = new Mt1Pdu(m);
        short context = nextContext;
        nextContext = (short) (nextContext % 127 + 1);
        TransportPdu tPdu = GatsPduHelper.createTransportPdu(pdu, context);
        List<Short> data = new ArrayList<>(tPdu.getData());
        boolean lbs = content.length > FleetApplicationPdu.LBS_THRESHOLD;
        if (lbs) {
            // the app reads long content from 4 bytes (length) after the user data length
            int userDataSize = data.size() - tPdu.getHeaderSize() - 1;
            for (int i = userDataSize; i < tPdu.getLengthUserData(); i++) {
                data.add((short) 0);
            }
            data.addAll(pdu.transparentData);
        }
        byte[] frame = new byte[9 + data.size()];
        frame[0] = (byte) (lbs ? 0xFD : 0xFF);
        putIntLE(frame, 1, orderId);
        putIntLE(frame, 5, data.size());
        for (int i = 0; i < data.size(); i++) {
            frame[9 + i] = (byte) (data.get(i) & 0xFF);
        }
        pending.addLast(new Downlink(orderId, frame));
        flush();
        return orderId;
    }

    /** The asset id and token that answer the app's GatsAuth requests. */
    public synchronized void setGatsAuth(String assetId, String token) {
        gatsAuthAssetId = assetId;
        gatsAuthToken = token;
    }

    /**
     * A dispatcher's text to the driver as the app reads it: a remote server request
     * Messages/Received/REQ with one message from dispatch (sender 1) to the app's user (99).
     */
    public long sendText(String text) {
        return sendRemoteServerRequest("Messages", "Received", "REQ", "<l f=\"message\"><s f=\"Sender\">1</s>"
                + "<s f=\"Recipient\">99</s><s f=\"Content\">" + escape(text) + "</s></l>");
    }

    /** A tour: its token string (TokenStringParser form) as macro 107. */
    public long sendTour(String tokens) {
        return sendMacro(107, tokens.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A config write: macro 127 with the config prefix, handled by CompRemoteSrv and CompConfig
     * (SrvConfWriteParams/ConfigDB/Write_REQ), storing the items under the category.
     * Its context (Ctx, by which the app matches the answer) is the write's own order id.
     * @param itemsXml FvData light XML items, e.g. {@code <u f="p_enable_msgs">0</u>}
     */
    public synchronized long sendConfigWrite(String category, String itemsXml) {
        return sendMacro(127, (PREFIX_CONFIG + message("SrvConfWriteParams", "ConfigDB", "Write_REQ",
                "<s f=\"Ctx\">standin-" + nextOrderId + "</s><l f=\"DYNCFG\"><l f=\"" + category + "\">" + itemsXml + "</l></l>"))
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A remote server request: macro 127 with the event prefix; CompRemoteSrv raises the app event
     * srv/elem/evnt with the data and sends the answer back as macro 127.
     * @param dataItemsXml FvData light XML items of the event's data list, or null for none
     */
    public long sendRemoteServerRequest(String srv, String elem, String evnt, String dataItemsXml) {
        return sendMacro(127, (PREFIX_EVENT + message(srv, elem, evnt, dataItemsXml)).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** An alarm: a remote server request AlarmMgr/Received/REQ with one alarm of this type and content. */
    public long sendAlarm(int type, String content) {
        String now = String.valueOf(System.currentTimeMillis());
        return sendRemoteServerRequest("AlarmMgr", "Received", "REQ", "<l f=\"message\"><s f=\"Type\">" + type
                + "</s><s f=\"Content\">" + escape(content) + "</s><s f=\"EventTime\">" + now + "</s></l>");
    }

    private static String message(String srv, String elem, String evnt, String dataItemsXml) {
        return "<d><l f=\"Message\"><s f=\"Srv\">" + srv + "</s><s f=\"Elem\">" + elem + "</s><s f=\"Evnt\">" + evnt
                + "</s>" + (dataItemsXml != null ? "<l f=\"Data\">" + dataItemsXml + "</l>" : "") + "</l></d>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A driving licence the backend knows: its NFC tag id and the full name of its holder. */
    public synchronized void addDrivingLicence(String tagId, String driverFullName) {
        drivingLicences.put(tagId, driverFullName);
    }

    /**
     * Waits up to timeoutMs for the app's next driving licence check (macro 31, token 170 = 43,
     * token 173 = {"Ctx", "DrivingLicenceTagID", "Timestamp"}) and answers it with a macro 31
     * {"Ctx", "Result", "DrivingLicenceTagID", "Time"}: CHECK_SUCCESS with "DriverFullName" for a
     * tag added with addDrivingLicence, CHECK_FAILED_TAG_NOT_FOUND for any other.
     * @return the tag id checked, or null if no check came
     */
    public synchronized String answerDrivingLicenceCheck(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<String> checks = new ArrayList<>();
            for (Uplink u : received) {
                if (u.macro == 31 && "43".equals(tokenValue(u.text(), 170))) {
                    checks.add(tokenValue(u.text(), 173));
                }
            }
            if (checks.size() > drivingLicenceChecksAnswered) {
                try {
                    JSONObject request = new JSONObject(checks.get(drivingLicenceChecksAnswered++));
                    String tagId = request.getString("DrivingLicenceTagID");
                    JSONObject answer = new JSONObject().put("Ctx", request.getString("Ctx"))
                            .put("DrivingLicenceTagID", tagId).put("Time", Long.toString(System.currentTimeMillis()));
                    String name = drivingLicences.get(tagId);
                    if (name != null) {
                        answer.put("Result", "CHECK_SUCCESS").put("DriverFullName", name);
                    } else {
                        answer.put("Result", "CHECK_FAILED_TAG_NOT_FOUND");
                    }
                    sendMacro(31, answer.toString().getBytes(StandardCharsets.UTF_8));
                    return tagId;
                } catch (JSONException e) {
                    throw new IllegalStateException("driving licence check: " + e.getMessage(), e);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * The value of token n (the byte n) in a macro's token string, up to the next token byte
     * (0xA0-0xBF) or the end; null without that token.
     */
    private static String tokenValue(String text, int n) {
        int start = text.indexOf((char) n);
        if (start < 0) {
            return null;
        }
        int end = start + 1;
        while (end < text.length() && (text.charAt(end) < 0xA0 || text.charAt(end) > 0xBF)) {
            end++;
        }
        return text.substring(start + 1, end);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Link link = new Link(socket);
                synchronized (this) {
                    links.add(link);
                }
                Thread t = new Thread(link, "GatsGatewayStandIn-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Writes the pending messages to the newest open link. */
    private synchronized void flush() {
        while (current != null && !pending.isEmpty()) {
            Downlink d = pending.peekFirst();
            if (!current.write(d)) {
                return;
            }
            pending.removeFirst();
        }
    }

    private synchronized void onLinkReady(Link link, List<Uplink> uplinks) {
        received.addAll(uplinks);
        current = link;
        notifyAll();
        for (Uplink u : uplinks) {
            if (u.macro == 31) {
                FvDataList tokens = TokenStringParser.parse(u.content);
                if ("39".equals(tokens.getValueAsString("170", ""))) {
                    answerGatsAuth(tokens);
                }
            }
        }
        flush();
    }

    private void answerGatsAuth(FvDataList tokens) {
        long validTo;
        try {
            validTo = Long.parseLong(tokens.getValueAsString("173", "")) / 1000;
        } catch (NumberFormatException e) {
            validTo = System.currentTimeMillis() / 1000 + 600;
        }
        String json = "{\"GatsAuth\":{\"Ctx\":\"" + tokens.getValueAsString("177", "") + "\",\"AssetId\":\""
                + gatsAuthAssetId + "\",\"Token\":\"" + gatsAuthToken + "\",\"TTL\":\"" + validTo + "\"}}";
        sendMacro(31, json.getBytes(StandardCharsets.ISO_8859_1));
    }

    private synchronized void onAcknowledged(Link link, long orderId) {
        link.inFlight.remove(orderId);
        acknowledged.add(orderId);
        notifyAll();
    }

    private synchronized void onLinkClosed(Link link) {
        links.remove(link);
        if (current == link) {
            current = null;
        }
        List<Downlink> again = new ArrayList<>(link.inFlight.values());
        for (int i = again.size() - 1; i >= 0; i--) {
            pending.addFirst(again.get(i));
        }
        link.inFlight.clear();
        flush();
    }

    private final class Link implements Runnable {
        final Socket socket;
        final Map<Long, Downlink> inFlight = new LinkedHashMap<>();
        OutputStream out;

        Link(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                readIntLE(in); // service: GATS
                byte[] clientIdBytes = new byte[readIntLE(in)];
                in.readFully(clientIdBytes);
                String clientId = new String(clientIdBytes, StandardCharsets.ISO_8859_1);
                int sequence = in.readUnsignedByte();
                int count = readIntLE(in);
                List<Uplink> uplinks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    byte[] data = new byte[readIntLE(in)];
                    in.readFully(data);
                    uplinks.add(decode(clientId, data, sequence == 0xFD));
                }
                synchronized (GatsGatewayStandIn.this) {
                    out.write(new byte[] {1, 0, 0, 0});
                    out.flush();
                }
                onLinkReady(this, uplinks);
                while (true) {
                    onAcknowledged(this, readIntLE(in) & 0xFFFFFFFFL);
                }
            } catch (EOFException e) {
                // the app closed the link
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            } finally {
                onLinkClosed(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Called with the stand-in's lock held. */
        boolean write(Downlink d) {
            try {
                inFlight.put(d.orderId, d);
                out.write(d.frame);
                out.flush();
                return true;
            } catch (IOException e) {
                inFlight.remove(d.orderId);
                return false;
            }
        }
    }

    static Uplink decode(String clientId, byte[] bytes, boolean withTransparentData) {
        ArrayList<Short> all = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            all.add((short) (b & 0xFF));
        }
        ShortTransportPdu tPdu = new ShortTransportPdu();
        tPdu.setData(all);
        ArrayList<Short> user = new ArrayList<>(tPdu.getUserData());
        FleetUnit0 unit0 = new FleetUnit0();
        int bit = unit0.formatUnit(user, 0);
        long messageType = unit0.messageType.getValue();
        long macro = -1;
        byte[] content = new byte[0];
        if (messageType == 2 || messageType == 4 || messageType == 7) {
            bit = new FleetUnit0_1().formatUnit(user, (int) unit0.originatorIdentificationType.getValue(), bit);
            FleetUnit1 unit1 = new FleetUnit1();
            unit1.formatUnitIn(user, bit);
            macro = unit1.macro.getValue();
            List<Short> text = unit1.textUnit.getData();
            byte[] transparent = withTransparentData ? transparentContent(bytes, tPdu) : null;
            content = transparent != null ? transparent : toBytes(text);
        }
        return new Uplink(clientId, bytes, tPdu.getApplicationId(), tPdu.getContextNumber(), messageType,
                unit0.orderId.getValue(), macro, content);
    }

    /** Long content follows the user data as 4 bytes (length, LE) and the content. */
    private static byte[] transparentContent(byte[] bytes, TransportPdu tPdu) {
        int len = tPdu.getLengthUserData();
        for (int userSize = len - 1; userSize >= Math.max(0, len - 4); userSize--) {
            int start = tPdu.getHeaderSize() + 1 + userSize;
            if (start + 4 <= bytes.length && getIntLE(bytes, start) == bytes.length - start - 4) {
                byte[] content = new byte[bytes.length - start - 4];
                System.arraycopy(bytes, start + 4, content, 0, content.length);
                return content;
            }
        }
        return null;
    }

    private static byte[] toBytes(List<Short> list) {
        byte[] b = new byte[list.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (list.get(i) & 0xFF);
        }
        return b;
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return getIntLE(b, 0);
    }

    private static int getIntLE(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void putIntLE(byte[] b, int off, long v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Link link : new ArrayList<>(links)) {
                try {
                    link.socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
