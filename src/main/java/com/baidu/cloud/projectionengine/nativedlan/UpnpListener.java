/*
 * Receives discovery events; DeviceDescriptionCallback calls OnFoundNewDevice for each new device
 * and OnFinish with the shared device set.
 */
package com.baidu.cloud.projectionengine.nativedlan;

import java.util.HashSet;

import dlna.discovery.DlnaDevice;

public interface UpnpListener {
    void OnStart();

    void OnFoundNewDevice(DlnaDevice device);

    void OnFinish(HashSet<DlnaDevice> devices);

    void OnError(Exception exception);
}
