/*
 * Copies ten fields of the host's product description, the AboutInfo from its configuration, into
 * a map in alphabetical order of their keys, each formatted by namingStrategy without an index. It
 * reads the same source as ProductConfigInfo but adds Name and Vendor, leaves out the API type and
 * uses its own key names.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.AboutInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProductInfo extends AbstractVsphereAccessor {

    /**
     * Each public constant is the literal key text in the output, so changing a value changes what
     * readers of the output see.
     */
    public static final String VERSION = "Version";

    public static final String VENDOR = "Vendor";

    public static final String PRODUCT_LINE_ID = "ProductLineId";

    public static final String OS_TYPR = "OsTypr";

    public static final String NAME = "Name";

    public static final String LICENSE_PRODUCT_VERSION = "LicenseProductVersion";

    public static final String LICENCE_PRODUCT_NAME = "LicenceProductName";

    public static final String FULL_NAME = "FullName";

    public static final String BUILD = "Build";

    public static final String API_VERSION = "ApiVersion";

    private final Logger LOGGER = Logger.getLogger(ProductInfo.class);

    public ProductInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting product info");
        // Neither getConfig nor getProduct is checked for null, so a missing one throws
        // NullPointerException; unset fields are stored as null.
        AboutInfo aboutInfo = host.getConfig().getProduct();
        result.put(namingStrategy.format(API_VERSION), aboutInfo.getApiVersion());
        result.put(namingStrategy.format(BUILD), aboutInfo.getBuild());
        result.put(namingStrategy.format(FULL_NAME), aboutInfo.getFullName());
        result.put(namingStrategy.format(LICENCE_PRODUCT_NAME), aboutInfo.getLicenseProductName());
        result.put(namingStrategy.format(LICENSE_PRODUCT_VERSION), aboutInfo.getLicenseProductVersion());
        result.put(namingStrategy.format(NAME), aboutInfo.getName());
        result.put(namingStrategy.format(OS_TYPR), aboutInfo.getOsType());
        result.put(namingStrategy.format(PRODUCT_LINE_ID), aboutInfo.getProductLineId());
        result.put(namingStrategy.format(VENDOR), aboutInfo.getVendor());
        result.put(namingStrategy.format(VERSION), aboutInfo.getVersion());
        return result;
    }
}
