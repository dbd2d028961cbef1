/*
 * Holds one declared state variable: its name, data type, whether it sends events, its default,
 * and its allowed list and range kept as text. Property reads it to build and check values. The
 * package-private parcel methods are called from Property, and they write and read the fields in
 * the same order.
 */
package miui.upnp.typedef.property;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import miui.upnp.typedef.exception.InvalidDataTypeException;

/**
 * A state variable of a service as the SCPD declares it.
 */
public class PropertyDefinition {

    private final String name;
    private final DataType dataType;
    private final boolean sendEvents;
    private final String defaultValue;
    private final List<String> allowedValues;
    private final String minimum;
    private final String maximum;

    public PropertyDefinition(String name, DataType dataType, boolean sendEvents, String defaultValue,
                              List<String> allowedValues, String minimum, String maximum) {
        this.name = name;
        this.dataType = dataType;
        this.sendEvents = sendEvents;
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    PropertyDefinition(Parcel in) {
        this.name = in.readString();
        // The enum constant name travels here, such as "DATETIME", not the wire name "dateTime"
        // that DataType.create takes.
        this.dataType = DataType.valueOf(in.readString());
        this.sendEvents = in.readInt() != 0;
        this.defaultValue = in.readString();
        this.allowedValues = new ArrayList<>();
        in.readStringList(allowedValues);
        this.minimum = in.readString();
        this.maximum = in.readString();
    }

    void writeToParcel(Parcel out) {
        out.writeString(name);
        out.writeString(dataType.name());
        out.writeInt(sendEvents ? 1 : 0);
        out.writeString(defaultValue);
        out.writeStringList(allowedValues);
        out.writeString(minimum);
        out.writeString(maximum);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isSendEvents() {
        return sendEvents;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    /**
     * Whether the value lies in the allowed list and range, where the SCPD gives them.
     */
    boolean isAllowed(Object value) {
        // The list holds wire text, so the value is compared in its wire form: with allowed values
        // "Play" and "Stop", "Pause" fails.
        if (!allowedValues.isEmpty() && !allowedValues.contains(dataType.toString(value))) {
            return false;
        }
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            // Bounds are parsed on each call and compared as doubles, both inclusive: minimum "0"
            // and maximum "100" reject 150L and accept 100L. A missing bound leaves that side
            // open, and values that aren't numbers skip the range check.
            return (minimum == null || v >= Double.parseDouble(minimum))
                    && (maximum == null || v <= Double.parseDouble(maximum));
        }
        return true;
    }
}
