/*
 * Builds the XML body of one UPnP control action as a DOM tree. The constructor creates a fresh
 * document and a root element named "u:" plus the action name. Callers append argument elements
 * under root in the order they add them, directly or through addArgument. serviceType starts as
 * AVTransport for every action.
 */
package com.baidu.cloud.projectionengine.javadlna;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UPnpAction {

    public final static String UPNP_ACTION_SETURL = "SetAVTransportURI";
    public final static String UPNP_ACTION_PLAY = "Play";
    public final static String UPNP_ACTION_PAUSE = "Pause";
    public final static String UPNP_ACTION_STOP = "Stop";
    public final static String UPNP_ACTION_GETMEDIAINFO = "GetMediaInfo";
    public final static String UPNP_ACTION_GETCURPOSINFO = "GetPositionInfo";
    public final static String UPNP_ACTION_SETVOLUME = "SetVolume";
    public final static String UPNP_ACTION_GETUVOLUME = "GetVolume";
    public final static String UPNP_ACTION_SEEK = "Seek";

    public enum UPnpServiceType{
        UPnpServiceAVTranspot,
        UPnpServiceRenderingContrl,
    };
    public String name = "";

    public UPnpServiceType serviceType;
    public DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    public DocumentBuilder builder = null;
    public Document document = null;
    public Element root = null;

    public UPnpAction(String name)
    {
        this.name = name;
        serviceType = UPnpServiceType.UPnpServiceAVTranspot;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure surfaces as an unchecked exception, so callers need
            // no checked handling.
            throw(new RuntimeException(e));
        }
        document = builder.newDocument();
        // For example, Play gives a root named u:Play.
        root = document.createElement("u:"+name);
    }

    /**
     * Appends one child named argument holding value, e.g. ("1", "Speed") adds Speed with text 1.
     */
    public void addArgument( String value, String argument)
    {
        Element element = document.createElement( argument );
        element.setTextContent(value);
        root.appendChild(element);
    }
}
