/*
 * Contract for collectors that turn a request into named string values and tell where and how
 * those values are written.
 */
package com.emc.gs.tools.esxi.grab.accessor;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.util.Map;

public interface Accessor
{
    String END_OF_PROPRS_GROUP_IN_LIST_MARKER = "LINEBREAK#";
    
    Map<String, String> getData(ExecutionRequest executionRequest) throws Exception;
    
    String getOutputFile();
    
    boolean isOutputValuesOnly();
}
