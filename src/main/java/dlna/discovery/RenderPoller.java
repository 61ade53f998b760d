/*
 * Each round builds two fresh actions for instance 0 and hands them to render.requester for
 * render.device; the loop ends only when other code writes render.stopped or render.poller.
 */
package dlna.discovery;

import android.util.Log;

import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import org.w3c.dom.Element;

/**
 * Polls the render once per second with GetMediaInfo and GetPositionInfo until render.stopped is
 * set or a newer poller takes the render over.
 */
public class RenderPoller implements Runnable{
    public final ProjectionRender render;

    public RenderPoller( ProjectionRender render ){
        this.render = render;
    }

    @Override
    public void run() {
        // Both conditions are checked only between rounds, so a stop or takeover ends the loop
        // after the current sleep and sends; assigning a new poller to render.poller retires this
        // one without touching stopped.
        while ( !render.stopped && render.poller == this ) {
            try {
                // Sleeping first means the first queries go out one second after run starts.
                Thread.sleep( 1000 );
                Log.i( "ProjectionRender", "timer and timer again" );
                if (render != null) {
                    /*
                    * <InstanceID>0</InstanceID>
                    * */
                    UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_GETMEDIAINFO );
                    Element instanceId = action.document.createElement("InstanceID");
                    instanceId.setTextContent("0");
                    action.root.appendChild(instanceId);

                    // 发送动作
                    if ( render.requester != null) {
                        render.requester.send(action, render.device);
                    }
                }

                if (render != null) {
                    UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_GETCURPOSINFO );
                    Element instanceId = action.document.createElement("InstanceID");
                    instanceId.setTextContent("0");
                    action.root.appendChild(instanceId);

                    // 发送动作
                    if ( render.requester != null) {
                        render.requester.send(action, render.device);
                    }

                }

            }catch ( InterruptedException e ){
                throw new RuntimeException(e);
            }
        }
    }
}
