/*
 * Holds the state of one SSDP search: the listener for its events, the running flag, the socket
 * and the set of devices found.
 */
package com.baidu.cloud.projectionengine.javadlna;

import android.app.Activity;

import java.net.MulticastSocket;
import java.util.HashSet;

import dlna.discovery.DlnaDevice;

public class UPnPDeviceDiscovery {

   public interface OnDiscoveryListener {
       public void OnStart();
       public void OnFoundNewDevice(DlnaDevice device);
       public void OnFinish(HashSet<DlnaDevice> devices);
       public void OnError(Exception exception);
   }
   public final OnDiscoveryListener listener;
   public boolean running = false;
   public  MulticastSocket socket;

   public final HashSet<DlnaDevice> devices=new HashSet<DlnaDevice>();
   public UPnPDeviceDiscovery(Activity activity,OnDiscoveryListener listener)
   {
      // activity must be non-null, since it is dereferenced here.
      activity.getApplicationContext();
      this.listener=listener;
   }

   /**
    * Clears running and closes socket, which must already be set.
    */
   public void stop()
   {
      running =false;
      socket.close();
   }

}
