/*
 * Singleton facade that finds DLNA renderers and drives playback on them.
 * setUpnpDeviceServerListener stores the context and listener and initialises the license.
 * searchDeviceBegin checks the license, then starts an SSDP search; found devices go into
 * arrayInerUpnpDevice and out to the listener as DeviceUpnp values. distributeProjectionRender
 * turns a DeviceUpnp back into a ProjectionRender under an integer handle. Each control method
 * looks that handle up, builds a UPnpAction and hands it to the render's requester, so calls must
 * go in this order: listener, search, distribute, then control.
 */
package com.baidu.cloud.projectionengine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import dlna.preload.SchedulerPreloader;
import dlna.discovery.TaskScheduler;
import dlna.discovery.RenderPoller;
import dlna.discovery.SsdpSearchTask;
import dlna.discovery.DlnaDevice;

import org.w3c.dom.Element;

public class ProjectionEngine {
    public static final String TAG = "ProjectionEngine";
    public static final String  Version ="1.0.0";

    /**
     * Also gates recording: found devices are kept only while this is non-null.
     */
    public DeviceUpnp.Devicelistener devicelistener = null;
    public static ProjectionEngine instance = null;
    public Context mContext = null;
    /**
     * Both maps are keyed by the handle from distributeProjectionRender and are plain HashMaps
     * with no lock, unlike the device list.
     */
    public HashMap<Integer, ProjectionRender.ProjectionRenderListener> listenerRenderHashMap = new HashMap<>();
    public HashMap<Integer, ProjectionRender> projectionRenderHashMap = new HashMap<>();
    /**
     * Next handle to hand out; it only grows.
     */
    public Integer renderIndex = 0;
    /**
     * Discovered devices in arrival order, guarded by their own monitor because discovery
     * callbacks add to the list from another thread; this class only adds entries.
     */
    public final ArrayList<DlnaDevice> arrayInerUpnpDevice = new ArrayList<DlnaDevice>();
    public static TaskScheduler serialSchedule = null;
    /**
     * Walks the ContextWrapper chain recursively to the first Activity; an application context or
     * any other non-wrapper yields null.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }


    /**
     * Read when setUpnpDeviceServerListener runs, so setLicenseID must be called before it.
     */
    public static String mLicenseID = null;
    public SchedulerPreloader upnpServer=null;

    public enum EngineType
    {
        JAVADLNA,
        NATIVEDLNA
    };
    public EngineType engineType = EngineType.JAVADLNA;
    /**
     * Lazily creates the singleton and the shared scheduler; synchronized so two first callers
     * cannot both construct one.
     */
    public static  synchronized ProjectionEngine getInstance()
    {
        if (null == instance )
        {
            instance = new ProjectionEngine();
        }
        if (serialSchedule==null)
        {
            serialSchedule = new TaskScheduler();
        }
        return instance;
    }

    public UPnPDeviceDiscovery _upnpDiscovery = null;

    public String getVersion() {
        return  Version;
    }

    /**
     * Must precede searchDeviceBegin, since it supplies the context that discovery and renders use
     * and initialises the license with the ID set so far.
     */
    public void setUpnpDeviceServerListener(Context mContext , DeviceUpnp.Devicelistener deviceServiceListener)
    {
        this.devicelistener = deviceServiceListener;
        this.mContext = mContext;

        // 初始化 licence
        LicenseManager.init(mContext, mLicenseID);
    }


    public void searchDeviceBegin() {
        if(!LicenseManager.isValid()) {
            throw new IllegalStateException("Auth failed, apply license first!");
        }
        if (!LicenseManager.isCastLicenseValid()) {
            throw new IllegalStateException("Current license doesn't support projection!");
        }

        // Any earlier search is stopped before a new one starts, so _upnpDiscovery holds only the
        // latest discovery.
        if (EngineType.JAVADLNA == engineType){
            if (_upnpDiscovery!=null)
                _upnpDiscovery.stop();

            // Null when mContext wraps no Activity, and the UPnPDeviceDiscovery constructor then
            // dereferences it.
            Activity activity = findActivity(this.mContext);
            UPnPDeviceDiscovery.OnDiscoveryListener discoveryListener = new UPnPDeviceDiscovery.OnDiscoveryListener() {
                public void OnStart() {
                    Log.i(TAG, "OnStart");
                }
                public void OnFoundNewDevice(DlnaDevice device) {
                    Log.i(TAG, "OnFoundNewDevice");
                    // Without a listener the device is not recorded either, so
                    // distributeProjectionRender later returns -1 for it.
                    if (devicelistener != null){
                        synchronized (arrayInerUpnpDevice) {
                            arrayInerUpnpDevice.add(device);
                        }
                        // Only uuid, name, model and location are copied; the DlnaDevice itself
                        // stays in the list for the later lookup by uuid.
                        DeviceUpnp deviceUpnp = new DeviceUpnp(device.uuid, device.friendlyName, device.modelName);
                        deviceUpnp.location = device.location;
                        devicelistener.OnAddDevice(deviceUpnp);
                    }
                }
                public void OnFinish(HashSet<DlnaDevice> devices) {

                    Log.i(TAG, "OnFinish");
                }
                public void OnError(Exception e) {
                    Log.i(TAG, "OnError");
                }
            };
            UPnPDeviceDiscovery discover = new UPnPDeviceDiscovery(activity, discoveryListener);
            // The search runs on its own thread; callbacks arrive off the caller's thread, so
            // arrayInerUpnpDevice is only touched under its own lock.
            new Thread(new SsdpSearchTask(discover)).start();
            _upnpDiscovery= discover;
        }else {
            if (_upnpDiscovery!=null)
                _upnpDiscovery.stop();

            // NATIVEDLNA 模式下不创建搜索服务，直接抛出异常
            throw new NullPointerException();
        }

    }

    /**
     * Only stops discovery; the device list keeps what was found, so handles can still be made.
     */
    public void searchDeviceEnd()
    {
        if (EngineType.JAVADLNA == engineType)
        {
            if (null != _upnpDiscovery)
                _upnpDiscovery.stop();
        }
    }

    /**
     * Returns a new handle for a discovered device, or -1 when no device matches its uuid.
     */
    public int distributeProjectionRender( DeviceUpnp device, ProjectionRender.ProjectionRenderListener listener)
    {
        ProjectionRender render = null;
        synchronized (arrayInerUpnpDevice) {
            // Linear search by uuid; Objects.equals makes two null uuids match, and with duplicate
            // uuids the first recorded device wins.
            for( int i = 0; i< arrayInerUpnpDevice.size(); i++)
            {
                if (Objects.equals(device.getUuid(), arrayInerUpnpDevice.get(i).uuid)) {
                    // The render reports its callbacks under the handle returned below.
                    render = new ProjectionRender(this.mContext, arrayInerUpnpDevice.get(i), renderIndex, listener);
                    break;
                }
            }
        }
        if (render == null)
            return -1;
        // The listener is kept in this map as well as inside the render.
        this.listenerRenderHashMap.put(renderIndex, listener);
        projectionRenderHashMap.put(renderIndex, render);
        renderIndex += 1;
        // Handles start at 0 and increase by one per matched device; released handles are never
        // reused.
        return  renderIndex -1;
    }
    /**
     * Drops the render and its listener, and ends its position poller.
     */
    public void releaseProjectionRender(Integer index)
    {
        // An unknown index is ignored.
        ProjectionRender render = projectionRenderHashMap.remove(index);
        if (render != null)
            render.stopped = true;
        listenerRenderHashMap.remove(index);
    }

    /**
     * Sends SetAVTransportURI with empty metadata, then starts a poller thread that reads position
     * while stopped is false; it replaces the render's earlier poller.
     */
    public void setAVTransportURL(Integer index, String URL)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //发送投屏命令
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_SETURL );
            // Arguments are appended in the order the action expects: InstanceID, then CurrentURI,
            // then CurrentURIMetaData.
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            element = action.document.createElement("CurrentURI");
            element.setTextContent(URL);
            action.root.appendChild(element);

            element = action.document.createElement("CurrentURIMetaData");
            String metaData = "";
            element.setTextContent(metaData);
            action.root.appendChild(element);

            // With no requester nothing is sent, but the poller below still starts.
            if(null != render.requester)
                render.requester.send(action, render.device);
            //自动获取position 信息
            render.stopped = false;

            render.poller = new RenderPoller( render);
            new Thread(render.poller).start();
        }
        else
            throw  new NullPointerException();
    }
    /**
     * An unknown handle throws NullPointerException, like the other control methods; a null speed
     * also throws when unboxed below.
     */
    public void play(Integer index, Integer speed)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //发送投屏命令
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_PLAY );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            // Speed is sent as a plain integer string, e.g. 1 becomes "1".
            action.addArgument( String.valueOf(speed.intValue()), "Speed");

            if(null != render.requester)
                render.requester.send(action, render.device);
        }
        else
            throw  new NullPointerException();

    }
    public void pause(Integer index)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //投屏设备暂停
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_PAUSE );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            if(null != render.requester)
                render.requester.send(action, render.device);
        }
        else
            throw  new NullPointerException();
    }

    public void  stop(Integer index)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //投屏设备停止
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_STOP );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            if(null != render.requester)
                render.requester.send(action, render.device);

            // Ends the position poller started by setAVTransportURL; the handle stays mapped, so a
            // later setAVTransportURL can start a new one.
            render.stopped = true;
        }
        else
            throw  new NullPointerException();
    }
    //REL_TIME
    public void seek(Integer index,  Integer pos)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //投屏设备跳转
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_SEEK );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            element = action.document.createElement("Unit");
            element.setTextContent("REL_TIME");
            action.root.appendChild(element);

            // Seconds become H:M:S, e.g. 3725 gives 3725/3600=1, (3725%3600)/60=125/60=2,
            // 3725%60=5, so "01:02:05"; hours above 99 print with more digits.
            String pos_str = String.format("%02d:%02d:%02d", pos/3600, (pos%3600)/60, pos%60);

            element = action.document.createElement("Target");
            element.setTextContent(pos_str);
            action.root.appendChild(element);
            if(null != render.requester)
                render.requester.send(action, render.device);
        }
        else
            throw  new NullPointerException();

    }

    /**
     * index must name a live render; for an unknown index reading the field throws
     * NullPointerException.
     */
    public Integer getDuration(Integer index)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        return render.duration;
    }

    /**
     * Returns the last position held on the render, with the same unknown-index behaviour as
     * getDuration.
     */
    public Integer getCurPos(Integer index)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        return render.curPos;
    }

    public void setVolume(Integer index, Integer volume)
    {
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //投屏设备设置音量
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_SETVOLUME );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            // Volume is set on the Master channel and sent as its decimal string, e.g. 30 becomes
            // "30".
            element = action.document.createElement("Channel");
            element.setTextContent("Master");
            action.root.appendChild(element);


            element = action.document.createElement("DesiredVolume");
            element.setTextContent(String.valueOf(volume));
            action.root.appendChild(element);
            if(null != render.requester)
                render.requester.send(action, render.device);
        }
        else
            throw  new NullPointerException();
    }

    public Integer getVolume(Integer index)
    {
        Integer volumes = 0;
        ProjectionRender  render = projectionRenderHashMap.get(index);
        if (render != null)
        {
            //获取投屏设备音量
            UPnpAction action = new UPnpAction( UPnpAction.UPNP_ACTION_GETUVOLUME );
            Element element = action.document.createElement("InstanceID");
            element.setTextContent("0");
            action.root.appendChild(element);

            element = action.document.createElement("Channel");
            element.setTextContent("Master");
            action.root.appendChild(element);

            if(null != render.requester)
                render.requester.send(action, render.device);
            volumes = 1;
        }
        else
            throw  new NullPointerException();

        return volumes;
    }

    public static void setLicenseID(String LicenseID) {
        mLicenseID = LicenseID;
    }
}
