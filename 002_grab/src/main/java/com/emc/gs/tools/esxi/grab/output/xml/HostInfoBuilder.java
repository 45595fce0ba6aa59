/*
 * Fills host/hostInfo with identity, product, uptime, load, address, model and BIOS values from
 * the data map through the shared build helper. Every path is written, with Not-Available where a
 * lookup misses.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class HostInfoBuilder extends NodeBuilder {

	public HostInfoBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		// doc root
		Element root = doc.getRootElement();

		build(root, getField("SystemInfo", "HostName"),
				"host/hostInfo/hostName");
		build(root, getField("ProductInfo", "ProductLineId"),
				"host/hostInfo/distribution");
		build(root, getField("ProductInfo", "Build"),
				"host/hostInfo/release");
		build(root, getField("ProductInfo", "Version"),
				"host/hostInfo/kernelVersion");
		build(root, null, "host/hostInfo/gccVersion");
		// Performance and network values use the one-argument getField, so the string is the exact
		// map key, including its spaces and parentheses.
		build(root, getField("PerformanceMetric-Uptime"),
				"host/hostInfo/osUptime");
		build(root,
				getField("PerformanceMetric-CPU active (15 min. average)"),
				"host/hostInfo/loadAvg");
		build(root, getField("NetworkInfo-VNic0IPAddress"), "host/hostInfo/ipAddress");
		build(root, getField("ProductInfo", "FullName"), "host/hostInfo/osName");
		build(root, getField("SystemInfo", "HostModel"),
				"host/hostInfo/hostModel");
		build(root, null, "host/hostInfo/hostModelSid");
		build(root, getField("BiosInfo", "BiosVersion"),
				"host/hostInfo/hostBios");

	}

}
