/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * a named property or key binding and its value.
 */
package org.sblim.wbem.cim;

public class CIMProperty {

    private final String name;
    private final CIMValue value;

    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value, or null for a property sent without one
     */
    public CIMValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
