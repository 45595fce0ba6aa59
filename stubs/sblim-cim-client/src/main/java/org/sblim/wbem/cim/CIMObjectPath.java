/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * a class name and, for an instance path, its key bindings.
 */
package org.sblim.wbem.cim;

import java.util.LinkedHashMap;
import java.util.Map;

public class CIMObjectPath {

    private final String objectName;
    private final Map<String, CIMProperty> keys = new LinkedHashMap<String, CIMProperty>();

    public CIMObjectPath(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void addKey(String name, CIMValue value) {
        keys.put(name, new CIMProperty(name, value));
    }

    /**
     * @return the key binding of that name, or null
     */
    public CIMProperty getKey(String name) {
        return keys.get(name);
    }

    @Override
    public String toString() {
        return objectName + keys.values();
    }
}
