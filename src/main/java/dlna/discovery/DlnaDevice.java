/*
 * Holds one renderer answer from an SSDP search. The constructor keeps only the description
 * location and the device uuid from the reply's headers. The remaining public fields are plain
 * data filled in once the description is read, and serviceInfo holds the one service kept for the
 * device.
 */
package dlna.discovery;

/**
 * A media renderer found by the SSDP search: built from the raw reply, then filled in from its
 * device description.
 */
public class DlnaDevice {
    public String location;
    public String uuid;

    public String deviceType;
    public String presentationUrl;
    public String friendlyName;
    public String modelName;
    public String modelNumber;
    public String manufacturer;
    public String manufacturerUrl;
    public String udn;
    public String modelUrl;
    public String urlBase = "";
    public ServiceInfo serviceInfo;

    /**
     * An inner, non-static class, so each ServiceInfo is created through an existing DlnaDevice
     * instance.
     */
    public class ServiceInfo {
        public final String serviceType;
        public final String serviceId;
        public final String SCPDURL;
        public final String controlUrl;
        public final String eventSubURL;

        public ServiceInfo(String serviceType, String serviceId, String SCPDURL, String controlUrl,
                           String eventSubURL) {
            this.serviceType = serviceType;
            this.serviceId = serviceId;
            this.SCPDURL = SCPDURL;
            this.controlUrl = controlUrl;
            this.eventSubURL = eventSubURL;
        }
    }

    /**
     * Takes LOCATION and the uuid of USN ("uuid:X::urn:...") from the reply's headers, whose
     * names are matched regardless of case. The sender's host is not kept: LOCATION names it.
     */
    public DlnaDevice(String host, String reply) {
        // Trimming drops blank lines around the reply, and the split accepts both CRLF and LF line
        // ends. A status line without a colon is skipped by the check below.
        for (String line : reply.trim().split("\r?\n")) {
            // Only the first colon splits name from value, so a LOCATION value containing colons
            // is kept whole.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("LOCATION")) {
                location = value;
            } else if (name.equalsIgnoreCase("USN")) {
                // For example, "uuid:abc::urn:x" gives start 5 and end 8, so uuid is "abc".
                // Without "::", end is -1 and the rest after "uuid:" is kept. Without "uuid:",
                // start is 0.
                int start = value.indexOf("uuid:");
                int end = value.indexOf("::");
                start = start < 0 ? 0 : start + 5;
                uuid = end < start ? value.substring(start) : value.substring(start, end);
            }
        }
    }
}
