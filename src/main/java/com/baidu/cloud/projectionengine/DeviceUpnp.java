package com.baidu.cloud.projectionengine;

/**
 * Value holder handed to Devicelistener callbacks; built from a discovered DlnaDevice and matched
 * back to it by uuid.
 */
public class DeviceUpnp {
    public  String uuid = null;
    public String friendlName;
    public String URLHeader;
    public String location;
    public String modelName;

    public String getLocation() {
        return  location;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFriendlName() {return friendlName;}

    public DeviceUpnp(String uuid, String friendlName, String modelName)
    {
        this.uuid = uuid;
        this.friendlName = friendlName;
        this.modelName = modelName;
    }

    public interface Devicelistener{
         public void OnAddDevice( DeviceUpnp device);
         public void OnRemoveDevice( DeviceUpnp device);
    }
}
