/*
 * Holds an action's name and its arguments in the order added. It writes both to a Parcel, and the
 * Parcel constructor reads them back in the same order.
 */
package miui.upnp.typedef.device;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a service with its arguments in declaration order.
 */
public class Action {

    private final String name;
    private final List<Argument> arguments = new ArrayList<>();

    public Action(String name) {
        this.name = name;
    }

    /**
     * Reads exactly what writeToParcel wrote: the name, the count, then the name, direction and
     * related property of each argument.
     */
    public Action(Parcel in) {
        this(in.readString());
        for (int n = in.readInt(); n > 0; n--) {
            // Direction.valueOf throws if the written direction name is not IN or OUT.
            addArgument(new Argument(in.readString(), Argument.Direction.valueOf(in.readString()), in.readString()));
        }
    }

    public void writeToParcel(Parcel out) {
        out.writeString(name);
        out.writeInt(arguments.size());
        for (Argument argument : arguments) {
            out.writeString(argument.getName());
            out.writeString(argument.getDirection().name());
            out.writeString(argument.getRelatedProperty());
        }
    }

    public String getName() {
        return name;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }
}
