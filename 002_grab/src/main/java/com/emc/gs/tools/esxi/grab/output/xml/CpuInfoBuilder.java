/*
 * Fills the host/cpuInfo section of the shared document from the CPU entries in the data map, one
 * leaf per field. A path given a null value is still created and holds the Not-Available
 * placeholder.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class CpuInfoBuilder extends NodeBuilder {

	public CpuInfoBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		// doc root
		Element root = doc.getRootElement();

		build(root, getField("CpuInfo", "CPUPackages"),
				"host/cpuInfo/cpus/physical");
		build(root, null, "host/cpuInfo/cpus/logical");
		build(root, getField("CpuInfo", "CPUCores"), "host/cpuInfo/cpus/cores");

		// Model, speed and vendor are read at index 0 only, so only the first CPU entry's values
		// appear.
		build(root, getField("CpuInfo", "Description", 0),
				"host/cpuInfo/cpuModel");
		build(root, null, "host/cpuInfo/cache");
		build(root, getField("CpuInfo", "Speed", 0), "host/cpuInfo/cpuSpeed");
		build(root, getField("CpuInfo", "Vendor", 0), "host/cpuInfo/vendor");
		build(root, null, "host/cpuInfo/bogoMips");

	}

}
