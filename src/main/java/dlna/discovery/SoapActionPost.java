/*
 * Sends one UPnP control action to a device and blocks the running thread until the reply arrives.
 * run() first joins device.urlBase and the AVTransport controlURL into the endpoint, then wraps
 * action.root in a SOAP envelope built in the action's own document, serialises it and posts it
 * with a SOAPAction header. Only a successful reply is passed on, to request.notifier as
 * OnDisposeAction with true and the reply text.
 */
package dlna.discovery;

import android.util.Log;

import com.baidu.cloud.projectionengine.javadlna.PostStringRequest;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Element;

public class SoapActionPost implements Runnable{
    public final UPnpAction action;
    public final DlnaDevice device;
    public final PostStringRequest request;

    public SoapActionPost( PostStringRequest request, UPnpAction action, DlnaDevice device ) {
        this.request = request;
        this.action = action;
        this.device = device;
    }

    @Override
    public void run() {
        // 根据aciton获得控制URL
        String controlURL = "";
        if ( action.serviceType == UPnpAction.UPnpServiceType.UPnpServiceAVTranspot) {
            DlnaDevice.ServiceInfo info = device.serviceInfo;
            String baseUrl = device.urlBase;
            // 在最后添加'/'
            int index = baseUrl.lastIndexOf("/") + 1;
            if ( index != baseUrl.length() ) {
                if ( info.controlUrl.indexOf("/") != 0 ) {
                    controlURL = baseUrl + "/" + info.controlUrl;
                } else {
                    controlURL = baseUrl + info.controlUrl;
                }
            } else {            // index == baseUrl.length
                if ( info.controlUrl.indexOf("/") != 0 ) {
                    controlURL = baseUrl + info.controlUrl;
                } else {
                    controlURL = baseUrl.substring(0, baseUrl.length() - 1) + info.controlUrl;
                }
            }
        }

        // Wrap the action element in a SOAP envelope
        String serviceType = device.serviceInfo.serviceType;
        Element root = action.document.createElement("s:Envelope");
        root.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        root.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
        // Binds the u prefix to the service type URN for the action's elements.
        root.setAttribute("xmlns:u", serviceType);
        Element soapBody = action.document.createElement("s:Body");
        // appendChild moves action.root out of any earlier parent, so posting changes the action's
        // document.
        soapBody.appendChild(action.root);
        root.appendChild(soapBody);

        // 构建请求体
        String content = null;
        try {
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            DOMSource domSource = new DOMSource(root);
            StringWriter sw = new StringWriter();
            StreamResult xmlResult = new StreamResult(sw);
            transformer.transform(domSource, xmlResult);
            sw.flush();
            content = sw.toString();
        } catch (Exception e) {
            content = "";
            e.printStackTrace();
        }

        Log.i("dlan PostRequest:", content );

        String soapAction = "";
        if ( action.serviceType == UPnpAction.UPnpServiceType.UPnpServiceAVTranspot) {
            // A service type S and action name N give the header value "S#N", including the double
            // quotes.
            soapAction = String.format("\"%s#%s\"", device.serviceInfo.serviceType, action.name);
        }

        Log.i("dlan aciton:", soapAction );

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create( MediaType.parse("text/xml"), content );
        Request httpRequest = new Request.Builder().header("SOAPAction", soapAction)
                .url( controlURL).post( requestBody ).build();

        Response response;
        try {
            // 同步调用并返回响应
            response = client.newCall(httpRequest).execute();
            // A non-2xx reply and any thrown exception are only logged, and the notifier is not
            // called; string() closes the body on success, while the failure path closes the
            // response itself.
            if (response.isSuccessful()){
                String answer = response.body().string();
                Log.e( "PostStringRequest", answer );
                if( this.request.notifier != null) {
                    this.request.notifier.OnDisposeAction(action.name, true, answer);
                }
            }
            else {
                Log.e( "PostStringRequest", response.toString() );
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
