package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.output.LogFileAccessorNamingStrategy;
import com.vmware.vim25.DiagnosticManagerLogDescriptor;
import com.vmware.vim25.DiagnosticManagerLogHeader;
import com.vmware.vim25.mo.DiagnosticManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiagnosticLog extends AbstractVsphereAccessor
{
    private final Logger LOGGER = Logger.getLogger(DiagnosticLog.class);
    
    /**
     * Assigned at the start of getData and reused by getNextPage, so getNextPage needs getData to
     * have set it first.
     */
    private DiagnosticManager diagMgr;
    
    public DiagnosticLog(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly)
    {
        super(mgr, outputFile, valuesOnly);
        // Overrides the class-name strategy from the base constructor, so every log entry is named
        // under "Logs" by the log-file strategy.
        this.namingStrategy = new LogFileAccessorNamingStrategy("Logs");
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug("Getting properties");
        
        diagMgr = serviceInstance.getDiagnosticManager();
        
        DiagnosticManagerLogDescriptor[] descriptors = diagMgr.queryDescriptions(null);
        
        for (DiagnosticManagerLogDescriptor logDescriptor : descriptors)
        {
            String logKey = logDescriptor.getKey();
            LOGGER.debug("Getting LOG " + logKey + " : " + logDescriptor.getFileName());
            
            // Counter restarts for each log, so only the log key keeps lines of different logs
            // apart in the names.
            int counter = 0;
            
            DiagnosticManagerLogHeader logPage = diagMgr.browseDiagnosticLog(null, logKey, 0, 1000);
            
            while (logPage != null)
            {
                counter = getLogLines(result, logKey, counter, logPage);
                logPage = getNextPage(logPage, logKey);
            }
        }
        
        return result;
    }
    
    private int getLogLines(Map<String, String> result, String logKey, int counter, DiagnosticManagerLogHeader log)
    {
        for (String line : log.getLineText())
        {
            result.put(namingStrategy.format(logKey, counter++), line);
        }
        return counter;
    }
    
    private DiagnosticManagerLogHeader getNextPage(DiagnosticManagerLogHeader log, String logKey) throws Exception
    {
        DiagnosticManagerLogHeader result = null;
        
        int start = log.getLineStart();
        int end = log.getLineEnd();
        // a full page means more lines may follow
        if ((end - start) >= 999)
        {
            LOGGER.debug("Getting next page of " + logKey + " s:" + start + " e:" + end);
            result = diagMgr.browseDiagnosticLog(null, logKey, end + 1, 1000);
        }
        
        return result;
    }
    
}
