/*
 * Reads the host's product description, the AboutInfo from its configuration, and copies nine of
 * its text fields into a map in a fixed order. Each field goes under a key that namingStrategy
 * formats from one of the constants below, with no index, so each key appears once per call.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.AboutInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProductConfigInfo extends AbstractVsphereAccessor {

    /**
     * These strings are the key names written to output, and they differ from ProductInfo's for
     * the same fields, for example OSFullName here against FullName there.
     */
    public static final String PRODUCT_LINE_ID = "ProductLineId";

    public static final String LICENCE_PRODUCT_VERSION = "LicenceProductVersion";

    public static final String LICENCE_PRODUCT_NAME = "LicenceProductName";

    public static final String API_VERSION = "ApiVersion";

    public static final String API_TYPE = "ApiType";

    public static final String OSBUILD = "OSbuild";

    public static final String OSVERSION = "OSversion";

    public static final String OS_TYPE = "OsType";

    public static final String OSFULL_NAME = "OSFullName";

    private final Logger LOGGER = Logger.getLogger(ProductConfigInfo.class);

    public ProductConfigInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting product info");
        // If either call returns null, the next line throws NullPointerException and getData
        // returns no map.
        AboutInfo productConfig = host.getConfig().getProduct();
        // Values are copied as returned, so a field the host leaves unset is stored as null under
        // its key.
        result.put(namingStrategy.format(OSFULL_NAME), productConfig.getFullName());
        result.put(namingStrategy.format(OS_TYPE), productConfig.getOsType());
        result.put(namingStrategy.format(OSVERSION), productConfig.getVersion());
        result.put(namingStrategy.format(OSBUILD), productConfig.getBuild());
        result.put(namingStrategy.format(API_TYPE), productConfig.getApiType());
        result.put(namingStrategy.format(API_VERSION), productConfig.getApiVersion());
        result.put(namingStrategy.format(LICENCE_PRODUCT_NAME), productConfig.getLicenseProductName());
        result.put(namingStrategy.format(LICENCE_PRODUCT_VERSION), productConfig.getLicenseProductVersion());
        result.put(namingStrategy.format(PRODUCT_LINE_ID), productConfig.getProductLineId());
        return result;
    }

}
