/*
 * Describes one CIM query: namespace, class, which properties to read, the output file, an
 * optional class name and a flag for writing values only. The four-argument constructor leaves
 * className null and outputValuesOnly false, while the six-argument one sets every field. The
 * properties array is stored and returned as the same reference.
 */
package com.emc.gs.tools.esxi.grab.config;

public class XmlAccessorConfigDetails {

    private String cimNameSpace;
    private String cimClass;
    private String className;
    private String[] properties;
    private String outputFile;
    private boolean outputValuesOnly;

    public XmlAccessorConfigDetails(String nameSpace, String cimClass, String outputFile, String[] props) {
        this.cimNameSpace = nameSpace;
        this.cimClass = cimClass;
        this.outputFile = outputFile;
        this.properties = props;
    }

    /**
     * Sets the flag through setOutputValuesOnly rather than by direct assignment, unlike the other
     * fields.
     */
    public XmlAccessorConfigDetails(String className, String cimNamespace, String cimClass, String outputFile,
            String[] props, boolean valuesOnly) {
        this.className = className;
        this.cimNameSpace = cimNamespace;
        this.cimClass = cimClass;
        this.outputFile = outputFile;
        this.properties = props;
        setOutputValuesOnly(valuesOnly);
    }

    public String getCimNameSpace() {
        return cimNameSpace;
    }

    public void setCimNameSpace(String nameSpace) {
        this.cimNameSpace = nameSpace;
    }

    public String getCimClass() {
        return cimClass;
    }

    public void setCimClass(String cimClass) {
        this.cimClass = cimClass;
    }

    public String[] getProperties() {
        return properties;
    }

    public void setProperties(String[] properties) {
        this.properties = properties;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setOutputValuesOnly(boolean outputValuesOnly) {
        this.outputValuesOnly = outputValuesOnly;
    }

    public boolean getOutputValuesOnly() {
        return outputValuesOnly;
    }
}
