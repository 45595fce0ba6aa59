/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * one instance returned by an enumeration, with its properties by name.
 */
package org.sblim.wbem.cim;

import java.util.LinkedHashMap;
import java.util.Map;

public class CIMObject {

    private final String className;
    private final Map<String, CIMProperty> properties = new LinkedHashMap<String, CIMProperty>();

    public CIMObject(String className) {
        this.className = className;
    }

    public void addProperty(CIMProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * @return the property of that name, or null when the instance has none
     */
    public CIMProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return className + properties.values();
    }
}
