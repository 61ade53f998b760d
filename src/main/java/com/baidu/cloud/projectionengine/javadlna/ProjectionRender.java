/*
 * Keeps one device's playback state and turns its SOAP responses into listener callbacks. The
 * constructor gives messageNotify to a new PostStringRequest, whose responses come back through
 * OnDisposeAction keyed by action name. Position responses update curPos and may set stopped once
 * it reaches duration; media-info responses set duration. Every callback carries index, so
 * listeners can tell renders apart.
 */
package com.baidu.cloud.projectionengine.javadlna;

import android.content.Context;
import android.util.Log;

import dlna.discovery.DlnaDevice;
import dlna.discovery.RenderPoller;

public class ProjectionRender {

    public Context context;
    public DlnaDevice device;
    /**
     * Starts true, so no position polling is expected until setAVTransportURL clears it.
     */
    public boolean stopped = true;
    public volatile RenderPoller poller = null;
    /**
     * duration and curPos are in seconds and stay 0 until their responses are parsed.
     */
    public Integer duration = 0;
    public Integer curPos = 0;
    /**
     * Handle given by ProjectionEngine.distributeProjectionRender and passed back in every
     * listener callback.
     */
    public Integer index = 0;
    public PostStringRequest requester = null;
    public ProjectionRenderListener listener = null;

    /**
     * Routes SOAP responses by action name to the listener, parsing position and duration text
     * into seconds.
     */
    public PostStringRequest.OnMessageNotify messageNotify = new PostStringRequest.OnMessageNotify(){
        @Override
        public void OnDisposeAction(String actionName, boolean result, String message) {
            if(listener!= null) {
                // With no listener the whole response is dropped, so curPos and duration are not
                // updated either.
                switch (actionName) {
                    case UPnpAction.UPNP_ACTION_PLAY:
                        listener.onPlayed(index, result);
                        break;
                    case UPnpAction.UPNP_ACTION_PAUSE:
                        listener.onPaused(index, result);
                        break;
                    case UPnpAction.UPNP_ACTION_STOP:
                        listener.onStoped(index, result);
                        break;
                    case UPnpAction.UPNP_ACTION_SETURL:
                        listener.onSetAVTransportURI(index, result);
                        break;
                    case UPnpAction.UPNP_ACTION_GETCURPOSINFO: {
                        // For "<RelTime>00:01:30</RelTime>" this yields "00:01:30", so curPos
                        // becomes 90.
                        String curPosStr = extractTag(message, "RelTime", "/RelTime");
                        curPos = parseTime(curPosStr);
                        listener.onCurrent(index, curPos);
                        // Reaching the known duration marks playback finished so the poller stops;
                        // duration 0 means unknown and never stops it.
                        if (curPos.intValue() == duration.intValue() && duration > 0) {
                            stopped = true;
                        }
                    }
                        break;
                    case UPnpAction.UPNP_ACTION_GETMEDIAINFO: {
                        String durationStr = extractTag(message, "MediaDuration", "/MediaDuration");
                        // A missing MediaDuration tag yields "" and so duration 0, which turns off
                        // the auto-stop check above.
                        duration = parseTime(durationStr);
                        listener.onDuration(index, duration);
                    }
                    break;
                    default:    //for default answer action
                            Log.i("ProjectionRender", "default answer from  projection destion");
                        break;
                }
            }
        }
    };
    public  interface ProjectionRenderListener{
        void onSetAVTransportURI(int index, boolean result);
        void onPlayed(int index, boolean result);
        void onStoped(int index, boolean result);
        void onPaused(int index, boolean result);
        void onDuration(int index, Integer duration);
        void onCurrent(int index, Integer position);
    }

    /**
     * Returns text between the tags, skipping one character after startToken and one before
     * endToken, i.e. the '>' and '<'. Returns "" if either is absent.
     */
    private static String extractTag(String source, String startToken, String endToken)
    {
        Integer idx_start = source.indexOf(startToken);
        // If startToken is missing, idx_start is -1 and the search starts at 0, but the check
        // below still returns "".
        Integer idx_end = source.indexOf(endToken, idx_start+1);
        if (idx_start==-1 || idx_end==-1)
            return "";
        else
            return source.substring(idx_start+startToken.length() +1, idx_end-1);
    }


    /**
     * Parses "H:MM:SS" to seconds, "00:01:30" giving 90; other shapes give 0, and non-numeric
     * parts throw NumberFormatException.
     */
    private static Integer parseTime( String source)
    {
        Integer retTime = 0;

        String[] timeFormat = source.split("\\:");
        if (timeFormat.length ==3)
        {
            // Integer.valueOf accepts leading zeros, so "08" gives 8; "01:02:05" gives 3600 + 120
            // + 5 = 3725.
            retTime = Integer.valueOf(timeFormat[0])*3600 + Integer.valueOf(timeFormat[1])*60+ Integer.valueOf( timeFormat[2]);
        }
        return retTime;
    }
    public ProjectionRender(Context context, DlnaDevice device, Integer index, ProjectionRenderListener listener)
    {
        this.device = device;
        this.context = context;
        this.index = index;
        this.listener = listener;
        // The messageNotify field initializer has already run before the constructor body, so the
        // requester gets a non-null callback.
        this.requester = new PostStringRequest(this.messageNotify);
    }

}
