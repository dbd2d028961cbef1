/*
 * An immutable triple of argument name, IN or OUT direction, and the name of the state variable
 * that holds its value. Action writes these three strings to a Parcel.
 */
package miui.upnp.typedef.device;

/**
 * An argument of an action; its value lives in the related state variable.
 */
public class Argument {

    public enum Direction {
        IN,
        OUT,
    }

    private final String name;
    private final Direction direction;
    /**
     * A key into the property map of a Service or an ActionInfo.
     */
    private final String relatedProperty;

    public Argument(String name, Direction direction, String relatedProperty) {
        this.name = name;
        this.direction = direction;
        this.relatedProperty = relatedProperty;
    }

    public String getName() {
        return name;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getRelatedProperty() {
        return relatedProperty;
    }
}
