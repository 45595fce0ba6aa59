/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves:
 * the CIM server's address and the namespace that requests name.
 */
package org.sblim.wbem.cim;

public class CIMNameSpace {

    private final String url;
    private final String nameSpace;

    public CIMNameSpace(String url, String nameSpace) {
        this.url = url;
        this.nameSpace = nameSpace;
    }

    public String getUrl() {
        return url;
    }

    public String getNameSpace() {
        return nameSpace;
    }
}
