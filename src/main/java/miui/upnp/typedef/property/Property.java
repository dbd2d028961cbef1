/*
 * Pairs a PropertyDefinition with a current value of the kind its DataType produces. The value
 * starts as the parsed default, or null when there is no default or it doesn't parse. setDataValue
 * stores anything unchecked, while setDataValueByString goes through the data type and, unless
 * lenient, the definition's allowed list and range.
 */
package miui.upnp.typedef.property;

import android.os.Parcel;

/**
 * A state variable with its current value.
 */
public class Property {

    private final PropertyDefinition definition;
    private Object value;

    public Property(PropertyDefinition definition) {
        this.definition = definition;
        this.value = definition.getDataType().toValue(definition.getDefaultValue());
    }

    public Property(Parcel in) {
        this(new PropertyDefinition(in));
        // Parcel reading is lenient, so a value sent from the other side is kept even when it
        // falls outside the allowed values or range.
        setDataValueByString(in.readString(), true);
    }

    public void writeToParcel(Parcel out) {
        definition.writeToParcel(out);
        out.writeString(value == null ? null : getCurrentStringValue());
    }

    public PropertyDefinition getDefinition() {
        return definition;
    }

    public Object getCurrentValue() {
        return value;
    }

    public String getCurrentStringValue() {
        return definition.getDataType().toString(value);
    }

    public boolean setDataValue(Object value) {
        this.value = value;
        return true;
    }

    /**
     * Parses the text by the data type. Unless lenient, the value must also lie in the allowed
     * list and range. False leaves the value as it was.
     */
    public boolean setDataValueByString(String text, boolean lenient) {
        Object v = definition.getDataType().toValue(text);
        if (v == null || !(lenient || definition.isAllowed(v))) {
            return false;
        }
        this.value = v;
        return true;
    }
}
