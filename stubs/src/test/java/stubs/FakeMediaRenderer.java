package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a DLNA media renderer, on this machine only: answers an SSDP M-SEARCH for
 * AVTransport on 127.0.0.1:1900 (twice, a second apart, as devices repeat UDP replies),
 * serves its description over HTTP and keeps real transport state for the SOAP actions posted
 * to its control URL.
 */
public class FakeMediaRenderer implements Closeable {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    public final String udn = "uuid:" + UUID.randomUUID();
    private final int durationSeconds;
    private final HttpServer http;
    private final DatagramSocket ssdp;

    public volatile String uri = "";
    public volatile String transportState = "NO_MEDIA_PRESENT";
    public volatile int volume = 50;
    private long positionMs;
    private long playingSince;

    public FakeMediaRenderer(int durationSeconds, String controlUrl) throws IOException {
        this.durationSeconds = durationSeconds;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/description.xml", ex -> reply(ex, description(controlUrl)));
        http.createContext("/" + controlUrl.replaceAll("^/+|/+$", ""), this::control);
        http.start();
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress("127.0.0.1", 1900));
        Thread responder = new Thread(this::answerSearches, "ssdp-responder");
        responder.setDaemon(true);
        responder.start();
    }

    public String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    public synchronized int positionSeconds() {
        long ms = positionMs + ("PLAYING".equals(transportState) ? System.currentTimeMillis() - playingSince : 0);
        return (int) Math.min(durationSeconds, ms / 1000);
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                ssdp.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH") || !text.contains(AV_TRANSPORT)) {
                    continue;
                }
                // UPnP search replies also require EXT and SERVER headers; this sends neither.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location()
                        + "\r\nST: " + AV_TRANSPORT + "\r\nUSN: " + udn + "::" + AV_TRANSPORT + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < 2; i++) {
                    ssdp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private String description(String controlUrl) {
        // A UPnP MediaRenderer also lists RenderingControl and ConnectionManager; this lists only
        // AVTransport and serves nothing at its SCPDURL.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Test Renderer</friendlyName><modelName>FakeRenderer</modelName>"
                + "<UDN>" + udn + "</UDN><serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/avt.xml</SCPDURL>"
                + "<controlURL>" + controlUrl + "</controlURL><eventSubURL>/avt/event</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private void control(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("SOAPAction");
        String action = header.substring(header.indexOf('#') + 1).replace("\"", "");
        Document body;
        try {
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        } catch (Exception e) {
            // UPnP answers a failed action with 500 and a SOAP fault holding an error code; this
            // sends 500 with an empty body.
            ex.sendResponseHeaders(500, -1);
            return;
        }
        String out = "";
        synchronized (this) {
            switch (action) {
                case "SetAVTransportURI":
                    uri = arg(body, "CurrentURI");
                    positionMs = 0;
                    transportState = "STOPPED";
                    break;
                case "Play":
                    if (!"PLAYING".equals(transportState)) {
                        playingSince = System.currentTimeMillis();
                        transportState = "PLAYING";
                    }
                    break;
                case "Pause":
                    positionMs = positionSeconds() * 1000L;
                    transportState = "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    positionMs = 0;
                    transportState = "STOPPED";
                    break;
                case "Seek":
                    String[] t = arg(body, "Target").split(":");
                    positionMs = (Integer.parseInt(t[0]) * 3600L + Integer.parseInt(t[1]) * 60L
                            + Integer.parseInt(t[2])) * 1000L;
                    playingSince = System.currentTimeMillis();
                    break;
                case "GetMediaInfo":
                    out = "<MediaDuration>" + clock(durationSeconds) + "</MediaDuration>";
                    break;
                // UPnP GetPositionInfo also returns Track, TrackDuration, TrackURI and AbsTime;
                // this gives only RelTime, as GetMediaInfo gives only MediaDuration.
                case "GetPositionInfo":
                    out = "<RelTime>" + clock(positionSeconds()) + "</RelTime>";
                    break;
                // Volume actions belong to RenderingControl at its own control URL; here
                // AVTransport's URL takes them and answers in its namespace.
                case "SetVolume":
                    if (body.getElementsByTagName("Channel").getLength() == 0) {
                        ex.sendResponseHeaders(500, -1);
                        return;
                    }
                    volume = Integer.parseInt(arg(body, "DesiredVolume"));
                    break;
                case "GetVolume":
                    out = "<CurrentVolume>" + volume + "</CurrentVolume>";
                    break;
                default:
                    ex.sendResponseHeaders(500, -1);
                    return;
            }
        }
        reply(ex, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">" + out
                + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private static String arg(Document body, String name) {
        return body.getElementsByTagName(name).item(0).getTextContent();
    }

    private static String clock(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
