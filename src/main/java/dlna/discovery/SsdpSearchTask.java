/*
 * Runs the SSDP search: it sends one M-SEARCH for AVTransport:1 services, then reads replies on
 * discovery.socket until discovery.running turns false. Each reply that starts with an HTTP 200
 * status becomes a DlnaDevice built from the reply text, and its description is fetched
 * asynchronously and handed to DeviceDescriptionCallback, so the loop keeps receiving meanwhile.
 * receive blocks, so clearing running takes effect only after the next datagram; closing
 * discovery.socket makes receive throw, and the catch then ends the task.
 */
package dlna.discovery;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SsdpSearchTask implements Runnable {
    public final UPnPDeviceDiscovery discovery;

    public SsdpSearchTask(UPnPDeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    public void run() {
        discovery.running = true;
        // SSDP发现 Url Service
        final String SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\nMX: 3\r\n\r\n";
        try {
            // Binds local port 7800; if the port is in use, the exception is caught at the end and
            // no search happens.
            discovery.socket = new MulticastSocket( 7800 );
            discovery.socket.setReuseAddress(true);

            //初始化ip地址
            InetAddress group = InetAddress.getByName(System.getProperty("dlna.ssdp.address", "239.255.255.250"));
            if (group.isMulticastAddress()) {
                discovery.socket.joinGroup( group );
            }

            // 构建DatagramPacket
            DatagramPacket packet = new DatagramPacket(SEARCH.getBytes(), SEARCH.length(), group, 1900);

            // 通过UDP广播，发送M-SEARCH搜索请求
            discovery.socket.send(packet);
            // 接收服务端响应,解析返回内容获得location。
            while ( discovery.running ) {
                // Replies longer than 1024 bytes are cut off.
                byte[] buf = new byte[1024];
                DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                discovery.socket.receive(datagramPacket);
                // 这里获取到了响应文本
                String host = datagramPacket.getAddress().toString();
                String recvMsg = new String(datagramPacket.getData());
                // The first 12 characters are compared ignoring case, so "http/1.1 200" also
                // passes.
                String statusCode = recvMsg.substring(0, 12);
                if (statusCode.toUpperCase().equals("HTTP/1.1 200")) {
                    DlnaDevice res = new DlnaDevice(host, recvMsg);
                    final Request request = new Request.Builder().url(res.location).build();
                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue( new DeviceDescriptionCallback(discovery, res));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
