/*
 * A mutable holder that a parse fills or a caller builds through the two-argument constructor,
 * with every field null until set. The type can be set but has no getter, so nothing here reads it
 * back.
 */
package miui.upnp.runtime.lan.common.soap;

/**
 * One argument element of a SOAP action: its name, its text as it stands and the type attribute
 * that a request may carry.
 */
public class SoapArgument {
    private String name = null;
    private String value = null;
    private SoapArgumentType type = null;

    public SoapArgument() {
    }

    public SoapArgument(String name, String value) {
        setName(name);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(SoapArgumentType type) {
        this.type = type;
    }
}
