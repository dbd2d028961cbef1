/*
 * Maps each UPnP wire name to a constant and converts between wire text and Java values. Integer
 * types carry an inclusive range that toValue checks. The other types are parsed by kind or keep
 * their text, and toString writes a value back out as wire text.
 */
package miui.upnp.typedef.property;

import miui.upnp.typedef.exception.InvalidDataTypeException;

/**
 * The UPnP data types of state variables. Integers hold Long, real numbers Double, booleans
 * Boolean, everything else its text.
 */
public enum DataType {
    /**
     * Bounds are inclusive and held as long, which fits even UI4's unsigned 32-bit maximum.
     */
    UI1("ui1", 0, 0xFFL),
    UI2("ui2", 0, 0xFFFFL),
    UI4("ui4", 0, 0xFFFFFFFFL),
    I1("i1", Byte.MIN_VALUE, Byte.MAX_VALUE),
    I2("i2", Short.MIN_VALUE, Short.MAX_VALUE),
    I4("i4", Integer.MIN_VALUE, Integer.MAX_VALUE),
    INT("int", Long.MIN_VALUE, Long.MAX_VALUE),
    R4("r4"),
    R8("r8"),
    NUMBER("number"),
    FIXED_14_4("fixed.14.4"),
    FLOAT("float"),
    CHAR("char"),
    STRING("string"),
    DATE("date"),
    DATETIME("dateTime"),
    DATETIME_TZ("dateTime.tz"),
    TIME("time"),
    TIME_TZ("time.tz"),
    BOOLEAN("boolean"),
    BIN_BASE64("bin.base64"),
    BIN_HEX("bin.hex"),
    URI("uri"),
    UUID("uuid");

    private final String name;
    private final boolean integer;
    private final long min;
    private final long max;

    DataType(String name, long min, long max) {
        this.name = name;
        this.integer = true;
        this.min = min;
        this.max = max;
    }

    DataType(String name) {
        this.name = name;
        this.integer = false;
        this.min = 0;
        this.max = 0;
    }

    /**
     * Matches the wire name exactly and case-sensitively, so "dateTime" is found and "datetime"
     * throws.
     */
    public static DataType create(String name) throws InvalidDataTypeException {
        for (DataType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new InvalidDataTypeException("unknown data type: " + name);
    }

    public String getName() {
        return name;
    }

    /**
     * The value of the text, or null when the text is no value of this type.
     */
    public Object toValue(String text) {
        if (text == null) {
            return null;
        }

        try {
            if (integer) {
                // For UI1, " 42 " gives 42L, "256" gives null because it exceeds 255, and "1.5"
                // gives null through NumberFormatException.
                long value = Long.parseLong(text.trim());
                return value < min || value > max ? null : (Object) value;
            }

            switch (this) {
                case R4: case R8: case NUMBER: case FIXED_14_4: case FLOAT:
                    return Double.parseDouble(text.trim());
                case CHAR:
                    // The length is checked on the untrimmed text, so " a" is rejected.
                    return text.length() == 1 ? text : null;
                case BOOLEAN:
                    String b = text.trim().toLowerCase();
                    if (b.equals("1") || b.equals("true") || b.equals("yes")) {
                        return Boolean.TRUE;
                    }
                    if (b.equals("0") || b.equals("false") || b.equals("no")) {
                        return Boolean.FALSE;
                    }
                    return null;
                // The remaining types, such as dates, URIs and binary, are not validated and keep
                // the text as given.
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The wire form of a value; "" for none.
     */
    public String toString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            // Booleans go out as "1" and "0", which toValue reads back.
            return (Boolean) value ? "1" : "0";
        }
        return value.toString();
    }
}
