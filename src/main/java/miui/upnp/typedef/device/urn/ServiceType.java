/*
 * Restricts Urn to the service kind. create reuses Urn.split and rejects a well-formed device
 * type, so "urn:schemas-upnp-org:device:MediaRenderer:1" gives null.
 */
package miui.upnp.typedef.device.urn;

/**
 * The type of a service, "urn:domain:service:name:version".
 */
public class ServiceType extends Urn {

    private ServiceType(String domain, String name, String version) {
        super(domain, SERVICE, name, version);
    }

    /**
     * Parses the printed form; null when it isn't a service type.
     */
    public static ServiceType create(String urn) {
        String[] parts = split(urn);
        return parts == null || !parts[2].equals(SERVICE) ? null : new ServiceType(parts[1], parts[3], parts[4]);
    }
}
