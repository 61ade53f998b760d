/*
 * Queues a UPnP action for a device: send wraps it, together with this request, in a
 * SoapActionPost and submits that to TaskScheduler's shared executor. The notifier set at
 * construction receives each action's name, outcome and message.
 */
package com.baidu.cloud.projectionengine.javadlna;

import dlna.discovery.TaskScheduler;
import dlna.discovery.SoapActionPost;
import dlna.discovery.DlnaDevice;

public class PostStringRequest {

    public OnMessageNotify notifier = null;

    public enum MESSAGE_RESULT
    {
        MESSAGE_SUCCESS,
        MESSAGE_FAILED,
    };

    public interface OnMessageNotify
    {
        public void OnDisposeAction(String actionName, boolean result, String message);
    }
    public PostStringRequest( OnMessageNotify callback)
    {
        notifier = callback;
    }

    public void send( UPnpAction action, DlnaDevice device)
    {
        TaskScheduler tsch = TaskScheduler.getInstance();
        SoapActionPost actionPoster = new SoapActionPost( this, action, device);
        if (tsch!= null)
        {
            // With no executor the action is dropped without error.
            if (TaskScheduler.executor != null)
                TaskScheduler.executor.execute(actionPoster);
        }
        else
            throw new NullPointerException();

    }
}
