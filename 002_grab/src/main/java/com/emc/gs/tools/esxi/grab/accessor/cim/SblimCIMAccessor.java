/*
 * Reads every instance of the configured CIM class on one host and flattens them into an ordered
 * map from formatted property names to string values. getData builds a fresh client through
 * CimClientBuilder and enumerates the instances. Each property name is formatted with the instance
 * index, and a marker key ending in that index closes the instance's group. A property name may
 * carry a dot, as root.key; the root property then holds an object path, and the named key of that
 * path is read instead.
 */
package com.emc.gs.tools.esxi.grab.accessor.cim;

import com.emc.gs.tools.esxi.grab.accessor.Accessor;
import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.config.XmlAccessorConfigDetails;
import com.emc.gs.tools.esxi.grab.output.AccessorNamingStrategy;
import com.emc.gs.tools.esxi.grab.output.VsphereAccessorNamingStrategy;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.sblim.wbem.cim.CIMObject;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMProperty;
import org.sblim.wbem.client.CIMClient;

public class SblimCIMAccessor implements Accessor
{
    private static final Logger LOGGER = Logger.getLogger(SblimCIMAccessor.class);
    
    private String outputFile;
    private String cimClass;
    private String cimNameSpace;
    /**
     * Property names from the config, each plain or dotted; their order sets the insertion order
     * inside each instance's group.
     */
    private String[] cimPropNames;
    protected AccessorNamingStrategy namingStrategy;
    
    private String user;
    private String password;
    private String host;
    
    /**
     * One builder per accessor; it holds the SDK session from getCimClient until closeConnection
     * is called.
     */
    private CimClientBuilder cimClientBuilder = new CimClientBuilder();
    
    public SblimCIMAccessor(String host, String user, String password, XmlAccessorConfigDetails config)
    {
        this.user = user;
        this.password = password;
        this.host = host;
        this.cimClass = config.getCimClass();
        this.cimNameSpace = config.getCimNameSpace();
        // Unlike the vSphere accessors, names are keyed by the CIM class name rather than by this
        // accessor's class name.
        this.namingStrategy = new VsphereAccessorNamingStrategy(cimClass);
        this.cimPropNames = config.getProperties();
        
        this.outputFile = config.getOutputFile();
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        LOGGER.debug("Getting CIM properties:" + cimClass);
        // LinkedHashMap keeps insertion order, so each marker stays after the properties of its
        // instance.
        Map<String, String> result = new LinkedHashMap<String, String>();
        CIMClient cimClient = cimClientBuilder.getCimClient(host, user, password, cimNameSpace);
        try {
            enumerateCIMInstances(cimClient, result);
        } finally {
            cimClient.close();
            cimClientBuilder.closeConnection();
        }
        return result;
    }
    
    private void enumerateCIMInstances(CIMClient cimClient, final Map<String, String> result)
    {
        CIMObjectPath classPath = new CIMObjectPath(cimClass);
        LOGGER.debug("Enumerating instances of " + cimClass);
        long enumerationStart = System.currentTimeMillis();
        Enumeration instances = cimClient.enumerateInstances(classPath);
        long enumerationStop = System.currentTimeMillis();
        // Integer division reports whole seconds, so an enumeration under 1000 ms logs as 0 sec.
        LOGGER.debug("Enumeration completed in: " + (enumerationStop - enumerationStart) / 1000 + " sec.");
        int counter = 0;
        while (instances.hasMoreElements())
        {
            CIMObject instance = (CIMObject)instances.nextElement();
            
            LOGGER.debug(" Found: " + instance);
            
            for (String propName : cimPropNames)
            {
                LOGGER.debug("Getting prop:" + propName);
                
                // Only the part before the first dot is looked up; for "Dev.Id" this asks the
                // instance for property "Dev".
                CIMProperty cimProp = instance.getProperty(getPropRoot(propName));
                // A missing property or a null value adds no entry, so groups can differ in size.
                if (cimProp != null)
                {
                    if (cimProp.getValue() != null)
                        extractValueFromCimProp(result, counter, propName, cimProp);
                }
                
            }
            // Marker for instance 0 is LINEBREAK#0; its null value flags a group boundary rather
            // than data.
            result.put(END_OF_PROPRS_GROUP_IN_LIST_MARKER + counter, null);
            counter++;
        }
    }
    
    private void extractValueFromCimProp(final Map<String, String> result, int counter, String propName, CIMProperty cimProp)
    {
        // currently only level of property nesting is supported and it is
        // extracting the key
        if (isComplexProp(propName) && cimProp.getValue().getValue() instanceof CIMObjectPath)
        {
            CIMObjectPath cv = (CIMObjectPath)cimProp.getValue().getValue();
            CIMProperty val = cv.getKey(getPropKey(propName));
            // If the path has no such key, nothing is stored for this property.
            if (val != null)
                result.put(namingStrategy.format(propName, counter), val.getValue().toString());
        }
        else
        {
            result.put(namingStrategy.format(propName, counter), cimProp.getValue().toString());
        }
    }
    
    /**
     * Returns the text after the first dot, so "a.b.c" yields "b.c"; a name with no dot comes back
     * unchanged.
     */
    protected String getPropKey(String propName)
    {
        if (propName.contains("."))
        {
            return propName.substring(propName.indexOf(".") + 1);
        }
        
        return propName;
    }
    
    private boolean isComplexProp(String propName)
    {
        return propName.contains(".");
    }
    
    /**
     * Returns the text before the first dot, so "a.b.c" yields "a"; a name with no dot comes back
     * unchanged.
     */
    protected String getPropRoot(String propName)
    {
        if (propName.contains("."))
        {
            return propName.substring(0, propName.indexOf("."));
        }
        
        return propName;
    }
    
    @Override
    public String getOutputFile()
    {
        return outputFile;
    }
    
    @Override
    public boolean isOutputValuesOnly()
    {
        // CIM output always writes names alongside values.
        return false;
    }
    
    public String getCimClass()
    {
        return cimClass;
    }
    
}
