/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * a value as its text, or a CIMObjectPath for a reference.
 */
package org.sblim.wbem.cim;

public class CIMValue {

    private final Object value;
    private final boolean string;

    /**
     * @param string whether the CIM type is string, which toString renders in double quotes
     */
    public CIMValue(Object value, boolean string) {
        this.value = value;
        this.string = string;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return string ? "\"" + value + "\"" : String.valueOf(value);
    }
}
