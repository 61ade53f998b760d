/*
 * Runs on the HTTP client's callback thread when a description request made during the SSDP search
 * completes, and fills the given DlnaDevice in place from the XML. A service is read only when the
 * document holds exactly one serviceList element. If the device ends up with an AVTransport
 * service and its UDN is not yet in discovery.devices, it is added under that set's lock. The
 * listener is then told twice: OnFoundNewDevice runs directly on the HTTP thread, and OnFinish
 * runs later on the TaskScheduler executor with the whole shared set.
 */
package dlna.discovery;

import android.util.Log;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a fetched device description into the DlnaDevice, fills in urlBase when it is empty, and
 * reports the device once per UDN if it offers AVTransport. An error reply or a description that
 * does not parse skips the device.
 */
public class DeviceDescriptionCallback implements Callback
{
    /**
     * The object this callback fills in place; the same instance is added to discovery.devices and
     * handed to the listener.
     */
    public final DlnaDevice device;
    /**
     * Supplies the shared devices set and the listener that new devices are reported to.
     */
    public final UPnPDeviceDiscovery discovery;

    public DeviceDescriptionCallback(UPnPDeviceDiscovery discovery, DlnaDevice device ) {
        this.discovery = discovery;
        this.device = device;
    }

    /**
     * A transport failure such as a refused connection or timeout is only logged, so this device
     * is never reported.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("OKhttp3", "error:" + e.toString() );
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read in full before the status check; ResponseBody.string() reads and closes
        // it, so neither path needs a separate close.
        String body = response.body().string();
        boolean isSuccessful = response.isSuccessful();
        // A non-2xx status drops the device without parsing.
        if (!isSuccessful) {
            Log.e("OKhttp3", "error:" + response);
            return;
        }
        try {
            if ( device != null ) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Device descriptions come from the network; keep external entities out.
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // The parser does not support these features.
                }
                // getBytes() encodes with the platform default charset; a SAXException from
                // malformed XML is caught at the end and skips the device.
                Document document = factory.newDocumentBuilder().parse( new ByteArrayInputStream( body.getBytes()));
                NodeList nodes = document.getElementsByTagName("device");
                // Only the first device element in document order is read, which is the outer
                // device when embedded devices are nested inside it; getChildNodes gives direct
                // children only, so fields of embedded devices are not read.
                if ( nodes.getLength() > 0 ) {
                    Node container = nodes.item(0);
                    NodeList deviceInfo = container.getChildNodes();
                    for( int i = 0; i < deviceInfo.getLength(); i ++ ) {
                        Node node = deviceInfo.item(i);
                        // Whitespace text nodes between elements have names such as #text and
                        // match no case; tag names are compared exactly and case-sensitively.
                        switch ( node.getNodeName() ) {
                            case "deviceType":
                                this.device.deviceType = node.getTextContent();
                                break;
                            case "presentationURL":
                                this.device.presentationUrl = node.getTextContent();
                                break;
                            case "friendlyName":
                                this.device.friendlyName = node.getTextContent();
                                break;
                            case "modelName":
                                this.device.modelName = node.getTextContent();
                                break;
                            case "modelNumber":
                                this.device.modelNumber = node.getTextContent();
                                break;
                            case "manufacturer":
                                this.device.manufacturer = node.getTextContent();
                                break;
                            case "manufacturerURL":
                                this.device.manufacturerUrl = node.getTextContent();
                                break;
                            case "UDN":
                                this.device.udn = node.getTextContent();
                                break;
                            case "modelURL":
                                this.device.modelUrl = node.getTextContent();
                                break;
                            case "UID":
                                break;
                        }
                    }
                }

                NodeList urlBase = document.getElementsByTagName("URLBase");
                // The first URLBase anywhere in the document wins; when there is none, item(0) is
                // null and urlBase keeps its earlier value.
                if ( urlBase != null ) {
                    Node n= urlBase.item(0);
                    if (n != null) {
                        this.device.urlBase = n.getTextContent();
                    }
                }

                // 获取服务列表，如果只有一个
                nodes = document.getElementsByTagName("serviceList");
                NodeList serviceList = null;
                // With zero or several serviceList elements, for example when an embedded device
                // carries its own list, serviceList stays null, no service is read and the device
                // is never reported.
                if ( nodes.getLength() == 1) {
                    Node container = nodes.item(0);
                    serviceList = container.getChildNodes();
                }

                if (serviceList != null) {
                    for (int i = 0; i < serviceList.getLength(); i++) {
                        Node item = serviceList.item( i );
                        NodeList serviceInfoMeta = item.getChildNodes();
                        String serviceType = "", serviceId = "", controlUrl = "",
                                SCPDURL = "", eventSubURL = "";
                        for ( int j = 0; j < serviceInfoMeta.getLength(); j++ ) {
                            Node node = serviceInfoMeta.item(j);
                            switch ( node.getNodeName() ) {
                                case "serviceType":
                                    serviceType = node.getTextContent();
                                    break;
                                case "serviceId":
                                    serviceId = node.getTextContent();
                                    break;
                                case "SCPDURL":
                                    SCPDURL = node.getTextContent();
                                    break;
                                case "controlURL":
                                    controlUrl = node.getTextContent();
                                    break;
                                case "eventSubURL":
                                    eventSubURL = node.getTextContent();
                                    break;
                            }
                        }
                        // Only the exact AVTransport:1 type is taken, and the break keeps the
                        // first such service if several are listed.
                        if (serviceType.equals("urn:schemas-upnp-org:service:AVTransport:1")) {
                            this.device.serviceInfo = this.device.new ServiceInfo(serviceType, serviceId,
                                    SCPDURL, controlUrl, eventSubURL);
                            break;
                        }
                    }
                }
            }
            if ( device.urlBase.isEmpty() ) {
                URL url = null;
                try {
                    url = new URL(device.location);
                    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();    // 获取端口号
                    System.err.println("端口号：" + port);
                    String host = url.getHost();
                    System.err.println("host：" + host);
                    String filePath = url.getPath();
                    System.err.println("远程路径：" + filePath);
                    device.urlBase = "http://" + host + ":" + port + "/";
                } catch (MalformedURLException e) {
                    // A location that does not parse as a URL leaves onResponse as an unchecked
                    // exception, because the catch below covers only parser and IO exceptions.
                    throw new RuntimeException(e);
                }
            }

            // serviceInfo is set by the loop above only for a device with an AVTransport service.
            // The set is shared by the HTTP threads of all replies, so check and add hold its lock.
            if ( this.device.serviceInfo != null && this.device.serviceInfo.serviceType.equals("urn:schemas-upnp-org:service:AVTransport:1") ) {
                synchronized (discovery.devices) {
                    boolean isNew = true; // 新设备上报
                    Iterator<DlnaDevice> it = discovery.devices.iterator();
                    while (it.hasNext()) {
                        DlnaDevice src = it.next();
                        Log.i("UPnPDeviceDiscovery", "src:" + src.udn + " dest: " + device.udn);
                        // Identity is the UDN string; the scan runs under the lock, so when two
                        // replies for one device arrive on different threads, only one of them
                        // finds no match and is reported.
                        if ( src.udn.equals(device.udn) ) {
                            isNew = false;
                            break;
                        }
                    }

                    if (isNew) {
                        // The listener runs on this HTTP thread while the set's lock is held, and
                        // before the device is in the set.
                        discovery.listener.OnFoundNewDevice(this.device);
                        discovery.devices.add( this.device );
                        // OnFinish is queued after each new device, not once at the end, and
                        // receives the live shared set, so it may also see devices added after
                        // this one.
                        ScheduledExecutorService executor = TaskScheduler.getInstance().executor;
                        if (executor != null) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    discovery.listener.OnFinish(discovery.devices);
                                }
                            });
                        }
                    }
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }
}
